package fenralix.app.olddicabook;

/**
 * Makes a version-1 DicaBook opened from the cart: as the DicaBook one, then opens the old
 * editor (olddicabook.DicaBookEditActivity).
 */
public class DicaBookMakeProductActivity extends fenralix.app.dicabook.DicaBookMakeProductActivity {
}
