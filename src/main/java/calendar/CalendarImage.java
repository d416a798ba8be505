package calendar;

import java.io.Serializable;

/** A photo placed in one slot of a calendar page: its id, file, EXIF rotation and pixel size. */
public class CalendarImage implements Serializable {
    public long id;
    public String path = "";
    public int rotation;
    public int width;
    public int height;
}
