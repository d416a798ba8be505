package layout;

import android.content.Context;

/** String building step of the theme downloader: host and path appended to builder. */
public class LayoutLoadTaskToken {
    public static String resolveUrl(Context context, StringBuilder builder, String host, String path) {
        return builder.append(host).append(path).toString();
    }
}
