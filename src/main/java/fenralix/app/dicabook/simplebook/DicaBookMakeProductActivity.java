package fenralix.app.dicabook.simplebook;

/** Makes a simplebook before editing: as the DicaBook one. */
public class DicaBookMakeProductActivity extends fenralix.app.dicabook.DicaBookMakeProductActivity {
}
