package util;

import org.w3c.dom.Attr;

/** Writes a number into an XML attribute. */
public class AttrWriter {
    /** Sets attr's text to value followed by suffix, e.g. 12.5 and "" give "12.5". */
    public static void setFloatText(float value, String suffix, Attr attr) {
        attr.setTextContent(value + suffix);
    }
}
