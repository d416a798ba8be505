package files;

import app.storage.FileDownloader;
import app.storage.StoragePaths;

/** Where the metal frame service's downloaded files are kept. */
public class FileResolver {

    /** An XML file downloaded from url: metalFrameDir + "xml/" + its file name. */
    public static String localXmlPath(String url) {
        return StoragePaths.metalFrameDir + "xml/" + FileDownloader.getFileName(url);
    }

    /** A picture with this file name: metalFrameDir + "image/" + the name. */
    public static String localImagePath(String fileName) {
        return StoragePaths.metalFrameDir + "image/" + fileName;
    }
}
