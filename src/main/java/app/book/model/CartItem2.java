package app.book.model;

import java.io.Serializable;

/**
 * One cart entry, a row of the CART_INFO table: the product type and print count, the order state
 * and upload state, the numbers the shop gave it, the applied coupon, the paper and print size,
 * and for phone cases the phone size, case id and case type.
 */
public class CartItem2 implements Serializable {

    private static final long serialVersionUID = 1L;

    public int idx;
    public int type;
    public int quantity;
    public int status;
    public int uploadStatus;
    public String basketNo = "";
    public String serverNo = "";
    public String urlPath = "";
    public int couponPrice;
    public String couponUid = "";
    public int paperType;
    public int printSize;
    public String phoneSize = "";
    public String caseId = "";
    public int caseType;

    /**
     * Photo prints: the photos of the job (each with its print size in zoomLevel and its number of
     * prints in sampleRate). The photo selection fills it as mediaFiles, which is the same list.
     */
    public java.util.ArrayList<MediaFile> photos = new java.util.ArrayList<MediaFile>();
    public java.util.ArrayList<MediaFile> mediaFiles = photos;
    /** Photo prints, as priced by the print preview: prints per size index (SizeLabel.SIZES) and the total price. */
    public int type0Count, type1Count, type2Count, type3Count, type4Count, type5Count, type6Count,
            type7Count, type8Count, type9Count, type10Count;
    public int totalPrice;
}
