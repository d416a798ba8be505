package book;

import java.io.Serializable;

import fenralix.app.dicabook.BookItem;

/**
 * A DicaBook photobook being made or kept in the cart (simple, pro and classic lines; cart files
 * also read their album records through it). Passed between the DicaBook screens as extra
 * "DicaBook". productCode is the product code as the design screens were started with it, as
 * text (the ImageUtils product helpers take it so).
 */
public class DicaBookData implements Serializable {
    public String productCode = "";
    public String title = "";
    public int version;
    public int pageCount;
    public int totalPages;
    public int sheetCount;
    public int maxPhotos;
    public int copies = 1;
    public String bookType = "";
    public int coverStyle;
    public int paperIndex;
    public float spineWidth;
    public int coverType;
    public String coverTheme = "";
    public String designId = "";
    public String seriesCode = "";
    public String episode = "0";
    public String volume = "";
    public String edition = "";
    public String bindingType = "";
    public String frameName = "";
    public String paperOption = "";
    public String sideOption = "";
    public String stampOption = "";
    public String alignCode = "";
    public String leatherColor = "";
    public String iconName = "";
    public String layoutType = "";
    public String originalWidth = "";
    public String originalHeight = "";
    public String suffix = "";
    public BookItem bookItem;

    // Read by the cart, coupon and payment screens (cart2).
    public int id;
    public int height;
    public java.util.ArrayList<java.util.ArrayList<fenralix.app.newphotobook.IxriTraPage>> pages = new java.util.ArrayList<java.util.ArrayList<fenralix.app.newphotobook.IxriTraPage>>();

    // The photos of the book, one list per page and one entry per slot (null for an empty slot), as
    // the DicaBook photo pickers fill it and the pro page manager extends it (dica3).
    public java.util.ArrayList<java.util.ArrayList<app.mivavex.page.ImageItem>> pageImages = new java.util.ArrayList<java.util.ArrayList<app.mivavex.page.ImageItem>>();
}
