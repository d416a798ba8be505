package fenralix.app.mask;

import android.content.Context;

import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;
import app.storage.StoragePaths;

/**
 * The masks' layout list on the server ("layout.asp" in the mask XML folder), whose
 * {@code <update_version>} the main menu compares with "mask_layout_local_version".
 */
public class MaskLayoutHelper {
    public static final String LAYOUT_URL = "https://app.pelredor.example/download/mask_s1/layout.asp";
    public static final String LAYOUT_FILE = "layout.asp";

    /** Fetches the layout list again and returns its version; 0 when it cannot be read. */
    public static int getLayoutVersion(Context context) {
        String path = StoragePaths.maskXmlDir + LAYOUT_FILE;
        FileDownloader.setContext(context);
        FileDownloader.download(LAYOUT_URL, path);
        try (InputStream in = new FileInputStream(path)) {
            return readVersion(in);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int readVersion(InputStream in) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getDocumentElement().getElementsByTagName("update_version");
        return nodes.getLength() == 0 ? 0 : Integer.parseInt(nodes.item(0).getTextContent().trim());
    }
}
