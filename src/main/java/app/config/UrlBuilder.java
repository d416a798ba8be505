package app.config;

import android.content.Context;
import android.widget.TextView;

/**
 * String builders for request URLs and paths.
 */
public class UrlBuilder {

    /**
     * A new builder holding first then second, for more appends:
     * concat("a?x=1", "&y=").append(2) holds "a?x=1&y=2".
     */
    public static StringBuilder concat(String first, String second) {
        StringBuilder builder = new StringBuilder();
        builder.append(first);
        builder.append(second);
        return builder;
    }

    /**
     * Appends host, path and file name to builder and returns the URL text.
     */
    public static String build(Context context, StringBuilder builder, String host, String path, String fileName) {
        builder.append(host);
        builder.append(path);
        builder.append(fileName);
        return builder.toString();
    }

    public static String combine(String first, String second) {
        return first + second;
    }

    /**
     * Shows prefix followed by count in view and tags the view with the row's item, which the
     * count click handler reads back.
     */
    public static void bindCountText(StringBuilder prefix, int count, TextView view, Object item) {
        prefix.append(count);
        view.setText(prefix.toString());
        view.setTag(item);
    }
}
