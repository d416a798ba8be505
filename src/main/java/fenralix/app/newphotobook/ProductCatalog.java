package fenralix.app.newphotobook;

import android.content.Context;

import java.util.ArrayList;

import app.catalog.Category;
import fenralix.app.dicabook.BookItem;

/**
 * The book products the cart prices its photo books by: the books (with their categoryCode), the
 * categories that hand their price options to those books, and the photo book products (name and
 * code). The tree names no address or format of this catalog, so the lists stay empty and the cart
 * takes its fallback prices (an option price of -1 is looked up from the product).
 */
public class ProductCatalog {
    public ArrayList<BookItem> bookItems = new ArrayList<BookItem>();
    public ArrayList<Category> categories = new ArrayList<Category>();
    public ArrayList<IxriTra> photoBooks = new ArrayList<IxriTra>();

    public ProductCatalog(Context context) {
    }
}
