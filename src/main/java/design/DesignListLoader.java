package design;

import java.io.Serializable;

/**
 * One size of the diagonal frame's size list: its name ("8x10", ...) and its dimensions, in
 * millimetres followed by a three-character unit ("203x254 mm").
 */
public class DesignListLoader implements Serializable {
    public String name = "";
    public String dimensions = "";
    public String label = "";
}
