package fenralix.app.fourcut;

import java.io.Serializable;
import java.util.ArrayList;

import app.mivavex.page.ImageItem;
import fenralix.app.dicabook.BookItem;

/**
 * A four-cut photo of the cart (CART_INFO type 19), as the cart, payment and upload screens read
 * it: its design (product, with code, name and bookContent), its paper gloss and correction, the
 * option and quantity that go into its product code ("G,code,option,0,1,quantity,"), the chosen
 * layout, the design's size and file (widthPx/heightPx, xmlName) and the photos of its cuts.
 * FourCutPhotoSettingActivity stores only the photos (one PRINTFRAME_FILE row per cut) and the
 * design, from which UploadSession.loadFourCut fills the rest.
 */
public class FourCutItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public BookItem product = new BookItem();
    public String option = "";
    public int quantity;
    /** 1 glossy paper, 1 colour correction; the four-cut screen stores neither (0). */
    public int glossType;
    public int correction;
    public int layoutIndex;
    /** The design's size in pixels, which the upload scales its preview by. */
    public float widthPx, heightPx;
    public String xmlName = "";
    public ArrayList<ImageItem> photos = new ArrayList<>();
}
