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
    /** The coupon's discount on this item (column couponprice; the coupon screens and the order read it). */
    public int appliedAmount;
    /** uid of the coupon applied to this item, 0 when none (column couponuid). */
    public int couponUid;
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

    /** Cart values the cart, coupon and payment screens compute or read (not CART_INFO columns). */
    /** Unit price (for photo prints, type 0, the item's total price). */
    public int price;
    /** Index of the product record the row points at (the CALENDAR, book, sticker… row). */
    public int refId;
    public boolean selected;
    public int pageCount;
    public int height;
    /** The item's option string, fields separated by '^'. */
    public String optionInfo;
    public java.util.ArrayList<model.PrintOption> printOptions = new java.util.ArrayList<model.PrintOption>();
    public int priceAdjust;
    public int frameId;
    public int flid;
    public String bookKind;
    public int glossType;
    public int matType;
    public int editState;
    public String syncState;
    /** Upload: how many of the item's files the server already has (a retry resumes after them). */
    public int uploadedCount;
    /** Photo prints: prints per size (3x4, 3x5, D4, 4x6, 5x7, 6x8, 8x10, 10x14, 11x14, 12x17, A4). */
    public int count3x4, count3x5, countD4, count4x6, count5x7, count6x8, count8x10, count10x14, count11x14,
            count12x17, countA4;
    /** Photo prints: prints per size a coupon left uncovered, offered to the free-print events. */
    public int remain3x4, remain3x5, remainD4, remain4x6, remain5x7, remain6x8, remain8x10, remain10x14,
            remain11x14, remain12x17, remainA4;

    /** The book type code of the item's product (bookKind): "H", "S" or "L" as ImageUtils.bookTypeCode reads it, "" for none. */
    public String getBookType(android.content.Context context) {
        return app.storage.ImageUtils.bookTypeCode(bookKind);
    }

    /** The four-cut photo of this row once an export has loaded it (UploadSession.loadFourCut), else null. */
    public fenralix.app.fourcut.FourCutItem fourCutItem;

    /** The layout of this row's phone case (phoneSize and caseId, as CydaVanPhotoSettingActivity stores them). */
    public CaseDetail getCaseDetail() {
        return new CaseDetail(phoneSize, caseId);
    }

    /** The calendar made for this cart row (stored under its idx), or null. */
    public calendar.CalendarProduct loadCalendar(photo.db.UploadSession session) {
        return session.getCalendar(idx);
    }

    /** The size code of the item's product (bookKind's size part, e.g. "8x8"), as the coupon checks compare it; "" for none. */
    public String getSize(photo.db.UploadSession session, android.content.Context context) {
        return app.storage.ImageUtils.getSizeCode(bookKind);
    }

    /** The cover code of the item's product (bookKind's cover part: "H", "S" or "L"), as the coupon checks compare it; "" for none. */
    public String getCover(photo.db.UploadSession session) {
        return app.storage.ImageUtils.getCoverCode(bookKind);
    }

    // ---- The made product of this cart row, under the names UploadDialog and BelrarelExporter call (upload3) ----

    /** The diagonal frame of this cart row (UploadSession.getDiagonal), or null. */
    public design.BasketInfo getBasketInfo(photo.db.UploadSession session) {
        return session.getDiagonal(idx);
    }

    /** The transparent photo card plan of this cart row (UploadSession.getTransparentCard), or null. */
    public card.UploadPlan getPlan(photo.db.UploadSession session) {
        return session.getTransparentCard(idx);
    }

    /** The transparent photo card plan of this cart row (UploadSession.getTransparentCard), or null. */
    public card.UploadPlan loadClearCard(photo.db.UploadSession session) {
        return session.getTransparentCard(idx);
    }

    /** The photo card set of this cart row (UploadSession.getPhotoCard), or null. */
    public photocard.PhotoCardSet getPhotoCardSet(photo.db.UploadSession session) {
        return session.getPhotoCard(idx);
    }

    /** The photo card set of this cart row (UploadSession.getPhotoCard), or null. */
    public photocard.PhotoCardSet loadPhotoCard(photo.db.UploadSession session) {
        return session.getPhotoCard(idx);
    }

    /** The photo card set of this cart row (UploadSession.getPhotoCard), or null. */
    public photocard.PhotoCardSet loadPhotoCardSet(photo.db.UploadSession session) {
        return session.getPhotoCard(idx);
    }

    /** The canvas frame of this cart row (UploadSession.getCanvasFrame), or null. */
    public canvas.AnimalBookInfo getAnimalBook(photo.db.UploadSession session) {
        return session.getCanvasFrame(idx);
    }

    /** The canvas frame of this cart row (UploadSession.getCanvasFrame), or null. */
    public canvas.AnimalBookInfo getAnimalBookInfo(photo.db.UploadSession session) {
        return session.getCanvasFrame(idx);
    }

    /** The canvas frame of this cart row (UploadSession.getCanvasFrame), or null. */
    public canvas.AnimalBookInfo getCanvasInfo(photo.db.UploadSession session) {
        return session.getCanvasFrame(idx);
    }

    /** The big print of this cart row (UploadSession.getBigPrint), or null. */
    public design.DesignData getDesignData(photo.db.UploadSession session) {
        return session.getBigPrint(idx);
    }
}
