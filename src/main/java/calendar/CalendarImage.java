package calendar;

import java.io.Serializable;

/** A photo placed in one slot of a calendar page: its id, file, EXIF rotation and pixel size. */
public class CalendarImage implements Serializable {
    public long id;
    public String path = "";
    public int rotation;
    public int width;
    public int height;

    /** The text after the last dot of the file name ("a/b.jpg" gives "jpg"), or "" when there is none. */
    public String getExtension() {
        int pos = path.lastIndexOf('.');
        return pos > 0 && pos > path.lastIndexOf('/') ? path.substring(pos + 1) : "";
    }

    /** The photo was placed by the one-touch auto fill rather than by hand (sent as the order's onetouch flag). */
    public boolean oneTouch;

    /** Whether a photo is placed in this slot. */
    public boolean hasPhoto() {
        return path != null && !path.isEmpty();
    }

    /** Whether the photo's file is still there. */
    public boolean isValid() {
        return hasPhoto() && new java.io.File(path).exists();
    }
}
