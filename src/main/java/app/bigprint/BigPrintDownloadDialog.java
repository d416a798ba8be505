package app.bigprint;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.storage.FileDownloader;
import fenralix.app.DownloadFilesDialog;

/**
 * Downloads the big prints' design files (products, as BigPrintCatalog lists them) and keeps
 * serverVersion as "pref_key_big_pring_local_version", the value the main menu compares with.
 */
public class BigPrintDownloadDialog extends DownloadFilesDialog {
    public ArrayList<String[]> products = new ArrayList<>();
    public int serverVersion;

    public BigPrintDownloadDialog(Context context) {
        super(context, "대형인화 서비스를\n업데이트 합니다.");
    }

    @Override
    public List<String[]> files() {
        return products;
    }

    @Override
    public void saved() {
        FileDownloader.putInt(context, "pref_key_big_pring_local_version", serverVersion);
    }
}
