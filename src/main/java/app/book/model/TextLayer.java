/*
 * A text layer with position, size, font name, hex color string and rotation. The constructor sets
 * Layer.type to 2, which sets it apart from LabelLayer's 3.
 */
package app.book.model;

import java.io.Serializable;

public class TextLayer extends Layer implements Serializable {
    public String text = "";

    public float left;
    public float top;
    public float width;
    public float height;
    public String fontName = "";
    public String colorHex = "";

    public float rotation;

    public TextLayer() {
        type = 2;
    }
}
