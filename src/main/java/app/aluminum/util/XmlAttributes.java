package app.aluminum.util;

import org.w3c.dom.Node;

/**
 * Attribute and price helpers for the template and event XML readers.
 */
public class XmlAttributes {

    /**
     * Text of the named attribute. A missing attribute throws NullPointerException, like the
     * other attribute reads of the template parsers.
     */
    public static String getAttribute(Node node, String name) {
        return node.getAttributes().getNamedItem(name).getTextContent();
    }

    /**
     * Adds the saving of count items bought at eventPrice instead of normalPrice to total:
     * accumulate(300, 200, 4, 1000) gives 1400.
     */
    public static int accumulate(int normalPrice, int eventPrice, int count, int total) {
        return total + (normalPrice - eventPrice) * count;
    }
}
