package oki;

import app.norvevex.PageExporter;
import app.mivavex.page.ImageItem;

import java.util.ArrayList;

/**
 * belrarel.xml writer of the wallet print (print kind 1): its design is read from where the
 * wallet service keeps its downloads, then filled as PodliteWriter does.
 */
public class OkiPodliteWriter {

    /** Writes belrarelPath from the wallet design at designPath and the print's photos. */
    public static void write(String belrarelPath, String dir, String designPath, ArrayList<ImageItem> images) {
        printers.PodliteWriter.write(belrarelPath, dir, resolvePath(designPath), images);
    }

    /** The local file of a design: a design given by its download url is read from the wallet folder, one given by its product's bare name from there as <name>.xml. */
    private static String resolvePath(String designPath) {
        if (designPath.contains("://")) return PageExporter.localPath(designPath);
        return designPath.contains("/") ? designPath : PageExporter.localPath(designPath + ".xml");
    }
}
