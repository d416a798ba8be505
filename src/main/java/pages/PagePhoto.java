package pages;

import java.io.Serializable;

/** A photo placed in a frame of an output page: its id, file, rotation and pixel size. */
public class PagePhoto implements Serializable {
    public long id;
    public String path = "";
    public int orientation;
    public int width;
    public int height;
}
