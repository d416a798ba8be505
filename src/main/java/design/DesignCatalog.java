package design;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.StoragePaths;

/**
 * The big print catalog, read from "design_list.xml" in the big print XML folder:
 * {@code <size name="A1" code="A1" text="594x841 mm"/>} elements (the papers, in product order),
 * {@code <category name="가로형" orientation="width"/>} elements and
 * {@code <design id name thumb category frames><page layout background overlay/>...</design>}
 * elements. Without the file the three papers A1, A2 and A3 are listed and no designs.
 */
public class DesignCatalog {

    public static class Entry implements Serializable {
        public String name = "";
        public String sizeCode = "";
        /** Paper size in mm with a 3-character unit, e.g. "594x841 mm". */
        public String sizeText = "";
    }

    public static class Category implements Serializable {
        public String name = "";
        /** "width" for landscape designs, "height" for portrait ones. */
        public String orientation = "width";
    }

    public static class PageOption implements Serializable {
        public String layoutFile = "";
        public String backgroundFile = "";
        public String overlayFile = "";
    }

    public static class Design implements Serializable {
        public String designId = "";
        public String name = "";
        public String thumbFile = "";
        /** Index into categories. */
        public int category;
        /** Number of photos the design takes. */
        public int frameCount = 1;
        public ArrayList<PageOption> pageOptions = new ArrayList<>();
    }

    public static final String LIST_FILE = "design_list.xml";

    public static ArrayList<Entry> entries = defaultEntries();
    public static ArrayList<Category> categories = defaultCategories();
    public static ArrayList<Design> designs = new ArrayList<>();

    /** Reads the catalog from the big print XML folder; keeps the defaults when it is missing. */
    public static void load(Context context) {
        File file = new File(StoragePaths.bigPrintXmlDir + LIST_FILE);
        if (!file.exists()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            read(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void read(InputStream in) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        NodeList nodes = root.getElementsByTagName("size");
        if (nodes.getLength() > 0) {
            entries = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                entries.add(entry(e.getAttribute("name"), e.getAttribute("code"), e.getAttribute("text")));
            }
        }
        nodes = root.getElementsByTagName("category");
        if (nodes.getLength() > 0) {
            categories = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                Category category = new Category();
                category.name = e.getAttribute("name");
                category.orientation = e.getAttribute("orientation");
                categories.add(category);
            }
        }
        designs = new ArrayList<>();
        nodes = root.getElementsByTagName("design");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            Design design = new Design();
            design.designId = e.getAttribute("id");
            design.name = e.getAttribute("name");
            design.thumbFile = e.getAttribute("thumb");
            design.category = parseInt(e.getAttribute("category"), 0);
            design.frameCount = parseInt(e.getAttribute("frames"), 1);
            NodeList pages = e.getElementsByTagName("page");
            for (int j = 0; j < pages.getLength(); j++) {
                Element p = (Element) pages.item(j);
                PageOption option = new PageOption();
                option.layoutFile = p.getAttribute("layout");
                option.backgroundFile = p.getAttribute("background");
                option.overlayFile = p.getAttribute("overlay");
                design.pageOptions.add(option);
            }
            designs.add(design);
        }
    }

    /** The designs of one category, in catalog order. */
    public static ArrayList<Design> inCategory(int category) {
        ArrayList<Design> result = new ArrayList<>();
        for (Design design : designs) {
            if (design.category == category) {
                result.add(design);
            }
        }
        return result;
    }

    /**
     * The picture file of the frame a big print is mounted in (the server's bigprint_s2/frame
     * folder): the frame's type key, the print's size key and the paper's size code (entries'
     * sizeCode of paper index product) joined by '_', with ".png"; "" when frameName is empty
     * (no frame) or product is no paper of the catalog.
     */
    public static String frameFileName(String sizeKey, String frameTypeKey, int product, String frameName, Context context) {
        if (frameName == null || frameName.isEmpty() || product < 0 || product >= entries.size()) {
            return "";
        }
        return frameTypeKey + "_" + sizeKey + "_" + entries.get(product).sizeCode + ".png";
    }

    /**
     * The paper size of a big print in words, as the order form details it: the catalog's text of
     * the paper named outputName (e.g. "297x420 mm"), outputName itself for a paper the catalog lacks.
     */
    public static String describe(String outputName, String paperName, String optionCode, String materialCode, Context context) {
        for (Entry entry : entries) {
            if (entry.name.equals(outputName)) {
                return entry.sizeText;
            }
        }
        return outputName;
    }

    /** The id of a print's preview frame: product, size and orientation joined by '_'. */
    public static String buildTitle(String product, String size, String orientation, String sizeCode, Context context) {
        return product + "_" + size + "_" + orientation;
    }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static Entry entry(String name, String code, String text) {
        Entry entry = new Entry();
        entry.name = name;
        entry.sizeCode = code;
        entry.sizeText = text;
        return entry;
    }

    static ArrayList<Entry> defaultEntries() {
        ArrayList<Entry> list = new ArrayList<>();
        list.add(entry("A1", "A1", "594x841 mm"));
        list.add(entry("A2", "A2", "420x594 mm"));
        list.add(entry("A3", "A3", "297x420 mm"));
        return list;
    }

    static ArrayList<Category> defaultCategories() {
        ArrayList<Category> list = new ArrayList<>();
        Category landscape = new Category();
        landscape.name = "가로형";
        landscape.orientation = "width";
        list.add(landscape);
        Category portrait = new Category();
        portrait.name = "세로형";
        portrait.orientation = "height";
        list.add(portrait);
        return list;
    }

    /** The diagonal frame's size list. */
    public static final String DIAGONAL_SIZE_URL = "https://app100.service.example//download/diagonal_s1/size.xml";

    /**
     * The diagonal frame sizes: one "size" element each, with the attributes name, dimensions
     * ("203x254 mm") and label. The list is fetched again when update is true (else only when it
     * is missing). Empty when it cannot be read.
     */
    public static ArrayList<DesignListLoader> loadSizes(Context context, boolean update) {
        org.w3c.dom.Element root = update
                ? app.pelredor.PrintCatalog.readList(context, app.storage.StoragePaths.diagonalXmlDir, DIAGONAL_SIZE_URL)
                : app.pelredor.PrintCatalog.readXml(app.pelredor.PrintCatalog.fetch(context, app.storage.StoragePaths.diagonalXmlDir, DIAGONAL_SIZE_URL));
        ArrayList<DesignListLoader> sizes = new ArrayList<>();
        if (root == null) return sizes;
        org.w3c.dom.NodeList nodes = root.getElementsByTagName("size");
        for (int i = 0; i < nodes.getLength(); i++) {
            org.w3c.dom.Element e = (org.w3c.dom.Element) nodes.item(i);
            DesignListLoader size = new DesignListLoader();
            size.name = e.getAttribute("name");
            size.dimensions = e.getAttribute("dimensions");
            size.label = e.getAttribute("label");
            sizes.add(size);
        }
        return sizes;
    }

    /**
     * The paper line of a diagonal frame: its size, paper, option and orientation, such as
     * "8x10 유광 매트 가로". Empty parts are left out.
     */
    public static String getPaperName(String sizeName, String paperType, String orientation, String paperOption, Context context) {
        StringBuilder sb = new StringBuilder(sizeName == null ? "" : sizeName);
        for (String part : new String[]{paperType, paperOption, "width".equals(orientation) ? "가로" : "세로"}) {
            if (part != null && !part.isEmpty()) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
