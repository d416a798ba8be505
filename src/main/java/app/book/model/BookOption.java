package app.book.model;

/**
 * One price option of a book: the page-layout codes it applies to (empty matches any) and its
 * prices. A price of -1 means none is stored, so the cart looks it up from the product instead.
 */
public class BookOption {
    public String primaryCode = "";
    public String secondaryCode = "";
    public int basePrice = -1;
    public int gpPrice = -1;
    public int mpPrice = -1;
    public int ppPrice = -1;
    public int defaultPrice = -1;
    public int unitPrice = -1;
}
