package calendar;

import java.io.Serializable;

/**
 * The edit state of a photo in a calendar page cell (CalendarImageCell). savedValues is the
 * image matrix in slot units (hasMatrix once set); bounds, when hasBounds, is the part of the
 * scaled photo to show first, which the cell slides to when needsAnimation. The crop is the shown
 * part in slot units. colorIndex picks the border colour (-1 for none), maskId the mask drawable.
 */
public class CalendarCellState implements Serializable {

    public static class Bounds implements Serializable {
        public float offsetX;
        public float offsetY;
        public float width;
        public float height;
    }

    public boolean hasMatrix;
    public float[] savedValues = new float[9];
    public float extraScale = 1f;
    public boolean hasBounds;
    public Bounds bounds = new Bounds();
    public boolean needsAnimation;
    public int colorIndex = -1;
    public int maskId;
    public float cropLeft;
    public float cropTop;
    public float cropRight;
    public float cropBottom;
}
