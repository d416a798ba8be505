package fenralix.app.olddicabook;

import app.book.model.CartItem2;

/** The editor of version-1 DicaBooks: as the DicaBook one, with its own cart row. */
public class DicaBookEditActivity extends fenralix.app.dicabook.DicaBookEditActivity {

    public static CartItem2 cartItem;
}
