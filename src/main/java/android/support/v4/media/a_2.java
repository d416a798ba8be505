package android.support.v4.media;

import app.storage.FileDownloader;

import org.w3c.dom.Node;

/**
 * The app's own shared helpers, called under this name.
 */
public class a_2 {

    /** A new builder holding text. */
    public static StringBuilder b(String text) {
        return new StringBuilder(text);
    }

    /** Downloads url to the file dir + name, appended to builder. */
    public static void c(StringBuilder builder, String dir, String name, String url) {
        FileDownloader.download(url, builder.append(dir).append(name).toString());
    }

    /** Whether node's attribute named attribute has the value value (false when it has no such attribute). */
    public static boolean d(Node node, String attribute, String value) {
        Node named = node.getAttributes().getNamedItem(attribute);
        return named != null && value.equals(named.getNodeValue());
    }
}
