package helper;

/** Joins a folder path (ending in '/') and a file name. */
public class PathUtils {

    public static String join(String dir, String fileName) {
        return dir + fileName;
    }
}
