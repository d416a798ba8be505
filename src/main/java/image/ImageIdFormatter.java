package image;

public class ImageIdFormatter {
    /** Appends the id to the prefix already in the builder, e.g. "printframe_" and 12 give "printframe_12". */
    public static String format(long id, StringBuilder prefix) {
        return prefix.append(id).toString();
    }
}
