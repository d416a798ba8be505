package fenralix.app;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import book.DicaBookData;
import app.callbacks.CartHolder;
import app.callbacks.CartSendCallback;
import card.UploadPlan;
import photo.db.UploadSession;
import app.book.model.BookData;
import app.book.model.BookData2;
import app.book.model.BookInfo;
import app.book.model.BookState;
import app.book.model.CartItem2;
import app.book.model.ContentItem;
import app.book.model.ContentItem2;
import app.book.model.CouponEvent;
import app.book.model.EventChecker;
import app.book.model.MediaFile;
import app.book.model.PrintSettings;
import app.ixritra.ui.IxriTraProject;
import photocard.PhotoCardSet;
import product.ActionItem;
import app.storage.BookCartTask;
import app.storage.CartItemTask;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import ui.CartUiRunnable;
import app.upload.ProgressDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import fenralix.app.aluminum.AluminumEditActivity;
import fenralix.app.bigprint.BigPrintMakeProductActivity;
import fenralix.app.canvas.CanvasFrameMakeProductActivity;
import fenralix.app.diagonal.DiagonalEditActivity;
import fenralix.app.dicabook.BookItem;
import fenralix.app.dicabook.DicaBookEditActivity;
import fenralix.app.dicabook.simplebook.DicaBookMakeProductActivity;
import fenralix.app.fourcut.FourCutPhotoSettingActivity;
import fenralix.app.mivavex.MivaVexCoverActivity;
import fenralix.app.mivavex.MivaVexModel;
import fenralix.app.kidsgom.KidsBookMakeProductActivity;
import fenralix.app.longsticker.LongStickerMakeProductActivity;
import fenralix.app.magnet.MagnetMakeProductActivity;
import fenralix.app.mask.MaskEditActivity;
import fenralix.app.metalframe.MetalFramePhotoSettingActivity;
import fenralix.app.mugcup.MugCupEditActivity;
import fenralix.app.namesticker.NameStickerEditActivity;
import fenralix.app.newcalendar.CalendarDesignUpdateActivity;
import fenralix.app.newcalendar.CalendarEditActivity;
import fenralix.app.newcalendar.CalendarEditLandscapeActivity;
import fenralix.app.newphotobook.IxriTra;
import fenralix.app.newphotobook.IxriTraMakeProductActivity;
import fenralix.app.newphotoframe.PhotoFrameMakeProductActivity;
import fenralix.app.output.OutputEditActivity;
import fenralix.app.output.OutputMakeProductActivity;
import fenralix.app.output.designid.DesignIdMakeProductActivity;
import fenralix.app.cydavan.CydaVanPhotoSettingActivity;
import fenralix.app.photobtn.PhotoBtnEditActivity;
import fenralix.app.photocard.PhotoCardMakeProductActivity;
import fenralix.app.photoframe.PhotoFrameSelectActivity;
import fenralix.app.photopack.PhotoPackPhotoSettingActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.PrintSettingActivity;
import fenralix.app.pelredor.id.PhotoSettingActivity;
import fenralix.app.sticker.StickerItem2;
import fenralix.app.sticker.StickerMakeProductActivity;
import fenralix.app.transparentphotocard.CardMakeProductActivity;
import fenralix.app.tumbler.TumblerEditActivity;
import fenralix.app.utils.gsScrollView;
import fenralix.app.xbanner.XbannerEditActivity;

/**
 * Cart screen. It holds the cart rows, the price and coupon fields, and the tasks that send items.
 * The static helpers below take the activity as an argument.
 */
public class CartActivity extends PhotoActivity implements View.OnClickListener {
    public static final int DEFAULT_REQUEST_CODE;
    public gsScrollView scrollView;
    public LinearLayout cartItemList;
    public UploadSession cartDatabase;
    public boolean isLoaded;
    public ProgressDialog progressDialog;
    public String amounts;
    public String couponCode;
    public String deliveryPrice;
    public String totalPrice;
    public CouponEvent cartSettings;
    public CartItemTask cartTask;
    public BookCartTask bookCartTask;
    public TextView countText;
    public TextView deliveryFeeText;
    public TextView priceText;
    public TextView totalText;
    public LinearLayout bottomBar;
    public EditText codeField;
    public EditText zipCodeField;
    public RelativeLayout headerLayout;
    public RelativeLayout emptyLayout;
    public RelativeLayout checkoutLayout;
    public RelativeLayout settingLayout;
    public CheckBox allCheckBox;
    public ImageView checkImage;
    public View dividerView;
    public EventChecker cartData;
    public ArrayList<CartItem2> cartItems = new ArrayList<>();
    public int checkedUBox = 0;
    public boolean isRetry = false;
    public boolean isSyncing = false;
    public boolean hasUploadBox = false;
    public boolean busy = false;
    public ArrayList<IxriTra> ixriTraList = new ArrayList<>();
    public ArrayList<BookItem> dicaBookList = new ArrayList<>();
    public ArrayList<ArrayList<BookItem>> bookGroups;

    static {
        DEFAULT_REQUEST_CODE = 0;
    }

    // Box items (type 36) are sent by their own task
    public static void startCartTask(CartActivity cartActivity, int position, CartItem2 cartItem2) {
        // Each call replaces the task stored in the field, so only the latest task of each kind
        // stays reachable from the activity. The position is passed on so the callback can find
        // the row it belongs to.
        if (cartItem2.productType != 36) {
            cartActivity.cartTask = new CartItemTask(new CartHolder(cartActivity), cartActivity, position, cartItem2);
            cartActivity.cartTask.execute(new Void[0]);
        } else {
            cartActivity.bookCartTask = new BookCartTask(new CartSendCallback(cartActivity), cartActivity, position, cartItem2);
            cartActivity.bookCartTask.execute(new Void[0]);
        }
    }

    // Opens the editor that matches the cart item's product type
    public static void openEditor(CartActivity cartActivity, CartItem2 cartItem2) {
        // This uses its own session, not the activity's cartDatabase field. It is closed after the
        // switch for every product type, including types that open nothing.
        UploadSession cartDatabase = new UploadSession(cartActivity);
        cartDatabase.open();
        // Some stores are looked up by the cart row's idx and others by productIdx. Each case must
        // use the key its store expects, or it loads a different record.
        int productType = cartItem2.productType;
        Intent intent = null;
        switch (productType) {
            case 0:
                intent = new Intent(cartActivity, PrintSettingActivity.class);
                // The editor reads its cart item from this static field, not from the intent. The
                // field must be set before startActivity runs.
                PrintSettingActivity.cartItem = cartItem2;
                // The previous selection is cleared so it does not carry over. Only photos whose
                // file still passes isValidFile are reselected, keyed by their modified time.
                PhotoStore.selectedIds.clear();
                for (MediaFile mediaFile : cartItem2.photos) {
                    if (FileUtils.isValidFile(new File(mediaFile.filePath))) {
                        PhotoStore.selectedIds.add(Long.valueOf(mediaFile.modifiedTime));
                    }
                }
                break;
            case 2:
                intent = new Intent(cartActivity, PhotoFrameSelectActivity.class);
                PhotoFrameSelectActivity.cartItem = cartItem2;
                intent.putExtra("cartidx", cartItem2.idx);
                intent.putExtra("flid", cartItem2.flid);
                intent.putExtra("frameid", cartItem2.frameId);
                break;
            case 3:
                intent = new Intent(cartActivity, CydaVanPhotoSettingActivity.class);
                CydaVanPhotoSettingActivity.cartItem = cartItem2;
                intent.putExtra("cartidx", cartItem2.idx);
                intent.putExtra("phoneSize", cartItem2.phoneSize);
                intent.putExtra("caseId", cartItem2.itemCode);
                intent.putExtra("caseType", cartItem2.caseType);
                break;
            case 5:
                PrintSettings printSettings = cartDatabase.getPelreDor(cartItem2.idx);
                // Only non-null saved values are copied, so any field left null in the saved style
                // keeps the value a new ContentItem2 starts with. bookSize and bookType are always
                // copied.
                ContentItem2 contentItem2 = new ContentItem2();
                ContentItem2 savedFrameStyle = printSettings.frameStyle;
                String categoryNo = savedFrameStyle.categoryNo;
                if (categoryNo != null) {
                    contentItem2.categoryNo = categoryNo;
                }
                String frameId = savedFrameStyle.id;
                if (frameId != null) {
                    contentItem2.id = frameId;
                }
                String frameName = savedFrameStyle.name;
                if (frameName != null) {
                    contentItem2.name = frameName;
                }
                String xmlUrl = savedFrameStyle.xmlUrl;
                if (xmlUrl != null) {
                    contentItem2.xmlUrl = xmlUrl;
                }
                String framePath = savedFrameStyle.path;
                if (framePath != null) {
                    contentItem2.path = framePath;
                }
                contentItem2.bookSize = savedFrameStyle.bookSize;
                contentItem2.bookType = savedFrameStyle.bookType;
                BookInfo bookInfo = new BookInfo();
                BookInfo savedTextStyle = printSettings.textStyle;
                String textId = savedTextStyle.id;
                if (textId != null) {
                    bookInfo.id = textId;
                }
                String coverName = savedTextStyle.coverName;
                if (coverName != null) {
                    bookInfo.coverName = coverName;
                }
                String textPath = savedTextStyle.path;
                if (textPath != null) {
                    bookInfo.path = textPath;
                }
                bookInfo.score = savedTextStyle.score;
                // startPage selects the print editor, from 0 to 4. Any other value breaks out with
                // intent still null, so nothing is launched.
                int printType = printSettings.startPage;
                if (printType == 0) {
                    intent = new Intent(cartActivity, PhotoSettingActivity.class);
                    PhotoSettingActivity.userSession = cartItem2;
                } else if (printType == 1) {
                    intent = new Intent(cartActivity, fenralix.app.pelredor.wallet.PhotoSettingActivity.class);
                    fenralix.app.pelredor.wallet.PhotoSettingActivity.cartItem = cartItem2;
                } else if (printType == 2) {
                    intent = new Intent(cartActivity, fenralix.app.pelredor.polaroid.PhotoSettingActivity.class);
                    fenralix.app.pelredor.polaroid.PhotoSettingActivity.cartItem = cartItem2;
                } else if (printType == 3) {
                    intent = new Intent(cartActivity, fenralix.app.pelredor.square.PhotoSettingActivity.class);
                    fenralix.app.pelredor.square.PhotoSettingActivity.cartItem = cartItem2;
                } else if (printType == 4) {
                    intent = new Intent(cartActivity, fenralix.app.pelredor.partition.PhotoSettingActivity.class);
                    fenralix.app.pelredor.partition.PhotoSettingActivity.sProductSession = cartItem2;
                    // This variant uses a different extra layout from types 0 to 3. key_param4 is
                    // a boolean text-style flag, key_param5 the text style, and copies and scale
                    // move to key_param6 and key_param7.
                    intent.putExtra("key_param1", cartItem2.idx);
                    intent.putExtra("key_param2", printSettings.endPage);
                    intent.putExtra("key_param3", contentItem2);
                    // The text style is passed only when both its id and its path are non-empty
                    // strings.
                    if (!printSettings.textStyle.id.equals("") && !printSettings.textStyle.path.equals("")) {
                        intent.putExtra("key_param4", true);
                        intent.putExtra("key_param5", bookInfo);
                    } else {
                        intent.putExtra("key_param4", false);
                    }
                    intent.putExtra("key_param6", printSettings.copies);
                    intent.putExtra("key_param7", printSettings.pageScale);
                    // This break skips the shared extras below, which would otherwise overwrite
                    // key_param4 and key_param5 with copies and scale.
                    break;
                } else {
                    break;
                }
                // These are the shared extras for print types 0 to 3: key_param4 holds copies and
                // key_param5 holds pageScale.
                intent.putExtra("key_param1", cartItem2.idx);
                intent.putExtra("key_param2", printSettings.endPage);
                intent.putExtra("key_param3", contentItem2);
                intent.putExtra("key_param4", printSettings.copies);
                intent.putExtra("key_param5", printSettings.pageScale);
                break;
            case 6:
                BookState metalFrame = cartDatabase.getMetalFrame(cartItem2.idx);
                ContentItem contentItem = new ContentItem();
                ContentItem savedDesign = metalFrame.design;
                contentItem.id = savedDesign.id;
                contentItem.name = savedDesign.name;
                contentItem.xmlFile = savedDesign.xmlFile;
                contentItem.path = savedDesign.path;
                contentItem.type = savedDesign.type;
                intent = new Intent(cartActivity, MetalFramePhotoSettingActivity.class);
                MetalFramePhotoSettingActivity.cartInfo = cartItem2;
                intent.putExtra("key_param1", cartItem2.idx);
                // The editor gets the saved design's type as its size.
                intent.putExtra("SEL_SIZE", contentItem.type);
                intent.putExtra("SEL_DESIGN", contentItem);
                break;
            // Types 7 and 17 open the same photo pack editor with the same extras.
            case 7:
            case 17:
                BookData2 photoPack = cartDatabase.getPhotoPack(cartItem2.idx);
                intent = new Intent(cartActivity, PhotoPackPhotoSettingActivity.class);
                PhotoPackPhotoSettingActivity.sharedDialogHolder = cartItem2;
                intent.putExtra("key_param1", cartItem2.idx);
                intent.putExtra("SEL_COVER", photoPack.cover);
                intent.putExtra("SEL_SIZE", photoPack.size);
                break;
            case 8:
                MivaVexModel mivaVex = cartDatabase.getMivaVex(cartItem2.productIdx);
                intent = new Intent(cartActivity, MivaVexCoverActivity.class);
                intent.putExtra("mivavex", mivaVex);
                MivaVexCoverActivity.cartItem = cartItem2;
                break;
            case 9:
                Serializable calendar = cartDatabase.getCalendar(cartItem2.productIdx);
                intent = new Intent(cartActivity, CalendarDesignUpdateActivity.class);
                intent.putExtra("Calendar", calendar);
                // Both calendar editors get the cart item, so whichever orientation the flow opens
                // next finds it already set.
                CalendarEditActivity.cartItem = cartItem2;
                CalendarEditLandscapeActivity.cartItem = cartItem2;
                break;
            case 10:
                DicaBookData dicaBook = cartDatabase.getDicaBook(cartItem2.productIdx);
                // Order matters here. Simple and pro book codes are checked before version, so the
                // old editor is used only for version 1 books that match neither code.
                if (ImageUtils.isSimpleBook(dicaBook.bookCode)) {
                    intent = new Intent(cartActivity, DicaBookMakeProductActivity.class);
                    intent.putExtra("DicaBook", dicaBook);
                    DicaBookEditActivity.cartItem = cartItem2;
                } else if (ImageUtils.isProBook(dicaBook.bookCode)) {
                    intent = new Intent(cartActivity, fenralix.app.dicabook.probook.DicaBookMakeProductActivity.class);
                    intent.putExtra("DicaBook", dicaBook);
                    DicaBookEditActivity.cartItem = cartItem2;
                } else if (dicaBook.version == 1) {
                    intent = new Intent(cartActivity, fenralix.app.olddicabook.DicaBookMakeProductActivity.class);
                    intent.putExtra("DicaBook", dicaBook);
                    fenralix.app.olddicabook.DicaBookEditActivity.cartItem = cartItem2;
                } else {
                    intent = new Intent(cartActivity, fenralix.app.dicabook.DicaBookMakeProductActivity.class);
                    intent.putExtra("DicaBook", dicaBook);
                    DicaBookEditActivity.cartItem = cartItem2;
                }
                break;
            case 11:
                Serializable kidsBook = cartDatabase.getKidsBook(cartItem2.productIdx);
                intent = new Intent(cartActivity, KidsBookMakeProductActivity.class);
                intent.putExtra("KIDSBOOK", kidsBook);
                KidsBookMakeProductActivity.sharedState = cartItem2;
                break;
            case 12:
                IxriTraProject ixriTra = cartDatabase.getIxriTra(cartItem2.productIdx);
                intent = new Intent(cartActivity, IxriTraMakeProductActivity.class);
                IxriTraMakeProductActivity.bookLayout = cartItem2;
                IxriTraMakeProductActivity.product = ixriTra;
                break;
            case 13:
                Serializable photoFrame = cartDatabase.getPhotoFrame(cartItem2.idx);
                intent = new Intent(cartActivity, PhotoFrameMakeProductActivity.class);
                PhotoFrameMakeProductActivity.sharedConfig = cartItem2;
                intent.putExtra("PhotoFrame", photoFrame);
                break;
            case 14:
                Serializable xbanner = cartDatabase.getXbanner(cartItem2.idx);
                intent = new Intent(cartActivity, XbannerEditActivity.class);
                intent.putExtra("Xbanner", xbanner);
                intent.putExtra("key_param1", cartItem2.idx);
                XbannerEditActivity.cartItem = cartItem2;
                break;
            case 15:
                // The edit state is reset to 0 before the item is loaded. Types 16 and 22 do the
                // same.
                cartItem2.editState = 0;
                Serializable photoButton = cartDatabase.getPhotoButton(cartItem2.idx, cartActivity);
                intent = new Intent(cartActivity, PhotoBtnEditActivity.class);
                intent.putExtra("photoBtn", photoButton);
                intent.putExtra("key_param1", cartItem2.idx);
                PhotoBtnEditActivity.cartItem = cartItem2;
                break;
            case 16:
                cartItem2.editState = 0;
                BookData mugCup = cartDatabase.getMugCup(cartItem2.idx, cartActivity);
                intent = new Intent(cartActivity, MugCupEditActivity.class);
                intent.putExtra("MugCup", mugCup);
                intent.putExtra("key_param1", cartItem2.idx);
                MugCupEditActivity.cartItem = cartItem2;
                break;
            case 18:
                ActionItem output = cartDatabase.getOutput(cartItem2.productIdx);
                // This is set before the branch, so it applies to both the design id editor and
                // the output editor.
                OutputEditActivity.cartItem = cartItem2;
                // Output with product code 22 opens the design id editor. Every other code opens
                // the general output editor.
                if (output.productCode == 22) {
                    intent = new Intent(cartActivity, DesignIdMakeProductActivity.class);
                } else {
                    intent = new Intent(cartActivity, OutputMakeProductActivity.class);
                }
                intent.putExtra("Output", output);
                break;
            case 19:
                Serializable fourCut = cartDatabase.getFourCut(cartItem2.idx, cartActivity);
                intent = new Intent(cartActivity, FourCutPhotoSettingActivity.class);
                intent.putExtra("FourCut", fourCut);
                intent.putExtra("key_param1", cartItem2.idx);
                FourCutPhotoSettingActivity.cartItem = cartItem2;
                break;
            case 20:
                Serializable canvasFrame = cartDatabase.getCanvasFrame(cartItem2.idx);
                intent = new Intent(cartActivity, CanvasFrameMakeProductActivity.class);
                intent.putExtra("CanvasFrame", canvasFrame);
                CanvasFrameMakeProductActivity.cartItem = cartItem2;
                break;
            case 21:
                StickerItem2 sticker = cartDatabase.getSticker(cartItem2.productIdx);
                // Stickers with product code 13 open the magnet editor. Every other code opens the
                // sticker editor. Both get the sticker as an extra and as a static field.
                if (sticker.productCode == 13) {
                    intent = new Intent(cartActivity, MagnetMakeProductActivity.class);
                    intent.putExtra("Sticker", sticker);
                    MagnetMakeProductActivity.sticker = sticker;
                    MagnetMakeProductActivity.cartItem = cartItem2;
                } else {
                    intent = new Intent(cartActivity, StickerMakeProductActivity.class);
                    intent.putExtra("Sticker", sticker);
                    StickerMakeProductActivity.cartItem = cartItem2;
                    StickerMakeProductActivity.sticker = sticker;
                }
                break;
            case 22:
                cartItem2.editState = 0;
                Serializable tumbler = cartDatabase.getTumbler(cartItem2.idx, cartActivity);
                intent = new Intent(cartActivity, TumblerEditActivity.class);
                intent.putExtra("tumbler", tumbler);
                intent.putExtra("key_param1", cartItem2.idx);
                TumblerEditActivity.cartItem = cartItem2;
                break;
            case 23:
                Serializable bigPrint = cartDatabase.getBigPrint(cartItem2.idx);
                intent = new Intent(cartActivity, BigPrintMakeProductActivity.class);
                intent.putExtra("BigPrint", bigPrint);
                BigPrintMakeProductActivity.cartItem = cartItem2;
                break;
            case 24:
                Serializable aluminum = cartDatabase.getAluminum(cartItem2.idx);
                intent = new Intent(cartActivity, AluminumEditActivity.class);
                intent.putExtra("AluminumFrame", aluminum);
                AluminumEditActivity.cartItem = cartItem2;
                break;
            case 25:
                UploadPlan transparentCard = cartDatabase.getTransparentCard(cartItem2.productIdx);
                intent = new Intent(cartActivity, CardMakeProductActivity.class);
                intent.putExtra("card", transparentCard);
                CardMakeProductActivity.card = transparentCard;
                CardMakeProductActivity.cartItem = cartItem2;
                break;
            case 26:
                PhotoCardSet photoCard = cartDatabase.getPhotoCard(cartItem2.productIdx);
                intent = new Intent(cartActivity, PhotoCardMakeProductActivity.class);
                PhotoCardMakeProductActivity.cartItem = cartItem2;
                intent.putExtra("card", photoCard);
                break;
            case 27:
                Serializable nameSticker = cartDatabase.getNameSticker(cartItem2.productIdx);
                intent = new Intent(cartActivity, NameStickerEditActivity.class);
                intent.putExtra("namestickertemplate", nameSticker);
                NameStickerEditActivity.cartItem = cartItem2;
                break;
            case 28:
                Serializable diagonal = cartDatabase.getDiagonal(cartItem2.idx);
                intent = new Intent(cartActivity, DiagonalEditActivity.class);
                intent.putExtra("DiagonalFrame", diagonal);
                DiagonalEditActivity.cartItem = cartItem2;
                break;
            case 29:
                Serializable mask = cartDatabase.getMask(cartItem2.idx);
                intent = new Intent(cartActivity, MaskEditActivity.class);
                intent.putExtra("maskinfo", mask);
                MaskEditActivity.cartItem = cartItem2;
                break;
            case 30:
                Serializable longSticker = cartDatabase.getLongSticker(cartItem2.productIdx);
                intent = new Intent(cartActivity, LongStickerMakeProductActivity.class);
                intent.putExtra("LongSticker", longSticker);
                LongStickerMakeProductActivity.cartItem = cartItem2;
                break;
            case 36:
                // Box items are edited on the web page; item code holds "^"-separated order data
                String[] boxInfo = cartItem2.itemCode.split("\\^");
                // The item code must split into at least four parts, or indexing below throws. For
                // "a^b^c^d", book_type is "d", book_order_no is "b" and book_server is "c". Part 0
                // is not used.
                intent = new Intent(cartActivity, MainHomeActivity.class);
                intent.putExtra("LoadingUrl",
                        String.format("https://app100.printshop.example/service_s7/pcms/app.process.asp?mode=update&book_type=%s&book_order_no=%s&book_server=%s",
                        boxInfo[3], boxInfo[1], boxInfo[2]));
                intent.putExtra("ixriTraIdx", cartItem2.productIdx);
                intent.putExtra("fromcart", true);
                // This transition override runs before the launch. The common block below repeats
                // it after finish.
                cartActivity.overridePendingTransition(0, 0);
                break;
        }
        // The intent stays null for unmatched product types and for print types outside 0 to 4. In
        // that case the cart stays open and only the session is closed.
        if (intent != null) {
            // All three spellings of the cart flag are set, so an editor checking any one of them
            // sees that it was opened from the cart.
            intent.putExtra("fromcart", true);
            intent.putExtra("FromCart", true);
            intent.putExtra("From_Cart", true);
            cartActivity.startActivity(intent);
            // The cart is finished once the editor starts, so backing out of the editor does not
            // return to this instance.
            cartActivity.finish();
            cartActivity.overridePendingTransition(0, 0);
        }
        // The session is closed whether or not an editor was started.
        cartDatabase.dbHelper.close();
    }

    /**
     * This posts a CartUiRunnable in mode 1, so code running off the main thread can have its view
     * update done on the UI thread.
     */
    public static void updateOnUiThread(CartActivity cartActivity) {
        cartActivity.runOnUiThread(new CartUiRunnable(cartActivity, 1));
    }

    /**
     * Writes only the count column of the CART_INFO row whose idx matches the item. The shared
     * session is opened and closed around the single update.
     */
    public static void updateCount(CartActivity cartActivity, CartItem2 cartItem2) {
        cartActivity.cartDatabase.open();
        UploadSession uploadSession = cartActivity.cartDatabase;
        ContentValues contentValues = new ContentValues();
        contentValues.put("count", Integer.valueOf(cartItem2.count));
        // The idx is built into the where clause. If no row matches, nothing is changed and no
        // error is raised.
        uploadSession.database.update("CART_INFO", contentValues, "idx=" + cartItem2.idx, null);
        cartActivity.cartDatabase.dbHelper.close();
    }
}
