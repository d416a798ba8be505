package app.aluminum.util;

import org.w3c.dom.Node;

/** DOM helpers of the page exporter and the upload (BelrarelExporter walks a page's children from the last one). */
public class NodeUtil {

    /** Index of node's last child when offset is 1 (its child count minus offset). */
    public static int lastChildIndex(Node node, int offset) {
        return node.getChildNodes().getLength() - offset;
    }

    /** The float value of node's attribute name, 0 when it has none. */
    public static float getFloatAttribute(Node node, String name) {
        Node attribute = node.getAttributes().getNamedItem(name);
        return attribute == null ? 0f : Float.parseFloat(attribute.getNodeValue());
    }

    /** Whether node's attribute named attribute has the value value (false when it has no such attribute). */
    public static boolean hasAttributeValue(Node node, String attribute, String value) {
        Node named = node.getAttributes().getNamedItem(attribute);
        return named != null && value.equals(named.getNodeValue());
    }
}
