package model;

import java.io.Serializable;

/**
 * One photo slot of a photobook page. oneTouch marks a photo placed with one-touch editing, which
 * the order reports.
 */
public class BookPhoto implements Serializable {
    public String filePath;
    public boolean oneTouch;

    public boolean hasPhoto() {
        return filePath != null && !filePath.isEmpty();
    }
}
