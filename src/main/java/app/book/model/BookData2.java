package app.book.model;

import java.util.ArrayList;

import app.mivavex.page.ImageItem;
import fenralix.app.dicabook.BookItem;

/**
 * A cart product's saved record as the cart, payment and upload screens read it back from the
 * cart database: a photo pack (types 7, 14 and 17: theme, cover and size, print option, photos),
 * the sticker photo book of a photo pack (code, and its size again as quantity) or a desk calendar (type 4: productCode
 * 11 or 33, pages, size and type codes, title).
 */
public class BookData2 {
    /** The record's id (a desk calendar's preview is <id>.png). */
    public int id;
    /** The photo pack theme's idx in PhotoPackThemeDbAdapter. */
    public int themeId;
    public String title;
    /** The photo pack's cover and size ("4x6"…), as the editor gets them in SEL_COVER / SEL_SIZE. */
    public String cover;
    public String size;
    /** The product and its print option ("출력만" prints only). */
    public BookItem product;
    public String option;
    public String code;
    /** A photo pack's size under the name its payment line reads it by. */
    public String quantity;
    public ArrayList<ImageItem> photos = new ArrayList<ImageItem>();
    /** Desk calendar: its product code (11, 33…), pages, size and type codes. */
    public int productCode;
    public int pageCount;
    public String sizeCode;
    public String typeCode;
}
