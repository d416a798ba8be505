package app.upload;

import action.ActionItem;
import album.AlbumPhoto;
import album.AlbumProject;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ProgressBar;
import animal.AnimalBookInfo;
import app.aluminum.util.ProductSelection;
import app.book.model.BookData;
import app.book.model.BookData2;
import app.book.model.BookItem;
import app.book.model.BookState;
import app.book.model.CartItem2;
import app.book.model.CaseDetail;
import app.book.model.HeightMapFiles;
import app.book.model.MediaFile;
import app.book.model.PetBookData;
import app.book.model.IxriTraLayout;
import app.book.model.PhotoItem;
import app.book.model.PrintLayoutData;
import app.book.model.PrintSettings;
import app.book.model.UploadListener;
import app.config.LongStickerData;
import app.ixritra.ui.IxriTraProject;
import app.belrarel.ProgressListener;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.sync.UploadCodes;
import basket.BasketInfo;
import book.BookInfo;
import calendar.CalendarProduct;
import calendar.ImageItem;
import callback.UploadPlan;
import design.DesignData;
import dicaloader.DicaBookLoader;
import httpclient.HttpClient;
import httpentity.HttpResponse;
import httpform.EucKrRequest;
import httpparam.ApiParam;
import httprequest.HttpRequest;
import httprequest.HttpRequest2;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import photo.db.PhotoPackThemeDbAdapter;
import photo.db.UploadSession;
import photocard.PhotoCardSet;
import fenralix.app.dicabook.DicaBookItem;
import fenralix.app.fourcut.FourCutItem;
import fenralix.app.mivavex.MivaVexModel;
import fenralix.app.kidsgom.KidsGomItem;
import fenralix.app.mask.MaskInfo;
import fenralix.app.namesticker.NameStickerItem;
import fenralix.app.sticker.StickerItem2;

/**
 * The dialog holds the per-run upload state: progress, basket numbers, error text, mode and
 * category. The task below reads and writes this state through static accessors on this class.
 */
public class UploadDialog extends Dialog {
    public Context context;
    public Handler uiHandler;
    public ProgressBar progressBar;

    public boolean finished = false;
    public boolean failed = false;
    public CartItem2 currentItem;
    public UploadListener settings;
    public String userId = "";
    public int count = 0;
    public float progress;
    public float maxProgress;
    public int selectedIndex = -1;
    public String basketNo2 = "";
    public String errorMessage = "";
    public String basketNo = "";
    public String errorText = "";
    public String logTag = "UploadDlg";
    public String bookInfo = "";
    public String mode = "";
    public String category = "";

    public CardUploader dialogStore;
    public UploadObserver observer;

    /**
     * An AsyncTask over cart items that yields an Integer. uploadOrder returns 2 for an accepted
     * item and 1 otherwise.
     */
    public class UploadTask extends AsyncTask<CartItem2, Void, Integer> {
        public ProgressListener callback;
        public String currentFile = "";
        public boolean hasError = false;

        /**
         * Builds the order form for one cart item according to its productType, posts it and
         * parses the JSON reply. It returns 2 only when "result" is "success", and in that case
         * the item is first marked uploadState 6 and saved. It returns 1 after reporting a
         * rejected reply or an empty body. A reply that is not JSON, or has no "result", throws
         * JSONException out of this method before either branch runs. A productType with no case
         * below sends only user_id, basket_no and ver_info.
         */
        public final int uploadOrder(UploadSession session, CartItem2 cartItem, String no) throws PackageManager.NameNotFoundException, JSONException {
            // The mode must be set before the URL is built, because buildUploadUrl reads it back
            // through getMode. The failure reports below still pass the literal
            // "app_upload_complete".
            UploadDialog.setMode(UploadDialog.this, "app_upload_complete_201510");

            UploadDialog.setCategory(UploadDialog.this, cartItem.productType);

            String basketUrl = UploadCodes.buildUploadUrl(session, context, cartItem, no, UploadDialog.getMode(UploadDialog.this));

            HttpClient client = FileDownloader.createClient();
            HttpRequest request = new HttpRequest2(basketUrl);

            List<ApiParam> params = new ArrayList();

            params.add(new ApiParam("user_id", userId));
            params.add(new ApiParam("basket_no", cartItem.basketNo));

            // getPackageInfo declares NameNotFoundException even though it looks up this app's own
            // package, which is why this method declares it.
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            params.add(new ApiParam("ver_info", versionName));

            switch (cartItem.productType) {
                case 0: {
                    // Rows are zoom levels 0..10 and columns the four-bit flag values 0..15. The
                    // bounds checked in the loop below depend on these two sizes.
                    int matrix_Y = 11;
                    int matrix_X = 16;

                    // photo counts per zoom level and flag combination
                    int[][] positiveCountMatrix = new int[11][16];
                    for (int matrix_y = 0; matrix_y < matrix_Y; matrix_y++) {
                        for (int matrix_x = 0; matrix_x < matrix_X; matrix_x++) {
                            positiveCountMatrix[matrix_y][matrix_x] = 0;
                        }
                    }

                    // The flags code is parsed as base 2, so it must contain only 0 and 1 and fit
                    // in four bits (0..15). zoomLevel must be in 0..10. Anything else throws
                    // NumberFormatException or ArrayIndexOutOfBoundsException. Cells add up
                    // sampleRate rather than counting files, so a file with sampleRate 0 adds
                    // nothing and on its own produces no group.
                    for (MediaFile mediaFile : cartItem.mediaFiles) {
                        String sPoint = UploadCodes.buildFlagsCode(mediaFile);
                        int x = Integer.parseInt(sPoint, 2);
                        int y = mediaFile.zoomLevel;
                        int ts = mediaFile.sampleRate;

                        positiveCountMatrix[y][x] += ts;
                    }

                    // Each non-zero cell becomes one group "G,<zoom>,b,b,b,b,<sum>", and groups
                    // are joined by "|". Groups follow ascending zoom rows, then ascending flag
                    // columns. For example, row 3, column 5 with sum 2 yields "G," +
                    // getZoomLevel(3) + ",0,1,0,1,2". With no media files, or only zero sums,
                    // product_info is sent as an empty string.
                    String productInfo = "";
                    for (int matrix_y = 0; matrix_y < matrix_Y; matrix_y++) {
                        for (int matrix_x = 0; matrix_x < matrix_X; matrix_x++) {
                            if (positiveCountMatrix[matrix_y][matrix_x] != 0) {

                                // The ternary only decides whether a separator goes in. The first
                                // group starts from an empty string, and every later group is
                                // preceded by "|".
                                productInfo = productInfo.equals("") ? "" : productInfo + "|";
                                productInfo += "G,";
                                productInfo += ImageUtils.getZoomLevel(matrix_y) + ",";

                                // Left-pads the column to four binary digits by reading the binary
                                // text as a decimal number. Column 5 gives "101", then 101, then
                                // "0101", which is emitted as "0,1,0,1,". The 16-wide matrix keeps
                                // every column within four digits.
                                String sTemp = Integer.toBinaryString(matrix_x);
                                String sPoint = String.format("%04d", Integer.parseInt(sTemp));
                                for (int i = 0; i < sPoint.length(); i++) {
                                    boolean value = sPoint.substring(i, i + 1).equals("1");
                                    productInfo += (value ? "1," : "0,");
                                }
                                productInfo += positiveCountMatrix[matrix_y][matrix_x];
                            }
                        }
                    }

                    params.add(new ApiParam("product_info", productInfo));
                    break;
                }
                case 7:
                case 17: {
                    BookData2 bookDesign2 = session.getBookData2(cartItem.itemId);

                    // The adapter is opened only for this one lookup and closed right after,
                    // before the codes are built.
                    PhotoPackThemeDbAdapter bookAdapter = new PhotoPackThemeDbAdapter(context);
                    bookAdapter.open();
                    BookItem book = bookAdapter.loadItem(bookDesign2.bookId);
                    bookAdapter.close();

                    String productInfo = UploadCodes.buildBookCode(book, bookDesign2);
                    productInfo += cartItem.quantity;

                    String str = book.designCode;

                    String contentInfo = str;
                    contentInfo += ",";

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));
                    params.add(new ApiParam("paper_info", "gp"));
                }
                break;
                case 8: {
                    MivaVexModel instagramModel = cartItem.getMivaVex(session);
                    String productInfo = UploadCodes.buildInstagramCode(instagramModel);
                    productInfo += "0,0,";
                    productInfo += cartItem.quantity;

                    params.add(new ApiParam("product_info", productInfo));
                    // paperTypeCodes is indexed directly by paperType; a value outside the array
                    // throws ArrayIndexOutOfBoundsException. The same holds wherever this array is
                    // indexed below.
                    ApiParam paperInfo = new ApiParam("paper_info", StoragePaths.paperTypeCodes[instagramModel.paperType]);
                    params.add(paperInfo);
                }
                break;

                case 9: {
                    CalendarProduct calendarProduct = cartItem.getCalendar(session);
                    String productInfo = UploadCodes.buildProductCode(calendarProduct, cartItem);
                    String contentInfo = calendarProduct.themeCode + ",";

                    String size = calendarProduct.size;
                    // The null check comes first, so a calendar without a size goes on to the
                    // material test.
                    if(size!=null && size.equals("S8")) {
                        // start and end month of the calendar
                        int pageCount = ImageUtils.getPagesPerSheet(calendarProduct.productId);
                        // Worked example with 2 pages per sheet, 26 total pages and startMonth 5.
                        // spreadCount is (26 - 2) / 2 = 12 and lastMonthIndex is 5 + 12 - 2 = 15.
                        // That gives month 15 % 12 + 1 = 4 and year startYear + 1, so the range
                        // runs from May to April of the next year. startMonth is treated as
                        // 1-based, and the extra -1 makes it zero-based before the % 12 and / 12.
                        // A pageCount of 0 throws ArithmeticException.
                        int spreadCount = (calendarProduct.totalPages - 2) / pageCount;
                        int lastMonthIndex = calendarProduct.startMonth + spreadCount - 1 - 1;
                        int month = lastMonthIndex % 12 + 1;
                        int startYear = calendarProduct.startYear;
                        int year = lastMonthIndex / 12 + startYear;
                        contentInfo = contentInfo + String.format("%d-%02d-01^%d-%02d-01", startYear,
                                calendarProduct.startMonth, year, month);
                    }
                    else if(ImageUtils.getCalendarMaterial(calendarProduct.productId).equals("wood"))
                        contentInfo += "wood";

                    ApiParam p_info = new ApiParam("product_info", productInfo);
                    ApiParam c_info = new ApiParam("content_info", contentInfo);
                    ApiParam pt_info = new ApiParam("paper_info", StoragePaths.paperTypeCodes[calendarProduct.paperType]);

                    params.add(p_info);
                    params.add(c_info);
                    params.add(pt_info);

                    boolean onetouch = false;
                    // break leaves only the inner loop, and the check below stops the outer one.
                    // Null slots and slots without a photo are skipped. One photo with oneTouch is
                    // enough to send "1".
                    for(int i=0;i<calendarProduct.pages.size();i++) {
                        for (int j = 0; j < calendarProduct.pages.get(i).size(); j++) {
                            ImageItem item = calendarProduct.pages.get(i).get(j);
                            if(item != null && item.hasPhoto() && item.oneTouch) {
                                onetouch = true;
                                break;
                            }
                        }
                        if(onetouch)
                            break;
                    }
                    ApiParam onetouch_info;
                    if(onetouch)
                        onetouch_info = new ApiParam("onetouch_info", "1");
                    else
                        onetouch_info = new ApiParam("onetouch_info", "0");
                    params.add(onetouch_info);
                }
                break;

                case 10: {
                    AlbumProject album = cartItem.getAlbum(session);
                    String productInfo;
                    if (album.coverType == 1)
                        productInfo = "HA,";
                    else
                        productInfo = "HB,";
                    // These checks run after the cover-type choice and override it, so HC and SS
                    // products never carry HA or HB.
                    if (ImageUtils.isHcProduct(album.productId))
                        productInfo = "HC,";
                    else if (ImageUtils.isSsProduct(album.productId))
                        productInfo = "SS,";

                    if (ImageUtils.getBindingType(album.productId).equals("H")) {
                        productInfo = productInfo + ImageUtils.getAlbumSize(album.productId) + ",H," + album.pageCount
                                + "," + album.coverOption + ",0,";
                    } else if (!ImageUtils.getBindingType(album.productId).equals("S")) {
                        productInfo = productInfo + ImageUtils.getAlbumSize(album.productId) + ",L," + album.pageCount
                                + "," + album.coverOption + ",0,";
                        // Only this non-H, non-S binding sends content_info; the H and S branches
                        // add none.
                        if (ImageUtils.isSsProduct(album.productId)) {
                            // colorCode must parse as a decimal integer, or parseInt throws.
                            // Reformatting it drops leading zeros, so "07" is sent as "7".
                            String contentInfo = "00_" + album.designNo + "_"
                                    + String.format("%d", Integer.parseInt(album.colorCode))
                                    + "_" + album.fontCode + "_" + album.titleText;
                            params.add(new ApiParam("content_info", contentInfo));
                        } else {
                            params.add(new ApiParam("content_info", album.contentCode));
                        }
                    } else {
                        productInfo = productInfo + ImageUtils.getAlbumSize(album.productId) + ",S," + album.pageCount
                                + "," + album.coverOption + ",0,";
                    }
                    productInfo += cartItem.quantity;

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("paper_info", StoragePaths.paperTypeCodes[album.paperType]));

                    boolean onetouch = false;
                    // Same scan as the calendar case, over the album pages.
                    for(int i=0;i<album.pages.size();i++) {
                        for (int j = 0; j < album.pages.get(i).size(); j++) {
                            AlbumPhoto item = album.pages.get(i).get(j);
                            if(item != null && item.hasPhoto() && item.oneTouch) {
                                onetouch = true;
                                break;
                            }
                        }
                        if(onetouch)
                            break;
                    }
                    if(onetouch)
                        params.add(new ApiParam("onetouch_info", "1"));
                    else
                        params.add(new ApiParam("onetouch_info", "0"));
                    break;
                }

                case 11: {
                    KidsGomItem kidsGomItem = cartItem.getKidsGom(session);
                    String info = UploadCodes.buildKidsGomCode(kidsGomItem);
                    info += cartItem.quantity;

                    params.add(new ApiParam("product_info", info));
                    ApiParam paperInfo = new ApiParam("paper_info", StoragePaths.paperTypeCodes[kidsGomItem.paperType]);
                    params.add(paperInfo);
                    break;
                }

                case 12: {
                    IxriTraProject project = cartItem.getIxriTra(session);
                    String productInfo = "H,";
                    productInfo += ImageUtils.getBookTypeCode(project.productId);
                    productInfo += ",";
                    productInfo += ImageUtils.getBookSizeCode(project.productId);
                    productInfo += ",";
                    productInfo += project.pageCount;
                    productInfo += ",";
                    productInfo += project.coverCode;
                    productInfo += ",0,";
                    productInfo += cartItem.quantity;

                    params.add(new ApiParam("product_info", productInfo));

                    // without a paper name the stored paper type is inverted
                    if(project.paperName == null) {
                        // This assigns the field on the project object itself, so anything else
                        // reading the same object afterwards sees the inverted value. Passing the
                        // same object through here again flips it back.
                        if (project.paperType == 0)
                            project.paperType = 1;
                        else
                            project.paperType = 0;
                    }
                    String paperInfo = ImageUtils.getPaperCode(project.productId, project.paperType);
                    // The paper code is lower-cased before sending, unlike the upper-case codes
                    // used by other products.
                    params.add(new ApiParam("paper_info", paperInfo.toLowerCase()));

                    boolean onetouch = false;
                    // Same scan as the calendar case, over the photo book pages.
                    for(int i=0;i<project.pages.size();i++) {
                        for (int j = 0; j < project.pages.get(i).size(); j++) {
                            PhotoItem item = project.pages.get(i).get(j);
                            if(item != null && item.hasPhoto() && item.oneTouch) {
                                onetouch = true;
                                break;
                            }
                        }
                        if(onetouch)
                            break;
                    }
                    if(onetouch)
                        params.add(new ApiParam("onetouch_info", "1"));
                    else
                        params.add(new ApiParam("onetouch_info", "0"));

                    // airo_info is sent only when useAiro is set: "2" for double, "1" otherwise.
                    if(project.useAiro) {
                        if(project.airoDouble)
                            params.add(new ApiParam("airo_info", "2"));
                        else
                            params.add(new ApiParam("airo_info", "1"));
                    }
                }
                break;

                case 13: {
                    BookInfo bookInfo = cartItem.getBookInfo(session);
                    String productInfo = ImageUtils.getProductCode(bookInfo.productId) + "," + bookInfo.pageCount + "," + "H,1,0,0," + cartItem.quantity;
                    params.add(new ApiParam("product_info", productInfo));

                    String contentInfo = bookInfo.themeCode + ",";
                    params.add(new ApiParam("content_info", contentInfo));
                    params.add(new ApiParam("paper_info", StoragePaths.paperTypeCodes[bookInfo.paperType]));
                    break;
                }

                case 2: {
                    HeightMapFiles mapFiles = cartItem.getHeightMapFiles();

                    String productInfo = "I,";
                    productInfo += mapFiles.mapName;
                    productInfo += ",";
                    productInfo += mapFiles.mapName;
                    productInfo += "_i";
                    productInfo += mapFiles.mapIndex;
                    productInfo += ",0,0,0,";
                    productInfo += cartItem.quantity;

                    // The extra count is appended only when positive, so product_info has either 7
                    // or 8 comma-separated fields.
                    if(cartItem.extraCount > 0) {
                        productInfo += ",";
                        productInfo += cartItem.extraCount;
                    }

                    params.add(new ApiParam("product_info", productInfo));
                }
                break;
                case 3: {
                    CaseDetail caseDetail = cartItem.getCaseDetail();

                    String productInfo = "UU,";
                    productInfo += caseDetail.model;
                    productInfo += ",";
                    productInfo += caseDetail.color;
                    productInfo += ",1,0,0,";
                    productInfo += cartItem.quantity;

                    params.add(new ApiParam("product_info", productInfo));
                    break;
                }
                case 14: {
                    PetBookData petBook = session.getPetBookData(cartItem.itemId);

                    String productInfo = UploadCodes.buildPetCode(petBook);
                    productInfo += cartItem.quantity;

                    String contentInfo = UploadCodes.buildPetContent(petBook);
                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));
                    params.add(new ApiParam("paper_info", "pet,"));
                    break;
                }
                case 19: {
                    FourCutItem fcItem = session.getFourCut(cartItem.itemId, context);

                    String productInfo = UploadCodes.buildFourCutCode(fcItem);
                    productInfo += cartItem.quantity;

                    String contentInfo = fcItem.frame.code + ",";
                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));
                    break;
                }
                case 21: {
                    StickerItem2 stItem = cartItem.getSticker(session);

                    String productInfo = UploadCodes.buildStickerCode(stItem);
                    productInfo += cartItem.quantity;

                    // Only the first design code is sent. Sticker types 9, 10 and 11 also append
                    // the first page's code after the comma.
                    String contentInfo = stItem.designCodes.get(0) + ",";
                    int stickerType = stItem.stickerType;
                    if(stickerType == 9 ||
                            stickerType == 10 ||
                            stickerType == 11) {
                        contentInfo += stItem.pages.get(0).code;
                    }
                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));
                    ApiParam pt_info = new ApiParam("paper_info", "MP");
                    params.add(pt_info);
                    break;
                }
                case 22: {
                    PrintLayoutData layoutData = session.getPrintLayout(cartItem.itemId, context);

                    String productInfo = UploadCodes.buildPrintLayoutCode(layoutData);
                    productInfo += cartItem.quantity;

                    String contentInfo = layoutData.design.code + ",";
                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));
                    break;
                }

                case 5: {
                    PrintSettings printSettings = session.getPrintSettings(cartItem.itemId);
                    String key = UploadCodes.getIdentifier(printSettings);
                    String groupCode = UploadCodes.buildGroupCode(printSettings, key);

                    String productInfo = groupCode;
                    productInfo += cartItem.quantity;

                    String headerCode = UploadCodes.buildHeaderCode(printSettings);
                    String contentInfo = headerCode;

                    ApiParam p_info = new ApiParam("product_info", productInfo);
                    ApiParam c_info = new ApiParam("content_info", contentInfo);

                    params.add(p_info);
                    params.add(c_info);
                    break;
                }

                case 6: {
                    BookState bookSummary = session.getBookState(cartItem.itemId);

                    String summeryCode = UploadCodes.buildSummaryCode(bookSummary);
                    String productInfo = summeryCode;
                    productInfo += cartItem.quantity;

                    String contentInfo = bookSummary.theme.code + ",";
                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));
                    break;
                }

                case 15: {
                    IxriTraLayout ixriTraLayout = session.getIxriTraLayout(cartItem.itemId, context);

                    String productInfo = UploadCodes.buildSaleCode(ixriTraLayout);
                    productInfo += cartItem.quantity;
                    String contentInfo = ixriTraLayout.design.code + ",";
                    // finishCodes is indexed directly by finishType, so it carries the same range
                    // rule as paperTypeCodes.
                    contentInfo += StoragePaths.finishCodes[ixriTraLayout.finishType];

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));

                    // paper_info is always sent, and always empty, for this product.
                    String paperInfo = "";
                    ApiParam p_info = new ApiParam("paper_info", paperInfo);
                    params.add(p_info);
                    break;
                }

                case 16: {
                    BookData bookDesign = session.getBookData(cartItem.itemId, context);

                    String designCode = UploadCodes.buildDesignCode(bookDesign);
                    String productInfo = designCode;
                    productInfo += cartItem.quantity;

                    String contentInfo = bookDesign.design.code + ",";

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));
                    break;
                }
                case 18: {
                    ActionItem aItem = cartItem.getActionItem(session);

                    String aCodeStr = UploadCodes.buildActionCode(aItem, cartItem);
                    String productInfo = aCodeStr;
                    productInfo += cartItem.quantity;

                    String contentInfo = aItem.themeCode + ",";
                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));
                    break;
                }
                case 20: {
                    AnimalBookInfo animalBook = cartItem.getAnimalBook(session);

                    String productInfo = cartItem.getProductPrefix(context);
                    productInfo += ",";
                    productInfo += animalBook.pageCount;
                    productInfo += ",S,1,0,0,";
                    productInfo += cartItem.quantity;

                    String contentInfo = animalBook.themeCode + ",";

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));

                    ApiParam paperInfo = new ApiParam("paper_info", "MP");
                    params.add(paperInfo);
                    break;
                }
                case 23: {
                    DesignData designData = cartItem.getDesignData(session);

                    String productInfo = cartItem.getProductPrefix(context);
                    productInfo += ",";
                    productInfo += ImageUtils.getSizeCode(designData.size);
                    productInfo += ",S,1,0,0,";
                    productInfo += cartItem.quantity;

                    String contentInfo = designData.themeCode + ",";
                    contentInfo += ImageUtils.getDesignCode(designData.design);

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));

                    ApiParam paperInfo = new ApiParam("paper_info", "MP");
                    params.add(paperInfo);
                    break;
                }
                case 24: {
                    ProductSelection selection = cartItem.getProductSelection(session);

                    String productInfo = cartItem.getProductPrefix(context);
                    productInfo += ",";
                    productInfo += selection.pageCount;
                    productInfo += ",S,1,0,0,";
                    productInfo += cartItem.quantity;

                    String contentInfo = selection.themeCode + ",";
                    contentInfo += selection.option;

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));

                    ApiParam paperInfo = new ApiParam("paper_info", "MP");
                    params.add(paperInfo);
                    break;
                }
                case 25: {
                    UploadPlan uploadPlan = session.getUploadPlan(cartItem.planId);

                    // A sheetCount of 0 falls back to 17; any other value is sent unchanged.
                    int paperCode = uploadPlan.sheetCount;
                    if(paperCode == 0)
                        paperCode = 17;

                    String productInfo = "ND,3x5,S," + paperCode + ",0,0," + cartItem.quantity;
                    String contentInfo = "trans01,";

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));

                    ApiParam paperInfo = new ApiParam("paper_info", "GP");
                    if(uploadPlan.paperType == 1)
                        paperInfo = new ApiParam("paper_info", "SP");

                    params.add(paperInfo);
                    break;
                }
                case 26: {
                    PhotoCardSet cardSet = cartItem.getPhotoCardSet(session);

                    // A cardCount of 0 falls back to 34. The count is then halved with integer
                    // division, so 34 gives 17 and an odd 35 also gives 17.
                    int paperCode = cardSet.cardCount;
                    if(paperCode == 0)
                        paperCode = 34;
                    paperCode /= 2;

                    String productInfo = "NF,3x5,S," + paperCode + ",0,0," + cartItem.quantity;
                    String contentInfo = "pcard01,";

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));

                    ApiParam paperInfo;
                    // Any paperType other than 0, 1 or 2, negatives included, maps to RP.
                    if(cardSet.paperType == 0) //MP
                        paperInfo = new ApiParam("paper_info", "MP");
                    else if(cardSet.paperType == 1) //GP
                        paperInfo = new ApiParam("paper_info", "GP");
                    else if(cardSet.paperType == 2) //SP
                        paperInfo = new ApiParam("paper_info", "SP");
                    else //RP
                        paperInfo = new ApiParam("paper_info", "RP");
                    params.add(paperInfo);
                    break;
                }
                case 27: {
                    NameStickerItem nameStickerItem = cartItem.getNameSticker(session);

                    String paperCode = nameStickerItem.getSizeCode();
                    String productInfo = "NV," + paperCode + ",S,1,0,0," + cartItem.quantity;
                    String contentInfo = "nstic01,";
                    // Any non-zero designType selects the second content code.
                    if(nameStickerItem.designType != 0)
                        contentInfo = "nstic02,";

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));

                    ApiParam paperInfo = new ApiParam("paper_info", "MP");
                    params.add(paperInfo);
                    break;
                }
                case 28: {
                    BasketInfo basketInfo = cartItem.getBasketInfo(session);

                    String productInfo = cartItem.getProductPrefix(context);
                    productInfo += ",";
                    productInfo += basketInfo.pageCount;
                    productInfo += ",S,1,0,0,";
                    productInfo += cartItem.quantity;

                    String contentInfo = "nwd,";
                    contentInfo += basketInfo.designNo;

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));

                    ApiParam paperInfo = new ApiParam("paper_info", "MP");
                    params.add(paperInfo);
                    break;
                }
                case 29: {
                    MaskInfo maskInfo = session.getMask(cartItem.itemId);

                    String productInfo = cartItem.getProductPrefix(context);
                    productInfo += ",";
                    productInfo += maskInfo.count;
                    productInfo += ",S,1,0,0,";
                    productInfo += cartItem.quantity;

                    // content_info takes the form "<theme>,<color>^<pattern>", with a caret rather
                    // than a comma between color and pattern.
                    String contentInfo = maskInfo.themeCode;
                    contentInfo += ",";
                    contentInfo += maskInfo.color;
                    contentInfo += "^";
                    contentInfo += maskInfo.pattern;

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));

                    ApiParam paperInfo = new ApiParam("paper_info", "MP");
                    params.add(paperInfo);
                    break;
                }

                case 30: {
                    LongStickerData longStickerData = cartItem.getLongSticker(session);
                    String productInfo = "NH,55x160,S,3,0,0,";
                    productInfo += cartItem.quantity;
                    String contentInfo = longStickerData.themeCode + ",";

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));

                    ApiParam paperInfo = new ApiParam("paper_info", "MP");
                    params.add(paperInfo);
                    break;
                }

                case 32: {
                    // Uses the first book returned by the loader, whatever the cart item is. Here
                    // the cart item supplies only the quantity.
                    DicaBookItem item = DicaBookLoader.loadBooks(context, false).get(0);

                    String dicaCodeStr = UploadCodes.buildDicabookCode(item);
                    String productInfo = dicaCodeStr;
                    productInfo += cartItem.quantity;

                    String contentInfo = item.themeCode + ",";
                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));

                    break;
                }
                case 35: {
                    String productInfo = "";
                    // split takes a regex, so "^" is escaped to split on a literal caret. Field 4
                    // is a comma list and field 5 is the content_info. At least six fields are
                    // needed, or fileNames[5] throws outside the try and out of this method.
                    String[] fileNames = cartItem.orderData.split("\\^");

                    try {
                        String filePathInfo = fileNames[4];
                        String[] fileArray = filePathInfo.split(",");
                        // Copies every entry except the last, each followed by a comma, so the
                        // quantity takes the last slot: "a,b,c" becomes "a,b," plus the quantity.
                        // split drops trailing empty strings, so "a,b," yields only "a,".
                        for(int i=0;i<fileArray.length-1;i++) {
                            String filePath = fileArray[i];
                            productInfo += filePath;
                            productInfo += ",";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    productInfo += cartItem.quantity;

                    String contentInfo = fileNames[5];
                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));
                    break;
                }
                case 36: {
                    String productInfo = "";
                    // Same layout as the case above, plus order_info from field 6, so at least
                    // seven fields are needed.
                    String[] fileNames = cartItem.orderData.split("\\^");

                    try {
                        String filePathInfo = fileNames[4];
                        String[] fileArray = filePathInfo.split(",");
                        for(int i=0;i<fileArray.length-1;i++) {
                            String filePath = fileArray[i];
                            productInfo += filePath;
                            productInfo += ",";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    productInfo += cartItem.quantity;

                    String contentInfo = fileNames[5];
                    String orderInfo = fileNames[6];
                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));
                    ApiParam paperInfo = new ApiParam("paper_info", "MP");
                    params.add(paperInfo);
                    params.add(new ApiParam("order_info", orderInfo));
                    break;
                }
            }

            // The form goes out as EUC-KR and the reply below is decoded with the same charset.
            // Both sides must agree for non-ASCII values such as titleText to survive.
            request.setEntity(new EucKrRequest(params, "euc-kr"));

            String resEntity;
            HttpResponse response = client.execute(request).getBody();

            if (response != null) {
                resEntity = FileDownloader.readString(response.getContent(), "euc-kr");
                UploadDialog.setTicket(UploadDialog.this, resEntity);
                // The raw reply is stored as the ticket before parsing, so a failure report
                // carries the full text the server sent.
                JSONObject jsObject = new JSONObject(UploadDialog.getTicket(UploadDialog.this));
                String result = jsObject.getString("result");
                if (result.equals("success")) {
                    // Progress moves one step per successful item. publishProgress hands the
                    // update to the UI thread.
                    UploadDialog.setProgress(UploadDialog.this, UploadDialog.getProgress(UploadDialog.this) + 1.0F);
                    publishProgress();

                    // The new state is saved before returning, so the stored cart item already
                    // shows it when the caller sees 2.
                    cartItem.uploadState = 6;
                    session.updateCartItem(cartItem);
                    return 2;
                } else {
                    UploadDialog.reportError(UploadDialog.this, cartItem.productType, "app_upload_complete", userId, cartItem.basketNo, UploadDialog.getTicket(UploadDialog.this), "");
                    resetUploadState();
                }
            } else {
                UploadDialog.reportError(UploadDialog.this, cartItem.productType, "app_upload_complete", userId, cartItem.basketNo, "resEntity is null.", "");
                resetUploadState();
            }

            // Both the rejected-reply path and the empty-body path end here with 1.
            return 1;
        }
    }

}
