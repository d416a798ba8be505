package design;

import java.io.Serializable;
import java.util.ArrayList;

import app.mivavex.page.ImageItem;

/**
 * A big print being made: product is the paper (index into DesignCatalog.entries: 0 A1, 1 A2,
 * 2 A3), sizeCode its size code, orientation "width" (landscape) or "height" (portrait), the
 * design and its page files, the option text the user entered, and the photo of each slot
 * (null for an empty one).
 */
public class DesignData implements Serializable {
    public int product;
    public String sizeCode = "";
    public String orientation = "width";
    public int pageCount = 1;
    public String designId = "";
    public DesignCatalog.Design catalogEntry;
    public String layoutFile = "";
    public String backgroundFile = "";
    public String overlayFile = "";
    public String productOption = "";
    public String optionName = "";
    public String optionValue = "";
    public String optionType = "";
    public ArrayList<ImageItem> photos = new ArrayList<>();
}
