/*
 * A text value that MultipartRequest writes as a UTF-8 form field.
 */
package app.net;

public class StringPart {
    public final String value;

    public StringPart(String value) {
        this.value = value;
    }
}
