/*
 * Adds one item to the given list and returns a new empty StringBuilder.
 */
package app.aluminum.util;

import java.util.ArrayList;

public final class StringListUtil {
    public static StringBuilder addAndCreateBuilder(ArrayList workingList, String item) {
        workingList.add(item);
        return new StringBuilder();
    }
}
