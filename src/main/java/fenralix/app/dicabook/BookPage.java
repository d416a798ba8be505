package fenralix.app.dicabook;

import java.io.Serializable;

/** One page of a DicaBook being edited (DicaBookEditActivity.pageList). */
public class BookPage implements Serializable {
}
