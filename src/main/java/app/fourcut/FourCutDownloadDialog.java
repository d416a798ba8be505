package app.fourcut;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.aluminum.util.AluminumDownloadDialog;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import fenralix.app.DownloadFilesDialog;
import fenralix.app.dicabook.BookItem;

/**
 * Downloads the four-cut designs' XMLs and thumbnails (FourCutCatalog's list, fetched again), then
 * keeps the list's version as "printFourCutPhotoUpdate" and each design's as
 * "printFourCutPhotoDesignUpdate_" + code, the values the main menu compares with.
 */
public class FourCutDownloadDialog extends DownloadFilesDialog {
    public ArrayList<BookItem> designs = new ArrayList<>();

    public FourCutDownloadDialog(Context context) {
        super(context, "네컷사진 서비스를\n업데이트 합니다.");
    }

    @Override
    public List<String[]> files() {
        designs = FourCutCatalog.loadDesigns(context, true);
        return AluminumDownloadDialog.bookFiles(designs, StoragePaths.fourCutXmlDir, StoragePaths.fourCutIconDir);
    }

    @Override
    public void saved() {
        FileDownloader.putInt(context, "printFourCutPhotoUpdate", FourCutCatalog.updateVersion);
        for (BookItem design : designs) {
            FileDownloader.putInt(context, "printFourCutPhotoDesignUpdate_" + design.code, design.version);
        }
    }
}
