/*
 * Shows the locally saved cart, lets the user select, count, copy, edit and delete items, and
 * turns a selection into an upload followed by a payment page. onCreate starts LoadItemsTask,
 * which loads the product catalog in the background. It then either runs InitCartTask to fetch
 * coupon events (when the "extra_event" preference is set) or calls reloadCartList, which rebuilds
 * the rows through refreshCartItems. Every selection or quantity change calls refreshOrderSummary,
 * which totals the orderable items, applies print-event discounts through applyOrderQuantities and
 * delivery coupons, and updates the price labels. When an order button has set isRefreshing, that
 * pass ends in startOrderSubmission, which records the order, runs UploadDialog and on success
 * opens PaymentActivity. Editors are reached through openEditor or row edit buttons, which put the
 * cart item into a static field of the target activity before starting it and then finish the
 * cart.
 */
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
import photo.db.SavedProductDb;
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
import design.DesignData;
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
import fenralix.app.fourcut.FourCutItem;
import fenralix.app.fourcut.FourCutPhotoSettingActivity;
import fenralix.app.mivavex.MivaVexCoverActivity;
import fenralix.app.mivavex.MivaVexModel;
import fenralix.app.kidsgom.KidsBookMakeProductActivity;
import fenralix.app.longsticker.LongStickerMakeProductActivity;
import fenralix.app.magnet.MagnetMakeProductActivity;
import fenralix.app.mask.MaskEditActivity;
import fenralix.app.mask.MaskInfo;
import fenralix.app.metalframe.MetalFramePhotoSettingActivity;
import fenralix.app.mugcup.MugCupEditActivity;
import fenralix.app.namesticker.NameStickerEditActivity;
import fenralix.app.namesticker.NameStickerItem;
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
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.Toast;
import app.book.model.CartItem;
import model.OrderItem;
import model.OrderRequest;
import app.config.CountText;
import app.config.PathJoiner;
import app.config.UrlBuilder;
import app.norvevex.FormatConverter;
import query.ParamAppender;
import query.ParamJoiner;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import dialog.CartConfirmDialog;
import dialog.CartKeepDialog;
import app.upload.ConfirmDialog;
import app.upload.MessageDialog;
import app.upload.NoticeDialog;
import dialog.ReadMoreDialog;
import app.callbacks.CartDismissListener;
import sync.OrderUploader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import app.callbacks.FilterCheckListener;
import app.callbacks.LayoutChangeListener;
import app.upload.HelpDialog;
import fenralix.app.worker.SendCartInfoWorker;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.Button;
import app.aluminum.util.ModelNameUtil;
import calendar.CalendarProduct;
import app.cart.CartTextBuilder;
import app.aluminum.util.ProgressTextFormatter;
import app.task.TaskArgs;
import org.json.JSONException;
import org.json.JSONObject;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_DesignUpdateActivity;
import android.os.Handler;
import app.book.model.UploadListener;
import app.upload.ItemLimitDialog;
import app.upload.UploadDialog;
import util.NumberFormatter;
import android.os.AsyncTask;
import app.book.model.BookOption;
import app.catalog.Category;
import app.cydavan.ImageUrls;
import app.cydavan.PhotoFrameLoader;
import fenralix.app.newphotobook.ProductCatalog;
import text.TextBuilder;
import app.cart.CartRowText;
import text.LayoutLoadTaskToken;

/**
 * Activity for the cart screen. It is the click listener for the header buttons and panel labels
 * wired in onCreate, and onClick branches on the clicked view's id; row controls get their own
 * anonymous listeners inside the row builders.
 */
public class CartActivity extends PhotoActivity implements View.OnClickListener {
    public static final int DEFAULT_REQUEST_CODE;
    public gsScrollView scrollView;
    public LinearLayout cartItemList;
    /**
     * Session over the local cart tables, created in onCreate. refreshCartItems opens it, and the
     * row builders, savedDesign and kindLine read through it; updateCartCount opens it again for
     * its write and closes its helper afterward.
     */
    public UploadSession cartDatabase;
    /**
     * True while the option section (emptyLayout) is open. The ll_option click closes it when
     * true, opens it and scrolls down when false, and then flips the flag.
     */
    public boolean isLoaded;
    /**
     * Progress dialog shared by LoadItemsTask (which shows it), LoadItemsTask or InitCartTask
     * (which dismiss it) and the copy flow, which creates and shows a fresh one before starting a
     * copy task.
     */
    public ProgressDialog progressDialog;
    /**
     * Discount amounts joined with "^^", one per print-event deduction, rebuilt on each
     * refreshOrderSummary pass and saved as settlement_discount_price once an upload finishes.
     */
    public String amounts;
    /**
     * The matched delivery coupon written as bookType^size^cover^3000, or empty when no coupon
     * matched in the last pass; saved as settlement_delivery_info once an upload finishes.
     */
    public String couponCode;
    /**
     * Holds "3000" when a delivery coupon matched in the last summary pass, else empty; saved as
     * settlement_delivery_price once an upload finishes.
     */
    public String deliveryPrice;
    public String totalPrice;
    /**
     * The last delivery coupon that matched; refreshOrderSummary hands it to CartConfirmDialog. A
     * pass with no match leaves the previous value in place.
     */
    public CouponEvent cartSettings;
    /**
     * Copy task for items other than type 36, kept in a field so onDestroy can cancel it while it
     * runs.
     */
    public CartItemTask cartTask;
    /**
     * Copy task for type-36 items, kept so onDestroy can cancel it.
     */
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
    /**
     * Coupon events: productEvents drive the print discounts in applyOrderQuantities, and
     * deliveryEvents drive the free-delivery matching in refreshOrderSummary. onCreate sets a
     * checker built with no arguments, and InitCartTask replaces it with one built from this
     * activity when the network is available.
     */
    public EventChecker cartData;
    /**
     * Items of the latest refreshCartItems load, in the order loadCartItems returns them. Checkbox
     * tags and row listeners hold these objects, so a reload swaps in new objects and removes the
     * old rows.
     */
    public ArrayList<CartItem2> cartItems = new ArrayList<>();
    public int checkedUBox = 0;
    public boolean isRetry = false;
    public boolean isSyncing = false;
    public boolean hasUploadBox = false;
    /**
     * True once a delivery coupon has matched in the current summary pass; it stops further coupon
     * matching and makes the delivery shown as free even under 30,000.
     */
    public boolean busy = false;
    /**
     * Photo book groups from ProductCatalog, filled by LoadItemsTask; the photo book row picks its
     * price template from this list.
     */
    public ArrayList<IxriTra> ixriTraList = new ArrayList<>();
    public ArrayList<BookItem> dicaBookList = new ArrayList<>();
    /**
     * One list of books per catalog category, rebuilt by LoadItemsTask; findMatchingItem searches
     * it for a photo book's note code.
     */
    public ArrayList<ArrayList<BookItem>> bookGroups;
    /**
     * True while "select all" is changing every row's checkbox. Row listeners then defer their own
     * syncing until the row holding the last cart item, and applyOrderQuantities adds full-price
     * prints to exhausted events' extra only while it is set.
     */
    public boolean accumulateExtra = false;
    /**
     * Discount entries built by applyOrderQuantities in one pass; refreshOrderSummary compares its
     * length with the previous pass to decide whether to show CartConfirmDialog.
     */
    public String discountInfo;
    public TextView totalPriceText;
    public EditText multiDeliveryCountInput;
    public CheckBox filterCartCheckBox;
    public ImageView thumbnailView;
    /**
     * 0 orders only the checked items, 1 orders every item with status 0; set by the order buttons
     * and reset to 0 by any row checkbox change or a declined upload.
     */
    public int orderMode = 0;
    /**
     * Set by the order flows so the next refreshOrderSummary pass continues into
     * startOrderSubmission; startOrderSubmission clears it first.
     */
    public boolean isRefreshing = false;
    /**
     * Set by a row listener just before it changes the select-all box, so the select-all listener
     * can tell that change from a user tap.
     */
    public boolean skipSelectAll;
    public RelativeLayout contentContainer;
    public TextView discountText;
    /**
     * Request code for the login screen started by the order buttons; onActivityResult only
     * continues the order for this code with RESULT_OK.
     */
    public static final int CHECKOUTPRODUCT = 3;
    public TextView textView;
    public ImageView imageView;
    public RelativeLayout footerLayout;
    public RelativeLayout emptyStateLayout;
    public boolean isPending = false;
    public boolean refresh = false;
    public boolean ADDING_ENABLED;

    static {
        DEFAULT_REQUEST_CODE = 0;
    }

    /**
     * Sets the field defaults again; bookGroups must exist before LoadItemsTask clears and fills
     * it.
     */
    public CartActivity() {
        cartItems = new ArrayList<CartItem2>();
        accumulateExtra = false;
        new ArrayList<>();
        bookGroups = new ArrayList<>();
        skipSelectAll = false;
    }

    // Box items (type 36) are sent by their own task
    public static void startCartTask(CartActivity cartActivity, int position, CartItem2 cartItem2) {
        // position receives the count chosen in the copy ConfirmDialog. The new task replaces the
        // stored one, so onDestroy can only cancel the latest task of each kind.
        if (cartItem2.type != 36) {
            cartActivity.cartTask = new CartItemTask(new CartHolder(cartActivity), cartActivity, position, cartItem2);
            cartActivity.cartTask.execute(new Void[0]);
        } else {
            cartActivity.bookCartTask = new BookCartTask(new CartSendCallback(cartActivity), cartActivity, position, cartItem2);
            cartActivity.bookCartTask.execute(new Void[0]);
        }
    }

    // Opens the editor that matches the cart item's product type
    public static void openEditor(CartActivity cartActivity, CartItem2 cartItem2) {
        // Uses its own session rather than cartDatabase; its helper is closed at the end, after
        // the editor has started, whether or not a case matched.
        UploadSession cartDatabase = new UploadSession(cartActivity);
        cartDatabase.open();
        int productType = cartItem2.type;
        Intent intent = null;
        // Types without a case (1, 4, 31 to 35 and above 36) leave intent null, so nothing starts
        // and the cart stays open.
        switch (productType) {
            case 0:
                intent = new Intent(cartActivity, PrintSettingActivity.class);
                // The print setting screen reads the item from this static field. The
                // selected-photo set is rebuilt from the item's photos whose files still exist,
                // keyed by each photo's modifiedTime.
                PrintSettingActivity.pendingItem = cartItem2;
                PhotoStore.selectedIds.clear();
                for (MediaFile mediaFile : cartItem2.photos) {
                    if (FileUtils.exists(new File(mediaFile.filePath))) {
                        PhotoStore.selectedIds.add(Long.valueOf(mediaFile.modifiedTime));
                    }
                }
                break;
            case 2:
                intent = new Intent(cartActivity, PhotoFrameSelectActivity.class);
                // The frame screen gets the item through its static field and the cart idx, paper
                // type and frame size through extras.
                PhotoFrameSelectActivity.cartItem = cartItem2;
                intent.putExtra("cartidx", cartItem2.idx);
                intent.putExtra("flid", cartItem2.paperType);
                intent.putExtra("frameid", cartItem2.printSize);
                break;
            case 3:
                intent = new Intent(cartActivity, CydaVanPhotoSettingActivity.class);
                // The phone case screen gets the item statically and the phone size, case id and
                // case type as extras.
                CydaVanPhotoSettingActivity.cartItem = cartItem2;
                intent.putExtra("cartidx", cartItem2.idx);
                intent.putExtra("phoneSize", cartItem2.phoneSize);
                intent.putExtra("caseId", cartItem2.caseId);
                intent.putExtra("caseType", cartItem2.caseType);
                break;
            case 5:
                // Copies only the non-null strings of the saved frame and text styles onto fresh
                // objects, so a missing saved value keeps the fresh object's default; bookSize,
                // bookType and score are copied as they are.
                PrintSettings printSettings = cartDatabase.getPrintSettings(cartItem2.idx);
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
                // startPage picks the print kind's screen in the same order as PRINT_KINDS: 0 to 4
                // go to the id, wallet, polaroid, square and partition packages, and any other
                // value breaks out with intent still null.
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
                    // The partition screen sends the text style as key_param4/5 only when both its
                    // id and path are non-empty, which moves copies and scale to key_param6/7; its
                    // own break skips the shared extras below.
                    intent = new Intent(cartActivity, fenralix.app.pelredor.partition.PhotoSettingActivity.class);
                    fenralix.app.pelredor.partition.PhotoSettingActivity.sProductSession = cartItem2;
                    intent.putExtra("key_param1", cartItem2.idx);
                    intent.putExtra("key_param2", printSettings.endPage);
                    intent.putExtra("key_param3", contentItem2);
                    if (!android.text.TextUtils.isEmpty(textId) && !android.text.TextUtils.isEmpty(textPath)) {
                        intent.putExtra("key_param4", true);
                        intent.putExtra("key_param5", bookInfo);
                    } else {
                        intent.putExtra("key_param4", false);
                    }
                    intent.putExtra("key_param6", printSettings.copies);
                    intent.putExtra("key_param7", printSettings.pageScale);
                    break;
                } else {
                    break;
                }
                // Extras shared by kinds 0 to 3: cart idx, endPage, the copied frame style, copies
                // and page scale.
                intent.putExtra("key_param1", cartItem2.idx);
                intent.putExtra("key_param2", printSettings.endPage);
                intent.putExtra("key_param3", contentItem2);
                intent.putExtra("key_param4", printSettings.copies);
                intent.putExtra("key_param5", printSettings.pageScale);
                break;
            case 6:
                BookState metalFrame = cartDatabase.getMetalFrame(cartItem2.idx);
                ContentItem contentItem = new ContentItem();
                // The saved design is copied field by field, and its type doubles as the selected
                // size extra.
                ContentItem savedDesign = metalFrame.design;
                contentItem.id = savedDesign.id;
                contentItem.name = savedDesign.name;
                contentItem.xmlFile = savedDesign.xmlFile;
                contentItem.path = savedDesign.path;
                contentItem.type = savedDesign.type;
                intent = new Intent(cartActivity, MetalFramePhotoSettingActivity.class);
                MetalFramePhotoSettingActivity.cartInfo = cartItem2;
                intent.putExtra("key_param1", cartItem2.idx);
                intent.putExtra("SEL_SIZE", contentItem.type);
                intent.putExtra("SEL_DESIGN", contentItem);
                break;
            case 7:
            case 17:
                // Types 7 and 17 share the photo pack screen, which gets the saved cover and size.
                BookData2 photoPack = cartDatabase.getPhotoPack(cartItem2.idx);
                intent = new Intent(cartActivity, PhotoPackPhotoSettingActivity.class);
                PhotoPackPhotoSettingActivity.sharedDialogHolder = cartItem2;
                intent.putExtra("key_param1", cartItem2.idx);
                intent.putExtra("SEL_COVER", photoPack.cover);
                intent.putExtra("SEL_SIZE", photoPack.size);
                break;
            case 8:
                // Some loaders look products up by productIdx (8 to 12, 18, 21, 25 to 27, 30) and
                // others by the cart row's idx; using the wrong key would load another product.
                MivaVexModel mivaVex = cartDatabase.getMivaVex(cartItem2.productIdx);
                intent = new Intent(cartActivity, MivaVexCoverActivity.class);
                intent.putExtra("mivavex", mivaVex);
                MivaVexCoverActivity.cartItem = cartItem2;
                break;
            case 9:
                Serializable calendar = cartDatabase.getCalendar(cartItem2.productIdx);
                intent = new Intent(cartActivity, CalendarDesignUpdateActivity.class);
                intent.putExtra("Calendar", calendar);
                // The calendar item goes to both the portrait and landscape editors' static
                // fields, because the design update screen may lead to either.
                CalendarEditActivity.cartItem = cartItem2;
                CalendarEditLandscapeActivity.cartItem = cartItem2;
                break;
            case 10:
                DicaBookData dicaBook = cartDatabase.getDicaBook(cartItem2.productIdx);
                // Checked in order: simple book, pro book, then version 1 (old editor), else the
                // current editor. A simple or pro book therefore never reaches the old editor,
                // even at version 1.
                if (ImageUtils.isSimpleBook(dicaBook.productCode)) {
                    intent = new Intent(cartActivity, DicaBookMakeProductActivity.class);
                    intent.putExtra("DicaBook", dicaBook);
                    DicaBookEditActivity.cartItem = cartItem2;
                } else if (ImageUtils.isProBook(dicaBook.productCode)) {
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
                // Photo buttons, mugs and tumblers reset editState to 0 before their saved layout
                // is loaded with this activity as context.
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
                MugCupEditActivity.sharedSession = cartItem2;
                break;
            case 18:
                ActionItem output = cartDatabase.getOutput(cartItem2.productIdx);
                OutputEditActivity.cartItem = cartItem2;
                // Output product type 22 opens the design-id screen; every other output opens the
                // general output screen.
                if (output.productType == 22) {
                    intent = new Intent(cartActivity, DesignIdMakeProductActivity.class);
                } else {
                    intent = new Intent(cartActivity, OutputMakeProductActivity.class);
                }
                intent.putExtra("Output", output);
                break;
            case 19:
                Serializable fourCut = cartDatabase.loadFourCut(cartItem2.idx, cartActivity);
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
                // Sticker product type 13 opens the magnet screen; the sticker is also put into
                // the target's static field.
                if (sticker.productType == 13) {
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
                String[] boxInfo = cartItem2.optionInfo.split("\\^");
                // optionInfo needs at least four "^" parts: part 3 fills book_type, part 1
                // book_order_no and part 2 book_server in the page address.
                intent = new Intent(cartActivity, MainHomeActivity.class);
                intent.putExtra("LoadingUrl",
                        String.format("https://app100.printshop.example/service_s7/pcms/app.process.asp?mode=update&book_type=%s&book_order_no=%s&book_server=%s",
                        boxInfo[3], boxInfo[1], boxInfo[2]));
                intent.putExtra("ixriTraIdx", cartItem2.productIdx);
                intent.putExtra("fromcart", true);
                cartActivity.overridePendingTransition(0, 0);
                break;
        }
        // Each editor gets the from-cart flag under three spellings, since the editors read
        // different keys; the cart then finishes and the transition animation is turned off.
        if (intent != null) {
            intent.putExtra("fromcart", true);
            intent.putExtra("FromCart", true);
            intent.putExtra("From_Cart", true);
            cartActivity.startActivity(intent);
            cartActivity.finish();
            cartActivity.overridePendingTransition(0, 0);
        }
        cartDatabase.dbHelper.close();
    }

    public static void refreshCart(CartActivity cartActivity) {
        // Posts CartUiRunnable with mode 1 to the UI thread, for callers that run off that thread.
        cartActivity.runOnUiThread(new CartUiRunnable(cartActivity, 1));
    }

    /**
     * Writes the item's quantity to CART_INFO.count for its idx. The quantity buttons call it
     * after updating the row, so the saved cart keeps the shown count.
     */
    public static void updateCartCount(CartActivity cartActivity, CartItem2 cartItem2) {
        cartActivity.cartDatabase.open();
        UploadSession uploadSession = cartActivity.cartDatabase;
        ContentValues contentValues = new ContentValues();
        contentValues.put("count", Integer.valueOf(cartItem2.quantity));
        uploadSession.database.update("CART_INFO", contentValues, "idx=" + cartItem2.idx, null);
        cartActivity.cartDatabase.dbHelper.close();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart);
        SharedPreferences sharedPref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        // HELP_CART defaults to true, so the help dialog shows until it is closed with its box
        // ticked.
        if (sharedPref.getBoolean("HELP_CART", true)) {
            final HelpDialog dlg = new HelpDialog(this);
            // Closed with "don't show again" ticked, the help stays closed on the next openings.
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    if (dlg.checked) sharedPref.edit().putBoolean("HELP_CART", false).commit();
                }
            });
            dlg.show();
        }

        // The view ids do not follow the field names (the quotation label becomes countText, the
        // multi-option layout emptyLayout, the multi-shipping layout headerLayout); onClick's
        // panel toggles rely on these pairings.
        countText = (TextView) findViewById(R.id.tv_issuing_quotataion);
        checkoutLayout = (RelativeLayout) findViewById(R.id.issuing_quotation_layout);
        emptyLayout = (RelativeLayout) findViewById(R.id.option_multi_option_layout);
        totalPriceText = (TextView) findViewById(R.id.tv_multi_shipping);
        headerLayout = (RelativeLayout) findViewById(R.id.multi_shipping_layout);
        filterCartCheckBox = (CheckBox) findViewById(R.id.cb_filter_cart);
        deliveryFeeText = (TextView) findViewById(R.id.tv_read_more);
        discountText = (TextView) findViewById(R.id.tv_show_quotation);
        codeField = (EditText) findViewById(R.id.edt_request_company);
        multiDeliveryCountInput = (EditText) findViewById(R.id.edt_multi_delivery_count);
        TextView optionLabel = (TextView) findViewById(R.id.tv_option);
        LinearLayout optionLayout = (LinearLayout) findViewById(R.id.ll_option);
        bottomBar = optionLayout;
        thumbnailView = (ImageView) findViewById(R.id.iv_collapse_expand);
        View divider = findViewById(R.id.highest_layout);
        dividerView = divider;
        contentContainer = (RelativeLayout) findViewById(R.id.root);

        // Clicks on these labels and layouts go to onClick, which branches on their ids.
        countText.setOnClickListener(this);
        totalPriceText.setOnClickListener(this);
        deliveryFeeText.setOnClickListener(this);
        discountText.setOnClickListener(this);
        codeField.setOnClickListener(this);
        optionLayout.setOnClickListener(this);
        divider.setOnClickListener(this);

        filterCartCheckBox.setOnCheckedChangeListener(new FilterCheckListener(this));

        ViewTreeObserver viewTreeObserver = contentContainer.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new LayoutChangeListener(this));

        scrollView = (gsScrollView) findViewById(R.id.scrollView);
        cartItemList = (LinearLayout) findViewById(R.id.layoutList);
        View button = findViewById(R.id.btnBack);
        button.setOnClickListener(this);
        button = findViewById(R.id.btnDelete);
        button.setOnClickListener(this);
        button = findViewById(R.id.btnOrderAll);
        button.setOnClickListener(this);
        button = findViewById(R.id.btnOrderSel);
        button.setOnClickListener(this);
        button = findViewById(R.id.btnSetting);
        button.setOnClickListener(this);

        // Select-all sets every row's checkbox to its own state and then refreshes the totals
        // once.
        CheckBox selectAllCheckBox = (CheckBox) findViewById(R.id.chkAllSelect);
        CompoundButton.OnCheckedChangeListener selectAllListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton chkBtn, boolean bSelect) {
                // When a row listener has just synced this box, the flag is consumed here. If any
                // item is still selected the change came from that sync and must not re-toggle
                // every row, so it returns; with none selected it goes on and unchecks all.
                if (skipSelectAll) {
                    skipSelectAll = false;
                    int selectedCount = 0;
                    for (CartItem2 item : cartItems) {
                        if (item.selected) {
                            ++selectedCount;
                        }
                    }
                    if (selectedCount != 0) {
                        return;
                    }
                }
                // With no rows there is nothing to select, so a message shows and the box's state
                // stays as the user set it.
                if (cartItemList.getChildCount() == 0) {
                    MessageDialog dlg = new MessageDialog(CartActivity.this, "주문하실 상품이 없습니다.");
                    dlg.show();
                    return;
                }
                // setChecked only fires a row's listener when its state changes. While the flag is
                // on, those listeners leave the summing to the row holding the last cart item,
                // which sets every item's selection, refreshes and clears the flag.
                accumulateExtra = true;
                for (int i = 0; i < cartItemList.getChildCount(); i++) {
                    CheckBox itemCheckBox = (CheckBox) cartItemList.getChildAt(i).findViewById(R.id.chkSelected);
                    if (bSelect) {
                        itemCheckBox.setChecked(true);
                    } else {
                        itemCheckBox.setChecked(false);
                    }
                }
                accumulateExtra = false;
                refreshOrderSummary();
            }
        };
        selectAllCheckBox.setOnCheckedChangeListener(selectAllListener);

        button = this.findViewById(R.id.btnHelp);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The help button opens LoginActivity with Where 4 and the help page address as
                // its URL extra.
                Intent webIntent = new Intent(CartActivity.this, LoginActivity.class);
                webIntent.putExtra("Where", 4);
                FileDownloader.setContext(CartActivity.this);
                webIntent.putExtra("URL", "https://app100.photoshop.example//service/help/basket.asp");
                startActivity(webIntent);
            }
        });

        // Without storage the cart closes before loading anything.
        if (!ImageUtils.isStorageAvailable(this)) {
            Toast.makeText(this,
                    "내장 메모리 연결을 해제하신후 사용해 주십시오.",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Without network the screen stays open but no items load and the cart-info worker is not
        // queued.
        if (!FileDownloader.isNetworkAvailable(this)) {
            Toast.makeText(this,
                    "네트워크상태가 원할하지 못합니다.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // This is the same preferences file read for HELP_CART.
        SharedPreferences settings = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = settings.edit();
        // Resets the stored discount event data on each open that passes the checks above.
        spEditor.putString("discount_event_xml", "");
        spEditor.commit();
        // A checker built with no arguments serves until InitCartTask, if it runs with network,
        // replaces it.
        cartData = new EventChecker();
        cartDatabase = new UploadSession(this);
        // Items load only after the catalog, since photo book prices need bookGroups and
        // ixriTraList.
        new LoadItemsTask().execute();

        // Queues one SendCartInfoWorker run each time the cart opens with storage and network.
        WorkRequest sendCartWorkRequest =
                new OneTimeWorkRequest.Builder(SendCartInfoWorker.class)
                        .build();
        WorkManager
                .getInstance(getApplicationContext())
                .enqueue(sendCartWorkRequest);
    }


	/**
	 * Recomputes the totals from cartItems and cartData on each call and writes the price labels,
	 * then decides whether to continue the order. A pass whose discountInfo grows shows
	 * CartConfirmDialog and stops; otherwise it continues into startOrderSubmission only when
	 * isRefreshing is set. It returns at once while finishing.
	 */
	public void refreshOrderSummary()
	{
		int w;

		if (isFinishing())
		{
			return;
		}
		// The previous pass's discount text is kept to tell whether this pass used more print
		// events.
		String previousDiscount = this.discountInfo;
		
		this.amounts = "";
		this.discountInfo = "";
		this.deliveryPrice = "";
		this.couponCode = "";
		// busy is cleared so coupon matching starts fresh in this pass.
		this.busy = false;
		
		// Each event's remaining count is reset to its limit and its extra to 0, so every pass
		// deducts from full limits and repeated calls do not use up the quotas.
		for (int i = 0; i < ((ArrayList) this.cartData.events.productEvents)
				.size(); i = i + 1)
		{
			((CartItem) ((ArrayList) this.cartData.events.productEvents)
					.get(i)).remainCount = ((CartItem) ((ArrayList) this.cartData.events.productEvents)
							.get(i)).limitCount;
			((CartItem) ((ArrayList) this.cartData.events.productEvents)
					.get(i)).extra = 0;
		}
		Iterator it1 = this.cartItems.iterator();
		int sum = 0;
		int discountTotal = 0;
		while (it1.hasNext())
		{
			CartItem2 item = (CartItem2) it1.next();
			// Only status-0 items count; others are ignored in every total.
			if (item.status == 0)
			{
				// In orderMode 1 every status-0 item counts, checked or not.
				if ((item.selected) || (this.orderMode == 1))
				{
					// For productType 0 the job's price alone is added, as the order adds it. Other
					// types add unitPrice times quantity, e.g. 2 × 12,000 = 24,000.
					if (item.type == 0)
					{
						sum += item.price;
					}
					else
					{
						sum += item.price * item.quantity;
					}
					
					// Print jobs also run the event deductions; the returned amount is summed into
					// discountTotal and later subtracted from the total.
					if (item.type == 0)
					{
						discountTotal += applyOrderQuantities(item);
					}
					
					// Once a coupon has matched, later items skip the search, so the first
					// matching item's coupon is the one recorded.
					if (!this.busy)
					{
						// look for a coupon event that gives free delivery for this item
						boolean matched = false;
						Iterator it2 = ((ArrayList) this.cartData.events.deliveryEvents)
								.iterator();
						while (it2.hasNext())
						{
							CouponEvent coupon = (CouponEvent) it2.next();
							// An empty bookType matches any item. A "^"-separated list matches
							// when any part equals the item's book type, e.g. "A^B" matches an
							// item of type B; a single value must equal it exactly.
							if (!coupon.bookType.isEmpty())
							{
								if (coupon.bookType.contains("^"))
								{
									boolean flag1 = false;
									for (String bookType : coupon.bookType.split("\\^"))
									{
										if (bookType.equals(item.getBookType(this)))
										{
											flag1 = true;
											break;
										}
									}
									if (!flag1)
									{
										continue;
									}
								}
								else
								{
									if (!coupon.bookType.equals(item.getBookType(this)))
									{
										continue;
									}
								}
							}
							// Size and cover each match when the coupon leaves them empty or they
							// equal the item's size and cover; the first coupon passing all three
							// checks wins.
							if (((coupon.size.isEmpty())
									|| (coupon.size.equals(item.getSize(
											this.cartDatabase, this))))
									&& ((coupon.cover.isEmpty())
									|| (coupon.cover.equals(item
											.getCover(this.cartDatabase)))))
							{
								// The free-delivery coupon is recorded with a delivery price of
								// 3000 and a code made of the coupon's bookType, size and cover
								// followed by "^3000".
								this.deliveryPrice = "3000";
								this.couponCode = PathJoiner.join(new StringBuilder().append(coupon.bookType)
										.append("^").append(coupon.size).append("^"), coupon.cover, "^3000");
								this.cartSettings = coupon;
								matched = true;
								break;
							}
						}
						this.busy = matched;
					}
				}
			}
		}
		// Without the price label, for example before the cart layout is in place, the method
		// stops before any label update or submission.
		if(findViewById (fenralix.app.R.id.txtOrderPrice) == null)
			return;
			
		((TextView) findViewById(fenralix.app.R.id.txtOrderPrice))
				.setText(String.format("%,d", new Object[] { Integer
						.valueOf(sum) })
						+ "원");
		// Under 30,000 (and above 0) with no coupon, 3,000 is added: an order of 24,000 shows
		// 3,000원 for delivery and counts as 27,000. The threshold is checked against the sum
		// before discounts.
		if ((sum < 30000) && (sum != 0) && (!this.busy))
		{
			TextView localTextView2 = (TextView) findViewById(fenralix.app.R.id.txtDeliveryPrice);
			sum += 3000;
			localTextView2.setText("3,000원");
			((TextView) findViewById(fenralix.app.R.id.txtDeliveryEvent))
					.setVisibility(View.GONE);
			
			w = Color.parseColor("#FF2b2b2b");
			((TextView) findViewById(fenralix.app.R.id.txtDeliveryPrice))
					.setTextColor(w);
		}
		else
			if ((sum < 30000) && (this.busy))
			{
				((TextView) findViewById(fenralix.app.R.id.txtDeliveryPrice))
						.setText("무료");
				((TextView) findViewById(fenralix.app.R.id.txtDeliveryEvent))
						.setVisibility(View.VISIBLE);
				w = Color.parseColor("#FFff0000");
				((TextView) findViewById(fenralix.app.R.id.txtDeliveryPrice))
						.setTextColor(w);
			}
			else
			{
				TextView localTextView1 = (TextView) findViewById(fenralix.app.R.id.txtDeliveryPrice);
				localTextView1.setText("무료");
				((TextView) findViewById(fenralix.app.R.id.txtDeliveryEvent))
						.setVisibility(View.GONE);
				w = Color.parseColor("#FF2b2b2b");
				((TextView) findViewById(fenralix.app.R.id.txtDeliveryPrice))
						.setTextColor(w);
			}

		// The discount row shows only when discountTotal is positive; e.g. a 2,000 discount
		// appears as -2,000원.
		if (discountTotal > 0)
		{
			((TextView) findViewById(fenralix.app.R.id.txtDiscountPrice))
					.setText(String.format("%,d",
							new Object[] { Integer.valueOf(discountTotal * -1) })
							+ "원");
			findViewById(fenralix.app.R.id.layout_discount)
					.setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(fenralix.app.R.id.layout_discount)
					.setVisibility(View.GONE);
		}
		// The total is the sum with any delivery fee, minus discountTotal: 27,000 with a 2,000
		// discount shows 25,000원.
		int total = sum;
		total -= discountTotal;
		((TextView) findViewById(fenralix.app.R.id.txtTotalPrice))
				.setText(String.format("%,d",
						new Object[] { Integer.valueOf(total) }) + "원");
		
		if (!this.discountInfo.isEmpty())
		{
			String currentDiscount = this.discountInfo;
			// A discountInfo longer than the previous pass's (or the first non-empty one) lists
			// the events whose remainCount fell below their limit in CartConfirmDialog; returning
			// here skips submission for this pass even when isRefreshing is set.
			if (previousDiscount == null || currentDiscount.length() > previousDiscount.length())
			{
				ArrayList<CartItem> coupon = new ArrayList<>();
				for (CartItem item : this.cartData.events.productEvents) {
					if (item.remainCount != item.limitCount)
					{
						coupon.add(item);
					}
				}
				Dialog dialog = new CartConfirmDialog(this, coupon, cartSettings);
				dialog.setOnDismissListener(new CartDismissListener(this));
				dialog.show();
				return;
			}
			else
			if (!this.isRefreshing)
			{
				return;
			}
		}
		else
			if (!this.isRefreshing)
			{
				return;
			}

		// Reached only with isRefreshing set, when discountInfo is empty or no longer than before.
		startOrderSubmission();
	}


	@Override
	public void onClick(View view)
	{
		// Login status, guest flag and cart_keep are read from the same "fenralix_photo"
		// preferences used elsewhere in this class.
		SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		
		if (view.getId() == fenralix.app.R.id.btnBack)
		{
			returnToHome();
		}
		else
		{
			Dialog dialog;
			// Deleting needs at least one checked item; the count ignores status.
			if (view.getId() == fenralix.app.R.id.btnDelete)
			{
				int selectCount = 0;
				Iterator it = this.cartItems.iterator();
				while (it.hasNext())
				{
					CartItem2 item = (CartItem2) it.next();
					if (item.selected)
					{
						selectCount++;
					}
				}
				if (selectCount == 0)
				{
					MessageDialog msg = new MessageDialog(this, "삭제하실 상품을 선택해 주십시오.");
					msg.show();
					return;
				}
				else
				{
					dialog = new ConfirmDialog(this, "선택하신 상품을 장바구니에서 삭제 합니다");
					dialog.show();
					// The listener runs on any dismissal; it acts only when the dialog's confirmed
					// flag is set.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							ConfirmDialog cDialog = (ConfirmDialog) dialog;
							if (cDialog.confirmed)
							{
								ArrayList<CartItem2> deleterList = new ArrayList<>();
								CartItem2 item;
								// A separate session does the deletes; its helper is closed before
								// the list is rebuilt.
								UploadSession session = new UploadSession(CartActivity.this);
								session.open();

								for (Iterator it = cartItems.iterator(); it.hasNext(); )
								{
									item = (CartItem2) it.next();
									
									if (item.selected)
									{
										deleterList.add(item);
										// Besides the cart row, the item's frame photos, saved
										// product, cart picture and print preview folder are
										// removed, keyed by its idx.
										session.database.delete("CART_INFO", "idx = " + item.idx, null);
										// The row's photos, saved product and picture go with it.
										session.database.delete("PRINTFRAME_FILE", "cartidx = ?", new String[] { String.valueOf(item.idx) });
										SavedProductDb.delete(CartActivity.this, item.idx);
										new File(ImageUtils.getCartImagePath(item.idx)).delete();
										CartItem2.deleteTree(new File(StoragePaths.printPhotoPreviewDir + item.idx)); // a print job's previews
										
										// Calendar rows (types 4 and 9) keyed by productIdx go
										// too; for type 9 the chain below also removes its cover
										// image.
										if (item.type == 4 || item.type == 9) {
											session.database.delete("CALENDAR", "idx = " + item.productIdx, null);
										}
										// Type 3 loses its phone case files and type 5 its print
										// product info and files, both keyed by the cart idx.
										if (item.type == 3) {
											session.database.delete("CYDAVAN_FILE", "cartidx = " + item.idx, null);
										}else if (item.type == 5) {
											session.database.delete("PRINT_PRODUCT_INFO", "cartidx = " + item.idx, null);
											session.database.delete("PRINT_PRODUCT_FILE", "cartidx = " + item.idx, null);
										} else if (item.type == 9) {
											File imgFile;
											
											try
											{
												imgFile = new File(String.format("%s%s.png", new Object[] { StoragePaths.ixritraPrefixDir, String
														.valueOf(item.productIdx) }));
												
												if (imgFile.exists())
												{
													imgFile.delete();
												}
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}
            	
										}
									}
								}
								// Deleted items are reported in one OrderRequest, each as a
								// "delete" OrderItem, and their syncState is saved as "delete"
								// through the open session.
								if (deleterList.size() > 0)
								{
									Context context = getApplicationContext();
									OrderRequest request = ImageUtils.createOrderRequest(context);
									ArrayList<OrderItem> list = new ArrayList<>();
									for (Iterator it = deleterList.iterator(); it.hasNext(); )
									{
										item = (CartItem2) it.next();
										list.add(ImageUtils.createOrderItem(item, "", context, session, "delete"));
										item.syncState = "delete";
										session.updateCartItem(item);
									}
									request.addItems(list);

									OrderUploader.send(request);
								}
								session.dbHelper.close();

								// Both branches rebuild the list through refreshCartItems.
								if (filterCartCheckBox.isChecked())
								{
									refreshCartItems();
								}
								else
								{
									reloadCartList();
								}
							}
						}
					});
				}
			}
			else if (view.getId() == fenralix.app.R.id.btnOrderSel)
			{
				// Ordering the selection first needs a logged-in user or the guest flag "1";
				// otherwise login starts with CHECKOUTPRODUCT and onActivityResult resumes the
				// order with orderMode 0.
				this.orderMode = 0;
				boolean loggedIn = prefs.getBoolean("loginstatus", false);
				if (!loggedIn)
				{
					if (prefs.getString("guest", "0").equals("1"))
					{
						loggedIn = true;
					}
				}
				if (!loggedIn)
				{
					Toast.makeText(this, "회원 로그인을 진행해 주십시오.", Toast.LENGTH_SHORT).show();
					Intent loginIntent = new Intent(this, LoginActivity.class);
					loginIntent.putExtra("reqresult", true);
					startActivityForResult(loginIntent, CHECKOUTPRODUCT);
				}
				else
				{
					// Counts checked items with status 0; an order with none shows a message.
					boolean hasSelection = false;
					int selCount = 0;
					for (CartItem2 item : this.cartItems)
					{
						if ((item.status == 0) && (item.selected))
						{
							hasSelection = true;
							selCount++;
						}
					}
					if (!hasSelection)
					{
						MessageDialog msg = new MessageDialog(this, "주문하실 상품을 선택해 주십시오.");
						msg.show();
					}
					else if (!FileDownloader.isNetworkAvailable(this))
					{
						Toast.makeText(this, "네트워크상태가 원활하지 못합니다.", Toast.LENGTH_SHORT).show();
					}
					else if (selCount > 80)
					{
						showConfirmDialog();
					}
					else
					{
						// isRefreshing makes this summary pass continue into startOrderSubmission
						// unless a grown discount opens CartConfirmDialog first.
						this.isRefreshing = true;
						refreshOrderSummary();
					}
				}
			}
			else if (view.getId() == fenralix.app.R.id.btnOrderAll)
			{
				// Ordering everything uses orderMode 1, so every status-0 item counts regardless
				// of its checkbox.
				this.orderMode = 1;
				boolean loggedIn = prefs.getBoolean("loginstatus", false);
				if (!loggedIn)
				{
					if (prefs.getString("guest", "0").equals("1"))
					{
						loggedIn = true;
					}
				}
				if (!loggedIn)
				{
					Toast.makeText(this, "회원 로그인을 진행해 주십시오.", Toast.LENGTH_SHORT).show();
					Intent loginIntent = new Intent(this, LoginActivity.class);
					loginIntent.putExtra("reqresult", true);
					startActivityForResult(loginIntent, CHECKOUTPRODUCT);
				}
				else
				{
					// Counts every status-0 item; none shows a message.
					boolean hasItems = false;
					int itemCount = 0;
					for (CartItem2 item : this.cartItems)
					{
						if (item.status == 0)
						{
							hasItems = true;
							itemCount++;
						}
					}
					if (!hasItems)
					{
						MessageDialog msg = new MessageDialog(this, "주문하실 상품이 없습니다.");
						msg.show();
					}
					else if (itemCount > 80)
					{
						// As with a selection, more than 80 items shows the limit dialog instead.
						showConfirmDialog();
					}
					else
					{
						// Same path as ordering a selection: the summary pass leads into
						// startOrderSubmission.
						this.isRefreshing = true;
						refreshOrderSummary();
					}
				}
			} else if (view.getId() != fenralix.app.R.id.btnSetting)
			{
				if (view.getId() == fenralix.app.R.id.tv_issuing_quotataion)
				{
					// The quotation label works as a tab: opening its panel closes the
					// multi-shipping panel, restyles both labels and scrolls down; closing only
					// restyles itself.
					if (checkoutLayout.getVisibility() == View.VISIBLE){

						checkoutLayout.setVisibility (View.GONE);
						countText.setTextColor(getResources().getColor(fenralix.app.R.color.text_bold_color));
						countText.setBackgroundResource(fenralix.app.R.drawable.bg_stroke_black);
					}	
					else{
					
						checkoutLayout.setVisibility (View.VISIBLE);
						headerLayout.setVisibility(View.GONE);

						countText.setBackgroundResource(fenralix.app.R.color.primary_black);
						countText.setTextColor(getResources().getColor(fenralix.app.R.color.white));
						totalPriceText.setTextColor(getResources().getColor(fenralix.app.R.color.text_bold_color));
						totalPriceText.setBackgroundResource(fenralix.app.R.drawable.bg_stroke_black);
						scrollToBottom ();
					}
				}
				else if (view.getId() == fenralix.app.R.id.tv_show_quotation)
				{
					// Builds the estimate request from the items that would be ordered, with
					// price, title and quantity lists in the same item order.
					Intent intent = new Intent(this, WebViewActivity.class);
					FileDownloader.setContext(this);
					int count = 0;
					int quantity = 0;
					String price2 = "";
					String qty2 = "";
					String title2 = "";

					for (CartItem2 item : this.cartItems)
					{
						if ((item.status == 0) && ((item.selected) || (this.orderMode == 1)))
						{
							// price2 takes each item's price, not price times quantity.
							price2 = CountText.appendCount(TextBuilder.startingWith(price2), item.price, ",");
							// Reads the title from the row whose selection box carries this item,
							// so an item without a row gives an empty title.
							View layout = findCartRow(item);
							String title = layout == null ? "" : ((TextView) layout.findViewById(fenralix.app.R.id.txtTitle)).getText().toString().trim();
							qty2 = CountText.appendCount(TextBuilder.startingWith(qty2), item.quantity, ",");

							// quantity totals the item quantities. It is the limit the delivery
							// count is checked against below.
							quantity = quantity + item.quantity;
							try
							{
								// UTF-8 is a charset every Java platform must support, so the
								// exception is only rethrown unchecked.
								title = URLEncoder.encode(title, "UTF-8");
							}
							catch (UnsupportedEncodingException e)
							{
								throw new RuntimeException(e);
							}
							// title2 ends with a comma after each title; the last one is removed
							// when the URL is built.
							title2 = title2 + title + ",";
							count++;
						}
					}

					// Without any counted item the estimate does not open and a notice asks the
					// user to check items.
					if (count != 0)
					{
						// The typed number of delivery addresses, sent as multiple_delivery_cnt
						// and checked below when multi-delivery is on.
						String eventNumber = multiDeliveryCountInput.getText().toString().trim();
						String param;

						SharedPreferences prefs2 = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
						String url = FormatConverter.appendPreference(prefs2, "autologin_userid", "",
								UrlBuilder.concat("https://www.shop.example//service/multi_delivery/estimate.asp?basket_uid=", "&cust_id="));
						url = ParamAppender.append(url, "&mode=estimate_print");
						String estimateName;
						try
						{
							// The estimate name comes from codeField, URL-encoded as UTF-8.
							estimateName = URLEncoder.encode(codeField.getText().toString(), "UTF-8");
						}
						catch (UnsupportedEncodingException e)
						{
							throw new RuntimeException(e);
						}
						url = UrlBuilder.concat(url, "&estimate_name=").append(estimateName).toString();
						url = ParamJoiner.join(url, "&multiple_delivery_cnt=", eventNumber);
						param = ((TextView) findViewById(fenralix.app.R.id.txtOrderPrice)).getText().toString().replace("원", "");
						// the shown price carries thousands separators, so compare it as a number
						String priceDigits = param.replaceAll("[^0-9]", "");
						long orderPrice = priceDigits.isEmpty() ? 0 : Long.parseLong(priceDigits);
						// The fee follows the shown order price: "27,000원" gives 27000 and a fee
						// of 3000, "30,000원" gives 0.
						url = UrlBuilder.concat(url, "&shippingFee=").append(orderPrice >= 30000 ? "0" : "3000").toString();
						url = UrlBuilder.concat(url, "&multiple_delivery_fg=").append(this.filterCartCheckBox.isChecked() ? "Y" : "N").toString();
						// Each list loses its last character here; for title2 that is the comma
						// after the final title. The count check above ensures at least one entry
						// was appended.
						url = UrlBuilder.concat(url, "&priceArr=").append(price2.substring(0, price2.length() - 1)).toString();
						url = UrlBuilder.concat(url, "&basketArr=").append(title2.substring(0, title2.length() - 1)).toString();
						url = UrlBuilder.concat(url, "&basket_qlt=").append(qty2.substring(0, qty2.length() - 1)).toString();
						intent.putExtra("URL", url);

						intent.putExtra("TITLE", "견적서");
						// Without multi-delivery the estimate opens at once.
						if (!this.filterCartCheckBox.isChecked())
						{
							startActivity(intent);
						}
						else if ((eventNumber.isEmpty()) || (eventNumber.equals("0")) || (Integer.parseInt(eventNumber) > 100))
						{
							NoticeDialog notice = new NoticeDialog(this, "알림", "배송지는 1곳 ~ 100곳 사이만 입력 가능합니다.");
							notice.show();
						}
						else if (Integer.parseInt(eventNumber) > quantity)
						{
							new NoticeDialog(this, "알림", "배송지 갯수는, 주문하시는 상품 총 수량보다 적어야 합니다.").show();
						}
						else
						{
							startActivity(intent);
						}
					}
					else
					{
						NoticeDialog notice = new NoticeDialog(this, "알림", "견적서를 발급할 상품에 체크를 해 주십시오.");
						notice.show();
					}
				}
				else if (view.getId() == fenralix.app.R.id.tv_multi_shipping)
				{

					// The multi-shipping label mirrors the quotation tab: opening its panel closes
					// the quotation panel and restyles both labels.
					if (headerLayout.getVisibility() == View.VISIBLE){
						headerLayout.setVisibility(View.GONE);
						totalPriceText.setTextColor (getResources().getColor(fenralix.app.R.color.text_bold_color));
						totalPriceText.setBackgroundResource(fenralix.app.R.drawable.bg_stroke_black);
						
						
					}else{
						
						checkoutLayout.setVisibility (View.GONE);
						headerLayout.setVisibility(View.VISIBLE);

						totalPriceText.setBackgroundResource(fenralix.app.R.color.primary_black);
						totalPriceText.setTextColor(getResources().getColor(fenralix.app.R.color.white));
						countText.setTextColor (getResources().getColor(fenralix.app.R.color.text_bold_color));
						countText.setBackgroundResource(fenralix.app.R.drawable.bg_stroke_black);
						scrollToBottom ();
					}
				}
				else if (view.getId() == fenralix.app.R.id.tv_read_more)
				{
					new ReadMoreDialog(this).show();
				}
				else if (view.getId() == fenralix.app.R.id.ll_option)
				{
					// Toggles the option section and its icon; scrolling only happens when it
					// opens.
					if (isLoaded)
					{
						thumbnailView.setImageResource(fenralix.app.R.drawable.ic_collapse);
						emptyLayout.setVisibility(View.GONE); 
						
					}else{
						
						thumbnailView.setImageResource(fenralix.app.R.drawable.ic_expand);
						emptyLayout.setVisibility(View.VISIBLE); 					
						scrollToBottom ();
					
					}
					
					isLoaded = (!isLoaded);
				}
				else if (view.getId() == fenralix.app.R.id.highest_layout)
				{
					// Tapping the top layout hides the keyboard and that layout.
					ImageUtils.hideKeyboard(view);
					dividerView.setVisibility(View.GONE);
				}
			}
			else
			{
				// The settings button edits how long the cart is kept, starting from the saved
				// cart_keep value; the new value is saved only when confirmed.
				dialog = new CartKeepDialog(this, prefs.getInt("cart_keep", 0));
				dialog.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog)
					{
						CartKeepDialog cDialog = (CartKeepDialog) dialog;
						if (cDialog.confirmed)
						{
							SharedPreferences.Editor editor = CartActivity.this.getSharedPreferences(
									"fenralix_photo", Context.MODE_PRIVATE).edit();
							editor.putInt("cart_keep", cDialog.keepValue);
							editor.commit();
						}
					}
				});
			}
		}
	}

  /**
   * Reloads the cart list for every caller that does not filter it. No piece holds a separate
   * builder for the unfiltered list, so the rows are rebuilt by refreshCartItems.
   */
  public void reloadCartList() {
    refreshCartItems();
  }

  /**
   * The name of a cart item of a type with no row branch of its own (its saved design's name and size
   * where savedDesign finds one, else R.array.cart_type_names), its picture (the one its make screen
   * writes: an older photo frame's and a phone case's under ixritraPrefixDir, a name sticker's under
   * nameStickerPrefixDir, an Instagram or kids book's cover under ixritraPrefixDir by its id, else
   * the cart preview ImageUtils.getCartImagePath keeps under its idx), a
   * phone case's phone, an Instagram or kids book's size, cover and pages and, for a photo print job
   * (type 0), its sizes with their prints, its first photo and its price (the prints' unit prices).
   */
  void bindProductRow(CartItem2 item, View row) {
    // Names are indexed by product type; a type past the array end gets an empty title unless a
    // saved design names it.
    String[] names = getResources().getStringArray(R.array.cart_type_names);
    fenralix.app.dicabook.BookItem design = savedDesign(item);
    ((TextView) row.findViewById(R.id.txtTitle)).setText(design != null && !design.name.isEmpty() ? design.name
        : item.type < names.length ? names[item.type] : "");
    // Default picture: older photo frames and phone cases under ixritraPrefixDir by prefix and
    // idx, name stickers under nameStickerPrefixDir, others the cart preview; branches below may
    // replace it.
    String picture = item.type == 2 || item.type == 3
        ? String.format("%s%s%d.png", StoragePaths.ixritraPrefixDir, item.type == 2 ? "printframe_" : "cydavan_", item.idx)
        : item.type == 27 ? StoragePaths.nameStickerPrefixDir + item.idx + ".png" : ImageUtils.getCartImagePath(item.idx);
    // A print job's counts and price are rebuilt from its photos: zoomLevel picks the size slot
    // and sampleRate is the print count. For example, two photos in slot 3 with 2 and 1 prints, at
    // a unit price of 300, give 3 prints there and a price of 900.
    if (item.type == 0) {
      int[] counts = new int[ImageUtils.PRINT_SIZES.length];
      item.price = 0;
      for (app.book.model.MediaFile photo : item.photos) {
        counts[photo.zoomLevel] += photo.sampleRate;
        item.price += ImageUtils.getPrintUnitPrice(this, photo.zoomLevel) * photo.sampleRate;
      }
      // Only sizes with prints are listed, comma-separated, each as its size label, count and "장".
      StringBuilder sizes = new StringBuilder();
      for (int i = 0; i < counts.length; i++) {
        if (counts[i] > 0) {
          sizes.append(sizes.length() > 0 ? ", " : "").append(ImageUtils.PRINT_SIZES[i]).append(' ').append(counts[i]).append("장");
        }
      }
      ((TextView) row.findViewById(R.id.txtBookType)).setText(sizes);
      // A print job's picture is its first photo; with no photos it keeps the cart preview.
      if (!item.photos.isEmpty()) {
        picture = item.photos.get(0).filePath;
      }
    } else if (item.type == 8 || item.type == 11) {
      // an Instagram or kids book: its size, cover and pages, as its upload code names them (a kids
      // book's size and cover in one word, as its order-form line has them); its cover, under its id
      fenralix.app.mivavex.MivaVexModel insta = item.type == 8 ? cartDatabase.getMivaVex(item.productIdx) : null;
      fenralix.app.kidsgom.KidsGomItem kids = item.type == 11 ? cartDatabase.getKidsBook(item.productIdx) : null;
      // The upload code is split on commas; parts 1 and 2 form the product name lookup key and
      // part 3 the page count shown with "P".
      String[] code = (item.type == 8 ? app.sync.UploadCodes.mivaVexCode(insta) : app.sync.UploadCodes.kidsGomCode(kids)).split(",");
      String kind = ImageUtils.getProductName(code[1] + "^" + code[2]);
      ((TextView) row.findViewById(R.id.txtBookType)).setText(
          (item.type == 11 ? kind.replace(" ", "") : kind) + " " + names[item.type] + " (" + code[3] + "P)");
      // The cover is named by the book's own id, not by the cart idx.
      picture = String.format("%s%d.png", StoragePaths.ixritraPrefixDir, item.type == 8 ? insta.id : kids.id);
    } else if (item.type == 2 || item.type == 21) {
      ((TextView) row.findViewById(R.id.txtBookType)).setText(kindLine(item));
    } else {
      // a phone case's phone (named as the case list and the case screens name it), else the saved design's size, else ""
      app.book.model.ProductOption phone = item.type == 3 ? item.getProductOption(this) : null;
      ((TextView) row.findViewById(R.id.txtBookType)).setText(phone != null
          ? phone.name.split("\\[")[0] + " / " + (phone.caseType == 1 ? "하드케이스" : "터프케이스")
          : design == null || !android.text.TextUtils.isEmpty(item.phoneSize)
          ? item.phoneSize : design.bookSize.isEmpty() ? design.sizeCode : design.bookSize);
    }
    ((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(FileDownloader.decodeBitmap(picture, 512));
  }

  /**
   * The kind of an older photo frame (2: its size, mat and frame) or of a sticker, tin case or magnet
   * (21: its kind and colour, option, size or sheets) as the order form's line shows it; "" for none.
   */
  String kindLine(CartItem2 item) {
    if (item.type == 2) {
      app.book.model.HeightMapFiles frame = item.getHeightMapFiles();
      // No frame data gives an empty line; matType 0 reads "일반" and any other value "매트".
      return frame == null ? "" : frame.baseName + " inch / " + (item.matType == 0 ? "일반" : "매트") + "액자 > " + frame.name;
    }
    StickerItem2 sticker = cartDatabase.getSticker(item.productIdx);
    // A missing sticker counts as kind 0 and falls through to an empty result.
    int kind = sticker == null ? 0 : sticker.productType;
    // Kinds 9 to 11 show their kind label and, from the first option's colour code, "실버" for "svr"
    // and "화이트" otherwise.
    if (kind >= 9 && kind <= 11) {
      return ImageUtils.getKindLabel(kind) + " / " + (sticker.options.get(0).colorCode.equals("svr") ? "실버" : "화이트");
    } else if ((kind == 12 || kind == 13) && !sticker.options.isEmpty()) {
      // Kind 12 shows its first option's name and kind 13 its first option's size in cm; other
      // kinds show the sheet count with "매".
      return kind == 12 ? sticker.options.get(0).name : sticker.options.get(0).size + "cm";
    }
    return sticker == null ? "" : sticker.sheetCount + "매";
  }

  /**
   * The row of a shop page's made item (36: named, priced and pictured as shopItem gives) or of a
   * type with no branch of its own (bindProductRow): its count buttons, a print job's total price
   * in place of them, and 편집 and 복사 where openEditor has the type's editor.
   */
  View productRow(LayoutInflater inflater, final CartItem2 item) {
    View row = inflater.inflate(R.layout.cart_bookitem, null);
    // priceAdjust is cleared on each rebuild, as in the other row builders.
    item.priceAdjust = 0;
    if (item.type == 36) {
      // shopItem sets item.price as well as the row's texts, and bindProductRow does the same for
      // print jobs, so both must run before the price is shown below.
      String[] shopItem = shopItem(this, item);
      ((TextView) row.findViewById(R.id.txtTitle)).setText(shopItem[0]);
      ((TextView) row.findViewById(R.id.txtBookType)).setText(shopItem[1]);
      ((ImageView) row.findViewById(R.id.imgBookPhoto)).setImageBitmap(FileDownloader.decodeBitmap(shopItem[2], 512));
    } else {
      bindProductRow(item, row);
    }
    final TextView price = row.findViewById(R.id.txtPriceValue);
    final TextView count = row.findViewById(R.id.txtCount);
    // The first price shown is unit price times quantity; a print job's price is replaced further
    // down.
    UrlBuilder.bindCountText(CartRowText.showPrice("%,d", new Object[] { item.price * item.quantity },
        new StringBuilder(), "원", price, ""), item.quantity, count, item);
    // The count label carries its price and count views as tags, as in the other row builders, and
    // opens QuantityClickListener when tapped.
    count.setTag(R.string.KEY_PARAM_1, price);
    count.setTag(R.string.KEY_PARAM_2, count);
    count.setOnClickListener(new QuantityClickListener(this, item));
    // Quantity stays from 1 to 9999; each change is shown, summed and saved.
    View.OnClickListener step = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Steps by one from either button; a step out of 1..9999 changes nothing, so 1 minus one
        // stays 1.
        int quantity = item.quantity + (view.getId() == R.id.btnCountUp ? 1 : -1);
        if (quantity >= 1 && quantity <= 9999) {
          item.quantity = quantity;
          price.setText(String.format("%,d원", item.price * item.quantity));
          count.setText(String.valueOf(item.quantity));
          // The label updates first, then the totals are recomputed, then the new count is saved.
          refreshOrderSummary();
          CartActivity.updateCartCount(CartActivity.this, item);
        }
      }
    };
    row.findViewById(R.id.btnCountUp).setOnClickListener(step);
    row.findViewById(R.id.btnCountDown).setOnClickListener(step);
    // A print job's price is its total and its count the sum of its photos' prints, neither stepped nor typed.
    if (item.type == 0) {
      // bindProductRow has already summed the prints' prices into item.price, so it is shown alone
      // rather than multiplied by quantity.
      price.setText(String.format("%,d원", item.price));
      count.setOnClickListener(null);
      row.findViewById(R.id.btnCountUp).setVisibility(View.INVISIBLE);
      row.findViewById(R.id.btnCountDown).setVisibility(View.INVISIBLE);
    }
    row.findViewById(R.id.btnEditBook).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        CartActivity.openEditor(CartActivity.this, item);
      }
    });
    // openEditor has an editor for types 0 to 30 but 1 and 4, and for 36.
    int editable = item.type == 36 || item.type <= 30 && item.type != 1 && item.type != 4 ? View.VISIBLE : View.INVISIBLE;
    row.findViewById(R.id.btnEditBook).setVisibility(editable);
    row.findViewById(R.id.btnCopy).setVisibility(editable);
    return row;
  }

  /**
   * A shop page's item (35, 36) as the shop's product options (ImageUtils.loadProductJson of its
   * option data's options[3]) give it for its colour (options[5]'s second part, else the first
   * option): its name, its option's name and its picture (accessaryPrefixDir or, for 36,
   * keyringPrefixDir, named by productIdx); the option's price becomes its price.
   */
  static String[] shopItem(android.content.Context context, CartItem2 item) {
    // The picture path is set before parsing, so it is returned even when the option data cannot
    // be read.
    String[] shown = { "", "", String.format("%s%s.png", item.type == 36 ? StoragePaths.keyringPrefixDir : StoragePaths.accessaryPrefixDir, item.productIdx) };
    try {
      // optionInfo needs at least six "^" parts: part 3 names the product data and part 5 holds
      // the colour after its first comma.
      String[] options = item.optionInfo.split("\\^");
      String[] color = options[5].split(",");
      JSONObject obj = ImageUtils.loadProductJson(context, options[3]);
      // The colour's spaces are removed before lookup; an unknown or missing colour gives -1 and
      // so the first option. For example option_uid "A^B^C" with colour " B" picks index 1.
      int point = Math.max(0, java.util.Arrays.asList(obj.getString("option_uid").split("\\^")).indexOf(color.length > 1 ? color[1].replaceAll(" ", "") : ""));
      // The price is parsed before the names, so a bad price leaves both names empty; any failure
      // is printed and the partial result returned.
      item.price = Integer.parseInt(obj.getString("discount_price").split("\\^")[point]);
      shown[0] = obj.getString("name");
      shown[1] = obj.getString("option_name").split("\\^")[point];
    } catch (Exception e) {
      e.printStackTrace();
    }
    return shown;
  }

  /** The print products' kinds (PrintSettings.startPage 0..4), as the order form names them. */
  static final String[] PRINT_KINDS = {"증명사진인화", "지갑사진인화", "폴라로이드사진인화", "정사각형사진인화", "분할사진인화"};

  /** A design of name and size, as a row names a product made of none. */
  static BookItem named(String name, String size) {
    BookItem design = new BookItem();
    design.name = name;
    design.bookSize = size;
    return design;
  }

  /**
   * The design the saved product of a photo frame (13), x-banner (14), photo button (15), mug (16),
   * tumbler (22), aluminum frame (24), long sticker (30) or
   * photo pack (7, 17: its theme) row was made of (as the cart's loaders give it); for a print product
   * (5), metal frame (6), output (18), four-cut (19: its paper), sticker or magnet (21: its kind), big print (23),
   * transparent card (25), photo card (26), name sticker (27) or mask (29), its name and size as made; else null.
   */
  fenralix.app.dicabook.BookItem savedDesign(CartItem2 item) {
    // Most cases return at once; only type 30 falls out of the switch and returns its first
    // design, or null when it has none.
    Object saved = null;
    java.util.List<fenralix.app.dicabook.BookItem> designs = null;
    switch (item.type) {
      case 13: saved = cartDatabase.getPhotoFrame(item.idx);
        return saved == null ? null : ((product.PhotoFrameProduct) saved).selectedItem;
      case 14: saved = cartDatabase.getXbanner(item.idx);
        return saved == null ? null : ((app.book.model.CouponBook) saved).config;
      case 15: saved = cartDatabase.getPhotoButton(item.idx, this);
        return saved == null ? null : ((app.book.model.IxriTraLayout) saved).bookState;
      case 16: saved = cartDatabase.getMugCup(item.idx, this);
        return saved == null ? null : ((app.book.model.BookData) saved).config;
      case 22: saved = cartDatabase.getTumbler(item.idx, this);
        return saved == null ? null : ((app.book.model.TumblerLayout) saved).bookState;
      case 24: saved = cartDatabase.getAluminum(item.idx);
        return saved == null ? null : ((common.AluminumFrame) saved).bookInfo;
      case 21: StickerItem2 sticker = cartDatabase.getSticker(item.productIdx);
        // its kind, as the order form names it: a design list may serve several kinds
        return sticker == null ? null : named(ImageUtils.getStickerTitle(sticker.productType), "");
      case 30: saved = cartDatabase.getLongSticker(item.productIdx);
        designs = saved == null ? null : ((app.config.LongStickerData) saved).designs; break;
      case 5: app.book.model.PrintSettings print = cartDatabase.getPrintSettings(item.idx);
        // startPage outside 0..4 gives no design; otherwise the kind name is paired with the saved
        // frame style's name.
        return print.startPage < 0 || print.startPage >= PRINT_KINDS.length ? null : named(PRINT_KINDS[print.startPage], print.frameStyle.name);
      // Photo packs look up their theme in a separate database opened and closed around the load;
      // the row shows the theme name with the pack's size.
      case 7: case 17: app.book.model.BookData2 pack = cartDatabase.getPhotoPack(item.idx);
        photo.db.PhotoPackThemeDbAdapter themes = new photo.db.PhotoPackThemeDbAdapter(this);
        themes.open();
        saved = themes.loadItem(pack.themeId);
        themes.close();
        return named(((BookItem) saved).name, pack.size);
      case 18: ActionItem output = cartDatabase.getOutput(item.productIdx);
        // a design ID's size without the "did" of its code, as the order form shows it
        return output == null ? null : named(output.design.name, output.sizeCode.replace("did", ""));
      case 19: FourCutItem fourCut = cartDatabase.loadFourCut(item.idx, this);
        // its paper and correction, as the order form shows them
        return named(fourCut.product.name, (fourCut.glossType == 1 ? "유광" : "무광") + (fourCut.correction == 1 ? "/보정" : ""));
      case 23: DesignData bigPrint = cartDatabase.getBigPrint(item.idx);
        return bigPrint == null || bigPrint.catalogEntry == null ? null : named(bigPrint.catalogEntry.name, bigPrint.sizeCode);
      case 27: NameStickerItem nameSticker = cartDatabase.getNameSticker(item.productIdx);
        return nameSticker == null || nameSticker.stickers.isEmpty() ? null
            : named(nameSticker.stickers.get(0).text, nameSticker.getSizeCode());
      case 6: app.book.model.BookState metal = cartDatabase.getMetalFrame(item.idx);
        // its size and design, as the order form shows them
        return metal.sizeType == null ? null : named("메탈액자 " + ImageUtils.getGiftPrice(metal.sizeType), metal.option.name);
      case 25: return named("투명포토카드", "17장"); // its cards, as the order form shows them
      case 26: PhotoCardSet cards = cartDatabase.getPhotoCard(item.productIdx);
        // its cards and coating, as the order form shows them
        return cards == null ? null : named("포토카드", cards.glossType == 0 ? "17장 / 무광" : "17장 / 유광");
      case 29: MaskInfo mask = cartDatabase.getMask(item.idx);
        return mask == null ? null : named(mask.title, mask.shapeName + " / " + mask.colorName + " / " + mask.sizeName);
    }
    // Reached for type 30 and for types the switch does not list, which get null.
    return designs == null || designs.isEmpty() ? null : designs.get(0);
  }

  /**
   * Rebuilds the whole cart list from a fresh database snapshot. Every type gets a row; an item
   * skipped by a `continue` stays in cartItems with no row, so it is still seen by the select-all
   * loops. Each branch resets priceAdjust to 0 and recomputes
   * unitPrice before the row shows it.
   */
  public final void refreshCartItems() {
    // Old rows are removed first; every row below is built from the freshly loaded items.
    cartItemList.removeAllViews();
    UploadSession uploadSession = cartDatabase;
    // The session is opened here and left open for the per-item loads in this loop.
    uploadSession.open();
    ArrayList<CartItem2> loadedItems = uploadSession.loadCartItems();
    this.cartItems = loadedItems;

    final LayoutInflater inflater = LayoutInflater.from(this);

    for (CartItem2 item : cartItems) {
      View rowView = null;
      int type = item.type;
      Bitmap bitmap;

      // Type 35 (shop accessories) builds its row inline; an item without option data gets no row.
      if (type == 35) {
        item.priceAdjust = 0;
        String optionData = item.optionInfo;
        if (optionData == null) {
          continue;
        }

        String[] options = optionData.split("\\^");
        rowView = inflater.inflate(R.layout.cart_bookitem, null);

        // A missing or unreadable picture is ignored and the row shows without one.
        try {
          bitmap = FileDownloader.decodeBitmap(
              String.format("%s%s.png", StoragePaths.accessaryPrefixDir, String.valueOf(item.productIdx)), 512);
          ImageView imageView = rowView.findViewById(R.id.imgBookPhoto);
          imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
        }
        try {

          // Names and price are read only when the option data has more than seven parts;
          // otherwise the row keeps its layout texts and the stored price.
          if (options.length > 7) {

            String[] colorSplit = options[5].split(",");
            String color = "";

            // The color is the second comma-separated part of the sixth option field
            if (colorSplit.length > 1) {
              color = colorSplit[1];
              color = color.replaceAll(" ", "");
            }

            JSONObject obj;

            try {
              obj = ImageUtils.loadProductJson(this, options[3]);

              String uid = obj.getString("option_uid");
              String[] uids = uid.split("\\^");
              int point = 0;

              // The first uid equal to the colour wins; with none, index 0 is used. For example
              // uids "A^B^C" and colour "C" give point 2.
              for (int i = 0; i < uids.length; i++) {

                if (color.equals(uids[i])) {
                  point = i;
                  break;
                }

              }

              String discountPrices = obj.getString("discount_price");
              String[] discountPriceArray = discountPrices.split("\\^");
              // The price at the same index as the colour becomes the item's unit price.
              int price = Integer.parseInt(discountPriceArray[point]);
              item.price = price;

              TextView nameTextView;
              TextView optionTextView;
              String name = obj.getString("name");

              if (name != null) {
                nameTextView = rowView.findViewById(R.id.txtTitle);
                nameTextView.setText(name);
              }

              String optionNames = obj.getString("option_name");
              String[] optionNameArray = optionNames.split("\\^");

              if (optionNameArray[point] != null) {
                optionTextView = rowView.findViewById(R.id.txtBookType);
                optionTextView.setText(optionNameArray[point]);
              }

            } catch (JSONException e) {
              e.printStackTrace();
            }

          }

        } catch (Exception e) {
          e.printStackTrace();
        }

        // Each button carries its item and its row's price and count views as tags, and the
        // listeners read them back from the clicked view.
        Button upButton = (Button) rowView.findViewById(R.id.btnCountUp);
        Button downButton = (Button) rowView.findViewById(R.id.btnCountDown);
        final TextView priceTextView = rowView.findViewById(R.id.txtPriceValue);
        final TextView countTextView = rowView.findViewById(R.id.txtCount);

        UrlBuilder.bindCountText(CartRowText.showPrice("%,d", new Object[] { item.price * item.quantity },
            new StringBuilder(), "원", priceTextView, ""), item.quantity, countTextView, item);
        countTextView.setTag(R.string.KEY_PARAM_1, priceTextView);
        countTextView.setTag(R.string.KEY_PARAM_2, countTextView);
        countTextView.setOnClickListener(new QuantityClickListener(this, item));
        upButton.setTag(item);
        upButton.setTag(R.string.KEY_PARAM_1, priceTextView);
        upButton.setTag(R.string.KEY_PARAM_2, countTextView);
        downButton.setTag(item);
        downButton.setTag(R.string.KEY_PARAM_1, priceTextView);
        downButton.setTag(R.string.KEY_PARAM_2, countTextView);
        upButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            CartItem2 cartItem = (CartItem2) view.getTag();
            TextView priceView = (TextView) view.getTag(R.string.KEY_PARAM_1);
            TextView countView = (TextView) view.getTag(R.string.KEY_PARAM_2);

            // Up stops at 9999; pressing it there keeps 9999 but still refreshes the totals and
            // saves.
            if (cartItem.quantity < 9999) {
              cartItem.quantity++;
            } else {
              cartItem.quantity = 9999;
            }

            StringBuilder priceText = CartTextBuilder.buildPriceText(CartActivity.this, item);
            LayoutLoadTaskToken.appendAndSet(CartRowText.showPrice("%,d",
                new Object[] { cartItem.price * cartItem.quantity }, priceText, "원", priceView, " "),
                cartItem.quantity, countView);
            refreshOrderSummary();
            CartActivity.updateCartCount(CartActivity.this, cartItem);
          }
        });
        downButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            CartItem2 cartItem = (CartItem2) view.getTag();
            TextView priceView = (TextView) view.getTag(R.string.KEY_PARAM_1);
            TextView countView = (TextView) view.getTag(R.string.KEY_PARAM_2);

            // Down stops at 1; pressing it there does nothing.
            if (cartItem.quantity > 1) {
              cartItem.quantity--;
              StringBuilder priceText = new StringBuilder();
              LayoutLoadTaskToken.appendAndSet(CartRowText.showPrice("%,d",
                  new Object[] { cartItem.price * cartItem.quantity }, priceText, "원", priceView, ""),
                  cartItem.quantity, countView);
              refreshOrderSummary();
              CartActivity.updateCartCount(CartActivity.this, item);
            }
          }
        });

        // Shop accessory rows hide edit and copy, though the edit listener is still attached.
        rowView.findViewById(R.id.btnEditBook).setVisibility(View.INVISIBLE);
        rowView.findViewById(R.id.btnEditBook).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            CartActivity.openEditor(CartActivity.this, item);
          }
        });
        rowView.findViewById(R.id.btnCopy).setVisibility(View.INVISIBLE);

      } else if (type != 9 && type != 10 && type != 12) {
        // The shop page's made items (36) and the products with no branch of their own below.
        rowView = productRow(inflater, item);
      } else {
        // Calendars without saved data get no row.
        if (type == 9) { // Calendar
          CalendarProduct calendar = cartDatabase.getCalendar(item.productIdx);
          if (calendar == null) {
            continue;
          }

          item.priceAdjust = 0;

          // S8 calendars use their fixed price; others look up a price by calendar code and paper
          // index.
          if (calendar.calendarType != null && calendar.calendarType.equals("S8")) {
            item.price = calendar.fixedPrice;
          } else {
            item.price = ImageUtils.calcPrice(this, ImageUtils.getCalendarCode(calendar.productCode), calendar.paperIndex);
          }

          rowView = inflater.inflate(R.layout.cart_bookitem, null);
          bitmap = FileDownloader.decodeBitmap(
              String.format("%s%s.png", StoragePaths.ixritraPrefixDir, String.valueOf(calendar.productId)), 512);
          // The picture is set unless the product code is 21 with no image.
          if (calendar.productCode != 21 || bitmap != null) {
            ImageView imageView = rowView.findViewById(R.id.imgBookPhoto);
            imageView.setImageBitmap(bitmap);
          }

          String title = calendar.title;
          if (calendar.productCode == 33) {
            title = "포토달력";
          }
          // The title's "/n" markers are dropped by joining the parts, then it is cut to 8
          // characters with "...": "Our/nTrip2024" becomes "OurTrip2...".
          String[] tokens = title.split("/n");
          String displayTitle = "";
          for (int i = 0; i < tokens.length; i++) {
            displayTitle += tokens[i];
          }

          if (displayTitle.length() > 8) {
            displayTitle = displayTitle.substring(0, 8) + "...";
          }

          // paperIndex must be a valid index into glossLabels, or this throws.
          String sizeInfo = " (" + StoragePaths.glossLabels[calendar.paperIndex] + ")";
          String periodInfo = "";
          if (calendar.calendarType != null && calendar.calendarType.equals("S8")) {
            // S8 calendars also show their period. The last month comes from the page count: with
            // 26 pages, 2 pages per month and a start in month 3 of year Y, endMonth is 3 + 12 - 2
            // = 13, giving month 2 of year Y + 1.
            sizeInfo = " (" + StoragePaths.glossLabels[calendar.paperIndex] + " / ";
            int monthsPerPeriod = ImageUtils.getPagesPerPeriod(calendar.productCode);
            int firstMonth = calendar.startMonth;
            int startYear = calendar.startYear;
            int endMonth = firstMonth + (calendar.pageCount - 2) / monthsPerPeriod - 1 - 1;
            int finalMonth = endMonth % 12 + 1;
            int finalYear = startYear + endMonth / 12;
            periodInfo = String.format("%d년 %d월 ~ %d년 %d월)", startYear, firstMonth, finalYear, finalMonth);
          }

          String calendarTypeName = ImageUtils.getTypeName(calendar.productCode);

          TextView titleView = (TextView) rowView.findViewById(R.id.txtTitle);
          titleView.setText(displayTitle);

          TextView typeView = (TextView) rowView.findViewById(R.id.txtBookType);
          typeView.setText(calendarTypeName + " 달력" + sizeInfo + periodInfo);

          // Same quantity controls as the shop accessory row: up caps at 9999, down stops at 1,
          // each change refreshes the totals and saves the count.
          Button increaseBtn = (Button) rowView.findViewById(R.id.btnCountUp);
          Button decreaseBtn = (Button) rowView.findViewById(R.id.btnCountDown);
          final TextView priceLabel = (TextView) rowView.findViewById(R.id.txtPriceValue);
          final TextView quantityLabel = (TextView) rowView.findViewById(R.id.txtCount);

          UrlBuilder.bindCountText(CartRowText.showPrice("%,d", new Object[] { item.price * item.quantity },
              new StringBuilder(), "원", priceLabel, ""), item.quantity, quantityLabel, item);
          quantityLabel.setTag(R.string.KEY_PARAM_1, priceLabel);
          quantityLabel.setTag(R.string.KEY_PARAM_2, quantityLabel);
          quantityLabel.setOnClickListener(new QuantityClickListener(this, item));

          increaseBtn.setTag(item);
          increaseBtn.setTag(R.string.KEY_PARAM_1, priceLabel);
          increaseBtn.setTag(R.string.KEY_PARAM_2, quantityLabel);
          decreaseBtn.setTag(item);
          decreaseBtn.setTag(R.string.KEY_PARAM_1, priceLabel);
          decreaseBtn.setTag(R.string.KEY_PARAM_2, quantityLabel);

          increaseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
              CartItem2 cartItem = (CartItem2) clickedView.getTag();
              TextView priceDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_1);
              TextView countDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_2);
              if (cartItem.quantity < 9999) {
                cartItem.quantity++;
              } else {
                cartItem.quantity = 9999;
              }

              StringBuilder priceBuilder = CartTextBuilder.buildPriceText(CartActivity.this, item);
              LayoutLoadTaskToken.appendAndSet(CartRowText.showPrice("%,d",
                  new Object[] { cartItem.price * cartItem.quantity }, priceBuilder, "원", priceDisplay, " "),
                  cartItem.quantity, countDisplay);
              refreshOrderSummary();
              CartActivity.updateCartCount(CartActivity.this, cartItem);
            }
          });

          decreaseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
              CartItem2 cartItem = (CartItem2) clickedView.getTag();
              TextView priceDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_1);
              TextView countDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_2);
              if (cartItem.quantity > 1) {
                cartItem.quantity--;

                StringBuilder priceBuilder = new StringBuilder();
                LayoutLoadTaskToken.appendAndSet(CartRowText.showPrice("%,d",
                    new Object[] { cartItem.price * cartItem.quantity }, priceBuilder, "원", priceDisplay, ""),
                    cartItem.quantity, countDisplay);
                refreshOrderSummary();
                CartActivity.updateCartCount(CartActivity.this, item);
              }
            }
          });

          // The edit button carries the calendar; S8 calendars open the S8 design screen, others
          // the regular one, with the item in both editor statics, and the cart finishes.
          Button editButton = rowView.findViewById(R.id.btnEditBook);
          editButton.setTag(calendar);
          rowView.findViewById(R.id.btnEditBook).setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
              CalendarProduct editCalendar = (CalendarProduct) clickedView.getTag();
              Intent calendarEditIntent = null;

              if (editCalendar.calendarType != null && editCalendar.calendarType.equals("S8")) {
                calendarEditIntent = new Intent(CartActivity.this, CalendarS8_DesignUpdateActivity.class);
              } else {
                calendarEditIntent = new Intent(CartActivity.this, CalendarDesignUpdateActivity.class);
              }

              CalendarEditActivity.cartItem = item;
              CalendarEditLandscapeActivity.cartItem = CalendarEditActivity.cartItem;
              calendarEditIntent.putExtra("Calendar", editCalendar);
              calendarEditIntent.putExtra("fromcart", true);
              CartActivity.this.startActivity(calendarEditIntent);
              CartActivity.this.overridePendingTransition(0, 0);
              CartActivity.this.finish();
            }
          });
        } else if (type != 12) {
          // Dica books without saved data get no row.
          if (type == 10) { // Dica book
            DicaBookData dicaBook = cartDatabase.getDicaBook(item.productIdx);
            if (dicaBook == null) {
              continue;
            }

            item.priceAdjust = 0;
            // The book's page count, height and paper index are copied onto the item before its
            // price is computed.
            item.pageCount = dicaBook.pageCount;
            item.height = dicaBook.height;
            item.paperType = dicaBook.paperIndex;

            // Version 1 books take their edge width and page unit from the alternate tables; other
            // versions use the standard ones, both with height - 16 pages.
            if (dicaBook.version != 1) {
              int edgeWidth1 = ImageUtils.getEdgeWidth(this, dicaBook.productCode);
              int adjustedPages1 = dicaBook.height - 16;
              int multiplier1 = ImageUtils.getPageUnit(this, dicaBook.productCode);
              item.price = ModelNameUtil.scaleAndOffset(multiplier1, adjustedPages1, 2, edgeWidth1);
            } else {
              int edgeWidth2 = ImageUtils.getEdgeWidthAlt(this, dicaBook.productCode);
              int adjustedPages2 = dicaBook.height - 16;
              int multiplier2 = ImageUtils.getPageUnitAlt(this, dicaBook.productCode);
              item.price = ModelNameUtil.scaleAndOffset(multiplier2, adjustedPages2, 2, edgeWidth2);
            }

            // Pro books replace that price with unit × (height - 30) / 2 + edge width: a unit of
            // 1,000, height 40 and edge 20,000 give 25,000.
            if (ImageUtils.isProBook(dicaBook.productCode)) {
              int edgeWidth3 = ImageUtils.getEdgeWidth(this, dicaBook.productCode);
              int adjustedPages3 = dicaBook.height - 30;
              int multiplier3 = ImageUtils.getPageUnit(this, dicaBook.productCode);
              item.price = multiplier3 * adjustedPages3 / 2 + edgeWidth3;
            }

            rowView = inflater.inflate(R.layout.cart_bookitem, null);
            bitmap = FileDownloader.decodeBitmap(
                String.format("%s%s.png", StoragePaths.ixritraPrefixDir, String.valueOf(dicaBook.id)), 512);
            // The picture is set when one exists or the product code has a preview.
            if (bitmap != null || ImageUtils.hasPreview(dicaBook.productCode)) {
              ImageView imageView = rowView.findViewById(R.id.imgBookPhoto);
              imageView.setImageBitmap(bitmap);
            }

            // Simple and pro books show fixed names instead of the saved title.
            String bookTitle = dicaBook.title;
            if (ImageUtils.isSimpleBook(dicaBook.productCode)) {
              bookTitle = "심플북";
            } else if (ImageUtils.isProBook(dicaBook.productCode)) {
              bookTitle = "프로포토북";
            }

            String[] titleTokens = bookTitle.split("/n");
            String displayTitle = "";
            for (int i = 0; i < titleTokens.length; i++) {
              displayTitle += titleTokens[i];
            }

            if (displayTitle.length() > 8) {
              displayTitle = displayTitle.substring(0, 8) + "...";
            }

            String paperLabel = StoragePaths.glossLabels[dicaBook.paperIndex];
            TextView titleView = (TextView) rowView.findViewById(R.id.txtTitle);
            titleView.setText(displayTitle);

            if (ImageUtils.isSimpleBook(dicaBook.productCode)) {
              TextView typeView = (TextView) rowView.findViewById(R.id.txtBookType);
              String typeText = ImageUtils.getSimpleBookName(dicaBook.productCode) + " / 거치대";
              typeView.setText(typeText);
            } else if (ImageUtils.isProBook(dicaBook.productCode)) {
              // Pro books show "우측하단" when sideOption is "2", otherwise "중앙".
              String paperFinish = "중앙";
              if (dicaBook.sideOption.equals("2")) {
                paperFinish = "우측하단";
              }

              TextView typeView = (TextView) rowView.findViewById(R.id.txtBookType);
              StringBuilder typeText = new StringBuilder();
              typeText.append(ImageUtils.getBookName(dicaBook.productCode));
              typeText.append(" / 레더 / ");
              typeText.append(dicaBook.frameName);
              typeText.append(" / ");
              TaskArgs.appendSegments(typeText, dicaBook.bindingType, " / ", paperFinish, "/ ");
              ProgressTextFormatter.appendAndSetText(typeText.append(dicaBook.coverType).append(" / "),
                  dicaBook.height, "p", typeView);
            } else {
              // Code "H" reads soft cover at version 1 and hard cover otherwise, "S" soft cover,
              // and any other code leather/fabric.
              String styleLabel;
              if (ImageUtils.getBookCode(dicaBook.productCode).equals("H")) {
                if (dicaBook.version == 1) {
                  styleLabel = " 소프트커버 인화포토북 (";
                } else {
                  styleLabel = " 하드커버 인화포토북 (";
                }
              } else if (ImageUtils.getBookCode(dicaBook.productCode).equals("S")) {
                styleLabel = " 소프트커버 인화포토북 (";
              } else {
                styleLabel = " 레더/패브릭 인화포토북 (";
              }

              TextView typeView = (TextView) rowView.findViewById(R.id.txtBookType);
              String typeText = ImageUtils.getBookName(dicaBook.productCode) + styleLabel
                  + dicaBook.height + "P)";
              typeView.setText(typeText);
            }

            Button increaseBtn = (Button) rowView.findViewById(R.id.btnCountUp);
            Button decreaseBtn = (Button) rowView.findViewById(R.id.btnCountDown);
            final TextView priceLabel = (TextView) rowView.findViewById(R.id.txtPriceValue);
            final TextView quantityLabel = (TextView) rowView.findViewById(R.id.txtCount);

            // Same quantity controls as the other rows, starting from the price computed above.
            UrlBuilder.bindCountText(CartRowText.showPrice("%,d", new Object[] { item.price * item.quantity },
                new StringBuilder(), "원", priceLabel, ""), item.quantity, quantityLabel, item);
            quantityLabel.setTag(R.string.KEY_PARAM_1, priceLabel);
            quantityLabel.setTag(R.string.KEY_PARAM_2, quantityLabel);
            quantityLabel.setOnClickListener(new QuantityClickListener(this, item));

            increaseBtn.setTag(item);
            increaseBtn.setTag(R.string.KEY_PARAM_1, priceLabel);
            increaseBtn.setTag(R.string.KEY_PARAM_2, quantityLabel);
            decreaseBtn.setTag(item);
            decreaseBtn.setTag(R.string.KEY_PARAM_1, priceLabel);
            decreaseBtn.setTag(R.string.KEY_PARAM_2, quantityLabel);

            increaseBtn.setOnClickListener(new View.OnClickListener() {
              public void onClick(View clickedView) {
                CartItem2 cartItem = (CartItem2) clickedView.getTag();
                TextView priceDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_1);
                TextView countDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_2);
                if (cartItem.quantity < 9999) {
                  cartItem.quantity++;
                } else {
                  cartItem.quantity = 9999;
                }

                StringBuilder priceBuilder = CartTextBuilder.buildPriceText(CartActivity.this, item);
                LayoutLoadTaskToken.appendAndSet(CartRowText.showPrice("%,d",
                    new Object[] { cartItem.price * cartItem.quantity }, priceBuilder, "원", priceDisplay, " "),
                    cartItem.quantity, countDisplay);
                refreshOrderSummary();
                CartActivity.updateCartCount(CartActivity.this, cartItem);
              }
            });

            decreaseBtn.setOnClickListener(new View.OnClickListener() {
              public void onClick(View clickedView) {
                CartItem2 cartItem = (CartItem2) clickedView.getTag();
                TextView priceDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_1);
                TextView countDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_2);
                if (cartItem.quantity > 1) {
                  cartItem.quantity--;

                  StringBuilder priceBuilder = new StringBuilder();
                  LayoutLoadTaskToken.appendAndSet(CartRowText.showPrice("%,d",
                      new Object[] { cartItem.price * cartItem.quantity }, priceBuilder, "원", priceDisplay, ""),
                      cartItem.quantity, countDisplay);
                  refreshOrderSummary();
                  CartActivity.updateCartCount(CartActivity.this, item);
                }
              }
            });

            // Edit picks the editor in the same order as openEditor: simple, pro, then the old
            // editor for version 1, else the current one; the cart finishes after starting it.
            Button editButton = rowView.findViewById(R.id.btnEditBook);
            editButton.setTag(dicaBook);
            rowView.findViewById(R.id.btnEditBook).setOnClickListener(new View.OnClickListener() {
              public void onClick(View clickedView) {
                DicaBookData product = (DicaBookData) clickedView.getTag();
                Intent editIntent = null;
                if (ImageUtils.isSimpleBook(dicaBook.productCode)) {
                  editIntent = new Intent(CartActivity.this, DicaBookMakeProductActivity.class);
                  DicaBookEditActivity.cartItem = item;
                } else if (ImageUtils.isProBook(dicaBook.productCode)) {
                  editIntent = new Intent(CartActivity.this,
                      fenralix.app.dicabook.probook.DicaBookMakeProductActivity.class);
                  DicaBookEditActivity.cartItem = item;
                } else {
                  editIntent = new Intent(CartActivity.this,
                      fenralix.app.dicabook.DicaBookMakeProductActivity.class);
                  DicaBookEditActivity.cartItem = item;
                  if (product.version == 1) {
                    editIntent = new Intent(CartActivity.this,
                        fenralix.app.olddicabook.DicaBookMakeProductActivity.class);
                    fenralix.app.olddicabook.DicaBookEditActivity.cartItem = item;
                  }
                }

                editIntent.putExtra("DicaBook", product);
                editIntent.putExtra("fromcart", true);
                CartActivity.this.startActivity(editIntent);
                CartActivity.this.overridePendingTransition(0, 0);
                CartActivity.this.finish();
              }
            });
          }
        } else { // Photo book
          // Photo book row: the price comes from the catalog option matching the project, with
          // ImageUtils fallbacks wherever an option price is -1.
          final IxriTraProject product = cartDatabase.getIxriTra(item.productIdx);
          if (product.name == null) {
            // A project without a name has its paper index flipped between 0 and 1 (any nonzero
            // index becomes 0) on the loaded object, and the price and labels below use the
            // flipped value.
            product.currentIndex = product.currentIndex == 0 ? 1 : 0;
          }

          IxriTra template = new IxriTra();
          // The last group matching both product name and code wins. With no match, an empty
          // IxriTra is used for the fallback lookups.
          for (int i = 0; i < ixriTraList.size(); i++) {
            IxriTra group = ixriTraList.get(i);
            if (group.productName.equals(ImageUtils.getProductName(product.pageSpacing)) && group.productCode.equals(ImageUtils.getProductCode(product.pageSpacing))) {
              template = group;
            }
          }

          item.priceAdjust = 0;

          // findMatchingItem searches bookGroups, which LoadItemsTask must have filled; -1 marks a
          // price the option does not set.
          final BookOption options = findMatchingItem(product);
          int basePrice = options.basePrice;

          if (basePrice == -1) {
            basePrice = ImageUtils.getBasePrice(product.pageSpacing, template,
                ImageUtils.getSizeIndex(product.pageSpacing, product.currentIndex));
          }

          // Named projects take the cover price from the base price table; unnamed ones take it by
          // paper code ("gp", "mp" or other), each falling back to the default price when the
          // option gives -1.
          int baseCoverPrice = 0;
          if (product.name != null) {
            baseCoverPrice = ImageUtils.getBasePrice(product.pageSpacing, template,
                ImageUtils.getSizeIndex(product.pageSpacing, product.currentIndex));
          } else if (StoragePaths.paperTypeCodes[product.currentIndex].equals("gp")) {
            baseCoverPrice = options.gpPrice;
            if (baseCoverPrice == -1) {
              baseCoverPrice = ImageUtils.getDefaultPrice(this, product.pageSpacing, product.currentIndex);
            }
          } else if (StoragePaths.paperTypeCodes[product.currentIndex].equals("mp")) {
            baseCoverPrice = options.mpPrice;
            if (baseCoverPrice == -1) {
              baseCoverPrice = ImageUtils.getDefaultPrice(this, product.pageSpacing, product.currentIndex);
            }
          } else {
            baseCoverPrice = options.defaultPrice;
            if (baseCoverPrice == -1) {
              baseCoverPrice = ImageUtils.getDefaultPrice(this, product.pageSpacing, product.currentIndex);
            }
          }

          // Named projects take the page price from the table; unnamed ones use ppPrice for "pp"
          // paper and unitPrice otherwise, with the same -1 fallback.
          int basePagePrice = 0;
          if (product.name != null) {
            basePagePrice = ImageUtils.getPageUnitPrice(this, product.pageSpacing,
                ImageUtils.getSizeIndex(product.pageSpacing, product.currentIndex));
          } else if (StoragePaths.paperTypeCodes[product.currentIndex].equals("pp")) {
            basePagePrice = options.ppPrice;
            if (basePagePrice == -1) {
              basePagePrice = ImageUtils.getDefaultUnitPrice(this, product.pageSpacing, product.currentIndex);
            }
          } else {
            basePagePrice = options.unitPrice;
            if (basePagePrice == -1) {
              basePagePrice = ImageUtils.getDefaultUnitPrice(this, product.pageSpacing, product.currentIndex);
            }
          }

          // Pages beyond 22 cost one page price per two pages. A named project with 30 pages, page
          // price 500 and base 15,000 costs (8 / 2) × 500 + 15,000 = 17,000; 31 pages cost the
          // same, as the division is by integers. Unnamed projects add the cover price.
          if (product.name != null) {
            int pageCountExtra2 = product.pageCount - 22;
            item.price = pageCountExtra2 / 2 * basePagePrice + basePrice;
          } else {
            int totalPrice = basePrice + baseCoverPrice;
            int pageCountExtra3 = product.pageCount - 22;
            item.price = pageCountExtra3 / 2 * basePagePrice + totalPrice;
          }

          rowView = inflater.inflate(R.layout.cart_bookitem, null);
          bitmap = FileDownloader.decodeBitmap(
              String.format("%s%s.png", StoragePaths.ixritraPrefixDir, String.valueOf(product.createdTime)), 512);
          // Hard cover ("H") pictures get rounded corners when the layout uses the special cover,
          // otherwise the frame effect; other products show the picture as it is.
          if (bitmap != null) {
            if (ImageUtils.getProductCode(product.pageSpacing).equals("H")) {
              if (ImageUtils.usesSpecialCover(product.pageSpacing)) {
                bitmap = ImageUtils.applyRoundCorners(this, bitmap, "");
                ImageView imageView = rowView.findViewById(R.id.imgBookPhoto);
                imageView.setImageBitmap(bitmap);
              } else {
                bitmap = ImageUtils.applyFrameEffect(this, bitmap, "");
                ImageView imageView = rowView.findViewById(R.id.imgBookPhoto);
                imageView.setImageBitmap(bitmap);
              }
            } else {
              ImageView imageView = rowView.findViewById(R.id.imgBookPhoto);
              imageView.setImageBitmap(bitmap);
            }
          }

          String displayTitle;
          // An empty title shows the memo uncut; a title is joined at its "/n" markers and cut to
          // 8 characters.
          if (product.title == null || product.title.equals("")) {
            displayTitle = product.memo;
          } else {
            String[] titleTokens = product.title.split("/n");
            displayTitle = "";
            for (int i = 0; i < titleTokens.length; i++) {
              displayTitle += titleTokens[i];
            }

            if (displayTitle.length() > 8) {
              displayTitle = displayTitle.substring(0, 8) + "...";
            }
          }

          // imgAiro is shown only for projects with hasCover set.
          if (product.hasCover) {
            rowView.findViewById(R.id.imgAiro).setVisibility(View.VISIBLE);
          } else {
            rowView.findViewById(R.id.imgAiro).setVisibility(View.GONE);
          }

          int sizeIndex = ImageUtils.getSizeIndex(product.pageSpacing, product.currentIndex);
          String sizeLabel = "" + ImageUtils.getSizeLabel(sizeIndex) + " ";

          TextView titleView = (TextView) rowView.findViewById(R.id.txtTitle);
          titleView.setText(displayTitle);

          StringBuilder bookTitle = new StringBuilder();
          bookTitle.append(ImageUtils.getProductName(product.pageSpacing));
          if (ImageUtils.getProductCode(product.pageSpacing).equals("H")) {
            bookTitle.append("하드커버 포토북 (");
          } else {
            bookTitle.append("소프트커버 포토북 (");
          }

          TextView bookTypeView = (TextView) rowView.findViewById(R.id.txtBookType);
          ProgressTextFormatter.appendAndSetText(bookTitle.append(sizeLabel), product.pageCount, "P)", bookTypeView);

          Button increaseBtn = (Button) rowView.findViewById(R.id.btnCountUp);
          Button decreaseBtn = (Button) rowView.findViewById(R.id.btnCountDown);
          final TextView priceLabel = (TextView) rowView.findViewById(R.id.txtPriceValue);
          final TextView quantityLabel = (TextView) rowView.findViewById(R.id.txtCount);

          UrlBuilder.bindCountText(CartRowText.showPrice("%,d", new Object[] { item.price * item.quantity },
              new StringBuilder(), "원", priceLabel, ""), item.quantity, quantityLabel, item);
          quantityLabel.setTag(R.string.KEY_PARAM_1, priceLabel);
          quantityLabel.setTag(R.string.KEY_PARAM_2, quantityLabel);
          quantityLabel.setOnClickListener(new QuantityClickListener(this, item));

          increaseBtn.setTag(item);
          increaseBtn.setTag(R.string.KEY_PARAM_1, priceLabel);
          increaseBtn.setTag(R.string.KEY_PARAM_2, quantityLabel);
          decreaseBtn.setTag(item);
          decreaseBtn.setTag(R.string.KEY_PARAM_1, priceLabel);
          decreaseBtn.setTag(R.string.KEY_PARAM_2, quantityLabel);

          increaseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
              CartItem2 cartItem = (CartItem2) clickedView.getTag();
              TextView priceDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_1);
              TextView countDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_2);
              if (cartItem.quantity < 9999) {
                cartItem.quantity++;
              } else {
                cartItem.quantity = 9999;
              }

              item.quantity = cartItem.quantity;

              StringBuilder priceBuilder = CartTextBuilder.buildPriceText(CartActivity.this, item);
              LayoutLoadTaskToken.appendAndSet(CartRowText.showPrice("%,d",
                  new Object[] { cartItem.price * cartItem.quantity }, priceBuilder, "원", priceDisplay, " "),
                  cartItem.quantity, countDisplay);
              refreshOrderSummary();
              CartActivity.updateCartCount(CartActivity.this, cartItem);
            }
          });

          decreaseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
              CartItem2 cartItem = (CartItem2) clickedView.getTag();
              TextView priceDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_1);
              TextView countDisplay = (TextView) clickedView.getTag(R.string.KEY_PARAM_2);
              if (cartItem.quantity > 1) {
                cartItem.quantity--;

                StringBuilder priceBuilder = new StringBuilder();
                LayoutLoadTaskToken.appendAndSet(CartRowText.showPrice("%,d",
                    new Object[] { cartItem.price * cartItem.quantity }, priceBuilder, "원", priceDisplay, ""),
                    cartItem.quantity, countDisplay);
                refreshOrderSummary();
                CartActivity.updateCartCount(CartActivity.this, item);
              }
            }
          });

          Button editButton = rowView.findViewById(R.id.btnEditBook);
          editButton.setTag(product);
          // Edit hands the project and item to the photo book maker statically and finishes the
          // cart.
          rowView.findViewById(R.id.btnEditBook).setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
              IxriTraProject project = (IxriTraProject) clickedView.getTag();
              Intent editIntent = new Intent(CartActivity.this, IxriTraMakeProductActivity.class);
              IxriTraMakeProductActivity.product = project;
              IxriTraMakeProductActivity.bookLayout = item;
              editIntent.putExtra("fromcart", true);
              CartActivity.this.startActivity(editIntent);
              CartActivity.this.overridePendingTransition(0, 0);
              CartActivity.this.finish();
            }
          });
        }
      }

      // Every row built above gets the copy and selection wiring; skipped items have no row.
      if (rowView != null) {
        rowView.findViewById(R.id.btnCopy).setTag(item);
        rowView.findViewById(R.id.btnCopy).setOnClickListener(new View.OnClickListener() {
          public void onClick(View clickedView) {
            CartItem2 cartItem = (CartItem2) clickedView.getTag();
            Dialog dialog;

            // Either book type shows ConfirmDialog with 1; when confirmed, a non-cancelable
            // progress dialog shows and startCartTask runs with the dialog's count.
            if (cartItem.getBookType(CartActivity.this).equals("NH")) {
              dialog = new ConfirmDialog(CartActivity.this, 1);
              dialog.show();
              dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                  ConfirmDialog confirmDialog = (ConfirmDialog) dialogInterface;
                  if (confirmDialog.confirmed) {
                    CartActivity.this.progressDialog = new ProgressDialog(CartActivity.this);
                    CartActivity.this.progressDialog.setCancelable(false);
                    CartActivity.this.progressDialog.show();
                    CartActivity.startCartTask(CartActivity.this, confirmDialog.count, cartItem);
                  }
                }
              });
            } else {
              dialog = new ConfirmDialog(CartActivity.this, 1);
              dialog.show();
              dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                  ConfirmDialog confirmDialog = (ConfirmDialog) dialogInterface;
                  if (confirmDialog.confirmed) {
                    progressDialog = new ProgressDialog(CartActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    CartActivity.startCartTask(CartActivity.this, confirmDialog.count, cartItem);
                  }
                }
              });
            }
          }
        });

        CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.chkSelected);
        // findCartRow finds a row by this tag, so it must stay the item object itself.
        checkBox.setTag(item);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CartItem2 item = (CartItem2) buttonView.getTag();
            // Any row change stores the selection on the item and returns to orderMode 0.
            item.selected = isChecked;
            orderMode = 0;
            boolean pendingState = isChecked;

            if (accumulateExtra) {
              boolean stateToSet = pendingState;
              // During select-all only the row of the last cart item syncs all selections and
              // refreshes, then clears the flag.
              if (item.idx == cartItems.get(cartItems.size() - 1).idx) {
                for (CartItem2 cartItem : cartItems) {
                  cartItem.selected = stateToSet;
                }
                refreshOrderSummary();
                accumulateExtra = false;
              }
            } else {
              // Checking syncs "select all" when every item is checked; unchecking when any item is unchecked
              boolean statesMatch = false;
              if (isChecked) {
                statesMatch = true;
                for (CartItem2 cartItem : cartItems) {
                  if (!cartItem.selected) {
                    statesMatch = false;
                    break;
                  }
                }
              } else {
                for (CartItem2 cartItem : cartItems) {
                  if (!cartItem.selected) {
                    statesMatch = true;
                    break;
                  }
                }
              }

              // skipSelectAll is set before setChecked, so the select-all listener knows the
              // change came from here.
              if (statesMatch) {
                skipSelectAll = true;
                boolean statesMatched = isChecked;
                CheckBox selectAllCheckbox = (CheckBox) findViewById(R.id.chkAllSelect);
                selectAllCheckbox.setChecked(statesMatched);
              }
            }

            // The totals are recomputed after every checkbox change, including each row of a
            // select-all.
            refreshOrderSummary();
          }
        });
        cartItemList.addView(rowView);
      }
    }

    // After a rebuild the totals are recomputed; with isRefreshing clear this only updates the
    // labels.
    refreshOrderSummary();
  }


	/**
	 * 선택된 상품이 80개를 넘는 경우 안내팝업을 띄운다.
	 */
	public final void showConfirmDialog() {
		// Called in place of the upload when more than 80 items would go into one order; the
		// callers return after showing it.
		Dialog dialog = new ItemLimitDialog(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				boolean confirmed = ((ItemLimitDialog) dialog).confirmed;
			}
		});

		dialog.show();
	}

	/**
	 * 장바구니 목록에서 체크된 항목을 이용하여 업로드 대화상자에서 업로드를 시작한다.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful return from the login screen started by the order buttons continues
		// the order.
		if (resultCode != RESULT_OK || requestCode != CHECKOUTPRODUCT)
			return;

		int cnt = 0;
		boolean has = false;
		// Counts items as the order buttons do, using the orderMode chosen before login.
		for (CartItem2 item : cartItems) {
			if (item.status != 0
					|| (item.selected == false && orderMode != 1))
				continue;

			++cnt;
			has = true;
		}

		if (has == false) {
			MessageDialog dialog = new MessageDialog(this, "주문하실 상품을 선택해 주십시오.");
			dialog.show();
			return;
		}

		// 80개 초과일 경우 안내 표시
		if (cnt > 80)
			showConfirmDialog();
		else {
			// With event data enabled, InitCartTask first refetches the events and then runs a
			// summary pass with isRefreshing set, which leads into submission; otherwise
			// submission starts without a new summary pass.
			if( FileDownloader.getBooleanPref(this, "extra_event") ) {
				final InitCartTask task = new InitCartTask();
				task.navigateAfter = true;
				task.execute();
			} else {
				startOrderSubmission();
			}
		}
	}

	@Override
	public void onBackPressed() {
		returnToHome();
	}

	@Override
	public void onDestroy() {
		// Running copy tasks are cancelled so their callbacks do not reach a destroyed activity.
		if (cartTask != null) {
			if (cartTask.isCancelled() == false) {
				cartTask.cancel(true);
				cartTask = null;
			}
		}

		if (bookCartTask != null) {
			if (bookCartTask.isCancelled() == false) {
				bookCartTask.cancel(true);
				bookCartTask = null;
			}
		}

		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public final void startOrderSubmission(){

		// Cleared first so that summary passes run from here on, including the one after a
		// declined upload, do not start another submission.
		isRefreshing = false;
		
		// Without storage the upload is refused with a message.
		if (!ImageUtils.isStorageAvailable(this)) {
			showMessageDialog("내장메모리 연결을 해제하신후\n 사용해 주십시오.");
			return;
		}
		
		ConfirmDialog dialog = new ConfirmDialog(this, "파일을 전송합니다. \n사용하시는 요금 종류에 따라 데이터 요금이 발생할수도 있습니다.");
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				boolean confirmed = ((ConfirmDialog) dialog).confirmed;

				// Declining returns to ordering the selection and refreshes the totals.
				if (!confirmed) {
					orderMode = 0;
					refreshOrderSummary();
					return;
				}

				SharedPreferences preference = getSharedPreferences("fenralix_photo", MODE_PRIVATE);

				// 주문 정보 UploadSettings
				UploadListener uploadListener = new UploadListener();
				// The order is opened under the stored user id; each orderable item is added to it
				// and to the listener's items, with totalPrice summed as in refreshOrderSummary (a
				// print job's price alone, others price times quantity).
				UploadSession database = new UploadSession(CartActivity.this);
				database.open();
				database.begin(uploadListener, preference.getString("autologin_userid", ""));

				for (CartItem2 item : cartItems) {
					if (item.status != 0 || (item.selected == false && orderMode != 1))
						continue;

					if (item.type == 0)
						uploadListener.totalPrice += item.price;
					else
						uploadListener.totalPrice += item.quantity * item.price;

					uploadListener.items.add(item);

					database.addItem(item, uploadListener, preference.getString("autologin_userid", ""));
				}

				// The session's database is closed once every item has been added, before the
				// upload dialog opens.
				database.database.close();

				// 업로드 대화상자 오픈
				final UploadDialog uploadDialog = new UploadDialog(CartActivity.this);
				// The upload dialog gets the order listener holding the items and the user id.
				uploadDialog.settings = uploadListener;
				uploadDialog.userId = preference.getString("autologin_userid", "");
				uploadDialog.show();
				uploadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						UploadDialog uploadDialog = (UploadDialog) dialog;

						// 정상적으로 업로드 완료
						if (uploadDialog.finished == true) {
							// The discount and delivery strings from the last summary pass are
							// saved for the payment step.
							FileDownloader.savePreference(CartActivity.this, "settlement_discount_price", amounts);
							FileDownloader.savePreference(CartActivity.this, "settlement_discount_info", discountInfo);

							FileDownloader.savePreference(CartActivity.this, "settlement_delivery_price", deliveryPrice);
							FileDownloader.savePreference(CartActivity.this, "settlement_delivery_info", couponCode);

							Intent payIntent = new Intent(CartActivity.this, PaymentActivity.class);

							FileDownloader.setContext(CartActivity.this);
							String loadUrl = "https://app100.ixritra.example//service_s7/payment/order_payment.v1.asp";
							
							// The payment address lists the uploaded items' basket numbers
							// separated by commas; the trailing comma is removed next.
							loadUrl += "?basket_no=";
							for (int i = 0; i < uploadDialog.settings.items.size(); i++) {
								CartItem2 item = uploadDialog.settings.items.get(i);

								loadUrl += item.basketNo + ",";
							}

							loadUrl = loadUrl.substring(0, loadUrl.length() - 1);
							
							SharedPreferences preference = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
							// User id and social login site, id and key are appended from the
							// preferences.
							loadUrl = loadUrl + "&user_id=" + preference.getString("autologin_userid", "");
							loadUrl = loadUrl + "&sns_site=" + preference.getString("user_sns_site", "");
							loadUrl = loadUrl + "&sns_id=" + preference.getString("user_sns_id", "");
							loadUrl = loadUrl + "&sns_key=" + preference.getString("user_sns_key", "");
							
							payIntent.putExtra("loadUrl", loadUrl);
							payIntent.putExtra("isFromCart", true);
							payIntent.putExtra("isMultiShipping", filterCartCheckBox.isChecked());
							
							startActivity(payIntent);

							// Set right after startActivity; the payment activity is created only
							// after this handler returns on the main thread.
							PaymentActivity.pendingOrder = uploadListener;

							overridePendingTransition(0, 0);
							finish();
						} else if (uploadDialog.failed == true) {
							// After a failed upload, the editor for the failing item opens 500 ms
							// later.
							final CartItem2 currentItem = uploadDialog.currentItem;
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									openEditor(CartActivity.this, currentItem);
								}
							}, 500);
						}

						// The list is rebuilt after any outcome, including a finished upload whose
						// activity is closing.
						if(filterCartCheckBox.isChecked())
							refreshCartItems();
						else
							reloadCartList();
					}
				});
			}
		});
	}

	/*
	 * Deducts the ordered quantities per print size from the cart items, appends the
	 * amounts and discount info, and returns the summed amount.
	 */
	public int applyOrderQuantities(CartItem2 qttyDet)
	{
		// Sum of (list price - unit price) * removed over every deduction. It goes negative
		// wherever an item's discountPrice exceeds the list price.
		int amount21 = 0;

		// remainCount carries over between print jobs within one summary pass, so jobs share each
		// event's quota in cart order: with a 4x6 limit of 10 and two jobs of 6 prints, the first
		// takes 6 and the second 4. An event whose size matches deducts from the job's full count
		// for that size.
		for (int i=0; i < cartData.events.productEvents.size(); i++ ){

			// Each size block follows this pattern, here 3x4 with price index 0. An event with
			// prints left takes the smaller of its remaining count and the job's count: remaining
			// 10 and 4 ordered leave 6; remaining 3 and 4 ordered take 3, set it to 0 and pass the
			// 1 left over to calculateExtra.
			if (qttyDet.count3x4 > 0){
				if (cartData.events.productEvents.get(i).size.equals("3x4") &&
						cartData.events.productEvents.get(i).remainCount != 0)
				{
					int removedQtty = 0;
					if (cartData.events.productEvents.get(i).remainCount > qttyDet.count3x4)
					{
						cartData.events.productEvents.get(i).remainCount = cartData.events.productEvents.get(i).remainCount
																									- qttyDet.count3x4;
						removedQtty = qttyDet.count3x4;
					}
					else
					{
						removedQtty = cartData.events.productEvents.get(i).remainCount;
						cartData.events.productEvents.get(i).remainCount = 0;
						cartData.events.productEvents.get(i).extra = NumberFormatter
								.calculateExtra(
								this, 0,
								qttyDet.count3x4 - removedQtty, cartData.events.productEvents.get(i).extra);
					}

					int narmal_price = ImageUtils.getPrintUnitPrice(this, 0);

					// The discount is removed × (normal unit price - event price): 4 prints at 300
					// with an event price of 100 give 800.
					int Prod_amt = removedQtty * (narmal_price - cartData.events.productEvents.get(i).discountPrice);

					amount21 += Prod_amt;

					// Amounts are joined with "^^" in deduction order.
					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					// Each entry reads G^size^S^removed^event price × removed, e.g.
					// "G^3x4^S^4^400", joined with "^^".
					if(discountInfo.isEmpty())
					{
						discountInfo = "G^3x4^S^" + removedQtty + "^" + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^3x4^S^" + removedQtty + "^"  + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}

					cartData.events.productEvents.get(i).lastPrice = ImageUtils.getPrintUnitPrice(this, 0);
				}
				else if (cartData.events.productEvents.get(i).size.equals("3x4") && cartData.events.productEvents.get(i).remainCount ==0){
					if ((qttyDet.count3x4 > 0) && accumulateExtra){
						cartData.events.productEvents.get(i).extra = cartData.events.productEvents.get(i).extra + ( ImageUtils.getPrintUnitPrice(this, 0)* qttyDet.count3x4);
					}
				}


			}

			// Same steps for 3x5, with price index 1.
			if (qttyDet.count3x5 > 0){
				if (cartData.events.productEvents.get(i).size.equals("3x5") &&
						cartData.events.productEvents.get(i).remainCount != 0)
				{
					int removedQtty = 0;
					if (cartData.events.productEvents.get(i).remainCount > qttyDet.count3x5)
					{
						cartData.events.productEvents.get(i).remainCount = cartData.events.productEvents.get(i).remainCount
								- qttyDet.count3x5;
						removedQtty = qttyDet.count3x5;

					}
					else
					{
						removedQtty = cartData.events.productEvents.get(i).remainCount;
						cartData.events.productEvents.get(i).remainCount = 0;
						cartData.events.productEvents.get(i).extra = NumberFormatter
								.calculateExtra(
								this, 1,
								qttyDet.count3x5 - removedQtty, cartData.events.productEvents.get(i).extra);
					}

					int narmal_price = ImageUtils.getPrintUnitPrice(this, 1);

					int Prod_amt = removedQtty * ( narmal_price-cartData.events.productEvents.get(i).discountPrice);

					amount21 += Prod_amt;


					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^3x5^S^" + removedQtty + "^" + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^3x5^S^" + removedQtty + "^"  + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}


					cartData.events.productEvents.get(i).lastPrice = ImageUtils.getPrintUnitPrice(this, 1);
				}
				else if (cartData.events.productEvents.get(i).size.equals("3x5") && cartData.events.productEvents.get(i).remainCount ==0){
					if ((qttyDet.count3x5 > 0) && accumulateExtra){
						cartData.events.productEvents.get(i).extra = cartData.events.productEvents.get(i).extra + ( ImageUtils.getPrintUnitPrice(this, 1)* qttyDet.count3x5);
					}
				}


			}

			// Same steps for D4, with price index 2.
			if (qttyDet.countD4 > 0){
				if (cartData.events.productEvents.get(i).size.equals("D4") &&
						cartData.events.productEvents.get(i).remainCount != 0)
				{
					int removedQtty = 0;
					if (cartData.events.productEvents.get(i).remainCount > qttyDet.countD4)
					{
						cartData.events.productEvents.get(i).remainCount = cartData.events.productEvents.get(i).remainCount
								- qttyDet.countD4;
						removedQtty = qttyDet.countD4;

					}
					else
					{
						removedQtty = cartData.events.productEvents.get(i).remainCount;
						cartData.events.productEvents.get(i).remainCount = 0;
						cartData.events.productEvents.get(i).extra = NumberFormatter
								.calculateExtra(
								this, 2,
								qttyDet.countD4 - removedQtty, cartData.events.productEvents.get(i).extra);
					}

					int narmal_price = ImageUtils.getPrintUnitPrice(this, 2);

					int Prod_amt = removedQtty * (narmal_price - cartData.events.productEvents.get(i).discountPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^D4^S^" + removedQtty + "^" + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^D4^S^" + removedQtty + "^"  + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}

					cartData.events.productEvents.get(i).lastPrice = ImageUtils.getPrintUnitPrice(this, 2);

				}
				else if (cartData.events.productEvents.get(i).size.equals("D4") && cartData.events.productEvents.get(i).remainCount ==0){
					if ((qttyDet.countD4 > 0) && accumulateExtra){
						cartData.events.productEvents.get(i).extra = cartData.events.productEvents.get(i).extra+ (ImageUtils.getPrintUnitPrice(this, 2)* qttyDet.countD4);
					}
				}


			}
			// Same steps for 4x6, with price index 3.
			if (qttyDet.count4x6 > 0){
				if (cartData.events.productEvents.get(i).size.equals("4x6") &&
						cartData.events.productEvents.get(i).remainCount != 0)
				{
					int removedQtty = 0;
					if (cartData.events.productEvents.get(i).remainCount > qttyDet.count4x6)
					{
						cartData.events.productEvents.get(i).remainCount = cartData.events.productEvents.get(i).remainCount
								- qttyDet.count4x6;
						removedQtty = qttyDet.count4x6;

					}
					else
					{
						removedQtty = cartData.events.productEvents.get(i).remainCount;
						cartData.events.productEvents.get(i).remainCount = 0;
						cartData.events.productEvents.get(i).extra = NumberFormatter
								.calculateExtra(
								this, 3,
								qttyDet.count4x6 - removedQtty, cartData.events.productEvents.get(i).extra);
					}

					int narmal_price = ImageUtils.getPrintUnitPrice(this, 3);

					int Prod_amt = removedQtty * (narmal_price-cartData.events.productEvents.get(i).discountPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^4x6^S^" + removedQtty + "^" + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^4x6^S^" + removedQtty + "^"  + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}

					cartData.events.productEvents.get(i).lastPrice = ImageUtils.getPrintUnitPrice(this, 3);

				}
				else if (cartData.events.productEvents.get(i).size.equals("4x6") && cartData.events.productEvents.get(i).remainCount ==0){
					if ((qttyDet.count4x6 > 0)  && accumulateExtra){
						cartData.events.productEvents.get(i).extra = cartData.events.productEvents.get(i).extra + ( ImageUtils.getPrintUnitPrice(this, 3)*qttyDet.count4x6);
					}
				}


			}
			// Same steps for 5x7, with price index 4.
			if (qttyDet.count5x7 > 0){
				if (cartData.events.productEvents.get(i).size.equals("5x7") &&
						cartData.events.productEvents.get(i).remainCount != 0)
				{
					int removedQtty = 0;
					if (cartData.events.productEvents.get(i).remainCount > qttyDet.count5x7)
					{
						cartData.events.productEvents.get(i).remainCount = cartData.events.productEvents.get(i).remainCount
								- qttyDet.count5x7;
						removedQtty = qttyDet.count5x7;

					}
					else
					{
						removedQtty = cartData.events.productEvents.get(i).remainCount;
						cartData.events.productEvents.get(i).remainCount = 0;
						cartData.events.productEvents.get(i).extra = NumberFormatter
								.calculateExtra(
								this, 4,
								qttyDet.count5x7-removedQtty, cartData.events.productEvents.get(i).extra);
					}

					int narmal_price = ImageUtils.getPrintUnitPrice(this, 4);

					int Prod_amt = removedQtty * (narmal_price-cartData.events.productEvents.get(i).discountPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^5x7^S^" + removedQtty + "^" + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^5x7^S^" + removedQtty + "^"  + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}

					cartData.events.productEvents.get(i).lastPrice = ImageUtils.getPrintUnitPrice(this, 4);


				}
				else if (cartData.events.productEvents.get(i).size.equals("5x7") && cartData.events.productEvents.get(i).remainCount ==0){
					if ((qttyDet.count5x7 > 0) && accumulateExtra){
						cartData.events.productEvents.get(i).extra = cartData.events.productEvents.get(i).extra+ (ImageUtils.getPrintUnitPrice(this, 4) * qttyDet.count5x7);
					}
				}


			}
			// Same steps for 6x8, with price index 5.
			if (qttyDet.count6x8 > 0){
				if (cartData.events.productEvents.get(i).size.equals("6x8") &&
						cartData.events.productEvents.get(i).remainCount != 0)
				{
					int removedQtty = 0;
					if (cartData.events.productEvents.get(i).remainCount > qttyDet.count6x8)
					{
						cartData.events.productEvents.get(i).remainCount = cartData.events.productEvents.get(i).remainCount
								- qttyDet.count6x8;
						removedQtty = qttyDet.count6x8;

					}
					else
					{
						removedQtty = cartData.events.productEvents.get(i).remainCount;
						cartData.events.productEvents.get(i).remainCount = 0;
						cartData.events.productEvents.get(i).extra = NumberFormatter
								.calculateExtra(
								this, 5,
								qttyDet.count6x8 - removedQtty, cartData.events.productEvents.get(i).extra);
					}

					int narmal_price = ImageUtils.getPrintUnitPrice(this, 5);

					int Prod_amt = removedQtty * (narmal_price-cartData.events.productEvents.get(i).discountPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^6x8^S^" + removedQtty + "^" + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^6x8^S^" + removedQtty + "^"  + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}

					cartData.events.productEvents.get(i).lastPrice = ImageUtils.getPrintUnitPrice(this, 5);

				}
				else if (cartData.events.productEvents.get(i).size.equals("6x8") && cartData.events.productEvents.get(i).remainCount ==0){
					if ((qttyDet.count6x8 > 0) && accumulateExtra){
						cartData.events.productEvents.get(i).extra = cartData.events.productEvents.get(i).extra + (ImageUtils.getPrintUnitPrice(this, 5)*qttyDet.count6x8);
					}
				}


			}
			// Same steps for 8x10, with price index 6.
			if (qttyDet.count8x10 > 0){
				if (cartData.events.productEvents.get(i).size.equals("8x10") &&
						cartData.events.productEvents.get(i).remainCount != 0)
				{

					int removedQtty = 0;
					if (cartData.events.productEvents.get(i).remainCount > qttyDet.count8x10)
					{
						cartData.events.productEvents.get(i).remainCount = cartData.events.productEvents.get(i).remainCount
								- qttyDet.count8x10;
						removedQtty = qttyDet.count8x10;

					}
					else
					{
						removedQtty = cartData.events.productEvents.get(i).remainCount;
						cartData.events.productEvents.get(i).remainCount = 0;
						cartData.events.productEvents.get(i).extra = NumberFormatter
								.calculateExtra(
								this, 6,
								qttyDet.count8x10 - removedQtty, cartData.events.productEvents.get(i).extra);
					}

					int narmal_price = ImageUtils.getPrintUnitPrice(this, 6);

					int Prod_amt = removedQtty * (narmal_price-cartData.events.productEvents.get(i).discountPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^8x10^S^" + removedQtty + "^" + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^8x10^S^" + removedQtty + "^"  + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}

					cartData.events.productEvents.get(i).lastPrice = ImageUtils.getPrintUnitPrice(this, 6);

				}
				else if (cartData.events.productEvents.get(i).size.equals("8x10") && cartData.events.productEvents.get(i).remainCount ==0) {
					if ((qttyDet.count8x10 > 0) && accumulateExtra) {
						cartData.events.productEvents.get(i).extra = cartData.events.productEvents.get(i).extra + (ImageUtils.getPrintUnitPrice(this, 6)*qttyDet.count8x10);
					}
				}


			}

			// Same steps for A4, which uses price index 10, while the larger sizes below use 7, 8
			// and 9.
			if (qttyDet.countA4 > 0){
				if (cartData.events.productEvents.get(i).size.equals("A4") &&
						cartData.events.productEvents.get(i).remainCount != 0)
				{
					int removedQtty = 0;
					if (cartData.events.productEvents.get(i).remainCount > qttyDet.countA4)
					{
						cartData.events.productEvents.get(i).remainCount = cartData.events.productEvents.get(i).remainCount
								- qttyDet.countA4;
						removedQtty = qttyDet.countA4;

					}
					else
					{
						removedQtty = cartData.events.productEvents.get(i).remainCount;
						cartData.events.productEvents.get(i).remainCount = 0;
						cartData.events.productEvents.get(i).extra = NumberFormatter.calculateExtra(
								this, 10, qttyDet.countA4 - removedQtty,
								cartData.events.productEvents.get(i).extra);
					}

					int narmal_price = ImageUtils.getPrintUnitPrice(this, 10);

					int Prod_amt = removedQtty * (narmal_price - cartData.events.productEvents.get(i).discountPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^A4^S^" + removedQtty + "^" + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^A4^S^" + removedQtty + "^"  + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}

					cartData.events.productEvents.get(i).lastPrice = ImageUtils.getPrintUnitPrice(this, 10);

				}
				else if (cartData.events.productEvents.get(i).size.equals("A4") && cartData.events.productEvents.get(i).remainCount ==0) {
					if ((qttyDet.countA4 > 0) && accumulateExtra) {
						cartData.events.productEvents.get(i).extra = cartData.events.productEvents.get(i).extra+ (ImageUtils.getPrintUnitPrice(this, 10)*qttyDet.countA4);
					}
				}


			}

			// Same steps for 10x14, with price index 7.
			if (qttyDet.count10x14 > 0){
				if (cartData.events.productEvents.get(i).size.equals("10x14") &&
						cartData.events.productEvents.get(i).remainCount != 0)
				{

					int removedQtty = 0;
					if (cartData.events.productEvents.get(i).remainCount > qttyDet.count10x14)
					{
						cartData.events.productEvents.get(i).remainCount = cartData.events.productEvents.get(i).remainCount
								- qttyDet.count10x14;
						removedQtty = qttyDet.count10x14;

					}
					else
					{
						removedQtty = cartData.events.productEvents.get(i).remainCount;
						cartData.events.productEvents.get(i).remainCount = 0;
						cartData.events.productEvents.get(i).extra = NumberFormatter.calculateExtra(
								this, 7, qttyDet.count10x14 - removedQtty,
								cartData.events.productEvents.get(i).extra);
					}

					int narmal_price = ImageUtils.getPrintUnitPrice(this, 7);

					int Prod_amt = removedQtty * (narmal_price-cartData.events.productEvents.get(i).discountPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^10x14^S^" + removedQtty + "^" + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^10x14^S^" + removedQtty + "^"  + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}

					cartData.events.productEvents.get(i).lastPrice = ImageUtils.getPrintUnitPrice(this, 7);

				}
				else if (cartData.events.productEvents.get(i).size.equals("10x14") && cartData.events.productEvents.get(i).remainCount ==0) {
					if ((qttyDet.count10x14 > 0) && accumulateExtra) {
						cartData.events.productEvents.get(i).extra = cartData.events.productEvents.get(i).extra+ (ImageUtils.getPrintUnitPrice(this, 7)*qttyDet.count10x14);
					}
				}

			}

			// Same steps for 11x14, with price index 8.
			if (qttyDet.count11x14 > 0){
				if (cartData.events.productEvents.get(i).size.equals("11x14") &&
						cartData.events.productEvents.get(i).remainCount != 0)
				{
					int removedQtty = 0;
					if (cartData.events.productEvents.get(i).remainCount > qttyDet.count11x14)
					{
						cartData.events.productEvents.get(i).remainCount = cartData.events.productEvents.get(i).remainCount
								- qttyDet.count11x14;
						removedQtty = qttyDet.count11x14;

					}
					else
					{
						removedQtty = cartData.events.productEvents.get(i).remainCount;
						cartData.events.productEvents.get(i).remainCount = 0;
						cartData.events.productEvents.get(i).extra = NumberFormatter.calculateExtra(this, 8,
										qttyDet.count11x14 - removedQtty,
										cartData.events.productEvents.get(i).extra);
					}

					int narmal_price = ImageUtils.getPrintUnitPrice(this, 8);

					int Prod_amt = removedQtty * (narmal_price-cartData.events.productEvents.get(i).discountPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^11x14^S^" + removedQtty + "^" + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^11x14^S^" + removedQtty + "^"  + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}

					cartData.events.productEvents.get(i).lastPrice = ImageUtils.getPrintUnitPrice(this, 8);

				}
				else if (cartData.events.productEvents.get(i).size.equals("11x14") && cartData.events.productEvents.get(i).remainCount ==0) {
					if ((qttyDet.count11x14 > 0) && accumulateExtra) {
						cartData.events.productEvents.get(i).extra = cartData.events.productEvents.get(i).extra+ (ImageUtils.getPrintUnitPrice(this, 8)*qttyDet.count11x14);
					}
				}


			}

			// Same steps for 12x17, with price index 9.
			if (qttyDet.count12x17 > 0){
				if (cartData.events.productEvents.get(i).size.equals("12x17") &&
						cartData.events.productEvents.get(i).remainCount != 0)
				{
					int removedQtty = 0;
					if (cartData.events.productEvents.get(i).remainCount > qttyDet.count12x17)
					{
						cartData.events.productEvents.get(i).remainCount = cartData.events.productEvents.get(i).remainCount
								- qttyDet.count12x17;
						removedQtty = qttyDet.count12x17;

					}
					else
					{
						removedQtty = cartData.events.productEvents.get(i).remainCount;
						cartData.events.productEvents.get(i).remainCount = 0;
						cartData.events.productEvents.get(i).extra = NumberFormatter.calculateExtra(
								this, 9, qttyDet.count12x17 - removedQtty,
								cartData.events.productEvents.get(i).extra);
					}

					int narmal_price = ImageUtils.getPrintUnitPrice(this, 9);

					int Prod_amt = removedQtty * (narmal_price-cartData.events.productEvents.get(i).discountPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^12x17^S^" + removedQtty + "^" + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^12x17^S^" + removedQtty + "^"  + cartData.events.productEvents.get(i).discountPrice * removedQtty;
					}

					cartData.events.productEvents.get(i).lastPrice = ImageUtils.getPrintUnitPrice(this, 9);

				}
				else if (cartData.events.productEvents.get(i).size.equals("12x17") && cartData.events.productEvents.get(i).remainCount ==0) {
					if ((qttyDet.count12x17 > 0) && accumulateExtra) {
						cartData.events.productEvents.get(i).extra = cartData.events.productEvents.get(i).extra + (ImageUtils.getPrintUnitPrice(this, 9)*qttyDet.count12x17);
					}
				}


			}

		}
		// The sum of this job's discount amounts over all its deductions, subtracted by the
		// caller.
		return amount21;


	}

    /**
     * Finds the catalog book whose code equals the project's note (the last match in bookGroups
     * wins), then returns its first option matching the project's layout, searching options before
     * extraOptions; with no match, a fresh BookOption.
     */
    public BookOption findMatchingItem(IxriTraProject project) {
        BookOption result = new BookOption();
        BookItem note = new BookItem();
        for (int j = 0; j < bookGroups.size(); j++) {
            ArrayList<BookItem> bookItems = bookGroups.get(j);
            for (int k = 0; k < bookItems.size(); k++) {
                BookItem bookItem = bookItems.get(k);
                if (bookItem.code.equals(project.note))
                    note = bookItem;
            }
        }

        // A book's options are its category's options, assigned by LoadItemsTask.
        for (int i = 0; i < note.options.size(); i++) {
            BookOption item = note.options.get(i);
            if (matchesOption(item, project.pageSpacing))
                return item;
        }
        for (int i = 0; i < note.extraOptions.size(); i++) {
            BookOption item = note.extraOptions.get(i);
            if (matchesOption(item, project.pageSpacing))
                return item;
        }
        return result;
    }

    // An empty code on the option matches any value.
    public boolean matchesOption(BookOption item, int pageLayout) {
        int matches = 0;

        // Both the size code and the cover type must match, or be empty on the option: an option
        // with primaryCode "" and secondaryCode "H" fits any size with cover type "H".
        String pi = ImageUtils.getSizeCode(pageLayout);
        String li = ImageUtils.getCoverType(pageLayout);

        if (item.primaryCode.isEmpty() || (item.primaryCode.equals(pi))) {
            matches++;
        }
        if (item.secondaryCode.isEmpty() || (item.secondaryCode.equals(li))) {
            matches++;
        }
        return matches == 2;
    }

    /**
     * Finds the row whose selection box carries this exact item object; the comparison is by
     * identity, so only items from the current load are found.
     */
    private View findCartRow(CartItem2 item) {
        for (int i = 0; i < cartItemList.getChildCount(); i++) {
            View row = cartItemList.getChildAt(i);
            View box = row.findViewById(R.id.chkSelected);
            if (box != null && box.getTag() == item) {
                return row;
            }
        }
        return null;
    }

    public final void scrollToBottom() {
        // Scrolls now and again from the message queue, so a panel made visible just before is
        // included once it has been laid out.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    public class LoadItemsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Hides the list and shows a non-cancelable progress dialog while the catalog loads.
         */
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(CartActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
            findViewById(R.id.scrollView).setVisibility(View.GONE);
        }

        protected Void doInBackground(Void... params) {

            ProductCatalog uv = new ProductCatalog(CartActivity.this);
            dicaBookList = uv.bookItems;
            // bookGroups is cleared before filling, so a new run does not add duplicate groups;
            // there is one group per category in category order.
            bookGroups.clear();
            ArrayList<Category> mbookCategories = uv.categories;
            ixriTraList = uv.photoBooks;

            // Group the books by category, handing each book its category's options.
            for (Category category : mbookCategories) {

                ArrayList<BookItem> dicaBooks = new ArrayList<>();
                for (BookItem note : dicaBookList) {
                    if (category.code.equals(note.categoryCode)) {
                        // Books share their category's option list object; findMatchingItem reads
                        // it.
                        note.options = category.options;
                        dicaBooks.add(note);
                    }
                }

                bookGroups.add(dicaBooks);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // With event data enabled, InitCartTask loads events, dismisses the dialog and shows
            // the list; otherwise this task does that itself.
            if (FileDownloader.getBooleanPref(CartActivity.this, "extra_event")) {
                new InitCartTask().execute();
            } else {
                // The dialog is dismissed only while showing and while the activity is not
                // destroyed.
                if (CartActivity.this.progressDialog != null && progressDialog.isShowing())
                    if (!CartActivity.this.isDestroyed())
                        progressDialog.dismiss();
                reloadCartList();
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
            }
        }


    }

    public class InitCartTask extends AsyncTask<Void, Void, Void> {

        /**
         * True when started from onActivityResult: the list stays visible and the task ends in a
         * submission pass instead of a reload.
         */
        public boolean navigateAfter = false;

        protected void onPreExecute() {

            if (!navigateAfter && findViewById(R.id.scrollView) != null) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
            }
        }

        protected Void doInBackground(Void... params) {

            // Without network cartData is kept as it was; the two loaders are built for their own
            // work and their results are not kept here.
            if (FileDownloader.isNetworkAvailable(CartActivity.this)) {
                cartData = new EventChecker(CartActivity.this);

                new PhotoFrameLoader(CartActivity.this);
                new ImageUrls(CartActivity.this);
            }
            return null;
        }

        protected void onPostExecute(Void result) {

            if (CartActivity.this.progressDialog != null && progressDialog.isShowing())
                if (!CartActivity.this.isDestroyed())
                    progressDialog.dismiss();

            // After login the summary pass runs with isRefreshing set, so it continues into
            // startOrderSubmission; otherwise the list is rebuilt and shown.
            if (navigateAfter) {
                isRefreshing = true;
                refreshOrderSummary();
            } else {
                reloadCartList();
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
            }

        }
    }

}
