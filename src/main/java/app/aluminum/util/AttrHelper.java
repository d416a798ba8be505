package app.aluminum.util;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/** R8 outline of the page XML writer: sets an attribute's text and puts it on a node. */
public final class AttrHelper {

    private AttrHelper() {
    }

    /** Sets attr's text to text, then puts target into node's attributes (replacing one of the same name). */
    public static void setAttrTextAndReplace(Attr attr, String text, Node node, Attr target) {
        attr.setTextContent(text);
        node.getAttributes().setNamedItem(target);
    }
}
