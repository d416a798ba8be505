package cache;

import android.content.Context;

import java.util.ArrayList;

import app.book.model.ContentItem2;
import app.book.model.PriceInfo2;
import app.pelredor.PrintCatalog;
import app.storage.StoragePaths;
import model.IconInfo;

/**
 * Files of the polaroid photo print service: the local copies of its downloads, its product list
 * (polaroid.xml), the products saved after the last update, its prices and icons.
 */
public class CachePathResolver {

    public static final String LIST_URL = "https://files.pelredor.example//download/polaroid/polaroid.xml";
    public static final String ICON_URL = "https://app.pelredor.example//download/polaroid/icon/icon.xml";

    static String dir() {
        return StoragePaths.walletPhotoAltDir + "polaroid/";
    }

    /** Where a polaroid file downloaded from url is kept. */
    public static String getCachePath(String url) {
        return PrintCatalog.localPath(dir(), url);
    }

    public static String resolve(String url) {
        return getCachePath(url);
    }

    public static String getPolaroidPath(String url) {
        return getCachePath(url);
    }

    /** Where an ID photo file downloaded from url is kept. */
    public static String getIdPhotoPath(String url) {
        return data.CachePathResolver.getLocalPath(url);
    }

    /** Where a square photo file downloaded from url is kept. */
    public static String squarePath(String url) {
        return data.PhotoDataUtil.getLocalPath(url);
    }

    public static ArrayList<IconInfo> loadSquareIcons(Context context) {
        return data.PhotoDataUtil.loadIcons(context);
    }

    /** The products of the service's list, fetched again (category_no is the size code). */
    public static ArrayList<ContentItem2> loadProducts(Context context) {
        return PrintCatalog.products(PrintCatalog.readList(context, dir(), LIST_URL), 2);
    }

    /** The version of the service's list. */
    public static String getLatestVersion(Context context) {
        return PrintCatalog.version(PrintCatalog.readList(context, dir(), LIST_URL));
    }

    /** The products saved by the last update. */
    public static ArrayList<ContentItem2> getContentItems(Context context) {
        return PrintCatalog.savedProducts(context, "printPolaroid_updated_product_info", 2);
    }

    /** The prices of a paper size code such as "P4x3.5", or null when the list has none. */
    public static PriceInfo2 getPriceInfo(Context context, String sizeCode) {
        return PrintCatalog.price(PrintCatalog.readXml(PrintCatalog.fetch(context, dir(), LIST_URL)), sizeCode);
    }

    /** The icons of the service's icon list (file name and prefix). */
    public static ArrayList<IconInfo> loadIconEntries(Context context) {
        return PrintCatalog.icons(PrintCatalog.fetch(context, dir(), ICON_URL));
    }
}
