package app.storage;

/**
 * The size / kind codes the upload sends in product_info (and book_type) per product, keyed by the
 * product numbers the make-product screens use. The values are the ones the rest of the app
 * already uses for the same products: the print sizes of ImageUtils, and the sizes the shop's main
 * menu names each product by (MainHomeActivity's menu ids: "slogan_make_12x3.5" opens output
 * product 1, "sticker_make_5x5" sticker product 1, ...). A product number with no known code
 * gives "". Calendar codes are ImageUtils.getCalendarCode / getSpecialCalendarCode.
 */
public class ProductCodes {

    /** Output products (slogans 1..3, posters 11..13, photo card 21) by their menu sizes. */
    static final int[] ACTION_TYPES = {1, 2, 3, 11, 12, 13, 21};
    static final String[] ACTION_SIZES = {"12x3.5", "14x4", "18x5", "A4", "A3", "A2", "5x7"};

    /**
     * Sticker products by their menu sizes: 1..4 the square/round stickers, 6 the 9x8 sheet,
     * 8 the card sticker (the coupons name it "NS_5x8"), 9..11 the tin cases by their category
     * code. 5 (custom), 7 (tattoo) and 12 (smart tok) have no size of their own in the menu.
     */
    static final int[] STICKER_TYPES = {1, 2, 3, 4, 6, 8, 9, 10, 11};
    static final String[] STICKER_SIZES = {"5x5", "2x2", "1x1", "3x2", "9x8", "5x8", "small", "middle", "large"};

    /** Photo frame products (PhotoFrameProduct.productCode) by the menu's frame kind. */
    static final int[] FRAME_TYPES = {1, 11, 21, 31, 41, 51};
    static final String[] FRAME_KINDS = {"simple_lineframe", "jumbo_lineframe", "mat_lineframe",
            "cp_diasecframe", "cp_solidframe", "cp_crystalframe"};

    static String lookup(int[] keys, String[] values, int key) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                return values[i];
            }
        }
        return "";
    }

    /** Output product size, e.g. 2 gives "14x4" and 12 gives "A3". */
    public static String actionType(int type) {
        return lookup(ACTION_TYPES, ACTION_SIZES, type);
    }

    /** Sticker product size, e.g. 2 gives "2x2" and 8 gives "5x8". */
    public static String stickerType(int type) {
        return lookup(STICKER_TYPES, STICKER_SIZES, type);
    }

    /**
     * Metal frame size: sizeType is the index into ImageUtils.PRINT_SIZES kept as text in
     * METALFRAME_INFO.sizetype (MetalFramePhotoSettingActivity), e.g. "6" gives "8x10".
     */
    public static String bookStateType(String sizeType) {
        int i = Integer.parseInt(sizeType);
        return i >= 0 && i < ImageUtils.PRINT_SIZES.length ? ImageUtils.PRINT_SIZES[i] : "";
    }

    /** Photo frame kind (the upload's book_type of cart type 13), e.g. 11 gives "jumbo_lineframe". */
    public static String bookType(int frameCode) {
        return lookup(FRAME_TYPES, FRAME_KINDS, frameCode);
    }
}
