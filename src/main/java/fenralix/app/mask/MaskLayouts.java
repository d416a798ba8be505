package fenralix.app.mask;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;
import app.storage.StoragePaths;

/**
 * The mask service's lists: config.asp of the mask folder (one &lt;mask&gt; element per mask, its
 * lists as attributes and its first layout as layout/thumbnail) and layout.asp of its xml folder
 * (one &lt;layout code type file thumbnail info extra/&gt; element per layout).
 */
public class MaskLayouts {

    /** The extra info of the layout buildExtraInfo last looked up. */
    public static String extraInfo = "";

    public static ArrayList<LayoutIndex> loadMaskList(Context context, boolean download) {
        String path = StoragePaths.maskDir + "config.asp";
        if (download) {
            FileDownloader.setContext(context);
            FileDownloader.download(MaskDownloadDialog.CONFIG_URL, path);
        }
        try (InputStream in = new FileInputStream(path)) {
            return readMasks(in);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<LayoutIndex>();
        }
    }

    public static ArrayList<LayoutIndex> readMasks(InputStream in) throws Exception {
        ArrayList<LayoutIndex> masks = new ArrayList<LayoutIndex>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getDocumentElement().getElementsByTagName("mask");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            LayoutIndex mask = new LayoutIndex();
            mask.titles = e.getAttribute("titles");
            mask.subtitles = e.getAttribute("subtitles");
            mask.prices = e.getAttribute("prices");
            mask.styleCodes = e.getAttribute("style_codes");
            mask.styleLabels = e.getAttribute("style_labels");
            mask.layoutCodes = e.getAttribute("layout_codes");
            mask.layoutLabels = e.getAttribute("layout_labels");
            mask.fontName = e.getAttribute("font_name");
            mask.fontCode = e.getAttribute("font_code");
            mask.category = e.getAttribute("category");
            mask.size = e.getAttribute("size");
            mask.layout.fileName = e.getAttribute("layout");
            mask.layout.thumbnail = e.getAttribute("thumbnail");
            masks.add(mask);
        }
        return masks;
    }

    /** The layouts of layout.asp; empty when it cannot be read. */
    public static ArrayList<LayoutIndex.LayoutOption> loadLayouts(Context context) {
        try (InputStream in = new FileInputStream(StoragePaths.maskXmlDir + MaskLayoutHelper.LAYOUT_FILE)) {
            return readLayouts(in);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<LayoutIndex.LayoutOption>();
        }
    }

    public static ArrayList<LayoutIndex.LayoutOption> readLayouts(InputStream in) throws Exception {
        ArrayList<LayoutIndex.LayoutOption> layouts = new ArrayList<LayoutIndex.LayoutOption>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getDocumentElement().getElementsByTagName("layout");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            LayoutIndex.LayoutOption layout = new LayoutIndex.LayoutOption();
            layout.code = e.getAttribute("code");
            layout.type = e.getAttribute("type");
            layout.fileName = e.getAttribute("file");
            layout.thumbnail = e.getAttribute("thumbnail");
            layout.info = e.getAttribute("info");
            layout.extra = e.getAttribute("extra");
            layouts.add(layout);
        }
        return layouts;
    }

    /** The layout of a code and type, or null. */
    public static LayoutIndex.LayoutOption find(ArrayList<LayoutIndex.LayoutOption> layouts, String code, String type) {
        for (LayoutIndex.LayoutOption layout : layouts) {
            if (layout.code.equals(code) && layout.type.equals(type)) {
                return layout;
            }
        }
        return null;
    }

    /** The size info of the layout ("^"-separated; fields 4 and 5 are the mask's width and height in mm); "" when unknown. */
    public static String getLayoutInfo(Context context, String code, String type) {
        LayoutIndex.LayoutOption layout = find(loadLayouts(context), code, type);
        return layout == null ? "" : layout.info;
    }

    /** Looks up the extra info of the layout into extraInfo ("" when unknown), with the chosen option after a "^" when there is one. */
    public static void buildExtraInfo(Context context, String code, String type, String option) {
        LayoutIndex.LayoutOption layout = find(loadLayouts(context), code, type);
        extraInfo = layout == null ? "" : layout.extra;
        if (option != null && !option.isEmpty()) {
            extraInfo = extraInfo + "^" + option;
        }
    }
}
