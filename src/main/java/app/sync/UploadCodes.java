/*
 * Turns product models into comma-separated order codes for uploads. Most static builders join a
 * short letter prefix, a code or size taken from the model or from ProductCodes, and fixed fields
 * such as "S", "1" or "0", usually ending with a comma. The builders share no state, and
 * buildActionCode is the only one that calls another, trimming the cart quantity off
 * actionItemCode. uploadUrl assembles the upload request URL and picks how its book_type value is
 * found from the cart item type. The class also implements p9_2 and u9.f0_2 and has two ready-made
 * instances.
 */
package app.sync;

import android.content.Context;

import product.ActionItem;

import app.book.model.BookData;
import fenralix.app.dicabook.BookItem;
import app.book.model.BookState;
import app.book.model.CartItem2;
import app.book.model.CouponBook;
import app.book.model.MediaFile;
import app.book.model.IxriTraLayout;
import app.book.model.BookData2;
import app.book.model.PrintSettings;
import app.book.model.TumblerLayout;

import app.norvevex.SqlHelper;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.ProductCodes;

import calendar.CalendarProduct;

import product.PhotoFrameProduct;

import l9.p9_2;

import n9.nc_2;

import fenralix.app.dicabook.DicaBookItem;
import fenralix.app.fourcut.FourCutItem;
import fenralix.app.mivavex.MivaVexModel;
import fenralix.app.kidsgom.KidsGomItem;
import fenralix.app.sticker.StickerItem2;

import photo.db.UploadSession;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

public class UploadCodes implements p9_2, u9.f0_2 {

    public static UploadCodes instance;
    public static final UploadCodes primary = new UploadCodes();
    public static final UploadCodes secondary = new UploadCodes();

    public static String mivaVexCode(MivaVexModel mivaVexModel) {
        StringBuilder builder;
        String size;
        // Theme 1 writes the H field and theme 2 the S field; any other theme returns just "HS,"
        // with no size or width. Example: theme 2 and pageWidth 20 give "HS,8x6,S,20,".
        int theme = mivaVexModel.theme;
        if (theme == 1) {
            builder = new StringBuilder();
            builder.append("HS,");
            size = "8x6,H,";
        } else if (theme != 2) {
            return "HS,";
        } else {
            builder = new StringBuilder();
            builder.append("HS,");
            size = "8x6,S,";
        }
        builder.append(size);
        builder.append(mivaVexModel.pageWidth);
        builder.append(",");
        return builder.toString();
    }

    public static String kidsGomCode(KidsGomItem kidsGomItem) {
        StringBuilder result;
        String size;
        StringBuilder builder;
        // Same shape as mivaVexCode but with an 8x8 size, followed by quantity and a fixed ",0,".
        // Example: coverType 1, pageCount 24 and quantity 2 give "HK,8x8,H,24,2,0,". Any coverType
        // other than 1 or 2 returns only "HK,".
        int coverType = kidsGomItem.coverType;
        if (coverType == 1) {
            builder = new StringBuilder();
            builder.append("HK,");
            size = "8x8,H,";
        } else if (coverType != 2) {
            return "HK,";
        } else {
            builder = new StringBuilder();
            builder.append("HK,");
            size = "8x8,S,";
        }
        builder.append(size);
        builder.append(kidsGomItem.pageCount);
        builder.append(",");
        result = new StringBuilder();
        result.append(builder.toString());
        result.append(kidsGomItem.quantity);
        result.append(",0,");
        return result.toString();
    }

    public static String couponPrintCode(CouponBook couponBook) {
        StringBuilder builder;
        String mode;
        StringBuilder head = new StringBuilder();
        head.append(couponBook.config.bookType);
        head.append(",");
        String prefix = head.toString();
        // Only an exact match of printMode with the literal "출력만" gives "prt"; every other value
        // gives "crd", and a null printMode throws NullPointerException. The result has no
        // trailing comma, so a bookType of 7 with that mode gives "7,prt".
        if (couponBook.printMode.equals("출력만")) {
            builder = new StringBuilder();
            builder.append(prefix);
            mode = "prt";
        } else {
            builder = new StringBuilder();
            builder.append(prefix);
            mode = "crd";
        }
        builder.append(mode);
        return builder.toString();
    }

    public static String calendarCode(CalendarProduct calendarProduct, CartItem2 cartItem2) {
        StringBuilder builder;
        StringBuilder head = new StringBuilder();
        String prefix = "DD,";
        // Product code 33 is the only one that takes "DD,"; every other code takes "CC,".
        if (calendarProduct.productCode != 33) {
            prefix = "CC,";
        }
        head.append(prefix);
        String value = calendarProduct.specialCode;
        // The special branch needs both a non-empty specialCode and a calendarType of exactly
        // "S8". The checks short-circuit and reuse value for each field in turn. If either check
        // fails, the DD/CC prefix and ImageUtils.getCalendarCode are used instead.
        if (value == null || value.equals("") || (value = calendarProduct.calendarType) == null || !value.equals("S8")) {
            builder = new StringBuilder();
            builder.append(head.toString());
            value = ImageUtils.getCalendarCode(calendarProduct.productCode);
        } else {
            // A custom S8 code replaces the DD/CC prefix
            builder = new StringBuilder();
            builder.append(calendarProduct.specialCode);
            builder.append(",");
            value = ImageUtils.getSpecialCalendarCode(calendarProduct.productCode);
        }
        builder.append(value);
        builder.append(",");
        // The tail is "N,", the page count, the calendar quantity, ",0," and the cart quantity,
        // with no trailing comma. Example: productCode 33, no special code, a lookup of "C1", 13
        // pages, quantity 1 and cart quantity 2 give "DD,C1,N,13,1,0,2".
        StringBuilder withKind = new StringBuilder();
        withKind.append(builder.toString());
        withKind.append("N,");
        StringBuilder withPages = new StringBuilder();
        withPages.append(withKind.toString());
        withPages.append(calendarProduct.pages.size());
        withPages.append(",");
        StringBuilder withQuantity = new StringBuilder();
        withQuantity.append(withPages.toString());
        withQuantity.append(calendarProduct.quantity);
        withQuantity.append(",0,");
        StringBuilder result = new StringBuilder();
        result.append(withQuantity.toString());
        result.append(cartItem2.quantity);
        return result.toString();
    }

    public static String actionItemCode(ActionItem actionItem, CartItem2 cartItem2) {
        StringBuilder builder;
        // Product type 22 builds "G,<sizeCode>,<paperCode>,0,0,<pageCount>,", and every other type
        // builds "NA,<actionType>,S,<quantity>,0,0,". Both then end with the cart quantity and no
        // comma, and buildActionCode depends on that ending.
        if (actionItem.productType == 22) {
            builder = new StringBuilder();
            builder.append("G,");
            builder.append(actionItem.sizeCode);
            builder.append(",");
            builder.append(actionItem.paperCode);
            builder.append(",0,0,");
            builder.append(actionItem.pageCount);
            builder.append(",");
        } else {
            builder = new StringBuilder();
            builder.append("NA,");
            builder.append(ProductCodes.actionType(actionItem.productType));

            builder.append(",S,");
            builder.append(actionItem.quantity);
            builder.append(",0,0,");
        }
        StringBuilder result = new StringBuilder();
        result.append(builder.toString());
        result.append(cartItem2.quantity);
        return result.toString();
    }

    /** actionItemCode without the closing cart quantity, which the upload appends itself. */
    public static String buildActionCode(ActionItem actionItem, CartItem2 cartItem2) {
        String code = actionItemCode(actionItem, cartItem2);
        // Cutting just after the last comma drops only the cart quantity: "NA,T,S,3,0,0,2" becomes
        // "NA,T,S,3,0,0,".
        return code.substring(0, code.lastIndexOf(',') + 1);
    }

    /**
     * Types 9, 10 and 11 share "TB,", and any unlisted type falls back to "NR,". Example: type 8,
     * 4 sheets gives "NS,<stickerType(8)>,S,4,0,0,".
     */
    public static String stickerCode(StickerItem2 stickerItem2) {
        String prefix;
        StringBuilder builder;
        String code;
        int type = stickerItem2.productType;
        if (type == 5) {
            prefix = "NQ,";
        } else if (type == 8) {
            prefix = "NS,";
        } else if (type == 7) {
            prefix = "NM,";
        } else if (type == 12) {
            prefix = "TD,";
        } else if (type == 9 || type == 10 || type == 11) {
            prefix = "TB,";
        } else if (type == 13) {
            prefix = "NJ,";
        } else if (type == 14) {
            prefix = "TF,";
        } else {
            prefix = "NR,";
        }
        // Types 13 and 14 take the code of the first entry in items, so an empty items list fails
        // at get(0). Other types look up their code through ProductCodes.stickerType.
        if (type == 13 || type == 14) {
            builder = new StringBuilder();
            builder.append(prefix);
            code = stickerItem2.items.get(0).code;
        } else {
            builder = new StringBuilder();
            builder.append(prefix);
            code = ProductCodes.stickerType(stickerItem2.productType);
        }
        builder.append(code);
        builder.append(",");
        StringBuilder withSide = new StringBuilder();
        withSide.append(builder.toString());
        withSide.append("S,");
        StringBuilder result = new StringBuilder();
        result.append(withSide.toString());
        result.append(stickerItem2.sheetCount);
        result.append(",0,0,");
        return result.toString();
    }

    public static String fourCutCode(FourCutItem fourCutItem) {
        // Example: product code "P1", option 2 and quantity 3 give "G,P1,2,0,1,3,".
        return "G," + fourCutItem.product.code + "," + fourCutItem.option + "," + "0,1," + fourCutItem.quantity + ",";
    }

    public static String photoPackCode(BookItem bookItem, BookData2 photoPackRecord) {
        StringBuilder head = new StringBuilder();
        head.append("");
        String prefix = "UT,";
        // icType 1 selects "UZ,", and any other value selects "UT,".
        if (bookItem.icType == 1) {
            prefix = "UZ,";
        }
        head.append(prefix);
        String start = head.toString();
        StringBuilder withCode = new StringBuilder();
        withCode.append(start);
        withCode.append(photoPackRecord.code);
        withCode.append(",");
        StringBuilder withSize = new StringBuilder();
        withSize.append(withCode.toString());
        withSize.append(photoPackRecord.size);
        withSize.append(",");
        StringBuilder withPages = new StringBuilder();
        withPages.append(withSize.toString());
        // The page field is twice the spread count, so 10 spreads give 20. With record code "C"
        // and size "S", the full result is "UT,C,S,20,0,0,".
        withPages.append(bookItem.spreadCount * 2);
        withPages.append(",");
        String body = withPages.toString();
        StringBuilder withFirstZero = new StringBuilder();
        withFirstZero.append(body);
        withFirstZero.append("0,");
        StringBuilder result = new StringBuilder();
        result.append(withFirstZero.toString());
        result.append("0,");
        return result.toString();
    }

    public static String bookStateCode(BookState bookState) {
        StringBuilder head = new StringBuilder();
        head.append("YA,");
        // Unlike the bookDataCode family, this code has no "S," field: a type lookup of "B" gives
        // "YA,B,1,0,0,0,".
        head.append(ProductCodes.bookStateType(bookState.sizeType));
        head.append(",");
        StringBuilder withFlag = new StringBuilder();
        withFlag.append(head.toString());
        withFlag.append("1,");
        StringBuilder withFirstZero = new StringBuilder();
        withFirstZero.append(withFlag.toString());
        withFirstZero.append("0,");
        StringBuilder withSecondZero = new StringBuilder();
        withSecondZero.append(withFirstZero.toString());
        withSecondZero.append("0,");
        StringBuilder result = new StringBuilder();
        result.append(withSecondZero.toString());
        result.append("0,");
        return result.toString();
    }

    /**
     * ixriTraCode, dicaBookCode, tumblerCode and couponBookCode share this layout:
     * "<prefix>,<code>,S,1,0,0,". Example: code "A1" gives "YG,A1,S,1,0,0,".
     */
    public static String bookDataCode(BookData bookData) {
        StringBuilder head = new StringBuilder();
        head.append("YG,");
        head.append(bookData.config.code);
        head.append(",");
        StringBuilder withSide = new StringBuilder();
        withSide.append(head.toString());
        withSide.append("S,");
        StringBuilder withFlag = new StringBuilder();
        withFlag.append(withSide.toString());
        withFlag.append("1,");
        StringBuilder withFirstZero = new StringBuilder();
        withFirstZero.append(withFlag.toString());
        withFirstZero.append("0,");
        StringBuilder result = new StringBuilder();
        result.append(withFirstZero.toString());
        result.append("0,");
        return result.toString();
    }

    public static String ixriTraCode(IxriTraLayout ixriTraLayout) {
        StringBuilder head = new StringBuilder();
        head.append("HN,");
        // Takes its code from the layout's bookState, so code "A1" gives "HN,A1,S,1,0,0,".
        head.append(ixriTraLayout.bookState.code);
        head.append(",");
        StringBuilder withSide = new StringBuilder();
        withSide.append(head.toString());
        withSide.append("S,");
        StringBuilder withFlag = new StringBuilder();
        withFlag.append(withSide.toString());
        withFlag.append("1,");
        StringBuilder withFirstZero = new StringBuilder();
        withFirstZero.append(withFlag.toString());
        withFirstZero.append("0,");
        StringBuilder result = new StringBuilder();
        result.append(withFirstZero.toString());
        result.append("0,");
        return result.toString();
    }

    public static String dicaBookCode(DicaBookItem dicaBookItem) {
        StringBuilder head = new StringBuilder();
        head.append("CE,");
        // Uses the item's own code after the "CE," prefix.
        head.append(dicaBookItem.code);
        head.append(",");
        StringBuilder withSide = new StringBuilder();
        withSide.append(head.toString());
        withSide.append("S,");
        StringBuilder withFlag = new StringBuilder();
        withFlag.append(withSide.toString());
        withFlag.append("1,");
        StringBuilder withFirstZero = new StringBuilder();
        withFirstZero.append(withFlag.toString());
        withFirstZero.append("0,");
        StringBuilder result = new StringBuilder();
        result.append(withFirstZero.toString());
        result.append("0,");
        return result.toString();
    }

    public static String frameCode(PrintSettings printSettings) {
        String code;
        StringBuilder builder;
        // Only startPage 4 can add the text style code, and only when both its code and its label
        // are non-empty. That result has no trailing comma: frame id 12 with code "T3" gives
        // "12,T3". Every other case gives "<id>,".
        if (printSettings.startPage == 4) {
            if (printSettings.textStyle.code.equals("") || printSettings.textStyle.label.equals("")) {

                builder = new StringBuilder();
                builder.append(printSettings.frameStyle.id);
                builder.append(",");
            } else {
                builder = new StringBuilder();
                builder.append(printSettings.frameStyle.id);
                builder.append(",");
                builder.append(printSettings.textStyle.code);
            }
            code = builder.toString();
        } else {
            StringBuilder single = new StringBuilder();
            single.append(printSettings.frameStyle.id);
            single.append(",");
            code = single.toString();
        }
        return code;
    }

    public static String productCode(PrintSettings printSettings) {
        String code;
        int startPage = printSettings.startPage;
        // startPage 0 returns the frame's bookSize, or "id_1" when that is null, and 1 returns the
        // fixed "E5x3.5". Values 2 to 4 return categoryNo as stored, even when it is null. Any
        // other value returns an empty string.
        if (startPage == 0) {
            code = printSettings.frameStyle.bookSize;
            if (code == null) {
                code = "id_1";
            }
        } else if (startPage == 1) {
            return "E5x3.5";
        } else {
            if (startPage != 2 && startPage != 3 && startPage != 4) {
                return "";
            }
            code = printSettings.frameStyle.categoryNo;
        }
        return code;
    }

    /**
     * Only optionFlag 1 writes "1,"; any other value writes "0,". Example: code "A", optionFlag 1,
     * gloss flag (copies) 0 gives "G,A,1,0,0,0,".
     */
    public static String generalCode(PrintSettings printSettings, String code) {
        StringBuilder builder = new StringBuilder();
        builder.append("G,");
        builder.append(code);
        builder.append(",");
        // This flag field depends only on pageScale: 1 writes "1,", and any other value writes
        // "0,".
        builder.append(printSettings.pageScale == 1 ? "1," : "0,");
        builder.append("0,");
        builder.append("0,");
        builder.append(printSettings.copies);
        builder.append(",");
        return builder.toString();
    }

    public static String tumblerCode(TumblerLayout tumblerLayout) {
        StringBuilder head = new StringBuilder();
        head.append("NU,");
        // Same layout as ixriTraCode, reading the layout's bookState code, but with the "NU,"
        // prefix.
        head.append(tumblerLayout.bookState.code);
        head.append(",");
        StringBuilder withSide = new StringBuilder();
        withSide.append(head.toString());
        withSide.append("S,");
        StringBuilder withFlag = new StringBuilder();
        withFlag.append(withSide.toString());
        withFlag.append("1,");
        StringBuilder withFirstZero = new StringBuilder();
        withFirstZero.append(withFlag.toString());
        withFirstZero.append("0,");
        StringBuilder result = new StringBuilder();
        result.append(withFirstZero.toString());
        result.append("0,");
        return result.toString();
    }

    public static String couponBookCode(CouponBook couponBook) {
        StringBuilder head = new StringBuilder();
        head.append("HX,");
        // Same layout as bookDataCode with the "HX," prefix, reading couponBook.config.code.
        head.append(couponBook.config.code);
        head.append(",");
        StringBuilder withSide = new StringBuilder();
        withSide.append(head.toString());
        withSide.append("S,");
        StringBuilder withFlag = new StringBuilder();
        withFlag.append(withSide.toString());
        withFlag.append("1,");
        StringBuilder withFirstZero = new StringBuilder();
        withFirstZero.append(withFlag.toString());
        withFirstZero.append("0,");
        StringBuilder result = new StringBuilder();
        result.append(withFirstZero.toString());
        result.append("0,");
        return result.toString();
    }

    public static String optionFlags(MediaFile mediaFile) {
        StringBuilder withQuality = new StringBuilder();
        withQuality.append("");
        // Builds four 0/1 digits in the order quality, orientation, colorDepth, density, and each
        // digit is "1" only when its field equals 1. Example: the values 1, 0, 1, 2 give "1010".
        withQuality.append(mediaFile.quality == 1 ? "1" : "0");
        String qualityPart = withQuality.toString();
        StringBuilder withOrientation = new StringBuilder();
        withOrientation.append(qualityPart);
        withOrientation.append(mediaFile.orientation == 1 ? "1" : "0");
        String orientationPart = withOrientation.toString();
        StringBuilder withColorDepth = new StringBuilder();
        withColorDepth.append(orientationPart);
        withColorDepth.append(mediaFile.colorDepth == 1 ? "1" : "0");
        String colorDepthPart = withColorDepth.toString();
        StringBuilder withDensity = new StringBuilder();
        withDensity.append(colorDepthPart);
        withDensity.append(mediaFile.density == 1 ? "1" : "0");
        return withDensity.toString();
    }

    public static String uploadUrl(UploadSession bookStore, Context context, CartItem2 cartItem2, String query, String mode) {
        String bookType;
        // The context goes to FileDownloader before the URL is built; otherwise it is used only in
        // the SqlHelper branch below.
        FileDownloader.setContext(context);
        StringBuilder builder = new StringBuilder();
        builder.append("https://upload.example/");
        builder.append("/api/upload.class.asp?");
        builder.append("mode=");
        builder.append(mode);
        builder.append("&server_no=");
        builder.append(cartItem2.serverNo);
        // query is appended exactly as given, straight after the server_no value, with no
        // separator added here.
        builder.append(query);
        int productType = cartItem2.type;
        // Type 13 looks up the photo frame record by the cart idx and maps that record's product
        // code through ProductCodes.bookType.
        if (productType == 13) {
            PhotoFrameProduct bookInfo = bookStore.getPhotoFrame(cartItem2.idx);
            builder.append("&book_type=");
            bookType = ProductCodes.bookType(bookInfo.productCode);
        } else if (productType == 35) {
            builder.append("&book_type=");
            bookType = cartItem2.optionInfo.split("\\^")[3];
        } else if (productType == 36) {
            builder.append("&book_type=");
            bookType = cartItem2.optionInfo.split("\\^")[3];
        } else {
            // Every other type passes the builder, which already ends in "&book_type=", to
            // SqlHelper.appendRecordInfo, and that method's result is returned directly, so the
            // value is appended there.
            builder.append("&book_type=");
            return SqlHelper.appendRecordInfo(cartItem2, context, builder);
        }
        builder.append(bookType);
        return builder.toString();
    }

    public static final CoroutineScope createScope(CoroutineContext context) {
        // A context without a job gets a new one
        return CoroutineScopeKt.CoroutineScope(context);
    }

    @Override
    public Object zza_2() {
        u9.g0_2 defaults = u9.h0_2.b;
        return nc_2.b.zza_2().b();
    }
}
