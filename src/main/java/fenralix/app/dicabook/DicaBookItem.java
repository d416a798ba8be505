package fenralix.app.dicabook;

/**
 * A DicaBook product of the catalog (cart type 32) as the cart, payment and upload screens read the
 * first one: its code, bookContent (content code), title and sizeCode are BookItem's; description
 * is the text the payment screen shows as its book type.
 */
public class DicaBookItem extends BookItem {
    private static final long serialVersionUID = 1L;

    public String description = "";
}
