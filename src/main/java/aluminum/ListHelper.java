package aluminum;

import java.util.ArrayList;

/** The project's own list helper of the upload dialog's asset download. */
public class ListHelper {

    /** Records name in names (so it is fetched once) and starts a new builder for its address. */
    public static StringBuilder addAndStartBuilder(ArrayList<String> names, String name) {
        names.add(name);
        return new StringBuilder();
    }
}
