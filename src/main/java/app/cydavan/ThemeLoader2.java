package app.cydavan;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.book.model.ShareInfo;
import app.book.model.TextSettings;
import app.storage.FileDownloader;

/**
 * The ixritra theme catalog of the shop's server: its categories and themes. themes holds the
 * themes of one paper size ("6x8", "8x8", ...), serverThemes every theme of the catalog.
 *
 * The catalog is XML: category elements (id, name) and theme elements (idx, category, name,
 * path, version, hot, type, img_count, size, detail, filesize).
 */
public class ThemeLoader2 {

    public static final String CATALOG_URL = "https://downloads.example/download/ixritra0617/theme_list.xml";

    public ArrayList<TextSettings> themes = new ArrayList<TextSettings>();
    public ArrayList<TextSettings> serverThemes = new ArrayList<TextSettings>();
    public ArrayList<ShareInfo> categoryList = new ArrayList<ShareInfo>();

    public ThemeLoader2(Context context, String size) {
        try {
            String xml = FileDownloader.fetchString(context, CATALOG_URL);
            if (xml != null) parse(xml, size);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parse(String xml, String size) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
        NodeList categories = root.getElementsByTagName("category");
        for (int i = 0; i < categories.getLength(); i++) {
            Element e = (Element) categories.item(i);
            ShareInfo category = new ShareInfo();
            category.id = e.getAttribute("id");
            category.title = e.getAttribute("name");
            categoryList.add(category);
        }
        NodeList list = root.getElementsByTagName("theme");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            TextSettings t = new TextSettings();
            t.colorIndex = number(e.getAttribute("idx"));
            t.fontName = e.getAttribute("category");
            t.text = e.getAttribute("name");
            t.memo = e.getAttribute("path");
            t.alignment = number(e.getAttribute("version"));
            t.style = number(e.getAttribute("hot"));
            t.fillColor = number(e.getAttribute("type"));
            t.index = number(e.getAttribute("img_count"));
            t.label = e.getAttribute("detail");
            t.fontSize = e.getAttribute("filesize").isEmpty() ? 0 : Float.parseFloat(e.getAttribute("filesize"));
            t.repeatCount = 2;
            serverThemes.add(t);
            if (e.getAttribute("size").equals(size)) themes.add(t);
        }
    }

    /** The records of list that belong to theme: those with its path (memo), in every size. */
    public static ArrayList<TextSettings> findRelatedThemes(TextSettings theme, ArrayList<TextSettings> list) {
        ArrayList<TextSettings> related = new ArrayList<TextSettings>();
        for (TextSettings t : list) {
            if (t.memo.equals(theme.memo)) related.add(t);
        }
        return related;
    }

    static int number(String s) {
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }
}
