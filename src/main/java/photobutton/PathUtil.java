package photobutton;

import android.content.Context;

import java.util.ArrayList;

import app.pelredor.PrintCatalog;
import app.storage.StoragePaths;
import fenralix.app.dicabook.BookItem;
import xbanner.XbannerLoader;

/**
 * The photo button designs: their list (design.xml of the server's photobtn_s1 folder, kept in
 * StoragePaths.photoButtonDir; the form XbannerLoader reads) and where their layout files are kept.
 */
public class PathUtil {

    public static final String LIST_URL = "https://files.example//download/photobtn_s1/design.xml";

    /** The designs of the list, fetched again; empty when it cannot be read. */
    public static ArrayList<BookItem> loadDesigns(Context context) {
        return XbannerLoader.readDesigns(PrintCatalog.readList(context, StoragePaths.photoButtonDir, LIST_URL));
    }

    /** Where the layout file at address url is kept: the photo button folder plus its file name. */
    public static String localPath(String url) {
        return PrintCatalog.localPath(StoragePaths.photoButtonDir, url);
    }
}
