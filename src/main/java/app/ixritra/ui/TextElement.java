package app.ixritra.ui;

import android.graphics.Paint;

import java.io.Serializable;

/**
 * A text box of a saved ixritra page, as IxriTraPage restores it into a text frame: path is the
 * text, orientation/name/rotationSteps its red/green/blue, selected/cropX/cropY/scaleX its left,
 * top, width and height, height/width the frame's extra flag and index, rowIndex its kind,
 * colIndex its alignment, caption its font family, layerIndex its font size and label its font
 * style.
 */
public class TextElement implements Serializable {
    public String path = "";
    public int orientation;
    public int name;
    public int rotationSteps;
    public float selected;
    public float cropX;
    public float cropY;
    public float scaleX;
    public int height;
    public int width;
    public int rowIndex = -1;
    public Paint.Align colIndex = Paint.Align.CENTER;
    public String caption = "nanumgothic";
    public int layerIndex = 14;
    public String label = "";
}
