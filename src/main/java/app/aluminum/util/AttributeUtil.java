package app.aluminum.util;

import org.w3c.dom.Attr;

/** R8 outline of the page XML writer: writes a number into an attribute. */
public final class AttributeUtil {

    private AttributeUtil() {
    }

    /** Sets attr's text to value followed by suffix (12.5 and "" give "12.5"). */
    public static void setFloatAttribute(float value, String suffix, Attr attr) {
        attr.setTextContent(value + suffix);
    }
}
