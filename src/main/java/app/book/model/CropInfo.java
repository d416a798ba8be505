package app.book.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The automatic crop of a book photo: the crop edges, the photo's size as placed (width and height
 * swapped for a 90/270 degree photo) and the faces found in it. Each face rect holds left, top and
 * the face's width and height in right and bottom, as the face detection fills it.
 */
public class CropInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public float left;
    public float top;
    public float right;
    public float bottom;
    public float width;
    public float height;
    public ArrayList<FloatRect> rects = new ArrayList<FloatRect>();
}
