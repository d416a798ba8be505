package mugcup;

import android.content.Context;

import java.util.ArrayList;

import app.pelredor.PrintCatalog;
import app.storage.StoragePaths;
import fenralix.app.dicabook.BookItem;
import xbanner.XbannerLoader;

/**
 * The mug cup designs: their list (design.xml of the server's mugcup folder, kept in
 * StoragePaths.mugcupDir; the form XbannerLoader reads) and where their layout files are kept.
 */
public class PathResolver {

    public static final String LIST_URL = "https://files.example//download/mugcup/design.xml";

    /** The designs of the list, fetched again; empty when it cannot be read. */
    public static ArrayList<BookItem> loadDesigns(Context context) {
        return XbannerLoader.readDesigns(PrintCatalog.readList(context, StoragePaths.mugcupDir, LIST_URL));
    }

    /** Where the layout file at address url is kept: the mug cup folder plus its file name. */
    public static String localPath(String url) {
        return PrintCatalog.localPath(StoragePaths.mugcupDir, url);
    }
}
