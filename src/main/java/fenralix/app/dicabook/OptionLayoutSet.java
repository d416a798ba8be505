package fenralix.app.dicabook;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The option frames of the DicaBook simple books (read by oh.DesignInfoLoader): each frame has one
 * decoration per group of product sizes, with its front and back image; version tells when the
 * images must be fetched again.
 */
public class OptionLayoutSet implements Serializable {

    /** A decoration of a frame for the product sizes listed in sizeCodes (comma separated). */
    public static class OptionDecoFrame implements Serializable {
        public String sizeCodes = "";
        public String frontImage = "";
        public String backImage = "";
    }

    public static class OptionLayoutFrame implements Serializable {
        public ArrayList<OptionDecoFrame> decoFrames = new ArrayList<OptionDecoFrame>();
    }

    public int version;
    public ArrayList<OptionLayoutFrame> frames = new ArrayList<OptionLayoutFrame>();
}
