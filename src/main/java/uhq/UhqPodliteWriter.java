package uhq;

import app.elbetia.download.FileHelper;
import app.mivavex.page.ImageItem;

import java.util.ArrayList;

/**
 * belrarel.xml writer of the partition print (print kind 4): its design is read from where the
 * partition service keeps its downloads, then filled as PodliteWriter does.
 */
public class UhqPodliteWriter {

    /** Writes belrarelPath from the partition design at designPath and the print's photos. */
    public static void write(String belrarelPath, String dir, String designPath, ArrayList<ImageItem> images) {
        printers.PodliteWriter.write(belrarelPath, dir, resolvePath(designPath), images);
    }

    /** The local file of a design: a design given by its download url is read from the partition folder, one given by its product's bare name from there as <name>.xml. */
    private static String resolvePath(String designPath) {
        if (designPath.contains("://")) return FileHelper.getLocalPath(designPath);
        return designPath.contains("/") ? designPath : FileHelper.getLocalPath(designPath + ".xml");
    }
}
