package util;

/** String building step of the product loader: a directory and a file name joined. */
public class JsonRpc {
    public static String concat(String dir, String fileName) {
        return dir + fileName;
    }
}
