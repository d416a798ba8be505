package printers;

import data.PhotoDataUtil;
import app.mivavex.page.ImageItem;

import java.util.ArrayList;

/**
 * belrarel.xml writer of the square print (print kind 3): its design is read from where the
 * square service keeps its downloads, then filled as PodliteWriter does.
 */
public class FcfPodliteWriter {

    /** Writes belrarelPath from the square design at designPath and the print's photos. */
    public static void write(String belrarelPath, String dir, String designPath, ArrayList<ImageItem> images) {
        printers.PodliteWriter.write(belrarelPath, dir, resolvePath(designPath), images);
    }

    /** The local file of a design: a design given by its download url is read from the square folder, one given by its product's bare name from there as <name>.xml. */
    private static String resolvePath(String designPath) {
        if (designPath.contains("://")) return PhotoDataUtil.getLocalPath(designPath);
        return designPath.contains("/") ? designPath : PhotoDataUtil.getLocalPath(designPath + ".xml");
    }
}
