package design;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import app.mivavex.page.ImageItem;
import fenralix.app.bigprint.DesignPage;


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
    /** The print's price as the cart and the order form show it (won): the price file's price_bigprint_<size code>, set when it is put in the cart. */
    public int price;
    /** The paper material code (material and paper parts, as ImageUtils reads them): the matte paper its upload orders (paper_info "MP"). */
    public String materialCode = "MP";
    /** The frame the print is mounted in, whose frame file the upload fetches; "" for none. */
    public String frameName = "";

    /** The print's page read from its files, with the photos in its frames (imageItemList, by frame index). */
    public DesignPage loadBigPrintLayout(Context context) {
        DesignPage page = new DesignPage(context, 0, backgroundFile, layoutFile, overlayFile, true);
        page.imageItemList = photos;
        return page;
    }
}
