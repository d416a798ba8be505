package debug;

public final class ClassTags {

    /**
     * Appends the object's simple class name, '{' and its identity hash in hex, e.g. "MyLoader{1a2b3c".
     * An anonymous class, whose simple name is empty, is named by the last part of its full name.
     */
    public static void appendClassTag(Object object, StringBuilder out) {
        if (object == null) {
            out.append("null");
            return;
        }
        String simpleName = object.getClass().getSimpleName();
        if (simpleName.length() <= 0) {
            simpleName = object.getClass().getName();
            int end = simpleName.lastIndexOf('.');
            if (end > 0) {
                simpleName = simpleName.substring(end + 1);
            }
        }
        out.append(simpleName);
        out.append('{');
        out.append(Integer.toHexString(System.identityHashCode(object)));
    }
}
