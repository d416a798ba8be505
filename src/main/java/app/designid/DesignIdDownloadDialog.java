package app.designid;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;
import app.storage.StoragePaths;
import fenralix.app.DownloadFilesDialog;

/**
 * Downloads the design ID photos' design list ("design.xml": {@code <list update><design><background
 * xml thumb/></design></list>}) and the XMLs and thumbnails it names, then keeps the list's
 * version as "designid_local_version".
 */
public class DesignIdDownloadDialog extends DownloadFilesDialog {
    public static final String BASE_URL = "https://app.pelredor.example//download/designid/";
    public static final String LIST_FILE = "design.xml";
    public static final String VERSION_KEY = "designid_local_version";

    public int listVersion = 0;

    public DesignIdDownloadDialog(Context context) {
        super(context, "디자인 증명사진 서비스를\n업데이트 합니다.");
    }

    /** True when the server's list has a higher version than the one kept by the last download. */
    public static boolean needsDownload(Context context) {
        return fetchVersion(context, new ArrayList<String[]>()) > FileDownloader.getIntPref(context, VERSION_KEY);
    }

    /** Fetches the list again and returns its version, adding the files it names to files. */
    public static int fetchVersion(Context context, List<String[]> files) {
        String path = StoragePaths.designIdXmlDir + LIST_FILE;
        FileDownloader.setContext(context);
        FileDownloader.download(BASE_URL + LIST_FILE, path);
        try (InputStream in = new FileInputStream(path)) {
            return read(in, files);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int read(InputStream in, List<String[]> files) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        NodeList backgrounds = root.getElementsByTagName("background");
        for (int i = 0; i < backgrounds.getLength(); i++) {
            Element background = (Element) backgrounds.item(i);
            String xml = background.getAttribute("xml");
            String thumb = background.getAttribute("thumb");
            if (!xml.isEmpty()) {
                files.add(new String[]{BASE_URL + "xml/" + xml, StoragePaths.designIdXmlDir + xml});
            }
            if (!thumb.isEmpty()) {
                files.add(new String[]{BASE_URL + "background/" + thumb, StoragePaths.designIdBackgroundDir + thumb});
            }
        }
        String update = root.getAttribute("update");
        return update.isEmpty() ? 0 : Integer.parseInt(update.trim());
    }

    @Override
    public List<String[]> files() {
        List<String[]> files = new ArrayList<>();
        listVersion = fetchVersion(context, files);
        return files;
    }

    @Override
    public void saved() {
        FileDownloader.putInt(context, VERSION_KEY, listVersion);
    }
}
