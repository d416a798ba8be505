package app.book.model;

/**
 * One product_price event read by EventChecker: prints of the size cost discountPrice each, for at
 * most limitCount prints. The cart counts what is left of the limit in remainCount and keeps the
 * discount it applied in extra and the normal unit price in lastPrice.
 */
public class CartItem {
    public String size;
    public int discountPrice;
    public int limitCount;
    public int remainCount;
    public int extra;
    public int lastPrice;
}
