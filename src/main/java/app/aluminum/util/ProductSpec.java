package app.aluminum.util;

/**
 * One size option of the aluminum frame catalog (config "option" attributes).
 */
public class ProductSpec {
    public String bookSize;
    /** Starts with width x height in millimetres, e.g. "305x254". */
    public String sizeInfo;
    public String landscapeSize;
    public String portraitSize;
}
