package app.elbetia.download;

import android.content.Context;

import app.storage.FileDownloader;

/** Whether the partition print service's files must be downloaded before its screens open. */
public class PartitionDataHelper {

    /**
     * True when no product info has been saved yet, or when the service's list now has another
     * version than the one saved by the last download.
     */
    public static boolean needsDownload(Context context) {
        String saved = FileDownloader.getPreference(context, "elbeTia_updated_product_info");
        if (saved == null || saved.length() == 0) return true;
        String version = FileHelper.getProductVersion(context);
        return version.length() > 0
                && !version.equals(FileDownloader.getPreference(context, "elbeTia_updated_product_info_version"));
    }
}
