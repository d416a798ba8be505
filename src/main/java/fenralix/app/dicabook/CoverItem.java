package fenralix.app.dicabook;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The cover of one product size: its key (size code), the cover's page height and left margin,
 * and the spine table (rects): for books of up to left pages the spine starts at top, is width
 * wide (bleed) and takes the paper size height (e.g. "9mm").
 */
public class CoverItem implements Serializable {

    public static class Row implements Serializable {
        public float left;
        public float top;
        public float width;
        public String height = "";
    }

    public String key = "";
    public String name = "";
    public float pageHeight;
    public float marginLeft;
    public ArrayList<Row> rects = new ArrayList<Row>();
    /** Kids book covers: the cover type and its main and third colours. */
    public String type = "";
    public String mainColor = "";
    public String thirdColor = "";
}
