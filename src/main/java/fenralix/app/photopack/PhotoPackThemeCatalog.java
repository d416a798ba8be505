package fenralix.app.photopack;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.pelredor.PrintCatalog;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import fenralix.app.dicabook.BookItem;
import photo.db.PhotoPackThemeDbAdapter;

/**
 * The photo pack themes of the shop: theme.xml of the photo pack service's xml folder, one "theme"
 * element per theme, its attributes named as the columns of PHOTOPACK_THEME_INFO (idx, name, path,
 * code, type the card size "WxH", cover "H" or "S", version, theme_version, config_version, hot,
 * page the photos it takes, ic_type 1 for the private-icon packs). Each theme is stored in that
 * table, and its page layout (the xml folder's code + ".xml", as ImageUtils.buildPages reads it)
 * fetched to photopackXmlDir when its version changed or the file is missing.
 */
public class PhotoPackThemeCatalog {

    public static final String BASE_URL = "https://app.photopack.example/" + StoragePaths.photopackDownloadPath;
    public static final String LIST_URL = BASE_URL + "xml/theme.xml";

    /** Fetches the list and stores its themes; nothing changes when it cannot be read. */
    public static void update(Context context) {
        Element root = PrintCatalog.readList(context, StoragePaths.photopackXmlDir, LIST_URL);
        if (root == null) return;
        PhotoPackThemeDbAdapter db = new PhotoPackThemeDbAdapter(context).open();
        db.checkTables();
        NodeList nodes = root.getElementsByTagName("theme");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            BookItem theme = new BookItem();
            theme.index = (int) PrintCatalog.number(e.getAttribute("idx"));
            theme.name = e.getAttribute("name");
            theme.path = e.getAttribute("path");
            theme.code = e.getAttribute("code");
            theme.type = e.getAttribute("type");
            theme.cover = e.getAttribute("cover");
            theme.version = (int) PrintCatalog.number(e.getAttribute("version"));
            theme.themeVersion = (int) PrintCatalog.number(e.getAttribute("theme_version"));
            theme.configVersion = (int) PrintCatalog.number(e.getAttribute("config_version"));
            theme.hot = (int) PrintCatalog.number(e.getAttribute("hot"));
            theme.page = (int) PrintCatalog.number(e.getAttribute("page"));
            theme.icType = (int) PrintCatalog.number(e.getAttribute("ic_type"));
            String layout = StoragePaths.photopackXmlDir + theme.code + ".xml";
            if (db.loadItem(theme.index).version != theme.version || !FileDownloader.fileExists(layout)) {
                FileDownloader.download(BASE_URL + "xml/" + theme.code + ".xml", layout);
            }
            db.saveItem(theme);
        }
        db.close();
    }
}
