package document;

import java.io.Serializable;

/**
 * Base of the readers of a printed page's XML files: the file names the page was read from and
 * the picture file its background names.
 */
public class BaseDocument implements Serializable {
    public String bgFile = "";
    public String layoutFile = "";
    public String iconFile = "";
    public String backgroundFileName;
    /** The page's XML file and the frame template XML file it is drawn on. */
    public String fileName;
    public String templateFileName = "";
}
