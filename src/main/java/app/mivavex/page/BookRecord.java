package app.mivavex.page;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable record of a timestamp, name and text, which start as 0 and null.
 */
public class BookRecord implements Serializable {
    public long timestamp;
    public String name;
    public String text;
    /** The line a body page shows in its first text box (MivaVexModel.buildPages). */
    public String code = "";

    public BookRecord() {
        new ArrayList<>();
        new ArrayList<>();
    }
}
