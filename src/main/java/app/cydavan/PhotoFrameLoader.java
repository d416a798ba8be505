package app.cydavan;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

import app.book.model.HeightMapFiles;
import app.pelredor.PrintCatalog;
import app.storage.StoragePaths;

/**
 * The frames of the photo frame line. Their list (frame.xml) has the root attributes version
 * (of the whole frame set) and size (its download size in MB), and one "frame" element per frame
 * with the attributes type ("fancy" or "normal", the mat frames), index (the frame id), name (its
 * print size, the file prefix of its height files), variant, tag, dpi and price. needsDownload
 * tells whether the frame files stored on the device (version in the preference
 * "PhotoFrame_Version") are older than the list.
 */
public class PhotoFrameLoader {

    public static final String LIST_URL = "https://app100.service.example//download/printframe/frame.xml";

    public static ArrayList<HeightMapFiles> fancyFrames = new ArrayList<>();
    public static ArrayList<HeightMapFiles> normalFrames = new ArrayList<>();
    public static int frameVersion;
    public static String frameSize = "0";
    public static boolean needsDownload;

    /** Fetches the list again, reads it and compares its version with the stored one. */
    public PhotoFrameLoader(Context context) {
        parse(PrintCatalog.readList(context, StoragePaths.printFrameDir, LIST_URL));
        int stored = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getInt("PhotoFrame_Version", 0);
        needsDownload = stored < frameVersion;
    }

    /** Reads the stored copy of the list again. */
    public static void loadFrames() {
        parse(PrintCatalog.readXml(PrintCatalog.localPath(StoragePaths.printFrameDir, LIST_URL)));
    }

    public static void parse(Element root) {
        fancyFrames = new ArrayList<>();
        normalFrames = new ArrayList<>();
        if (root == null) return;
        frameVersion = (int) PrintCatalog.number(root.getAttribute("version"));
        frameSize = root.getAttribute("size");
        NodeList nodes = root.getElementsByTagName("frame");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            HeightMapFiles frame = new HeightMapFiles();
            frame.index = (int) PrintCatalog.number(e.getAttribute("index"));
            frame.baseName = e.getAttribute("name");
            frame.variant = e.getAttribute("variant");
            frame.tag = e.getAttribute("tag");
            frame.name = frame.tag; // the frame's name, as its screen lists it
            frame.dpi = (int) PrintCatalog.number(e.getAttribute("dpi"));
            frame.revision = (int) PrintCatalog.number(e.getAttribute("price"));
            if (e.getAttribute("type").equals("normal")) {
                normalFrames.add(frame);
            } else {
                fancyFrames.add(frame);
            }
        }
    }
}
