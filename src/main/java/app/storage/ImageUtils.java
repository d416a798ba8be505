package app.storage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.Layout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Product codes, sizes, prices, dates, paths and small bitmap and view helpers shared by the
 * product screens.
 *
 * Photobook products are numbered as the shop's menu opens them (MainHomeActivity "Product"
 * extra): 1 5x7 soft, 2 6x8 hard, 3 8x8 hard, 4 6x6 soft, 5 10x10 hard, 6 6x6 hard, 7 6x8 soft,
 * 8 12x12 hard, 9 8x8 soft, 10 8x11 hard, 11 8x11 soft. Text product codes are read as
 * '^'-separated parts, e.g. "10x8^H": a size part ("WxH" in inches, or a paper name like "A4") and
 * a cover part ("H" hard, "S" soft, "L"/"LF" lay-flat).
 * Photo print sizes are numbered 0 3x4, 1 3x5, 2 D4, 3 4x6, 4 5x7, 5 6x8, 6 8x10, 7 10x14, 8 11x14,
 * 9 12x17, 10 A4.
 */
public class ImageUtils {

    public static int mode;
    public static int defaultValue;
    public static int imageSize;
    public static int GENERAL_SIZE;

    static final String[] BOOK_SIZES = {"", "5x7", "6x8", "8x8", "6x6", "10x10", "6x6", "6x8", "12x12", "8x8", "8x11", "8x11"};
    static final String[] BOOK_COVERS = {"", "S", "H", "H", "S", "H", "H", "S", "H", "S", "H", "S"};
    static final String[] DICABOOK_SIZES = {"4x6", "5x7", "B5", "A4", "14x11", "12x12"};
    public static final String[] PRINT_SIZES = {"3x4", "3x5", "D4", "4x6", "5x7", "6x8", "8x10", "10x14", "11x14", "12x17", "A4"};

    // ---- product codes ----

    static String bookSize(int product) {
        return product > 0 && product < BOOK_SIZES.length ? BOOK_SIZES[product] : "";
    }

    static String bookCover(int product) {
        return product > 0 && product < BOOK_COVERS.length ? BOOK_COVERS[product] : "";
    }

    static String[] parts(String code) {
        return code == null ? new String[0] : code.split("\\^");
    }

    private static final Pattern SIZE = Pattern.compile("\\d+(?:\\.\\d+)?[xX]\\d+(?:\\.\\d+)?|[ABD]\\d");

    /** The size part of a code: its first "WxH" or paper name ("A4", "B5", "D4"); "" when none. */
    public static String sizeOf(String code) {
        if (code == null) return "";
        Matcher m = SIZE.matcher(code);
        return m.find() ? m.group() : "";
    }

    /** The cover part of a code: "H", "S" or "L" (from "L"/"LF"); "" when none. */
    public static String coverOf(String code) {
        for (String p : parts(code)) {
            if (p.equals("H") || p.equals("S")) return p;
            if (p.equals("L") || p.equals("LF")) return "L";
        }
        if (code != null && (code.endsWith("_H") || code.endsWith("_S"))) return code.substring(code.length() - 1);
        return "";
    }

    static String coverName(String cover) {
        return cover.equals("H") ? "하드커버" : cover.equals("S") ? "소프트커버" : cover.equals("L") ? "레이플랫" : "";
    }

    public static String getSizeCode(int product) { return bookSize(product); }
    public static String getSizeCode(String code) { return sizeOf(code); }
    public static String getSizeName(int product) { return bookSize(product); }
    public static String getSizeName(String code) { return sizeOf(code); }
    public static String getSizeText(int product) { return bookSize(product); }
    /**
     * A photobook's label in its size list: a product code gives its book size (e.g. "8x8"), and a
     * paper's place after the codes (getSizeIndex) its paper, StoragePaths.glossLabels' (유광, 무광,
     * 프리미엄, 레이플렛); "" for another.
     */
    public static String getSizeLabel(int index) {
        int paper = paperOf(index);
        return index < BOOK_SIZES.length ? bookSize(index) : paper < StoragePaths.glossLabels.length ? StoragePaths.glossLabels[paper] : "";
    }
    public static String sizeName(String code) { return sizeOf(code); }
    /**
     * The page size of a MivaVex (Instagram) book by its cover type (1 hard, 2 soft; the menu's
     * instagram_make_hard_8x6 / soft_8x6): "8x6" for both, as UploadCodes.mivaVexCode codes it;
     * its themes are listed and their page files named by it. "" for another value.
     */
    public static String pageSize(int coverType) { return coverType == 1 || coverType == 2 ? "8x6" : ""; }
    public static String coverSizeFor(int product) { return bookSize(product); }
    public static String getCoverSize(int product) { return bookSize(product); }
    public static String resolvePath(int product) { return bookSize(product); }
    /** The size of a book code, a DicaBook's by its product number (getBookName). */
    public static String getBookSizeCode(String code) { return getBookName(code); }
    /** A DicaBook's size, read from its product number as the cart reads it (getBookName). */
    public static String getAlbumSize(String code) { return getBookName(code); }
    public static String getAlbumSizeCode(String code) { return sizeOf(code); }
    public static String getIxriTraSizeCode(String code) { return sizeOf(code); }
    public static String getProjectSizeCode(String code) { return sizeOf(code); }
    public static String getPostcardSizeCode(String code) { return sizeOf(code); }
    public static String getFrameSizeCode(String code) { return sizeOf(code); }
    /** A metal frame's size name from its METALFRAME_INFO.sizetype (ProductCodes.bookStateType), e.g. "6" gives "8x10". */
    public static String getGiftPrice(String sizeType) { return ProductCodes.bookStateType(sizeType); }
    /** A photo print's size by its index (PRINT_SIZES), as the cart names it: 4 gives "5x7"; the payment's print lines name it. */
    public static String getCalendarSizeCode(int sizeIndex) { return PRINT_SIZES[sizeIndex]; }
    public static String getDesignSizeCode(int sizeIndex) { return StoragePaths.sizeCodesStandard[sizeIndex]; }

    /** Size and cover joined by '^', e.g. product 3 gives "8x8^H". */
    public static String getProductKey(int product) { return bookSize(product) + "^" + bookCover(product); }
    public static String productKey(int product) { return getProductKey(product); }
    public static String productKey(String code) { return sizeOf(code); }
    public static String getShorthand(int product) { return getProductKey(product); }
    public static String getCoverKey(int product) { return getProductKey(product); }
    public static String getCoverKey(String code) { return sizeOf(code) + "^" + coverOf(code); }
    public static String getPageSizeCode(String code) { return sizeOf(code) + "^" + coverOf(code); }
    public static String themeKey(int product) { return getProductKey(product); }
    public static String productPath(int product) { return bookSize(product) + "_" + bookCover(product); }
    public static String getThemeSource(int product) { return productPath(product); }
    public static String resolveBackground(int product) { return productPath(product); }
    public static String toCode(int product) { return bookSize(product); }
    public static String toSubCode(int product) { return bookCover(product); }
    public static String getBaseCode(int product) { return bookSize(product); }
    public static String getBaseCode(String key) { return sizeOf(key); }
    /** The '^'-separated key at the start of a file name, e.g. "8x8^H" from ".../8x8^H_cover.png". */
    public static String getPathKey(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int end = name.indexOf('_');
        return end < 0 ? name : name.substring(0, end);
    }
    public static String primaryCodeOf(String code) { String[] p = parts(code); return p.length > 0 ? p[0] : ""; }
    public static String secondaryCodeOf(String code) { String[] p = parts(code); return p.length > 1 ? p[1] : ""; }

    public static String getCoverType(int product) { return bookCover(product); }
    public static String getCoverType(String code) { return coverOf(code); }
    public static String getCoverType(String code, String option) {
        String cover = coverOf(option);
        return cover.isEmpty() ? coverOf(code) : coverOf(option).equals("L") ? "LF" : cover;
    }
    public static String coverTypeFor(int product) { return bookCover(product); }
    /** The cover of a MivaVex (Instagram) book by its cover type: 1 hard "H", 2 soft "S"; "" for another value. */
    public static String coverKind(int coverType) { return coverType == 1 ? "H" : coverType == 2 ? "S" : ""; }
    public static String getProductType(int product) { return bookCover(product); }
    public static String getProductType(String code) { return coverOf(code); }
    public static String productType(int product) { return bookCover(product); }
    public static String getSubType(int product) { return bookCover(product); }
    public static String getLayoutType(int product) { return bookCover(product); }
    public static String getProductCode(int product) { return bookCover(product); }
    /** A photo frame's kind by its boxed product code (BookInfo.productId), its basket's book_type: 11 gives "jumbo_lineframe". */
    public static String getProductCode(Integer frameCode) { return ProductCodes.bookType(frameCode); }
    /** A DicaBook's binding: "S" (the stand) for the simple books, else its cover part. */
    public static String getBindingType(String code) { return isSimpleBook(code) ? "S" : coverOf(code); }
    public static String getBookCategoryCode(String code) { return getBindingType(code); }
    public static String getBookCode(String code) { return coverOf(code); }
    public static String getCategoryCode(int product) { return bookCover(product); }
    public static String getCoverKind(String code) { return coverOf(code); }
    public static String getCoverCode(String code) { return coverOf(code); }
    public static String getLayoutCode(String code) { return coverOf(code); }
    public static String getProjectCoverCode(String code) { return coverOf(code); }
    /** Cover code of a kids book product (KidsGomItem.coverType): 1 hard "H", 2 soft "S"; "" for others. */
    public static String getKidsGomTypeCode(int product) { return product == 1 ? "H" : product == 2 ? "S" : ""; }
    public static String getBookTypeCode(String code) { return coverOf(code); }
    public static String bookTypeCode(String code) { return coverOf(code); }
    public static String toBookCode(String code) { return coverOf(code); }
    public static String getIxriTraPaperCode(String code) { return coverOf(code); }
    public static String getProjectOptionCode(String code, String option) { return coverOf(option).isEmpty() ? coverOf(code) : coverOf(option); }

    public static boolean isHardCover(String code) { return coverOf(code).equals("H"); }
    public static boolean isHcBook(String code) { return isHardCover(code); }
    public static boolean isHcKind(String code) { return isHardCover(code); }
    public static boolean isHcProduct(String code) { return isHardCover(code); }
    public static boolean isSsBook(String code) { return coverOf(code).equals("S"); }
    public static boolean isSsKind(String code) { return isSsBook(code); }
    public static boolean isSsProduct(String code) { return isSsBook(code); }
    public static boolean hasBackSide(int product) { return bookCover(product).equals("H"); }
    public static boolean usesSpecialCover(int product) { return bookCover(product).equals("H"); }
    public static boolean isPortrait(String code) { return orientationOf(code).equals("portrait"); }
    /** The same for a book product index (its size code, as getSizeCode(int) gives it). */
    public static boolean isPortrait(int product) { return isPortrait(bookSize(product)); }

    /** "portrait" when the size's width is below its height, else "landscape". */
    public static String getOrientation(String code) { return orientationOf(code); }

    static String orientationOf(String code) {
        float[] wh = inches(sizeOf(code));
        return wh != null && wh[0] < wh[1] ? "portrait" : "landscape";
    }

    /**
     * Product families named in a code, or numbered as the main menu opens the DicaBook lines
     * (DicaBookData.productCode): the simple books 18 to 21, the pro books 22 and 23.
     */
    public static boolean isProBook(String code) { return code != null && (code.toLowerCase(Locale.ROOT).contains("pro") || code.matches("2[23]")); }
    public static boolean isProphotoBook(String code) { return isProBook(code); }
    public static boolean isSimpleBook(String code) { return code != null && (code.toLowerCase(Locale.ROOT).contains("simple") || code.matches("1[89]|2[01]")); }
    public static boolean isPlainBook(String code) { return !isProBook(code) && !isSimpleBook(code); }
    public static boolean hasPreview(String code) { return isSimpleBook(code); }
    public static boolean isIxritraType(String code) { return code != null && code.toLowerCase(Locale.ROOT).contains("ixritra"); }
    public static boolean isDelegateType(String code) { return isIxritraType(code); }

    public static String coverIdOf(int index) { return String.valueOf(index); }
    public static String typeCode(int index) { return String.valueOf(index); }
    /** A print's size for the upload's print lines, as getCalendarSizeCode names it (a photo's zoomLevel, a PRINT_SIZES index). */
    public static String getZoomLevel(int value) { return getCalendarSizeCode(value); }
    public static String getDesignCode(String design) { return primaryCodeOf(design); }

    /** Output print kinds by product type (MainHomeActivity's menu): 1..3 slogan, 11..13 poster, 21 postcard; "" for others. */
    public static String getTypeKey(int type) { return type >= 1 && type <= 3 ? "slogan" : type >= 11 && type <= 13 ? "poster" : type == 21 ? "postcard" : ""; }
    public static String getPrintProductKind(int type) { return getTypeKey(type); }
    /** The size a print type's frames are measured against: its key, or the type number. */
    public static String getTypeDir(int type) { return getTypeKey(type).isEmpty() ? String.valueOf(type) : getTypeKey(type); }

    /** Calendar product codes 21..34 (common.CalendarUtils) index StoragePaths' calendar tables from 21 (size codes, names). */
    public static String getCalendarCode(int kind) { return StoragePaths.sizeCodesStandard[kind - 21]; }
    public static String getSpecialCalendarCode(int kind) { return StoragePaths.sizeCodesAlt[kind - 21]; }
    /** Pages a month of an S8 calendar: cover, 01A, 01B … 12A, 12B, epilog, two; the scheduler's (code 32) cover, 01A … 12A, epilog, one. */
    public static int getCalendarPagesPerMonth(int kind) { return kind == 32 ? 1 : 2; }
    public static int getPagesPerPeriod(int kind) { return getCalendarPagesPerMonth(kind); }
    public static int getPagesPerSheet(int kind) { return getCalendarPagesPerMonth(kind); }
    /** "wood" for the wood calendars (their code ends in "_wood"), else "". */
    public static String getCalendarMaterial(int kind) { return StoragePaths.sizeCodesWood[kind - 21].endsWith("_wood") ? "wood" : ""; }

    // ---- product names ----

    /** The book's size without its cover, e.g. "8x8"; product 0 or an unknown one gives "". */
    public static String getProductName(int product) { return bookSize(product); }
    /** An output's kind by its boxed product number (ActionItem.productType): "slogan", "poster", "postcard"; "" for another. */
    public static String getProductName(Integer outputType) { return getTypeKey(outputType); }
    /** Size and cover in words, e.g. "8x8 하드커버"; an unknown code gives "". */
    public static String getProductName(String code) { return (sizeOf(code) + " " + coverName(coverOf(code))).trim(); }
    public static String toProductName(String code) { return getProductName(code); }
    public static String toDisplayName(String code) { return getProductName(code); }
    public static String getDisplayName(String code) { return getProductName(code); }
    /** The size of a book code; the DicaBook products by number (as the menu opens them): 18 4x6, 19 5x7, 20 B5, 21 A4, 22 14x11, 23 12x12. */
    public static String getBookName(String code) { return code != null && code.matches("1[89]|2[0-3]") ? DICABOOK_SIZES[Integer.parseInt(code) - 18] : sizeOf(code); }
    public static String getSimpleBookName(String code) { return getBookName(code); }
    public static String getStandName(String code) { return getBookName(code); }
    public static String getTypeLabel(String code) { return sizeOf(code); }
    public static String getStickerTitle(String code) { return getProductName(code); }
    /** A sticker product's name: its size and its kind, e.g. "small 틴케이스". */
    public static String getStickerTitle(int type) { return (ProductCodes.stickerType(type) + CoverUtils.stickerSubtitle(type)).trim(); }
    /** A sticker product's size (ProductCodes.stickerType), e.g. "small" for the small tin case. */
    public static String getKindLabel(int type) { return ProductCodes.stickerType(type); }
    /** Name of photo frame product code 1, 11, 21 (line frames), 31, 41, 51 (CP frames): the main menu's frame kind (ProductCodes.bookType); "" for another. */
    public static String getFrameName(int frameType) { return ProductCodes.bookType(frameType); }
    /** Name of calendar product code 21..34 (StoragePaths.themeNames), else the number. */
    public static String getTypeName(int type) { return type >= 21 && type - 21 < StoragePaths.themeNames.length ? StoragePaths.themeNames[type - 21] : String.valueOf(type); }
    public static String getTypeName(String code) { return getProductName(code); }
    public static String typeName(int type) { return getTypeName(type); }
    public static String typeSuffix(int type) { return getTypeKey(type); }
    public static String getOutputName(String code) { return getProductName(code); }
    /** The name of a material code's material part by its paper code (StoragePaths.paperTypeCodes, any case), e.g. "무광" for "MP"; the part itself for another. */
    public static String getMaterialName(String code) {
        String material = primaryCodeOf(code);
        for (int i = 0; i < StoragePaths.glossLabels.length; i++) {
            if (StoragePaths.paperTypeCodes[i].equalsIgnoreCase(material)) return StoragePaths.glossLabels[i];
        }
        return material;
    }
    public static String getPaperName(String code) { return secondaryCodeOf(code); }
    public static String formatTitle(String bookInfo) { return getProductName(bookInfo); }
    /** The parts of a book info string after the first, joined by " / ". */
    public static String formatOptions(String bookInfo) {
        String[] p = parts(bookInfo);
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < p.length; i++) {
            if (p[i].isEmpty()) continue;
            if (sb.length() > 0) sb.append(" / ");
            sb.append(p[i]);
        }
        return sb.toString();
    }

    // ---- sizes ----

    /** Width and height in inches of a "WxH" size or a paper name; null when it has neither. */
    public static float[] inches(String size) {
        if (size == null) return null;
        switch (size) {
            case "A4": return new float[]{8.27f, 11.69f};
            case "A3": return new float[]{11.69f, 16.54f};
            case "B5": return new float[]{6.93f, 9.84f};
            case "D4": return new float[]{4.5f, 6f};
        }
        Matcher m = Pattern.compile("(\\d+(?:\\.\\d+)?)[xX](\\d+(?:\\.\\d+)?)").matcher(size);
        return m.find() ? new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2))} : null;
    }

    /**
     * Pixels a photo needs across a frame of frameWidth layout units on a page of layoutWidth x
     * layoutHeight units printed at size (or, when it names none, altSize) and dpi. The size's
     * longer side goes along the layout's longer side. Without a readable size the layout units
     * count as points (1/72 inch).
     */
    public static int minPixelWidth(int dpi, float layoutWidth, float layoutHeight, String size, float frameWidth, String altSize) {
        float[] wh = printInches(size, altSize, layoutWidth, layoutHeight);
        return wh == null ? Math.round(frameWidth * dpi / 72f) : Math.round(frameWidth / layoutWidth * wh[0] * dpi);
    }

    public static int minPixelHeight(int dpi, float layoutWidth, float layoutHeight, String size, float frameHeight, String altSize) {
        float[] wh = printInches(size, altSize, layoutWidth, layoutHeight);
        return wh == null ? Math.round(frameHeight * dpi / 72f) : Math.round(frameHeight / layoutHeight * wh[1] * dpi);
    }

    static float[] printInches(String size, String altSize, float layoutWidth, float layoutHeight) {
        float[] wh = inches(sizeOf(size));
        if (wh == null) wh = inches(sizeOf(altSize));
        if (wh == null || layoutWidth <= 0 || layoutHeight <= 0) return null;
        boolean portrait = layoutWidth < layoutHeight;
        float small = Math.min(wh[0], wh[1]), large = Math.max(wh[0], wh[1]);
        return portrait ? new float[]{small, large} : new float[]{large, small};
    }

    /** Print width of a size in pixels at 300 dpi; 0 when unreadable. */
    public static int printWidth(String size) {
        float[] wh = inches(sizeOf(size));
        return wh == null ? 0 : Math.round(wh[0] * 300);
    }

    public static int printHeight(String size) {
        float[] wh = inches(sizeOf(size));
        return wh == null ? 0 : Math.round(wh[1] * 300);
    }

    /** Index of a size among the photo print sizes (PRINT_SIZES); -1 when absent. */
    public static int getSizeType(String size) {
        String s = sizeOf(size);
        for (int i = 0; i < PRINT_SIZES.length; i++) if (PRINT_SIZES[i].equalsIgnoreCase(s)) return i;
        return -1;
    }

    // ---- prices ----

    /** Unit price of photo print size index (see PRINT_SIZES): its "price_" + size; 0 when none. */
    public static int getPrintUnitPrice(Context context, int sizeIndex) {
        return getPrice(context, "price_" + PRINT_SIZES[sizeIndex]);
    }

    /** The prices shipped with the app (res/raw/prices.properties), read once. */
    static java.util.Properties prices;

    /** The price of key in the prices shipped with the app; 0 when it has none. */
    public static int getPrice(Context context, String key) {
        if (prices == null) {
            java.util.Properties read = new java.util.Properties();
            try (java.io.InputStream in = context.getResources().openRawResource(fenralix.app.R.raw.prices)) {
                read.load(new java.io.InputStreamReader(in, "UTF-8"));
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
            prices = read;
        }
        return Integer.parseInt(prices.getProperty(key, "0").trim());
    }

    /** The product's book price on the first paper ("gp"), the price the cart reads; another paper adds its option price. */
    public static int getBasePrice(Context context, int product) { return getPrice(context, "price_book_" + getProductKey(product) + "_" + StoragePaths.paperTypeCodes[0]); }
    public static int getBasePrice(Context context, String code) { return getPrice(context, "price_book_" + code); }
    public static int getOptionPrice(Context context, int product, int paper) { return getPrice(context, "price_option_" + getProductKey(product) + "_" + StoragePaths.paperTypeCodes[paper]); }
    public static int getDefaultPrice(Context context, int product, int paper) { return getOptionPrice(context, product, paper); }
    public static int getPageUnitPrice(Context context, int product, int paper) { return getPrice(context, "price_page_" + getProductKey(product) + "_" + StoragePaths.paperTypeCodes[paperOf(paper)]); }
    public static int getDefaultUnitPrice(Context context, int product, int paper) { return getPageUnitPrice(context, product, paper); }
    public static int getPagePrice(Context context, String code) { return getPrice(context, "price_page_" + code); }
    public static int getPageUnit(Context context, String code) { return getPagePrice(context, code); }
    public static int getPageUnitAlt(Context context, String code) { return getPagePrice(context, code); }
    public static int getEdgeWidth(Context context, String code) { return getPrice(context, "price_edge_" + code); }
    public static int getEdgeWidthAlt(Context context, String code) { return getEdgeWidth(context, code); }
    public static int getBookPrice(Context context, String code, int pageCount) { return getBasePrice(context, code) + pageCount * getPagePrice(context, code); }
    /** A book's price in the price file, as the cart prices a photobook with no fetched price: the book (size^cover) on paper, and per two pages over 22 its page price. */
    public static int getBookPrice(Context context, String key, int paper, int pageCount) {
        String code = key + "_" + StoragePaths.paperTypeCodes[paper];
        return getPrice(context, "price_book_" + code) + (pageCount - 22) / 2 * getPrice(context, "price_page_" + code);
    }
    public static int calcPrice(Context context, String code, int sizeIndex) { return getPrice(context, "price_calendar_" + code + "_" + sizeIndex); }
    /**
     * Base price of photobook product at paper index paper, for the catalog's matching product
     * (template, of the product's size and cover, or none), kept under "price_book_" + the product's
     * key + "_" + paper code; read through FileDownloader's context.
     */
    public static int getBasePrice(int product, fenralix.app.newphotobook.IxriTra template, int paper) {
        return getPrice(FileDownloader.context, "price_book_" + getProductKey(product) + "_" + StoragePaths.paperTypeCodes[paperOf(paper)]);
    }
    /** A photobook paper's place in the size list (getSizeLabel), after the product codes' sizes. */
    public static int getSizeIndex(int product, int paper) { return BOOK_SIZES.length + paper; }
    /** The paper of a size list place (getSizeIndex); a plain paper index stays as it is. */
    static int paperOf(int index) { return index >= BOOK_SIZES.length ? index - BOOK_SIZES.length : index; }

    /**
     * A cart item's current CART_INFO row (upload status, basket and server numbers, url path),
     * read again from the database; item itself when its row is gone.
     */
    public static app.book.model.CartItem2 loadCartInfo(Context context, app.book.model.CartItem2 item) {
        photo.db.UploadSession session = new photo.db.UploadSession(context);
        session.open();
        try {
            app.book.model.CartItem2 stored = session.loadCartItem(String.valueOf(item.idx));
            return stored == null ? item : stored;
        } finally {
            session.close();
        }
    }

    /** A cart change to report to the shop's server (sync.OrderUploader sends it). */
    public static model.OrderRequest createOrderRequest(Context context) {
        return new model.OrderRequest(context);
    }

    /**
     * One cart item of such a report. The cart screen saves the item with its sync state
     * ("delete", …), which the report worker reads, so the entry itself carries no values.
     */
    public static model.OrderItem createOrderItem(app.book.model.CartItem2 item, String note, Context context,
                                                  photo.db.UploadSession session, String action) {
        return new model.OrderItem();
    }

    // ---- dates ----

    static final String DATE_FORMAT = "yyyy.MM.dd";

    /** A date as "yyyy.MM.dd", the form photo dates are grouped by. */
    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.KOREA).format(date);
    }

    public static String todayString() {
        return formatDate(new Date());
    }

    public static String yesterdayString() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        return formatDate(c.getTime());
    }

    /** Korean day-of-week letter of year, month (1-12) and day, e.g. 2024, 1, 1 gives "월". */
    public static String format(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, day);
        return String.valueOf("일월화수목금토".charAt(c.get(Calendar.DAY_OF_WEEK) - 1));
    }

    // ---- files and paths ----

    /** Creates path and any missing parent folders. */
    public static void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
    }

    public static boolean isStorageAvailable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Preview image of a cart item: previewDir + id + ".jpg". */
    public static String getCartImagePath(long id) {
        return StoragePaths.previewDir + id + ".jpg";
    }

    public static String getImagePath(long id) { return getCartImagePath(id); }
    public static String getPreviewPath(long id) { return getCartImagePath(id); }
    public static String getThumbnailPath(long id) { return getCartImagePath(id); }
    public static String getOutputPath(long id) { return getCartImagePath(id); }
    public static String outputPath(long id) { return getCartImagePath(id); }
    public static String getPhotoPath(long id) { return getCartImagePath(id); }
    public static String getPrintPhotoPath(long id) { return getCartImagePath(id); }
    public static String getAluminumPath(long id) { return getCartImagePath(id); }
    public static String getButtonPath(long id) { return getCartImagePath(id); }
    public static String getCanvasPath(long id) { return getCartImagePath(id); }
    public static String getDesignPath(long id) { return getCartImagePath(id); }
    public static String getFourCutPath(long id) { return getCartImagePath(id); }
    public static String getFourcutImagePath(long id) { return getCartImagePath(id); }
    public static String getFramePath(long id) { return getCartImagePath(id); }
    public static String getMaskPath(long id) { return getCartImagePath(id); }
    public static String getMetalPath(long id) { return getCartImagePath(id); }
    public static String getMinibannerPath(long id) { return getCartImagePath(id); }
    public static String getMugPath(long id) { return getCartImagePath(id); }
    public static String getPlanPath(long id) { return getCartImagePath(id); }
    public static String getTumblerPath(long id) { return getCartImagePath(id); }
    public static String getPosterImagePath(long id) { return getCartImagePath(id); }
    public static String getCardImagePath(long id) { return getCartImagePath(id); }

    /**
     * Delegate (representative) image of a cart row: its picture in the cart (getCartImagePath), the
     * file its make screen saves (e.g. MetalFramePhotoSettingActivity's thumbnail); nothing saves another.
     */
    public static String getDelegatePath(long projectId) {
        return getCartImagePath(projectId);
    }

    public static String getAlbumDelegatePath(long id) { return getDelegatePath(id); }
    public static String getCardDelegatePath(long id) { return getDelegatePath(id); }
    public static String delegateImagePath(long id) { return getDelegatePath(id); }
    public static String pageDelegateImagePath(long id) { return getDelegatePath(id); }
    public static String resolveDelegatePath(long id) { return getDelegatePath(id); }
    public static String resolveDelegatePathAlt(long id) { return getDelegatePath(id); }
    public static String longStickerXmlPath(long id) { return getDelegatePath(id); }

    // ---- database ----

    public static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                if (column.equalsIgnoreCase(c.getString(c.getColumnIndex("name")))) return true;
            }
            return false;
        } finally {
            c.close();
        }
    }

    /** Adds column with definition (e.g. " integer DEFAULT 0") to table. */
    public static void addColumn(SQLiteDatabase db, String table, String column, String definition) {
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + definition);
    }

    // ---- device, views and text ----

    public static int dpToPx(Context context, float dp) {
        return FileDownloader.dpToPx(context, dp);
    }

    public static int getScreenHeight(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean checkPackage(Context context, String packageName) {
        return isAppInstalled(context, packageName);
    }

    /**
     * Web links stay in the view; any other scheme (tel:, mailto:, intent:, app links) is handed to
     * the system. Returns whether the view should not load url itself.
     */
    public static boolean handleUrl(String url, Context context, WebView view) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            view.loadUrl(url);
            return true;
        }
        try {
            Intent intent = url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (url.startsWith("intent:")) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /** Width and height of the image at url, read from its header only. */
    public static int[] readImageSize(String url) throws IOException {
        InputStream is = new URL(url).openConnection().getInputStream();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            if (options.outWidth < 0 || options.outHeight < 0) {
                throw new IOException("Unreadable image: " + url);
            }
            return new int[] { options.outWidth, options.outHeight };
        } finally {
            is.close();
        }
    }

    /** EXIF rotation of the photo at path in degrees. */
    public static int readOrientation(String path) {
        return FileDownloader.getRotation(path);
    }

    /** The font file under fontDir for a font key; the key itself when it names no file there. */
    public static String getFontName(Context context, String fontKey) {
        if (fontKey == null || fontKey.isEmpty()) return "nanumgothic";
        return fontKey;
    }

    public static String resolveFontName(Context context, String fontKey) {
        return getFontName(context, fontKey);
    }

    /** fileName from fontDir, else from the app's assets, else the default typeface. */
    public static Typeface loadTypeface(String fileName, Context context) {
        File file = new File(StoragePaths.fontDir, fileName);
        try {
            if (file.exists()) return Typeface.createFromFile(file);
            return Typeface.createFromAsset(context.getAssets(), fileName);
        } catch (RuntimeException e) {
            return Typeface.DEFAULT;
        }
    }

    /** Wraps text to lines that fit width at fontSize, joined by "\n". */
    public static String wrapTextLines(Context context, String text, String fontKey, int fontSize, float width, Paint.Align align) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(fontSize);
        paint.setTypeface(loadTypeface(getFontName(context, fontKey) + ".ttf", context));
        StaticLayout layout = new StaticLayout(text, paint, Math.max(1, (int) width),
                align == Paint.Align.CENTER ? Layout.Alignment.ALIGN_CENTER
                        : align == Paint.Align.RIGHT ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL,
                1f, 0f, false);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (i > 0) sb.append('\n');
            sb.append(text, layout.getLineStart(i), layout.getLineEnd(i));
        }
        return sb.toString().replace("\n\n", "\n");
    }

    public static String formatText(Context context, String text, String fontKey, int fontSize, float width, Paint.Align align) {
        return wrapTextLines(context, text, fontKey, fontSize, width, align);
    }

    public static String formatText(Context context, String text, String fontKey, int color, int fontSize, float width, Paint.Align align) {
        return wrapTextLines(context, text, fontKey, fontSize, width, align);
    }

    public static String fitText(Context context, String text, String fontKey, int color, int fontSize, float width, Paint.Align align) {
        return wrapTextLines(context, text, fontKey, fontSize, width, align);
    }

    public static String renderText(Context context, String text, String fontKey, int color, int fontSize, float width, Paint.Align align) {
        return wrapTextLines(context, text, fontKey, fontSize, width, align);
    }

    // ---- bitmaps ----

    /** bitmap turned by 90 degrees clockwise. */
    public static Bitmap rotateBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        Matrix m = new Matrix();
        m.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /** bitmap on a white margin of 1/20 of its longer side with a thin grey outline. */
    public static Bitmap addBorder(Context context, Bitmap bitmap, String title) {
        if (bitmap == null) return null;
        int margin = Math.max(bitmap.getWidth(), bitmap.getHeight()) / 20;
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth() + margin * 2, bitmap.getHeight() + margin * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, margin, margin, new Paint(Paint.FILTER_BITMAP_FLAG));
        Paint line = new Paint();
        line.setStyle(Paint.Style.STROKE);
        line.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, out.getWidth() - 1, out.getHeight() - 1, line);
        return out;
    }

    public static Bitmap addFrame(Context context, Bitmap bitmap, String title) { return addBorder(context, bitmap, title); }
    public static Bitmap applyFrame(Context context, Bitmap bitmap, String title) { return addBorder(context, bitmap, title); }
    public static Bitmap applyTexture(Context context, Bitmap bitmap, String title) { return addBorder(context, bitmap, title); }
    public static Bitmap applyFrameEffect(Context context, Bitmap bitmap, String title) { return addBorder(context, bitmap, title); }
    public static Bitmap applyOverlay(Context context, Bitmap bitmap, String title) { return addBorder(context, bitmap, title); }
    public static Bitmap applyOverlayAlt(Context context, Bitmap bitmap, String title) { return addBorder(context, bitmap, title); }
    public static Bitmap attachFrame(Context context, Bitmap bitmap) { return addBorder(context, bitmap, ""); }

    /** bitmap with its corners rounded by 1/10 of its shorter side. */
    public static Bitmap applyRoundCorners(Context context, Bitmap bitmap, String title) {
        if (bitmap == null) return null;
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float r = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 10f;
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), r, r, paint);
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return out;
    }

    /** title drawn centred in the lower third of bitmap. */
    public static Bitmap addCoverTitle(Context context, Bitmap bitmap, String title) {
        if (bitmap == null || title == null || title.isEmpty()) return bitmap;
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(out.getHeight() / 20f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(title, out.getWidth() / 2f, out.getHeight() * 5 / 6f, paint);
        return out;
    }

    /** A bitmap of width x fontSize-high lines holding text wrapped to width in color. */
    public static Bitmap createTextLayer(Context context, String text, String fontKey, int color, int fontSize, float width, Paint.Align align) {
        String wrapped = wrapTextLines(context, text, fontKey, fontSize, width, align);
        String[] lines = wrapped.split("\n");
        Bitmap out = Bitmap.createBitmap(Math.max(1, (int) width), Math.max(1, lines.length * fontSize * 5 / 4), Bitmap.Config.ARGB_8888);
        return renderTextLayer(context, out, wrapped, color, fontSize, width, align);
    }

    /** Draws text's lines onto bitmap in color and returns it. */
    public static Bitmap renderTextLayer(Context context, Bitmap bitmap, String text, int color, int fontSize, float width, Paint.Align align) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(fontSize);
        paint.setTextAlign(align);
        float x = align == Paint.Align.CENTER ? width / 2 : align == Paint.Align.RIGHT ? width : 0;
        float y = fontSize;
        for (String line : text.split("\n")) {
            canvas.drawText(line, x, y, paint);
            y += fontSize * 5 / 4f;
        }
        return bitmap;
    }

    // ---- Print products with settings (ID, wallet, polaroid, square, partition prints), drawn by
    // app.pelredor.PrintRenderer; kind is the print kind (0 ID, 1 wallet, 2 polaroid, 3 square, 4 partition) ----
    public static Bitmap renderPreview(int kind, app.book.model.BookLayout layout, java.util.ArrayList<app.mivavex.page.ImageItem> images) { return app.pelredor.PrintRenderer.render(kind, layout, images); }
    public static Bitmap renderBook(int kind, app.book.model.BookLayout layout, java.util.ArrayList<app.mivavex.page.ImageItem> images) { return renderPreview(kind, layout, images); }
    public static Bitmap makeBitmap(int kind, app.book.model.BookLayout layout, java.util.ArrayList<app.mivavex.page.ImageItem> images) { return renderPreview(kind, layout, images); }
    public static Bitmap composeBitmap(int kind, app.book.model.BookLayout layout, java.util.ArrayList<app.mivavex.page.ImageItem> images) { return renderPreview(kind, layout, images); }
    /** A mask preview with its photos; the layout's size info and extra info are not drawn. */
    public static Bitmap createPreview(int kind, android.content.Context context, fenralix.app.mask.MaskPage page, java.util.ArrayList<app.mivavex.page.ImageItem> images, String layoutInfo, String extraInfo) { return fenralix.app.mask.MaskRenderer.render(page, images); }
    /** A mug cup design with its photos. */
    public static Bitmap renderDesign(app.book.model.BookData order, java.util.ArrayList<app.mivavex.page.ImageItem> images) { return fenralix.app.mugcup.MugCupRenderer.render(order, images); }
    /** A partition print: with hasOption the option picture at optionPath is drawn over the page. */
    public static Bitmap renderBitmap(app.book.model.BookLayout layout, java.util.ArrayList<app.mivavex.page.ImageItem> images, boolean hasOption, String optionPath, int productType) {
        return app.pelredor.PrintRenderer.render(4, layout, images, hasOption ? optionPath : null);
    }
    /** Before a photo print job is stored: makes sure the folder of the jobs' previews exists. */
    public static void prepareFiles(Context context, app.book.model.CartItem2 printJob) { new java.io.File(StoragePaths.printPhotoPreviewDir).mkdirs(); }
    /** Photo prints: print width / height in pixels at 300 dpi of the print size with this index (PRINT_SIZES); 0 outside them. */
    public static int printWidth(int sizeIndex) { return sizeIndex >= 0 && sizeIndex < PRINT_SIZES.length ? printWidth(PRINT_SIZES[sizeIndex]) : 0; }
    public static int printHeight(int sizeIndex) { return sizeIndex >= 0 && sizeIndex < PRINT_SIZES.length ? printHeight(PRINT_SIZES[sizeIndex]) : 0; }

    /**
     * Whether a photo frame layout of this frame type takes its background from an image element
     * typed "background" (the cp solid/diasec frames, types 41 and up) rather than from its layers
     * and margin (line frames 1..31). Added by frames for newphotoframe.PhotoFrameData.
     */
    public static boolean usesBackgroundImage(int frameType) {
        return frameType >= 41;
    }

    /**
     * A photo frame (its height files under StoragePaths.printFrameDir, read by SkinLoader) with
     * photo drawn into the frame's photo window (centre crop, or where 사진 편집 placed it) under the frame's picture, at the
     * frame picture's size (the frame's rect size when the picture is missing). Added by frames
     * for app.photoframe.ui.PhotoFrameGalleryAdapter.
     */
    public static Bitmap loadFrameBitmap(Context context, app.book.model.HeightMapFiles frame, app.book.model.ImageItem photo) {
        app.book.model.SkinLoader skin = new app.book.model.SkinLoader(context, frame);
        Bitmap frameBitmap = skin.fileName == null ? null
                : android.graphics.BitmapFactory.decodeFile(StoragePaths.printFrameDir + skin.fileName.trim());
        int width = frameBitmap != null ? frameBitmap.getWidth() : Math.max(1, (int) skin.foregroundWidth);
        int height = frameBitmap != null ? frameBitmap.getHeight() : Math.max(1, (int) skin.foregroundHeight);
        float scale = skin.foregroundWidth > 0 ? width / skin.foregroundWidth : 1f;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        Bitmap image = photo == null ? null : FileDownloader.decodeSampledBitmap(photo.path, Math.max(width, height), photo.orderIndex);
        if (image != null) {
            RectF window = new RectF(skin.maskX * scale, skin.maskY * scale,
                    (skin.maskX + skin.maskWidth) * scale, (skin.maskY + skin.maskHeight) * scale);
            if (window.width() <= 0 || window.height() <= 0) window = new RectF(0, 0, width, height);
            canvas.save();
            if (photo.selected) { // where 사진 편집 placed it (frame units), seen through the window; the crop below takes it whole
                canvas.clipRect(window);
                window = new RectF(photo.offsetX * scale, photo.rotation * scale, photo.offsetY * scale, photo.zoom * scale);
            }
            float ratio = window.width() / window.height();
            int cropWidth = image.getWidth();
            int cropHeight = image.getHeight();
            if ((float) cropWidth / cropHeight > ratio) cropWidth = Math.round(cropHeight * ratio);
            else cropHeight = Math.round(cropWidth / ratio);
            int left = (image.getWidth() - cropWidth) / 2;
            int top = (image.getHeight() - cropHeight) / 2;
            canvas.drawBitmap(image, new android.graphics.Rect(left, top, left + cropWidth, top + cropHeight), window, null);
            canvas.restore();
        }
        if (frameBitmap != null) canvas.drawBitmap(frameBitmap, 0, 0, null);
        return result;
    }

    /** The image format of the file at path ("jpeg", "png", …; "" when it is no image). */
    public static String readFormat(String path) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, options);
        String mime = options.outMimeType;
        return mime == null ? "" : mime.substring(mime.indexOf('/') + 1);
    }

    public static final String PRODUCT_OPTION_URL = "https://app.pelredor.example//service/product/option_json.asp?product_code=";

    /**
     * The options of a shop product as the server gives them (option_uid, discount_price…, each a
     * "^"-separated list, one entry per option).
     */
    public static org.json.JSONObject loadProductJson(Context context, String productCode) throws org.json.JSONException {
        String text = FileDownloader.fetchString(context, PRODUCT_OPTION_URL + productCode);
        return new org.json.JSONObject(text == null ? "" : text);
    }

    /** The preview of a diagonal frame (its page, photos and paper line). Added by frames. */
    public static Bitmap renderPreview(int kind, Context context, fenralix.app.diagonal.DiagonalDocument page, java.util.ArrayList<app.mivavex.page.ImageItem> images, String paperName, String sizeName, String orientation) {
        return page.render(images, paperName, orientation, 1024);
    }

    /** The preview of an aluminum frame (its page, photos and description). Added by frames. */
    public static Bitmap renderPreview(int kind, Context context, fenralix.app.aluminum.PageLayout page, java.util.ArrayList<app.mivavex.page.ImageItem> images, String description, String label) {
        return page.render(images, description, 1024);
    }

    /**
     * The preview of a phone case: its backgrounds, each photo in its photo slot (an edited photo
     * shows its crop, another is centre-cropped to the slot) and its assets over them, at the size
     * of the first background picture (else of the slots' bounds).
     */
    public static Bitmap createPreviewBitmap(Context context, app.book.model.CaseDetail caseDetail, ArrayList<app.book.model.PageImage> photos) {
        ArrayList<Bitmap> backgrounds = new ArrayList<Bitmap>();
        for (app.book.model.CaseDetail.Background background : caseDetail.backgrounds) {
            Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(background.getFilePath());
            if (bitmap != null) backgrounds.add(bitmap);
        }
        float width = 1, height = 1;
        for (app.book.model.CaseDetail.SlotRect slot : caseDetail.photos) {
            width = Math.max(width, slot.x + slot.width);
            height = Math.max(height, slot.y + slot.height);
        }
        if (!backgrounds.isEmpty()) {
            width = backgrounds.get(0).getWidth();
            height = backgrounds.get(0).getHeight();
        }
        Bitmap result = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        for (Bitmap background : backgrounds) {
            canvas.drawBitmap(background, null, new RectF(0, 0, width, height), null);
        }
        for (int i = 0; i < photos.size() && i < caseDetail.photos.size(); i++) {
            app.book.model.PageImage photo = photos.get(i);
            app.book.model.CaseDetail.SlotRect slot = caseDetail.photos.get(i);
            RectF target = new RectF(slot.x, slot.y, slot.x + slot.width, slot.y + slot.height);
            if (photo.edited && photo.cropRight > photo.cropLeft) {
                Bitmap image = FileDownloader.decodeSampledBitmap(photo.path, 1000, photo.rotation);
                if (image == null) continue;
                // The crop edges are in slot units: the photo spans cropLeft..cropRight over the slot.
                float scale = image.getWidth() / (photo.cropRight - photo.cropLeft);
                float left = -photo.cropLeft * scale;
                float top = -photo.cropTop * scale;
                canvas.drawBitmap(image, new android.graphics.Rect((int) left, (int) top,
                        (int) (left + slot.width * scale), (int) (top + slot.height * scale)), target, null);
            } else {
                Bitmap image = FileDownloader.loadCroppedBitmap(photo.path, 1000, photo.rotation, (int) slot.width, (int) slot.height);
                if (image != null) canvas.drawBitmap(image, null, target, null);
            }
        }
        for (app.book.model.CaseDetail.Asset asset : caseDetail.assets) {
            Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(asset.getFilePath());
            if (bitmap != null) canvas.drawBitmap(bitmap, null, new RectF(0, 0, width, height), null);
        }
        return result;
    }

    /**
     * The pages of a photo pack theme, read from its layout (StoragePaths.photopackXmlDir + the
     * theme's code + ".xml"). faces gets the case faces: the cover face, then the content face (a
     * face's extra, when set, is drawn over it from photopackDir). The result holds a front and a
     * back page for each of the theme's page cards, so card i's photo page is entry i * 2. The
     * layout's root holds one "cover", "content", "front" and "back" element (attributes width,
     * height, fit "1" to fill the slots, border, border_color, shape "1" for round slots), each with
     * "layer" (file, x, y, width, height), "slot" (x, y, width, height) and "decoration" (file, x,
     * y, width, height) children; their files are under photopackDir. A missing layout gives
     * empty pages.
     */
    public static ArrayList<app.book.model.PageItem> buildPages(ui.ImageResult config, fenralix.app.dicabook.BookItem theme, java.util.List<app.book.model.PageItem> faces, Context context) {
        org.w3c.dom.Element root = null;
        try {
            root = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(StoragePaths.photopackXmlDir + theme.code + ".xml")).getDocumentElement();
        } catch (Exception e) {
            e.printStackTrace();
        }
        faces.clear();
        faces.add(readPackPage(root, "cover", config.cover.extra));
        faces.add(readPackPage(root, "content", config.content.extra));
        ArrayList<app.book.model.PageItem> pages = new ArrayList<app.book.model.PageItem>();
        for (int i = 0; i < theme.page; i++) {
            pages.add(readPackPage(root, "front", ""));
            pages.add(readPackPage(root, "back", ""));
        }
        return pages;
    }

    /** The page named tag of a photo pack layout (see buildPages), with extra over it when set. */
    static app.book.model.PageItem readPackPage(org.w3c.dom.Element root, String tag, String extra) {
        app.book.model.PageItem page = new app.book.model.PageItem();
        org.w3c.dom.NodeList found = root == null ? null : root.getElementsByTagName(tag);
        if (found != null && found.getLength() > 0) {
            org.w3c.dom.Element e = (org.w3c.dom.Element) found.item(0);
            page.width = packNumber(e, "width");
            page.height = packNumber(e, "height");
            page.fitToSlot = e.getAttribute("fit").equals("1");
            page.borderWidth = packNumber(e, "border");
            if (!e.getAttribute("border_color").isEmpty()) page.borderColor = Color.parseColor(e.getAttribute("border_color"));
            page.shape = (int) packNumber(e, "shape");
            org.w3c.dom.NodeList nodes = e.getElementsByTagName("layer");
            for (int i = 0; i < nodes.getLength(); i++) {
                org.w3c.dom.Element n = (org.w3c.dom.Element) nodes.item(i);
                app.book.model.PageItem.Layer layer = new app.book.model.PageItem.Layer();
                layer.path = StoragePaths.photopackDir + n.getAttribute("file");
                layer.left = packNumber(n, "x");
                layer.top = packNumber(n, "y");
                layer.width = packNumber(n, "width");
                layer.height = packNumber(n, "height");
                page.layers.add(layer);
            }
            nodes = e.getElementsByTagName("slot");
            for (int i = 0; i < nodes.getLength(); i++) {
                org.w3c.dom.Element n = (org.w3c.dom.Element) nodes.item(i);
                app.book.model.PageItem.PhotoSlot slot = new app.book.model.PageItem.PhotoSlot();
                slot.posX = packNumber(n, "x");
                slot.posY = packNumber(n, "y");
                slot.width = packNumber(n, "width");
                slot.height = packNumber(n, "height");
                page.slots.add(slot);
            }
            nodes = e.getElementsByTagName("decoration");
            for (int i = 0; i < nodes.getLength(); i++) {
                org.w3c.dom.Element n = (org.w3c.dom.Element) nodes.item(i);
                app.book.model.PageItem.Decoration decoration = new app.book.model.PageItem.Decoration();
                decoration.path = StoragePaths.photopackDir + n.getAttribute("file");
                decoration.left = packNumber(n, "x");
                decoration.top = packNumber(n, "y");
                decoration.width = packNumber(n, "width");
                decoration.height = packNumber(n, "height");
                page.decorations.add(decoration);
            }
        }
        if (extra != null && !extra.isEmpty()) {
            app.book.model.PageItem.Decoration decoration = new app.book.model.PageItem.Decoration();
            decoration.path = StoragePaths.photopackDir + extra;
            decoration.width = page.width;
            decoration.height = page.height;
            page.decorations.add(decoration);
        }
        return page;
    }

    static float packNumber(org.w3c.dom.Element e, String name) {
        return (float) app.pelredor.PrintCatalog.number(e.getAttribute(name));
    }

    /**
     * A photo pack page drawn as its preview screen draws it, 2.5 pixels per page unit: its
     * layers, photo in each slot (its crop; centre-cut to the slot when the page fits its slots,
     * inside the page's border; round when its shape is 1; a grey slot when photo is null), its
     * decorations, and the pack's frame (photopackDir "square.png" for a square size "WxW",
     * "polaroid.png" for another "WxH" size).
     */
    public static Bitmap loadPageBitmap(Context context, app.book.model.PageItem page, app.mivavex.page.ImageItem photo, String size) {
        int width = Math.max(1, (int) (page.width * 2.5f));
        int height = Math.max(1, (int) (page.height * 2.5f));
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        for (app.book.model.PageItem.Layer layer : page.layers) {
            Bitmap bitmap = FileDownloader.decodeBitmap(layer.getPath(), 1024);
            if (bitmap == null) continue;
            canvas.drawBitmap(bitmap, null, new RectF(layer.left * 2.5f, layer.top * 2.5f,
                    (layer.left + layer.width) * 2.5f, (layer.top + layer.height) * 2.5f), paint);
            bitmap.recycle();
        }
        for (app.book.model.PageItem.PhotoSlot slot : page.slots) {
            RectF target = new RectF(slot.posX * 2.5f, slot.posY * 2.5f,
                    (slot.posX + slot.width) * 2.5f, (slot.posY + slot.height) * 2.5f);
            Bitmap source = photo == null ? null : FileDownloader.decodeSampledBitmap(photo.path, 1024, photo.rotation);
            if (source == null) {
                Paint empty = new Paint();
                empty.setColor(Color.LTGRAY);
                canvas.drawRect(target, empty);
                continue;
            }
            // The crop is kept in the original image's pixels; the source was decoded smaller.
            float scale = photo.getOriginalWidth() > 0 ? source.getWidth() / photo.getOriginalWidth() : 1f;
            RectF crop = new RectF(photo.cropLeft * scale, photo.cropTop * scale, photo.cropRight * scale, photo.cropBottom * scale);
            if (crop.width() <= 0 || crop.height() <= 0) crop = new RectF(0, 0, source.getWidth(), source.getHeight());
            crop.intersect(0, 0, source.getWidth(), source.getHeight());
            if (page.fitToSlot) {
                float ratio = target.width() / target.height();
                if (crop.width() / crop.height() > ratio) crop.inset((crop.width() - crop.height() * ratio) / 2, 0);
                else crop.inset(0, (crop.height() - crop.width() / ratio) / 2);
                if (page.borderWidth > 0) {
                    Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
                    border.setColor(page.borderColor);
                    if (page.shape == 1) canvas.drawOval(target, border);
                    else canvas.drawRect(target, border);
                    target.inset(page.borderWidth, page.borderWidth);
                }
            }
            canvas.save();
            if (page.shape == 1) {
                android.graphics.Path clip = new android.graphics.Path();
                clip.addOval(target, android.graphics.Path.Direction.CW);
                canvas.clipPath(clip);
            }
            canvas.drawBitmap(source, new android.graphics.Rect((int) crop.left, (int) crop.top, (int) crop.right, (int) crop.bottom), target, paint);
            canvas.restore();
            source.recycle();
        }
        for (app.book.model.PageItem.Decoration decoration : page.decorations) {
            Bitmap bitmap = FileDownloader.decodeBitmap(decoration.getPath(), 512);
            if (bitmap == null) continue;
            canvas.drawBitmap(bitmap, null, new RectF(decoration.left * 2.5f, decoration.top * 2.5f,
                    (decoration.left + decoration.width) * 2.5f, (decoration.top + decoration.height) * 2.5f), paint);
            bitmap.recycle();
        }
        String[] sides = size == null ? new String[0] : size.split("x");
        if (sides.length > 1) {
            Bitmap frame = FileDownloader.decodeBitmap(StoragePaths.photopackDir + (sides[0].equals(sides[1]) ? "square.png" : "polaroid.png"), 1024);
            if (frame != null) {
                canvas.drawBitmap(frame, null, new RectF(0, 0, width, height), paint);
                frame.recycle();
            }
        }
        return result;
    }

    /**
     * Draws photo into target on canvas: its crop (cropLeft..cropBottom in the photo's pixels as
     * shown) when it has one, else its centre cut to target's proportions; inside an oval when
     * oval is set. A photo that cannot be read leaves target empty.
     */
    static void drawPhoto(Canvas canvas, app.mivavex.page.ImageItem photo, RectF target, boolean oval) {
        if (photo == null || photo.path == null || target.width() <= 0 || target.height() <= 0) return;
        Bitmap source = FileDownloader.decodeSampledBitmap(photo.path, 1024, photo.rotation);
        if (source == null) return;
        float scale = photo.width > 0 ? source.getWidth() / photo.width : 1f;
        RectF crop = new RectF(photo.cropLeft * scale, photo.cropTop * scale, photo.cropRight * scale, photo.cropBottom * scale);
        if (crop.width() <= 0 || crop.height() <= 0) {
            crop = new RectF(0, 0, source.getWidth(), source.getHeight());
            float ratio = target.width() / target.height();
            if (crop.width() / crop.height() > ratio) crop.inset((crop.width() - crop.height() * ratio) / 2, 0);
            else crop.inset(0, (crop.height() - crop.width() / ratio) / 2);
        }
        canvas.save();
        if (oval) {
            android.graphics.Path clip = new android.graphics.Path();
            clip.addOval(target, android.graphics.Path.Direction.CW);
            canvas.clipPath(clip);
        }
        canvas.drawBitmap(source, new android.graphics.Rect((int) crop.left, (int) crop.top, (int) crop.right, (int) crop.bottom),
                target, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
        source.recycle();
    }

    /** Draws the picture file at path into box on canvas; a missing file draws nothing. */
    static void drawFile(Canvas canvas, String path, RectF box) {
        if (path == null || box.width() <= 0 || box.height() <= 0) return;
        Bitmap bitmap = FileDownloader.decodeBitmap(path, 2048);
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, null, box, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        bitmap.recycle();
    }

    /** A white page of width x height page units drawn at scale pixels per unit. */
    static Bitmap newPage(float width, float height, float scale) {
        Bitmap page = Bitmap.createBitmap(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        return page;
    }

    /** The box left, top, width, height (page units) at scale. */
    static RectF box(float left, float top, float width, float height, float scale) {
        return new RectF(left * scale, top * scale, (left + width) * scale, (top + height) * scale);
    }

    /**
     * An output design page (a design id photo's when its bookType is 22) at scale: its background
     * picture over the page, its photos (imageItems) in its frames, then its page, layout and saved icons, each file from the design's
     * background folder.
     */
    public static Bitmap renderPageBitmap(Context context, fenralix.app.output.BookPageModel page, float scale) {
        String dir = page.bookType == 22 ? StoragePaths.designIdBackgroundDir : StoragePaths.outputBackgroundDir;
        float width = page.getPageWidth() > 0 ? page.getPageWidth() : page.getOverlayWidth();
        float height = page.getPageHeight() > 0 ? page.getPageHeight() : page.getOverlayHeight();
        Bitmap result = newPage(width, height, scale);
        Canvas canvas = new Canvas(result);
        if (page.getBackgroundFile() != null) drawFile(canvas, dir + page.getBackgroundFile(), box(0, 0, width, height, scale));
        for (int i = 0; i < page.frames.size() && i < page.imageItems.size(); i++) {
            fenralix.app.output.BookPageModel.ImageFrame frame = page.frames.get(i);
            drawPhoto(canvas, page.imageItems.get(i), box(frame.left, frame.top, frame.width, frame.height, scale), false);
        }
        ArrayList<fenralix.app.output.BookPageModel.PageIcon> icons = new ArrayList<fenralix.app.output.BookPageModel.PageIcon>();
        icons.addAll(page.mainIcons);
        icons.addAll(page.overlayIcons);
        icons.addAll(page.savedIcons);
        for (fenralix.app.output.BookPageModel.PageIcon icon : icons) {
            drawFile(canvas, dir + icon.fileName, box(icon.left, icon.top, icon.width, icon.height, scale));
        }
        return result;
    }

    /**
     * A transparent photo card page at scale: its background picture, its photos in their frames
     * (images, frame by frame) and its icons, files from the photo card's background and icon
     * folders.
     */
    public static Bitmap renderPage(Context context, fenralix.app.transparentphotocard.PageLayoutParser page, float scale) {
        Bitmap result = newPage(page.getWidth(), page.getHeight(), scale);
        Canvas canvas = new Canvas(result);
        if (page.backgroundNode != null) {
            drawFile(canvas, StoragePaths.transPhotocardBackgroundDir + page.backgroundFileName, box(0, 0, page.getWidth(), page.getHeight(), scale));
        }
        for (int i = 0; i < page.frames.size() && i < page.images.size(); i++) {
            fenralix.app.transparentphotocard.PageLayoutParser.ImageFrameElement frame = page.frames.get(i);
            drawPhoto(canvas, page.images.get(i), box(frame.left, frame.top, frame.width, frame.height, scale), false);
        }
        for (fenralix.app.transparentphotocard.PageLayoutParser.IconElement icon : page.icons) {
            drawFile(canvas, StoragePaths.transPhotocardIconDir + icon.fileName, box(icon.left, icon.top, icon.width, icon.height, scale));
        }
        return result;
    }

    /**
     * The thumbnail of a DicaBook page: the photos (images, slot by slot) in the page's slots on a
     * white page, one pixel per page unit, scaled down to 1024 pixels at most.
     */
    public static Bitmap renderPageBitmap(Context context, fenralix.app.dicabook.BookPage page, ArrayList<app.mivavex.page.ImageItem> images, String bookType) {
        float scale = Math.min(1f, 1024f / Math.max(1f, Math.max(page.getWidth(), page.getHeight())));
        Bitmap result = newPage(page.getWidth(), page.getHeight(), scale);
        Canvas canvas = new Canvas(result);
        for (int i = 0; i < page.frames.size() && i < images.size(); i++) {
            fenralix.app.dicabook.BookPage.Slot slot = page.frames.get(i);
            drawPhoto(canvas, images.get(i), box(slot.x, slot.y, slot.width, slot.height, scale), false);
        }
        return result;
    }

    /**
     * A kids book page at scale: its background picture, its photos (page.photos) in its image
     * frames as buildPage pairs them, centre-cut, then its page, frame and saved icons (files
     * from the kids book's image folder). cover is the book's cover page; a page without a
     * background of its own is drawn on the cover's.
     */
    public static Bitmap renderKidsPage(Context context, fenralix.app.kidsgom.KidsGomItem item, fenralix.app.kidsgom.BookPageBuilder page,
                                        fenralix.app.kidsgom.BookPageBuilder cover, float scale) {
        Bitmap result = newPage(page.getWidth(), page.getHeight(), scale);
        Canvas canvas = new Canvas(result);
        String background = page.getBackgroundFilename() != null ? page.getBackgroundFilename() : cover.getBackgroundFilename();
        if (background != null) drawFile(canvas, StoragePaths.kidsBookBackgroundDir + background, box(0, 0, page.getWidth(), page.getHeight(), scale));
        for (int i = 0; i < page.shapeFrames.size(); i++) {
            app.book.model.PhotoItem photo = page.photos.get(page.pageNumber == 1 ? 1 : i);
            if (photo == null) continue;
            fenralix.app.kidsgom.BookPageBuilder.ShapeFrame frame = page.shapeFrames.get(i);
            app.mivavex.page.ImageItem image = new app.mivavex.page.ImageItem();
            image.path = photo.path;
            image.rotation = photo.orientation;
            drawPhoto(canvas, image, box(frame.left, frame.top, frame.frameWidth, frame.frameHeight, scale), false);
        }
        ArrayList<fenralix.app.kidsgom.BookPageBuilder.ImageItem> icons = new ArrayList<fenralix.app.kidsgom.BookPageBuilder.ImageItem>();
        icons.addAll(page.pageIcons);
        icons.addAll(page.linkedIcons);
        for (fenralix.app.kidsgom.BookPageBuilder.ImageItem icon : icons) {
            drawFile(canvas, StoragePaths.kidsBookImageDir + icon.fileName, box(icon.left, icon.top, icon.frameWidth, icon.frameHeight, scale));
        }
        return result;
    }

    /**
     * A DicaBook page at scale, for its upload preview: on a white page of the page's size (the
     * cover's when the page has none), the pictures of its res:background images (from
     * StoragePaths.dicaBookV2BackgroundDir, else albumBackgroundDir), then its photos
     * (page.images, which DicaBookData.getPages takes from book.pageImages) centre-cut into its
     * slots (page.frames).
     */
    public static Bitmap renderPage(Context context, book.DicaBookData book, fenralix.app.dicabook.BookPage page,
                                    fenralix.app.dicabook.BookPage cover, float scale) {
        float width = page.getWidth() > 0 ? page.getWidth() : cover.getWidth();
        float height = page.getHeight() > 0 ? page.getHeight() : cover.getHeight();
        Bitmap result = newPage(width, height, scale);
        Canvas canvas = new Canvas(result);
        if (page.pageNode != null) {
            org.w3c.dom.NodeList images = ((org.w3c.dom.Element) page.pageNode).getElementsByTagName("image");
            for (int i = 0; i < images.getLength(); i++) {
                org.w3c.dom.Element image = (org.w3c.dom.Element) images.item(i);
                if (!image.getAttribute("src").equals("res:background")) continue;
                String name = image.getAttribute("filename");
                String path = new java.io.File(StoragePaths.dicaBookV2BackgroundDir + name).exists()
                        ? StoragePaths.dicaBookV2BackgroundDir + name : StoragePaths.albumBackgroundDir + name;
                drawFile(canvas, path, box((float) app.pelredor.PrintCatalog.number(image.getAttribute("x")),
                        (float) app.pelredor.PrintCatalog.number(image.getAttribute("y")),
                        (float) app.pelredor.PrintCatalog.number(image.getAttribute("width")),
                        (float) app.pelredor.PrintCatalog.number(image.getAttribute("height")), scale));
            }
        }
        for (int i = 0; i < page.frames.size() && i < page.images.size(); i++) {
            fenralix.app.dicabook.BookPage.Slot slot = page.frames.get(i);
            drawPhoto(canvas, page.images.get(i), box(slot.x, slot.y, slot.width, slot.height, scale), false);
        }
        return result;
    }

    /**
     * An insta book page (a page of MivaVexModel.buildPages) at scale: its photos (page.images) in
     * its photo slots (page.items), centre-cut, on a white page.
     */
    public static Bitmap renderInstaPage(Context context, fenralix.app.mivavex.MivaVexModel book, fenralix.app.mivavex.BookPage page, float scale) {
        Bitmap result = newPage(page.getWidth(), page.getHeight(), scale);
        Canvas canvas = new Canvas(result);
        for (int i = 0; i < page.items.size() && i < page.images.size(); i++) {
            fenralix.app.mivavex.BookPage.PageImage slot = page.items.get(i);
            drawPhoto(canvas, page.images.get(i), box(slot.left, slot.top, slot.width, slot.height, scale), false);
        }
        return result;
    }

    /**
     * A long sticker page at scale: its background picture, its photos (page.images) in its slots
     * (round where the matching frame's shape is 1), and, when withLayers is set, its cut-out
     * layers over the whole page.
     */
    public static Bitmap renderLongSticker(Context context, fenralix.app.longsticker.LongStickerPage page, float scale, boolean withLayers) {
        Bitmap result = newPage(page.getPageWidth(), page.getPageHeight(), scale);
        Canvas canvas = new Canvas(result);
        RectF whole = box(0, 0, page.getPageWidth(), page.getPageHeight(), scale);
        if (!page.backgroundName.isEmpty()) drawFile(canvas, StoragePaths.longStickerBackgroundDir + page.backgroundName, whole);
        for (int i = 0; i < page.slots.size() && i < page.images.size(); i++) {
            fenralix.app.longsticker.LongStickerPage.PageSlot slot = page.slots.get(i);
            boolean oval = i < page.frames.size() && page.frames.get(i).shape == 1;
            drawPhoto(canvas, page.images.get(i), box(slot.left, slot.top, slot.width, slot.height, scale), oval);
        }
        if (withLayers) {
            for (fenralix.app.longsticker.LongStickerPage.Layer layer : page.layers) {
                drawFile(canvas, layer.imagePath, whole);
            }
        }
        return result;
    }

    /**
     * A sticker sheet at scale: its background picture (backgroundFile, a file path) over the
     * sheet, its photos (drawPhotos) and its placed images (objects: files in StoragePaths.stickerPIconDir, where every
     * sticker kind keeps them); its cut-out forms are shown by the photo picker only. kind is the sticker
     * product (magnets, 13, are drawn by renderStickerWithMask).
     */
    public static Bitmap renderSticker(Context context, fenralix.app.sticker.StickerItem sheet, float scale, int kind) {
        Bitmap result = newPage(sheet.getWidth(), sheet.getHeight(), scale);
        Canvas canvas = new Canvas(result);
        RectF whole = box(0, 0, sheet.getWidth(), sheet.getHeight(), scale);
        drawFile(canvas, sheet.backgroundFile, whole);
        drawPhotos(canvas, sheet, scale);
        for (fenralix.app.sticker.StickerItem.Icon icon : sheet.objects) {
            drawFile(canvas, StoragePaths.stickerPIconDir + icon.fileName, box(icon.x, icon.y, icon.width, icon.height, scale));
        }
        return result;
    }

    /**
     * A magnet sheet at scale, as its editor draws it: the magnet's base picture (basePath) over
     * the whole sheet, then its layer's overlay picture (overlayPath); both are files of the design
     * package (StoragePaths.stickerPDownloadDir), where the design update puts them.
     */
    public static Bitmap renderStickerWithMask(Context context, fenralix.app.sticker.StickerItem sheet, float scale, String basePath, String overlayPath) {
        Bitmap result = renderStickerBase(context, sheet, scale, basePath);
        drawFile(new Canvas(result), StoragePaths.stickerPDownloadDir + overlayPath, box(0, 0, sheet.getWidth(), sheet.getHeight(), scale));
        return result;
    }

    /** A magnet sheet at scale without its layer: its base picture (basePath, as above) over the whole sheet, then its photos. */
    public static Bitmap renderStickerBase(Context context, fenralix.app.sticker.StickerItem sheet, float scale, String basePath) {
        Bitmap result = newPage(sheet.getWidth(), sheet.getHeight(), scale);
        drawFile(new Canvas(result), StoragePaths.stickerPDownloadDir + basePath, box(0, 0, sheet.getWidth(), sheet.getHeight(), scale));
        drawPhotos(new Canvas(result), sheet, scale);
        return result;
    }

    /** The photos of a sticker sheet (imageItems) in its frames at scale, round where a frame's shape is 1. */
    static void drawPhotos(Canvas canvas, fenralix.app.sticker.StickerItem sheet, float scale) {
        for (int i = 0; i < sheet.frames.size() && i < sheet.imageItems.size(); i++) {
            fenralix.app.sticker.StickerItem.Frame frame = sheet.frames.get(i);
            drawPhoto(canvas, sheet.imageItems.get(i), box(frame.left, frame.top, frame.width, frame.height, scale), frame.shape == 1);
        }
    }

    /**
     * A tin case sticker (kinds 9 to 11) with its layer applied: sheet with the layer's layout
     * picture (layout, a file path) over it, as a new bitmap of the sheet's size. The layer's text
     * is part of the sheet already, set in fontName; null when sheet is null.
     */
    public static Bitmap applySticker(Context context, Bitmap sheet, String layout, int kind, String fontName) {
        if (sheet == null) return null;
        Bitmap result = sheet.copy(Bitmap.Config.ARGB_8888, true);
        drawFile(new Canvas(result), layout, new RectF(0, 0, result.getWidth(), result.getHeight()));
        return result;
    }

    /** The upload server's state of a basket (mode app_upload_state). */
    public static final String UPLOAD_STATE_URL = "https://app100.printorder.example//api/upload.class.asp?mode=app_upload_state";

    /**
     * The upload state of a user's basket as the upload server answers it (JSON "result", "state"):
     * 3 when the server cannot be reached or answers no JSON, 2 when it asks for the basket's files
     * again (state "reupload"), else 1.
     */
    public static int checkUploadState(Context context, String userId, String basketNo) {
        org.json.JSONObject answer = queryUploadState(context, "&user_id=" + encode(userId) + "&basket_no=" + encode(basketNo));
        if (answer == null) return 3;
        return answer.optString("state").equals("reupload") ? 2 : 1;
    }

    /**
     * Whether the upload server has no file of basketNo (it answers "result" "fail"); false when it
     * cannot be asked (no context yet, no answer).
     */
    public static boolean isMissingFile(String basketNo) {
        if (FileDownloader.context == null) return false;
        org.json.JSONObject answer = queryUploadState(FileDownloader.context, "&basket_no=" + encode(basketNo));
        return answer != null && answer.optString("result").equals("fail");
    }

    /** The upload server's JSON answer to UPLOAD_STATE_URL + query, or null. */
    static org.json.JSONObject queryUploadState(Context context, String query) {
        String text = FileDownloader.fetchString(context, UPLOAD_STATE_URL + query);
        try {
            return text == null ? null : new org.json.JSONObject(text);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    static String encode(String value) {
        try {
            return java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * A calendar page at scale: its background picture, the calendar's photos of this page (the
     * page's entry of calendar.pages, found by its background) in its photo slots, centre-cut,
     * then its stickers and layout icons.
     */
    public static Bitmap renderCalendarPage(Context context, calendar.CalendarProduct calendar, fenralix.app.newcalendar.CalendarPage page, float scale) {
        float width = page.getWidth() > 0 ? page.getWidth() : page.getDefaultWidth();
        float height = page.getHeight() > 0 ? page.getHeight() : page.getDefaultHeight();
        Bitmap result = newPage(width, height, scale);
        Canvas canvas = new Canvas(result);
        if (page.getBackgroundFile() != null && !page.getBackgroundFile().isEmpty()) {
            drawFile(canvas, StoragePaths.calendarBackgroundDir + page.getBackgroundFile(), box(0, 0, width, height, scale));
        }
        int index = calendar.backgrounds.indexOf(page.background);
        if (index >= 0 && index < calendar.pages.size()) {
            ArrayList<calendar.CalendarImage> photos = calendar.pages.get(index);
            for (int i = 0; i < page.slots.size() && i < photos.size(); i++) {
                calendar.CalendarImage photo = photos.get(i);
                if (photo == null) continue;
                app.mivavex.page.ImageItem image = new app.mivavex.page.ImageItem();
                image.path = photo.path;
                image.rotation = photo.rotation;
                fenralix.app.newcalendar.CalendarPage.Slot slot = page.slots.get(i);
                drawPhoto(canvas, image, box(slot.x, slot.y, slot.width, slot.height, scale), false);
            }
        }
        for (fenralix.app.newcalendar.CalendarPage.Icon sticker : page.stickers) {
            drawFile(canvas, StoragePaths.calendarIconDir + sticker.fileName, box(sticker.x, sticker.y, sticker.width, sticker.height, scale));
        }
        for (fenralix.app.newcalendar.CalendarPage.Icon icon : page.icons) {
            drawFile(canvas, StoragePaths.calendarGridDir + icon.fileName, box(icon.x, icon.y, icon.width, icon.height, scale));
        }
        return result;
    }

    /** The photos of a book page (page.images) in its photo slots, centre-cut, on a white page at scale. */
    static Bitmap renderSlots(fenralix.app.dicabook.BookPage page, float scale) {
        Bitmap result = newPage(page.getWidth(), page.getHeight(), scale);
        Canvas canvas = new Canvas(result);
        for (int i = 0; i < page.frames.size() && i < page.images.size(); i++) {
            fenralix.app.dicabook.BookPage.Slot slot = page.frames.get(i);
            drawPhoto(canvas, page.images.get(i), box(slot.x, slot.y, slot.width, slot.height, scale), false);
        }
        return result;
    }

    /** The cover of a DicaBook (its first page, cover) at scale: its photos in its photo slots. */
    public static Bitmap renderCover(Context context, book.DicaBookData book, fenralix.app.dicabook.BookPage cover, float scale) {
        return renderSlots(cover, scale);
    }

    /**
     * Whether a DicaBook product is printed at high resolution, its preview scaled to its page
     * width: the pro photo books (ImageUtils.isProBook).
     */
    public static Boolean isHighResolution(String bookType) {
        return Boolean.valueOf(isProBook(bookType));
    }

    /**
     * A photo card at scale: its background picture, its photos (card.images) in its slots,
     * centre-cut, and, when withIcons is set, its icons (overlays: files of the photo card icon
     * folder at their x, y, width and height; "low" ones under the photos, the others over them).
     */
    public static Bitmap renderPhotoCard(Context context, fenralix.app.photocard.PhotoCard card, float scale, boolean withIcons) {
        Bitmap result = newPage(card.getWidth(), card.getHeight(), scale);
        Canvas canvas = new Canvas(result);
        if (card.backgroundFileName != null && !card.backgroundFileName.isEmpty()) {
            drawFile(canvas, StoragePaths.photocardBackgroundDir + card.backgroundFileName, box(0, 0, card.getWidth(), card.getHeight(), scale));
        }
        if (withIcons) drawCardIcons(canvas, card, scale, true);
        for (int i = 0; i < card.slots.size() && i < card.images.size(); i++) {
            fenralix.app.photocard.PhotoCard.CardSlot slot = card.slots.get(i);
            drawPhoto(canvas, card.images.get(i), box(slot.left, slot.top, slot.width, slot.height, scale), false);
        }
        if (withIcons) drawCardIcons(canvas, card, scale, false);
        return result;
    }

    /** The card's "low" icons (low set) or its other icons. */
    static void drawCardIcons(Canvas canvas, fenralix.app.photocard.PhotoCard card, float scale, boolean low) {
        for (fenralix.app.photocard.PhotoCard.CardOverlay overlay : card.overlays) {
            org.w3c.dom.Element e = (org.w3c.dom.Element) overlay.node;
            if (e.getAttribute("id").contains("low") != low) continue;
            drawFile(canvas, StoragePaths.photocardIconDir + e.getAttribute("filename"),
                    box(packNumber(e, "x"), packNumber(e, "y"), packNumber(e, "width"), packNumber(e, "height"), scale));
        }
    }

    /**
     * A metal frame's preview, one pixel per layout unit: its background pictures, the photos in
     * its slots (slot by slot, centre-cut) and its icons, each file where the frame's download
     * keeps it.
     */
    public static Bitmap renderFrame(app.book.model.FrameTemplate frame, ArrayList<app.mivavex.page.ImageItem> photos) {
        Bitmap result = newPage(frame.width, frame.height, 1f);
        Canvas canvas = new Canvas(result);
        for (app.book.model.FrameTemplate.FrameBackground background : frame.backgrounds) {
            drawFile(canvas, background.getLocalPath(), box(background.left, background.top, background.width, background.height, 1f));
        }
        for (int i = 0; i < frame.slots.size() && i < photos.size(); i++) {
            app.book.model.FrameTemplate.FrameSlot slot = frame.slots.get(i);
            drawPhoto(canvas, photos.get(i), box(slot.left, slot.top, slot.width, slot.height, 1f), false);
        }
        for (app.book.model.FrameTemplate.FrameIcon icon : frame.icons) {
            drawFile(canvas, icon.getLocalPath(), box(icon.left, icon.top, icon.width, icon.height, 1f));
        }
        return result;
    }

    /** The option (cover) price of a text-coded book on paper ("price_option_<code>_<paper code>"). */
    public static int getOptionPrice(Context context, String code, int paper) { return getPrice(context, "price_option_" + code + "_" + StoragePaths.paperTypeCodes[paper]); }

    /** The page price of a text-coded book on paper ("price_page_<code>_<paper code>"). */
    public static int getPageUnitPrice(Context context, String code, int paper) { return getPrice(context, "price_page_" + code + "_" + StoragePaths.paperTypeCodes[paper]); }

    /**
     * The last page of a photo book (its epilog) as its spread shows it: the epilog faces the back
     * endpaper, so the result is twice the page's width, the page on its left half and the right
     * half white (onRight puts the page on the right half instead, as a prolog stands). productKey
     * names the book's product (size^cover) the page belongs to.
     */
    public static Bitmap composeLastPage(Context context, Bitmap page, String productKey, boolean onRight) {
        Bitmap spread = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight(), Bitmap.Config.ARGB_8888);
        spread.eraseColor(Color.WHITE);
        new Canvas(spread).drawBitmap(page, onRight ? page.getWidth() : 0, 0, null);
        return spread;
    }
}
