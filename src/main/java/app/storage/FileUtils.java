package app.storage;

import java.io.File;

/**
 * File checks.
 */
public class FileUtils {

    public static boolean exists(File file) {
        return file.exists();
    }

    /** Creates the folder at path with any missing parents. */
    public static void createDirectory(String path) {
        new File(path).mkdirs();
    }

    /** Stores the theme file at url under localPath. */
    public static void saveTheme(String url, String localPath) {
        FileDownloader.download(url, localPath);
    }
}
