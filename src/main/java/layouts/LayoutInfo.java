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
    }

    public static class Group implements Serializable {
        public ArrayList<Item> items = new ArrayList<Item>();
    }

    public ArrayList<Group> groups = new ArrayList<Group>();
}
