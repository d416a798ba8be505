package app.aluminum.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.storage.FileDownloader;
import app.storage.StoragePaths;
import fenralix.app.DownloadFilesDialog;
import fenralix.app.dicabook.BookItem;

/**
 * Downloads the layout XMLs and thumbnails of the aluminium frame products (products, as
 * CatalogXmlParser.loadBookProducts lists them) into the aluminium folders. The caller keeps the
 * new version when it completes.
 */
public class AluminumDownloadDialog extends DownloadFilesDialog {
    public ArrayList<BookItem> products = new ArrayList<>();

    public AluminumDownloadDialog(Context context) {
        super(context, "알루미늄액자 서비스를\n업데이트 합니다.");
    }

    @Override
    public List<String[]> files() {
        return bookFiles(products, StoragePaths.aluminumXmlDir, StoragePaths.aluminumIconDir);
    }

    @Override
    public void saved() {
    }

    /** The xml (into xmlDir) and thumb (into iconDir) of every background of books. */
    public static List<String[]> bookFiles(List<BookItem> books, String xmlDir, String iconDir) {
        List<String[]> files = new ArrayList<>();
        for (BookItem book : books) {
            for (BookItem.BackgroundItem item : book.backgroundItems) {
                if (!item.xml.isEmpty()) {
                    files.add(new String[]{item.xml, xmlDir + FileDownloader.getFileName(item.xml)});
                }
                if (!item.thumb.isEmpty()) {
                    files.add(new String[]{item.thumb, iconDir + FileDownloader.getFileName(item.thumb)});
                }
            }
        }
        return files;
    }
}
