package app.aluminum.util;

/** Crop edges of a photo in a case cell, in cell units. */
public class CropMath {

    /**
     * The view position value, measured from ref, in units of cellSize, shifted by offset: (value
     * - ref) / cellSize + offset. For example value 150, ref 50, cellSize 200 and offset 0.1 give
     * 0.6.
     */
    public static float normalizeAndOffset(float value, float ref, float cellSize, float offset) {
        return (value - ref) / cellSize + offset;
    }
}
