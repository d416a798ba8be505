package app.pelredor;

import android.content.Context;

import app.norvevex.PageExporter;
import app.printid.IdPhotoDownloadDialog;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import cache.CachePathResolver;
import data.PhotoDataUtil;

/**
 * Whether a print service's files must be downloaded before its screens open: ID photos,
 * polaroids, wallet photos and square prints here, each service's saved products checked by
 * needsDownload.
 */
public final class ProductDownloadCheck {

    /** ID photos: nothing saved yet, or the list's version differs from the saved one. */
    public static boolean needsIdPhotoDownload(Context context) {
        String version = PrintCatalog.version(PrintCatalog.readList(context, StoragePaths.idPhotoDir + "list/",
                data.CachePathResolver.LIST_URL));
        return needsDownload(context, IdPhotoDownloadDialog.PRODUCTS_KEY, version);
    }

    /** Polaroids: nothing saved yet, or the list's version differs from the saved one. */
    public static boolean needsPolaroidDownload(Context context) {
        return needsDownload(context, "printPolaroid_updated_product_info", CachePathResolver.getLatestVersion(context));
    }

    /** Wallet photos: nothing saved yet, or the list's version differs from the saved one. */
    public static boolean needsWalletDownload(Context context) {
        return needsDownload(context, "norveVex_updated_product_info", PageExporter.getVersion(context));
    }

    /** Square prints: nothing saved yet, or the list's version differs from the saved one. */
    public static boolean needsSquareDownload(Context context) {
        return needsDownload(context, "printSquare_updated_product_info", PhotoDataUtil.getAppVersion(context));
    }

    /**
     * True when nothing is saved under key, or when the service's list has another version than
     * the one saved with it (key + "_version"); a list that cannot be read (no version) asks for
     * nothing more.
     */
    public static boolean needsDownload(Context context, String key, String version) {
        String saved = FileDownloader.getPreference(context, key);
        if (saved == null || saved.length() == 0) return true;
        return version.length() > 0 && !version.equals(FileDownloader.getPreference(context, key + "_version"));
    }
}
