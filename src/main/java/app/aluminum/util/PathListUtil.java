package app.aluminum.util;

import java.util.List;

/** Builds file paths into lists. */
public class PathListUtil {

    /** Appends name to builder (a folder) and adds the path it gives to list. */
    public static void appendAndAddUnused(StringBuilder builder, String name, List<String> list) {
        list.add(builder.append(name).toString());
    }
}
