package app.storage;

import java.io.File;

/**
 * Folder check used while StoragePaths lays out the app's folders.
 */
public class CalendarData {

    /** Creates the folder at path when it is missing. Only its last level is made. */
    public static void checkDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) dir.mkdir();
    }
}
