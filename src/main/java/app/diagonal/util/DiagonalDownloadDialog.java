package app.diagonal.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.aluminum.util.AluminumDownloadDialog;
import app.storage.StoragePaths;
import fenralix.app.DownloadFilesDialog;
import fenralix.app.dicabook.BookItem;

/**
 * Downloads the layout XMLs and thumbnails of the diagonal frame products (products, as
 * DiagonalCatalog.loadBookProducts lists them) into the diagonal folders. The caller keeps the
 * new version when it completes.
 */
public class DiagonalDownloadDialog extends DownloadFilesDialog {
    public ArrayList<BookItem> products = new ArrayList<>();

    public DiagonalDownloadDialog(Context context) {
        super(context, "사선액자 서비스를\n업데이트 합니다.");
    }

    @Override
    public List<String[]> files() {
        return AluminumDownloadDialog.bookFiles(products, StoragePaths.diagonalXmlDir, StoragePaths.diagonalIconDir);
    }

    @Override
    public void saved() {
    }
}
