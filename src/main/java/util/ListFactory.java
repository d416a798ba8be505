package util;

import java.util.ArrayList;

/** Makes the empty lists the photo pickers and design updaters fill. */
public class ListFactory {

    public static <T> ArrayList<T> newList() {
        return new ArrayList<>();
    }
}
