package printers;

import cache.CachePathResolver;
import app.mivavex.page.ImageItem;

import java.util.ArrayList;

/**
 * belrarel.xml writer of the polaroid print (print kind 2): its design is read from where the
 * polaroid service keeps its downloads, then filled as PodliteWriter does.
 */
public class DjPodliteWriter {

    /** Writes belrarelPath from the polaroid design at designPath and the print's photos. */
    public static void write(String belrarelPath, String dir, String designPath, ArrayList<ImageItem> images) {
        printers.PodliteWriter.write(belrarelPath, dir, resolvePath(designPath), images);
    }

    /**
     * The local file of a design: a design given by its download url is read from the polaroid folder;
     * one given by its product's path (the list's path, whose design is the list's xml <path>.xml) from
     * where the polaroid or the ID photo screen (print kind 0, which reads its design through here too)
     * downloaded that xml.
     */
    public static String resolvePath(String designPath) {
        if (designPath.contains("://")) return CachePathResolver.getCachePath(designPath);
        if (designPath.contains("/")) return designPath;
        String polaroid = CachePathResolver.getCachePath(designPath + ".xml");
        return new java.io.File(polaroid).exists() ? polaroid : CachePathResolver.getIdPhotoPath(designPath + ".xml");
    }
}
