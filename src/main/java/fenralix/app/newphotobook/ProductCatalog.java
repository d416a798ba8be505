package fenralix.app.newphotobook;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import app.book.model.BookOption;
import app.catalog.Category;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import fenralix.app.dicabook.BookItem;

/**
 * The book products the cart prices its photo books by, read from the design catalogs the photobook
 * screens fetched and kept (IxritraBuilder, StoragePaths.ixritraRootDir + "design_<product key>.xml"):
 * the designs (their categoryCode the category their style names), the categories (one per key over
 * all catalogs) with the options of each, as price options (size, cover, the book's price), and the
 * photo book products of those catalogs (name and code). An option with no price gives -1, so the
 * cart looks the price up from the product.
 */
public class ProductCatalog {
    public ArrayList<BookItem> bookItems = new ArrayList<BookItem>();
    public ArrayList<Category> categories = new ArrayList<Category>();
    public ArrayList<IxriTra> photoBooks = new ArrayList<IxriTra>();

    public ProductCatalog(Context context) {
        File[] lists = new File(StoragePaths.ixritraRootDir).listFiles((dir, name) -> name.startsWith("design_") && name.endsWith(".xml"));
        for (File list : lists == null ? new File[0] : lists) {
            IxritraBuilder builder = new IxritraBuilder();
            try {
                builder.parse(new String(java.nio.file.Files.readAllBytes(list.toPath()), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            for (BookItem book : builder.bookItems) {
                book.categoryCode = book.bookType;
                bookItems.add(book);
            }
            for (catalog.Category read : builder.categories) {
                Category category = category(read.key);
                for (model.OptionPair pair : read.options) {
                    BookOption option = new BookOption();
                    option.primaryCode = pair.productType;
                    option.secondaryCode = pair.subType;
                    option.basePrice = pair.price;
                    category.options.add(option);
                }
            }
            String key = list.getName().substring("design_".length(), list.getName().length() - ".xml".length());
            for (int product = 1; product < 12; product++) {
                if (!ImageUtils.getProductKey(product).equals(key)) continue;
                IxriTra book = new IxriTra();
                book.productName = ImageUtils.getProductName(product);
                book.productCode = ImageUtils.getProductCode(product);
                photoBooks.add(book);
            }
        }
    }

    /** The category of code, added when none has it yet. */
    Category category(String code) {
        for (Category category : categories) if (category.code.equals(code)) return category;
        Category category = new Category();
        category.code = code;
        categories.add(category);
        return category;
    }
}
