package layouts;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The decoration layouts of an output design, in groups: each item has the decoration size name
 * it serves and the colour ("#rrggbb") its preview is drawn in.
 */
public class LayoutInfo implements Serializable {

    public static class Item implements Serializable {
        public String name = "";
        public String color = "";
        /** In a background or layout catalog (catalog.LayoutCatalog, output.PaperCatalog): its picture, thumbnail and XML file. */
        public String imageName = "";
        public String thumbName = "";
        public String fileName = "";
    }

    public static class Group implements Serializable {
        public ArrayList<Item> items = new ArrayList<Item>();
    }

    public ArrayList<Group> groups = new ArrayList<Group>();
}
