package app.aluminum.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** R8 outline of the page XML writer: sets an attribute of an element node. */
public final class NodeHelper {

    private NodeHelper() {
    }

    /** Sets (or adds) node's attribute name to value; node must be an element. */
    public static void setAttributeText(Node node, String name, String value) {
        ((Element) node).setAttribute(name, value);
    }
}
