package data;

import android.content.Context;

import java.util.ArrayList;

import app.book.model.ContentItem2;
import app.book.model.PriceInfo2;
import app.pelredor.PrintCatalog;
import app.storage.StoragePaths;
import model.IconInfo;

/**
 * Files of the ID photo print service: the local copies of its downloads, its product list
 * (idphoto.asp, products with book_size and book_type), its prices and icons.
 */
public class CachePathResolver {

    public static final String LIST_URL = "https://files.pelredor.example//download/idphoto/idphoto.asp";
    public static final String ICON_URL = "https://files.example//download/idphoto/icon/icon.xml";

    static String dir() {
        return StoragePaths.idPhotoDir + "list/";
    }

    /** Where an ID photo file downloaded from url is kept. */
    public static String getLocalPath(String url) {
        return PrintCatalog.localPath(dir(), url);
    }

    public static String readContent(String url) {
        return getLocalPath(url);
    }

    /** The products of the service's list, fetched again. */
    public static ArrayList<ContentItem2> loadProducts(Context context) {
        return PrintCatalog.products(PrintCatalog.readList(context, dir(), LIST_URL), 0);
    }

    /** The prices of a size such as "id_1", or null when the list has none. */
    public static PriceInfo2 getPriceInfo(Context context, String size) {
        return PrintCatalog.price(PrintCatalog.readXml(PrintCatalog.fetch(context, dir(), LIST_URL)), size);
    }

    /** The icons of the service's icon list (file name and prefix). */
    public static ArrayList<IconInfo> loadIconEntries(Context context) {
        return PrintCatalog.icons(PrintCatalog.fetch(context, dir(), ICON_URL));
    }
}
