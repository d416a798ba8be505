package repository;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

import app.mivavex.page.BookContentHolder;
import app.mivavex.page.BookItemSettings;
import app.pelredor.PrintCatalog;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import fenralix.app.dicabook.BookItem;

/**
 * The MivaVex (Instagram book) theme catalog of the snsbook/instagram download folder.
 * <p>
 * theme_list.xml: one "theme" element per theme and page size, with the attributes the theme
 * table (MIVAVEX_THEME_INFO) keeps: idx, name, path (the theme's folder, BookItemSettings.title),
 * type (its page size, e.g. "6x6"; BookItemSettings.text), size (scale), version (width; a higher
 * version than the installed one offers an update) and hot (maskId).
 * <p>
 * theme_config.xml: one "config" element per theme folder and page size (attributes theme, size)
 * with one "page" child per theme page file (attributes xml and thumb: the file names fetched
 * from the theme's xml/ and thumb/ folders). A config's title is the key the screens look it up
 * by: size + "^" + book kind + "^" + theme, the book kind being the loader's own.
 */
public class ThemeLoader {

    public static final String BASE_URL = "https://ixritra.example//download/snsbook/instagram/";
    public static final String THEME_LIST_URL = BASE_URL + "theme_list.xml";
    public static final String CONFIG_URL = BASE_URL + "theme_config.xml";

    public int coverType;
    public ArrayList<BookItemSettings> themes = new ArrayList<>();

    public ThemeLoader(Context context, int coverType) {
        this.coverType = coverType;
        themes = parseThemes(PrintCatalog.readList(context, StoragePaths.instagramDir, THEME_LIST_URL));
    }

    /** The themes' page configs, fetched again; keyed by the cover type's book kind. */
    public ArrayList<BookContentHolder> loadConfigs(Context context) {
        return parseConfigs(PrintCatalog.readList(context, StoragePaths.instagramDir, CONFIG_URL),
                ImageUtils.coverKind(coverType));
    }

    public static ArrayList<BookItemSettings> parseThemes(Element root) {
        ArrayList<BookItemSettings> list = new ArrayList<>();
        if (root == null) return list;
        NodeList nodes = root.getElementsByTagName("theme");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            BookItemSettings theme = new BookItemSettings();
            theme.index = (int) PrintCatalog.number(e.getAttribute("idx"));
            theme.name = e.getAttribute("name");
            theme.title = e.getAttribute("path");
            theme.text = e.getAttribute("type");
            theme.scale = (float) PrintCatalog.number(e.getAttribute("size"));
            theme.width = (int) PrintCatalog.number(e.getAttribute("version"));
            theme.maskId = (int) PrintCatalog.number(e.getAttribute("hot"));
            list.add(theme);
        }
        return list;
    }

    public static ArrayList<BookContentHolder> parseConfigs(Element root, String kind) {
        ArrayList<BookContentHolder> list = new ArrayList<>();
        if (root == null) return list;
        NodeList nodes = root.getElementsByTagName("config");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            BookContentHolder config = new BookContentHolder();
            config.title = e.getAttribute("size") + "^" + kind + "^" + e.getAttribute("theme");
            NodeList pages = e.getElementsByTagName("page");
            for (int p = 0; p < pages.getLength(); p++) {
                Element page = (Element) pages.item(p);
                BookItem item = new BookItem();
                item.xmlName = page.getAttribute("xml");
                item.thumbName = page.getAttribute("thumb");
                config.items.add(item);
            }
            list.add(config);
        }
        return list;
    }
}
