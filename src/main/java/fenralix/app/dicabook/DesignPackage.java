package fenralix.app.dicabook;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The shared design files (masks, shadows, ...) a product needs, each with the version that tells
 * when it must be fetched again.
 */
public class DesignPackage implements Serializable {

    public static class Entry implements Serializable {
        public String code = "";
        public String fileName = "";
        public int version;
    }

    public ArrayList<Entry> items = new ArrayList<Entry>();
}
