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
    /** Text style of a cover or theme label as its page item gives it (ixritra covers, MivaVex pages). */
    public int color;
    public int strokeWidth;
    public int outlineColor;
    public int shadowColor;
    public int shadowRadius;
    public String fontStyle = "";
    public String fontFile = "";
    public float lineHeight;
    public float marginLeft;
    public float marginTop;
    public float marginRight;
    /** The text group of a MivaVex body page (two pages per spread); from its PageField. */
    public int groupId;

    public LabelLayer() {
        type = 3;
    }
}
