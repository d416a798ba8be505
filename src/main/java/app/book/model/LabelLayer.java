package app.book.model;

import android.graphics.Paint;

import java.io.Serializable;

/**
 * Label kept in Page.labels, whose text AlbumLayout.buildPages may overwrite with a photo caption.
 * The constructor sets Layer.type to 3.
 */
public class LabelLayer extends Layer implements Serializable {
    public int index;
    public String text = "";
    public int style;
    public int textColor;
    public int backgroundColor = -1;
    public Paint.Align align = Paint.Align.CENTER;
    public String fontName = "nanumgothic";
    public String fontPath = "";
    public int fontSize = 14;
    public String hint = "";
    public int maxLength = 9;
    public int lineCount;
    public float left;
    public float top;
    public float right;
    public float bottom;
    public float rotation;
    public long layoutId = -1;
    public int slotIndex = -1;

    public LabelLayer() {
        type = 3;
    }
}
