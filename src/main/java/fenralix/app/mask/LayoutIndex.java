package fenralix.app.mask;

import java.io.Serializable;

/**
 * One mask of the mask list: its titles, styles and layouts as "^"-separated lists (index-parallel:
 * titles with subtitles and prices, style codes with style labels, layout codes with layout labels), its font,
 * category and size, and the layout it starts with.
 */
public class LayoutIndex implements Serializable {

    /** A mask layout: its page XML, thumbnail, code and type, and the size ("^"-separated) and extra info of the layout list. */
    public static class LayoutOption implements Serializable {
        public String fileName = "";
        public String thumbnail = "";
        public String code = "";
        public String type = "";
        public String info = "";
        public String extra = "";
    }

    public String titles = "";
    public String subtitles = "";
    public String prices = "";
    public String styleCodes = "";
    public String styleLabels = "";
    public String layoutCodes = "";
    public String layoutLabels = "";
    public String fontName = "";
    public String fontCode = "";
    public String category = "";
    public String size = "0";
    public LayoutOption layout = new LayoutOption();
}
