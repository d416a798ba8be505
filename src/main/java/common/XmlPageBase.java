package common;

import java.io.Serializable;
import java.util.ArrayList;

import app.mivavex.page.ImageItem;

/** A page read from a layout XML file: its file name and the photos placed on it. */
public class XmlPageBase implements Serializable {
    public String fileName = "";
    public ArrayList<ImageItem> images = new ArrayList<ImageItem>();
}
