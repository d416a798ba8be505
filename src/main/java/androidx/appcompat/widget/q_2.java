package androidx.appcompat.widget;

import java.util.ArrayList;

/**
 * The app's own shared helpers, called under this name.
 */
public class q_2 {

    /** A builder holding prefix, number and suffix, e.g. "instabook_paper_86_shadow_app". */
    public static StringBuilder b(String prefix, int number, String suffix) {
        return new StringBuilder().append(prefix).append(number).append(suffix);
    }

    public static <T> ArrayList<T> c() {
        return new ArrayList<>();
    }
}
