package pathutil;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.pelredor.PrintCatalog;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

/**
 * Prices of products priced by code and option. Photo buttons (the option index) and X banners
 * (1 print only, 0 with its stand) take theirs from their design list kept on the device: the
 * design's "price" attribute, one price per option, comma-separated. Others (magazines: the option
 * index) are kept like the other product prices (ImageUtils.getPrice), under
 * "price_" + code + "_" + option; 0 when none is kept.
 */
public class PathUtil {
    public static int getPrice(Context context, String code, int option) {
        for (String dir : new String[] {StoragePaths.photoButtonDir, StoragePaths.xBannerDir}) {
            Element root = PrintCatalog.readXml(dir + "design.xml");
            NodeList designs = root == null ? null : root.getElementsByTagName("design");
            for (int i = 0; designs != null && i < designs.getLength(); i++) {
                Element design = (Element) designs.item(i);
                if (design.getAttribute("code").equals(code)) return Integer.parseInt(design.getAttribute("price").split(",")[option]);
            }
        }
        return ImageUtils.getPrice(context, "price_" + code + "_" + option);
    }
}
