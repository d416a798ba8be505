package app.book.model;

import java.io.Serializable;

/**
 * One cart entry, a row of the CART_INFO table: the product type and print count, the order state
 * and upload state, the numbers the shop gave it, the applied coupon, the paper and print size,
 * and for phone cases the phone size, case id and case type.
 */
public class CartItem2 implements Serializable {

    private static final long serialVersionUID = 1L;

    public long idx;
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
    public long caseType;
    /** A calendar row's size code (CalendarUtils.productKey of its product), set when the row is read (UploadSession.readCartItem). */
    public String sizeCode = "";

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
    /**
     * The row's refid: the index of the product record the row points at (the CALENDAR, book, sticker… row);
     * the shop page's items (35, 36) keep there the time stamp naming their downloaded picture.
     */
    public long productIdx;
    /** The row's idx, under the name the order form reads it by: its line's product and picture, its coupon. */
    public long uid;
    public boolean selected;
    public int pageCount;
    public int height;
    /** The item's option string, fields separated by '^'. */
    public String optionInfo;
    public java.util.ArrayList<model.PrintOption> printOptions = new java.util.ArrayList<model.PrintOption>();
    public int priceAdjust;
    public String bookKind;
    public int glossType;
    public int matType;
    public int editState;
    public String syncState;
    /** Upload: how many of the item's files the server already has (a retry resumes after them). */
    public int uploadedCount;
    /**
     * Upload: whether the row's upload has been started, i.e. its basket was registered with the
     * server (uploadStatus 1 or more, which UploadDialog.prepareUpload sets once it succeeds).
     */
    public boolean isLoaded() {
        return uploadStatus >= 1;
    }

    /** Upload: the user whose upload last took this row (column owner_id, set by UploadSession.saveUpload); another user's row starts again. */
    public String ownerId;
    /** Photo prints: prints per size (3x4, 3x5, D4, 4x6, 5x7, 6x8, 8x10, 10x14, 11x14, 12x17, A4). */
    public int count3x4, count3x5, countD4, count4x6, count5x7, count6x8, count8x10, count10x14, count11x14,
            count12x17, countA4;
    /** Photo prints: prints per size a coupon left uncovered, offered to the free-print events. */
    public int remain3x4, remain3x5, remainD4, remain4x6, remain5x7, remain6x8, remain8x10, remain10x14,
            remain11x14, remain12x17, remainA4;

    /**
     * The book type code of the item's product (the upload's book_type): the code its order's
     * product_info opens with (UploadDialog.uploadOrder) and the coupons match for its type
     * (CouponApplyActivity): photo prints (type 0) "G"; a photobook project (12) "H"; a DicaBook (10) "HA" (cover type 1) or
     * "HB", "HC" or "SS" for those kinds; a calendar (9) "DD" (product 33) or "CC", an S8 calendar
     * its specialCode when it has one; others the cover of bookKind ("H", "S" or "L" as ImageUtils.bookTypeCode
     * reads it), "" for none.
     */
    public String getBookType(android.content.Context context) {
        if (type == 0) return "G";
        if (type == 12) return "H";
        // a metal frame (6), four-cut print (19), canvas (20), big print (23), aluminum (24) or
        // diagonal frame (28): the code CouponApplyActivity matches the coupons of its cart type by
        if (type == 6) return "YA";
        if (type == 19) return "G";
        if (type == 20) return "WD";
        if (type == 23) return "LL";
        if (type == 24) return "LB";
        if (type == 28) return "LD";
        // an older photo frame (2), phone case (3), print of the print screens (5), photo pack (7, icon pack 17),
        // transparent photo card (25) or photo card (26): the code UploadDialog.uploadOrder's product_info opens with
        if (type == 2) return "I";
        if (type == 3) return "UU";
        if (type == 5) return "G";
        if (type == 7) return "UT";
        if (type == 17) return "UZ";
        if (type == 25) return "ND";
        if (type == 26) return "NF";
        // an Instagram theme book (8) or kids book (11): UploadCodes.mivaVexCode / kidsGomCode
        if (type == 8) return "HS";
        if (type == 11) return "HK";
        // goods: an x-banner (14), photo button (15), tumbler (22), name sticker (27), mask (29) or
        // long sticker (30): the code their product_info opens with (UploadCodes, UploadDialog.uploadOrder)
        // and CouponApplyActivity matches; a sticker or magnet (21) its UploadCodes.stickerCode's
        if (type == 14) return "HX";
        if (type == 15) return "HN";
        if (type == 22) return "NU";
        if (type == 27) return "NV";
        if (type == 29) return "TM2";
        if (type == 30) return "NH";
        if (type == 21) {
            photo.db.UploadSession session = new photo.db.UploadSession(context).open();
            try {
                fenralix.app.sticker.StickerItem2 sticker = getSticker(session);
                return sticker == null ? "" : app.sync.UploadCodes.stickerCode(sticker).split(",")[0];
            } finally {
                session.close();
            }
        }
        if (type == 18) { // an output: "G" for a design ID (product 22), else "NA" (UploadCodes.actionItemCode)
            photo.db.UploadSession session = new photo.db.UploadSession(context).open();
            try {
                product.ActionItem output = getActionItem(session);
                return output != null && output.productType == 22 ? "G" : "NA";
            } finally {
                session.close();
            }
        }
        if (type == 9 || type == 10) {
            photo.db.UploadSession session = new photo.db.UploadSession(context).open();
            try {
                if (type == 9) {
                    calendar.CalendarProduct calendar = loadCalendar(session);
                    if (calendar == null) return "";
                    if ("S8".equals(calendar.calendarType) && calendar.specialCode != null && !calendar.specialCode.isEmpty()) return calendar.specialCode;
                    return calendar.productCode == 33 ? "DD" : "CC";
                }
                book.DicaBookData album = getDicaBookData(session);
                if (album == null) return "";
                if (app.storage.ImageUtils.isSsKind(album.productCode)) return "SS";
                if (app.storage.ImageUtils.isHcKind(album.productCode)) return "HC";
                return album.coverType == 1 ? "HA" : "HB";
            } finally {
                session.close();
            }
        }
        return app.storage.ImageUtils.bookTypeCode(bookKind);
    }

    /** The four-cut photo of this row once an export has loaded it (UploadSession.loadFourCut), else null. */
    public fenralix.app.fourcut.FourCutItem fourCutItem;

    /** The layout of this row's phone case (phoneSize and caseId, as CydaVanPhotoSettingActivity stores them). */
    public CaseDetail getCaseDetail() {
        return new CaseDetail(phoneSize, caseId);
    }

    /** The product name of the item (bookKind's size, ImageUtils.getProductName), "" for none. */
    public String getDisplayName(android.content.Context context) {
        return app.storage.ImageUtils.getProductName(bookKind);
    }

    /**
     * The phone of a phone case row (type 3): the phone of its case type whose size is phoneSize in the
     * case list (the Note 9 case list for "Note9s", as CydaVanPhotoSettingActivity reads it), or null.
     */
    public ProductOption getProductOption(android.content.Context context) {
        for (ProductOption phone : phoneSize.equals("Note9s") ? app.cydavan.CaseDataLoader.loadVariants(context, (int) caseType)
                : app.cydavan.CydaVanUpdater.loadSavedCases(context, (int) caseType)) {
            if (phone.size.equals(phoneSize)) return phone;
        }
        return null;
    }

    /** The case of a phone case row (type 3): the case caseId of its case type in the case list (as getProductOption), or null. */
    public CaseInfo getCaseInfo(android.content.Context context) {
        for (CaseInfo info : phoneSize.equals("Note9s") ? app.cydavan.CaseDataLoader.loadCases(context, (int) caseType)
                : app.cydavan.CydaVanUpdater.loadCaseList(context, (int) caseType)) {
            if (info.id.equals(caseId)) return info;
        }
        return null;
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

    // ---- The made product of this cart row, under the names UploadDialog and BelrarelExporter call ----

    /** The diagonal frame of this cart row (UploadSession.getDiagonal), or null. */
    public design.BasketInfo getBasketInfo(photo.db.UploadSession session) {
        return session.getDiagonal(idx);
    }

    /** The transparent photo card plan of this cart row (UploadSession.getTransparentCard), or null. */
    public card.UploadPlan getPlan(photo.db.UploadSession session) {
        return session.getTransparentCard(idx);
    }

    /** The photo card set of this cart row (UploadSession.getPhotoCard), or null. */
    public photocard.PhotoCardSet getPhotoCardSet(photo.db.UploadSession session) {
        return session.getPhotoCard(idx);
    }

    /** The canvas frame of this cart row (UploadSession.getCanvasFrame), or null. */
    public canvas.AnimalBookInfo getAnimalBook(photo.db.UploadSession session) {
        return session.getCanvasFrame(idx);
    }

    /** The big print of this cart row (UploadSession.getBigPrint), or null. */
    public design.DesignData getDesignData(photo.db.UploadSession session) {
        return session.getBigPrint(idx);
    }

    // ---- The made products of the other cart types, by idx, through their UploadSession loader (loaders) ----

    /** The Instagram book of this cart row (UploadSession.getMivaVex), or null. */
    public fenralix.app.mivavex.MivaVexModel getMivaVex(photo.db.UploadSession session) {
        return session.getMivaVex(idx);
    }

    /** The DicaBook of this cart row (UploadSession.getDicaBook), or null. */
    public book.DicaBookData getDicaBookData(photo.db.UploadSession session) {
        return session.getDicaBook(idx);
    }

    /** The kids book of this cart row (UploadSession.getKidsBook), or null. */
    public fenralix.app.kidsgom.KidsGomItem getKidsBook(photo.db.UploadSession session) {
        return session.getKidsBook(idx);
    }

    /** The photobook project of this cart row (UploadSession.getIxriTra), or null. */
    public app.ixritra.ui.IxriTraProject getIxriTra(photo.db.UploadSession session) {
        return session.getIxriTra(idx);
    }

    /** The output goods of this cart row (UploadSession.getOutput), or null. */
    public product.ActionItem getActionItem(photo.db.UploadSession session) {
        return session.getOutput(idx);
    }

    /** The sticker or magnet of this cart row (UploadSession.getSticker), or null. */
    public fenralix.app.sticker.StickerItem2 getSticker(photo.db.UploadSession session) {
        return session.getSticker(idx);
    }

    /** The name sticker of this cart row (UploadSession.getNameSticker), or null. */
    public fenralix.app.namesticker.NameStickerItem getNameSticker(photo.db.UploadSession session) {
        return session.getNameSticker(idx);
    }

    /** The long sticker of this cart row (UploadSession.getLongSticker), or null. */
    public app.config.LongStickerData getLongSticker(photo.db.UploadSession session) {
        return session.getLongSticker(idx);
    }

    /** The desk calendar of this cart row (UploadSession.getDeskCalendar), or null. */
    public BookData2 getDeskCalendar(photo.db.UploadSession session) {
        return session.getDeskCalendar(idx);
    }

    /** The aluminum frame of this cart row (UploadSession.getAluminum), or null. */
    public common.AluminumFrame getAluminum(photo.db.UploadSession session) {
        return session.getAluminum(idx);
    }

    /** The photo frame of this cart row (UploadSession.getPhotoFrame), or null. */
    public product.PhotoFrameProduct getPhotoFrame(photo.db.UploadSession session) {
        return session.getPhotoFrame(idx);
    }

    /** The photo frame of this cart row as the upload's frame line reads it (BookInfo's frame members). */
    public BookInfo getBookInfo(photo.db.UploadSession session) {
        product.PhotoFrameProduct frame = getPhotoFrame(session);
        BookInfo info = new BookInfo();
        info.productId = frame.productCode;
        info.pageCount = frame.paper.sizeName;
        info.themeCode = frame.itemCode;
        info.paperType = frame.paperType;
        return info;
    }

    /** Export caches: this row's mug, photo button, X banner and tumbler once an export has loaded them, else null. */
    public BookData bookData;
    public IxriTraLayout ixriTraLayout;
    public CouponBook couponBook;
    public TumblerLayout layout;

    /**
     * The frame of a photo frame row (type 2): the frame whose index the row keeps in printSize,
     * from PhotoFrameLoader's lists (read from the stored frame list when empty), or null. A frame
     * of the mat list makes the row a mat frame (matType 1).
     */
    public HeightMapFiles getHeightMapFiles() {
        if (app.cydavan.PhotoFrameLoader.fancyFrames.isEmpty() && app.cydavan.PhotoFrameLoader.normalFrames.isEmpty()) {
            app.cydavan.PhotoFrameLoader.loadFrames();
        }
        for (HeightMapFiles frame : app.cydavan.PhotoFrameLoader.fancyFrames) {
            if (frame.index == printSize) return frame;
        }
        for (HeightMapFiles frame : app.cydavan.PhotoFrameLoader.normalFrames) {
            if (frame.index == printSize) {
                matType = 1;
                return frame;
            }
        }
        return null;
    }

    // ---- An upload whose item stage is already done still counts the photos of the row's product:
    // processTypeN puts them in photos (file and id), from the lists the upload's photo check reads;
    // a row whose product is not stored keeps no photos. ----

    /** Photobook row (type 12): the photos of its project (coverPages). */
    public void processType12(photo.db.UploadSession session) {
        app.ixritra.ui.IxriTraProject project = getIxriTra(session);
        photos.clear();
        if (project != null) for (PhotoItem p : project.coverPages) if (p != null) addPhoto(p.path, p.id);
    }

    /** Calendar row (type 9): the photos of its calendar. */
    public void processType9(photo.db.UploadSession session) {
        calendar.CalendarProduct calendar = loadCalendar(session);
        photos.clear();
        if (calendar != null) for (calendar.CalendarImage p : calendar.getPhotos()) if (p != null) addPhoto(p.path, p.id);
    }

    /** DicaBook row (type 10): the photos of its pages. */
    public void processType10(photo.db.UploadSession session) {
        book.DicaBookData book = getDicaBookData(session);
        addPhotos(book == null ? null : book.getPhotos());
    }

    /** Output goods row (type 18): the photos of its pages. */
    public void processType18(photo.db.UploadSession session) {
        product.ActionItem output = getActionItem(session);
        addPhotos(output == null ? null : output.getPhotos());
    }

    /** Sticker row (type 21): the photos of its sticker. */
    public void processType21(photo.db.UploadSession session) {
        fenralix.app.sticker.StickerItem2 sticker = getSticker(session);
        addPhotos(sticker == null ? null : sticker.getPhotos());
    }

    /** Transparent photo card row (type 25): the photos of its plan. */
    public void processType25(photo.db.UploadSession session) {
        card.UploadPlan plan = getPlan(session);
        addPhotos(plan == null ? null : plan.images);
    }

    /** Photo card row (type 26): the photos of its set. */
    public void processType26(photo.db.UploadSession session) {
        photocard.PhotoCardSet set = getPhotoCardSet(session);
        addPhotos(set == null ? null : set.images);
    }

    /** Long sticker row (type 30): the photos of its pages. */
    public void processType30(photo.db.UploadSession session) {
        app.config.LongStickerData sticker = getLongSticker(session);
        addPhotos(sticker == null ? null : sticker.getPhotos());
    }

    /** Name sticker row (type 27): a name sticker has texts and no photos. */
    public void processType27(photo.db.UploadSession session) {
        photos.clear();
    }

    /** Kids book row (type 11): the photos of its book. */
    public void processType11(photo.db.UploadSession session) {
        fenralix.app.kidsgom.KidsGomItem book = getKidsBook(session);
        photos.clear();
        if (book != null) for (PhotoItem p : book.photoList) if (p != null) addPhoto(p.path, p.id);
    }

    void addPhotos(java.util.List<app.mivavex.page.ImageItem> list) {
        photos.clear();
        if (list != null) for (app.mivavex.page.ImageItem p : list) if (p != null) addPhoto(p.path, p.id);
    }

    void addPhoto(String path, long id) {
        MediaFile file = new MediaFile();
        file.filePath = path;
        file.id = id;
        photos.add(file);
    }

    /**
     * Photo prints (type 0): printOptions from the job's photos, one per print size (zoomLevel) and
     * combination of the four print options, bit3..bit0 = quality, orientation, colorDepth, density
     * each exactly 1 (the flags the upload's product_info groups by), with their prints
     * (sampleRate) summed.
     */
    public void loadOptions() {
        printOptions.clear();
        for (MediaFile photo : photos) {
            model.PrintOption option = null;
            for (model.PrintOption o : printOptions) {
                if (o.sizeIndex == photo.zoomLevel && o.bit3 == flag(photo.quality) && o.bit2 == flag(photo.orientation)
                        && o.bit1 == flag(photo.colorDepth) && o.bit0 == flag(photo.density)) {
                    option = o;
                }
            }
            if (option == null) {
                option = new model.PrintOption();
                option.sizeIndex = photo.zoomLevel;
                option.bit3 = flag(photo.quality);
                option.bit2 = flag(photo.orientation);
                option.bit1 = flag(photo.colorDepth);
                option.bit0 = flag(photo.density);
                printOptions.add(option);
            }
            option.quantity += photo.sampleRate;
        }
    }

    static int flag(int value) {
        return value == 1 ? 1 : 0;
    }

    /** Deletes this row's upload work folder (StoragePaths.uploadTempDir + idx) and what it holds, so the upload makes its files again. */
    public void clearLocalFiles() {
        deleteTree(new java.io.File(app.storage.StoragePaths.uploadTempDir + idx));
    }

    /** Deletes file, and when it is a folder what it holds. */
    public static void deleteTree(java.io.File file) {
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * The frame type of a photo frame row (type 2), as PhotoFrameSelectActivity gives it: 0 for a
     * frame of PhotoFrameLoader.fancyFrames (일반액자), 1 for one of normalFrames (매트액자).
     */
    public int getFrameType() {
        HeightMapFiles frame = getHeightMapFiles();
        return frame != null && !app.cydavan.PhotoFrameLoader.fancyFrames.contains(frame) ? 1 : 0;
    }

    /** The library picture of a photo frame row (type 2; paperType keeps its id, 0 for an own photo), or null. */
    public ItemRecord getItemRecord() {
        return app.cydavan.ImageUrls.findItem(paperType);
    }
}
