package data;

import android.content.Context;

import java.util.ArrayList;

import app.book.model.ContentItem2;
import app.book.model.PriceInfo2;
import app.pelredor.PrintCatalog;
import app.storage.StoragePaths;
import model.IconInfo;

/**
 * Files of the square photo print service: the local copies of its downloads, its product list
 * (square.xml), the products saved after the last update, its prices and icons.
 */
public class PhotoDataUtil {

    public static final String LIST_URL = "https://files.pelredor.example//download/square/square.xml";
    public static final String ICON_URL = "https://photo.example//download/square/icon/icon.xml";

    static String dir() {
        return StoragePaths.squarePhotoDir + "list/";
    }

    /** Where a square photo file downloaded from url is kept. */
    public static String getLocalPath(String url) {
        return PrintCatalog.localPath(dir(), url);
    }

    public static String getSquarePath(String url) {
        return getLocalPath(url);
    }

    /** Where an ID photo file downloaded from url is kept. */
    public static String idPhotoPath(String url) {
        return CachePathResolver.getLocalPath(url);
    }

    /** Where a polaroid file downloaded from url is kept. */
    public static String polaroidPath(String url) {
        return cache.CachePathResolver.getCachePath(url);
    }

    public static ArrayList<IconInfo> loadIdPhotoIcons(Context context) {
        return CachePathResolver.loadIconEntries(context);
    }

    public static ArrayList<IconInfo> loadPolaroidIcons(Context context) {
        return cache.CachePathResolver.loadIconEntries(context);
    }

    /** The products of the service's list, fetched again (category_no is the size code). */
    public static ArrayList<ContentItem2> loadItems(Context context) {
        return PrintCatalog.products(PrintCatalog.readList(context, dir(), LIST_URL), 2);
    }

    /** The version of the service's list. */
    public static String getAppVersion(Context context) {
        return PrintCatalog.version(PrintCatalog.readList(context, dir(), LIST_URL));
    }

    /** The products saved by the last update. */
    public static ArrayList<ContentItem2> getItems(Context context) {
        return PrintCatalog.savedProducts(context, "printSquare_updated_product_info", 2);
    }

    /** The prices of a size code, or null when the list has none. */
    public static PriceInfo2 getPriceInfo(Context context, String sizeCode) {
        return PrintCatalog.price(PrintCatalog.readXml(PrintCatalog.fetch(context, dir(), LIST_URL)), sizeCode);
    }

    /** The icons of the service's icon list (file name and prefix). */
    public static ArrayList<IconInfo> loadIcons(Context context) {
        return PrintCatalog.icons(PrintCatalog.fetch(context, dir(), ICON_URL));
    }
}
