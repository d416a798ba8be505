package ui;

import java.io.Serializable;
import java.util.ArrayList;


/**
 * The case faces of a photo pack product: its cover and its content (inner) face. A face with a
 * decoration (extra, also named by name) adds a page to the pack. The select screens read the
 * faces as primaryBook and secondaryBook: they are the same objects as cover and content.
 */
public class ImageResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public static class Part implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name = "";
        public String extra = "";
        public boolean enabled;
        public boolean singleSide;
    }

    public Part cover = new Part();
    public Part content = new Part();
    public Part primaryBook = cover;
    public Part secondaryBook = content;
    /** The layouts of the content pages, in order; the pages take them in turn. */
    public ArrayList<Part> layouts = new ArrayList<>();
}
