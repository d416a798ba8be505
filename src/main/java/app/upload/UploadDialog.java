package app.upload;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;


import product.ActionItem;
import aluminum.DownloadHelper;
import aluminum.ListHelper;
import aluminum.NameFormatter;
import app.aluminum.util.CatalogXmlParser;
import app.aluminum.util.FileRegistry;
import app.aluminum.util.HttpUtil;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.LayoutHelper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.MiscHelper;
import app.aluminum.util.ProductSelection;
import app.aluminum.util.ServiceLoaderHelper;
import app.aluminum.util.ThumbnailLoader;
import app.belrarel.BelrarelExporter;
import app.belrarel.ExportException;
import app.belrarel.ExportJob;
import app.belrarel.FilePathHelper;
import app.belrarel.JsonTimeoutException;
import app.belrarel.PresignedInfo;
import app.belrarel.PresignedUrl;
import app.belrarel.ProgressListener;
import app.belrarel.TransferRequest;
import app.book.model.BelrarelWriter;
import app.book.model.BookData;
import app.book.model.BookData2;
import app.book.model.BookInfo;
import app.book.model.BookModel;
import app.book.model.BookState;
import app.book.model.CartGroup;
import app.book.model.CartItem2;
import app.book.model.CaseDetail;
import app.book.model.CaseInfo;
import app.book.model.ContentItem;
import app.book.model.CouponBook;
import app.book.model.HeightMapFiles;
import app.mivavex.page.ImageItem;
import app.book.model.IxriTraLayout;
import app.book.model.MediaFile;
import app.book.model.OrderInfo;
import app.book.model.PackageWriter;
import app.book.model.PageImage;
import app.book.model.PageItem;
import app.book.model.PhotoItem;
import app.book.model.PrintOptions;
import app.book.model.PrintSettings;
import app.book.model.ProductInfo;
import app.book.model.ProductOption;
import app.book.model.TumblerLayout;
import app.book.model.UploadListener;
import app.book.model.XmlPageBuilder;
import calendar.CalendarImage;
import app.config.LongStickerData;
import app.config.PathJoiner;
import app.config.UrlBuilder;
import app.cydavan.CaseDataLoader;
import app.cydavan.CydaVanUpdater;
import app.cydavan.ImageUrls;
import app.cydavan.PhotoFrameLoader;
import app.cydavan.ServerFontCatalog;
import app.elbetia.download.FileHelper;
import app.ixritra.ui.IxriTraProject;
import app.net.ApiParam;
import app.net.FilePart;
import app.net.HttpRequest2;
import app.net.HttpResponse;
import app.net.HttpResponse2;
import app.net.MultipartRequest;
import app.net.PutResponse;
import app.net.ServerException;
import app.net.StringPart;
import app.net.WebClient;
import app.norvevex.SqlHelper;
import app.norvevex.StorageHelper;
import app.pelredor.preview.PreviewRenderer;
import app.stickertext.StickerText;
import app.storage.CoverUtils;
import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.ProductCodes;
import app.storage.StoragePaths;
import app.sync.UploadCodes;
import design.BasketInfo;
import design.DesignCatalog;
import book.DicaBookData;
import cache.CachePathResolver;
import calendar.CalendarProduct;
import callback.ResultCallback;
import card.UploadPlan;
import canvas.AnimalBookInfo;
import catalog.LayoutCatalog;
import app.loader.TemplateLoader;
import app.mivavex.page.BookContentHolder;
import app.mivavex.page.BookItemSettings;
import data.PhotoDataUtil;
import design.DesignData;
import layouts.LayoutInfo;
import device.DeviceUtils;
import app.diagonal.util.DiagonalCatalog;
import loader.DicaBookLoader;
import app.norvevex.PageExporter;
import fenralix.app.R;
import fenralix.app.aluminum.AluminumEditActivity;
import fenralix.app.bigprint.BigPrintMakeProductActivity;
import fenralix.app.canvas.CanvasFrameMakeProductActivity;
import fenralix.app.canvas.CanvasProject;
import fenralix.app.cydavan.CydaVanPhotoSettingActivity;
import fenralix.app.diagonal.DiagonalEditActivity;
import fenralix.app.dicabook.BookItem;
import fenralix.app.dicabook.BookPage;
import fenralix.app.dicabook.DesignPackage;
import fenralix.app.dicabook.DicaBookItem;
import fenralix.app.dicabook.simplebook.DicaBookMakeProductActivity;
import fenralix.app.fourcut.FourCutItem;
import fenralix.app.fourcut.FourCutPhotoSettingActivity;
import fenralix.app.ixritra.IxritraColors;
import fenralix.app.kidsgom.BookPageBuilder;
import fenralix.app.kidsgom.KidsBookMakeProductActivity;
import fenralix.app.kidsgom.KidsGomItem;
import fenralix.app.longsticker.LongStickerMakeProductActivity;
import fenralix.app.longsticker.LongStickerPage;
import fenralix.app.mask.MaskEditActivity;
import fenralix.app.mask.MaskInfo;
import fenralix.app.metalframe.MetalFramePhotoSettingActivity;
import fenralix.app.mivavex.MivaVexCoverActivity;
import fenralix.app.mivavex.MivaVexModel;
import fenralix.app.mugcup.MugCupEditActivity;
import fenralix.app.namesticker.NameStickerEditActivity;
import fenralix.app.namesticker.NameStickerItem;
import fenralix.app.newcalendar.CalendarDesign;
import fenralix.app.newcalendar.CalendarDesignUpdateActivity;
import fenralix.app.newcalendar.CalendarPage;
import fenralix.app.newphotobook.IxriTraMakeProductActivity;
import fenralix.app.newphotobook.IxriTraPage;
import fenralix.app.newphotoframe.PhotoFrameData;
import fenralix.app.newphotoframe.PhotoFrameMakeProductActivity;
import fenralix.app.output.BookPageModel;
import fenralix.app.output.OutputMakeProductActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.PrintSettingActivity;
import fenralix.app.pelredor.id.PhotoSettingActivity;
import fenralix.app.photobtn.PhotoBtnEditActivity;
import fenralix.app.photocard.PhotoCard;
import fenralix.app.photocard.PhotoCardMakeProductActivity;
import fenralix.app.photoframe.PhotoFrameSelectActivity;
import fenralix.app.photopack.PhotoPackPhotoSettingActivity;
import fenralix.app.sticker.StickerItem;
import fenralix.app.sticker.StickerItem2;
import fenralix.app.sticker.StickerMakeProductActivity;
import fenralix.app.transparentphotocard.CardMakeProductActivity;
import fenralix.app.transparentphotocard.PageLayoutParser;
import fenralix.app.tumbler.TumblerEditActivity;
import fenralix.app.xbanner.XbannerEditActivity;
import app.fourcut.FourCutCatalog;
import httpform.EucKrRequest;
import ui.ImageLoader;
import layout.LayoutLoadTaskToken;
import logging.DebugLog;
import files.FileResolver;
import mime.MediaTypes;
import model.CaseType;
import model.IconInfo;
import model.PhoneModel;
import model.XbannerLayout;
import mugcup.PathResolver;
import output.PaperCatalog;
import photo.db.CardDatabase;
import photo.db.MivaVexDbAdapter;
import photo.db.PhotoPackThemeDbAdapter;
import photo.db.UploadSession;
import photobutton.PathUtil;
import photocard.PhotoCardSet;
import app.task.TaskArgs;
import design.DesignPackageLoader;
import app.stickercatalog.StickerCatalog;
import design.DesignStorage;
import ui.ImageResult;
import util.LogHelper;
import util.PresignHelper;
import xbanner.XbannerLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import app.aluminum.util.NodeUtil;
import text.TextBuilder;

/**
 * Dialog that carries the state of one upload run. Its fields are public so static helpers such as
 * processUploadItems can write the progress total and the error texts straight into the instance.
 */
public class UploadDialog extends Dialog {
    public int selectedIndex = -1;
    public ProgressBar progressBar;
    public boolean finished = false;
    public boolean failed = false;
    public float maxProgress = 0;
    public float progress = 0;
    public Handler handler;
    public String userId = "";
    public Context context;
    public String errorMessage = "";
    public String basketNo2 = "";

    /**
     * Static, so every UploadDialog instance shares this one message.
     */
    public static String statusMessage = "";
    public int itemType;
    public String errorText = "";
    public String basketNo = "";
    public int count = 0;
    public String logTag = "UploadDlg";
    public ConfirmDialog backgroundStore;
    public CartItem2 currentItem;
    public String bookInfo = "";
    public UploadTask uploadTask;

    public String response = "";
    public String uploadMode = "";

    public UploadListener settings;
    public UploadListener backgroundUploader;
    public LoadingDialog callback;
    public String callbackMsg = "";
    public String TAG = "UploadDlg";
    public static String storedResponse = "";
    public CartItem2 cartItem;
    public CartGroup cartGroup;
    public UploadTask task;
    public OrderInfo orderInfo;
    public UploadListener         uploadListener;
    public UploadObserver         uploadObserver;
    public UploadHost             uploadHost;
    public ProductInfo            productInfo;
    public boolean                dismissed     = false;
    public int                    uploadCount   = 0;
    public String                 cartId        = "";
    public String                 cartName      = "";
    public String                 productCode   = "";
    public String                 productName   = "";
    public String                 message       = "";
    public boolean started = false;
    public boolean isUploading = false;
    public boolean isFinished = false;
    public boolean isCompleted = false;
    public int currentIndex = 0;
    public String title = "";
    public String description = "";
    public String statusText = "";
    public String detailText = "";
    public String noteText = "";
    public String mode = "";
    public String category = "";
    public ConfirmDialog dialogStore;
    public UploadObserver observer;
    public Handler uiHandler;
    public Handler messageHandler;
    public Handler mHandler;

    /**
     * Both patterns match case-insensitively anywhere in the string, not only at the end, and the
     * unescaped dot matches any character. For example, "IMG_1.HEIC" becomes "IMG_1.jpg", and
     * "a_heif" also becomes "a.jpg".
     */
    public static String replaceHeicExtension(UploadDialog uploadDialog, String str) {
        // Only the dialog is null-checked; a null str throws at the first replaceAll.
        Objects.requireNonNull(uploadDialog);
        return str.replaceAll("(?i).heic", ".jpg").replaceAll("(?i).heif", ".jpg");
    }

    // Checks that the files of every cart item are still present and adds up the progress total.
    // On the first missing file it sets errorMessage and basketNo2 and returns false.
    public static boolean processUploadItems(UploadDialog uploadDialog, UploadSession session) {
        // Cart items are checked in list order and the first failure stops the loop. Later items
        // are then neither checked nor added to maxProgress. maxProgress is only added to here and
        // never reset, so calling this twice on the same dialog counts everything twice.
        for (int i = 0; i < uploadDialog.settings.items.size(); i++) {
            // Every cart item adds a flat 4 steps before its product-specific share, including
            // product types that no branch below matches.
            uploadDialog.maxProgress += 3.0f;
            uploadDialog.maxProgress += 1.0f;
            CartItem2 item = uploadDialog.settings.items.get(i);
            // These are set before any check, so after a false return currentItem, basketNo and
            // bookInfo name the cart item that failed.
            uploadDialog.currentItem = item;
            uploadDialog.basketNo = item.basketNo;
            uploadDialog.bookInfo = String.valueOf(item.idx);
            int type = item.type;
            // Type 0 has no product loader; it is handled by the media-file branch at the end.
            if (type != 0) {
                if (type == 12) {
                    IxriTraProject project = item.getIxriTra(session);
                    int validCount = 0;
                    // A null cover entry counts as valid. If the loop finishes, validCount equals
                    // coverPages.size(), so this item adds 2 × size + 1. With 5 covers that is 11,
                    // giving 15 with the flat 4.
                    for (PhotoItem coverPhoto : project.coverPages) {
                        if (coverPhoto == null || coverPhoto.isValid()) {
                            validCount++;
                        } else {
                            // The session database is closed on this failure path, so the caller
                            // must not use the session after this return.
                            session.database.close();
                            uploadDialog.errorMessage = ImageUtils.getProductName(project.pageSpacing);
                            uploadDialog.errorMessage += " 포토북 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            return false;
                        }
                    }
                    // Every page needs both its background file and its layout file on disk. A
                    // missing one fails the item without closing the session, unlike the photo
                    // check above.
                    String pictureDir = StoragePaths.ixritraBackgroundDir;
                    String layoutDir = StoragePaths.ixritraLayoutDir;
                    for (int pageIndex = 0; pageIndex < project.pageList.size(); pageIndex++) {
                        String join = MathHelper.concat(pictureDir, project.pageList.get(pageIndex).title);
                        if (!new File(join).exists()) {
                            uploadDialog.errorMessage = ImageUtils.getProductName(project.pageSpacing);
                            uploadDialog.errorMessage += " 포토북 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "배경 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                            return false;
                        }
                        String layoutFile = MathHelper.concat(layoutDir, project.pageList.get(pageIndex).author);
                        if (!new File(layoutFile).exists()) {
                            uploadDialog.errorMessage = ImageUtils.getProductName(project.pageSpacing);
                            uploadDialog.errorMessage += " 포토북 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "레이아웃 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                            return false;
                        }
                    }
                    // Page files are checked but not counted; only the cover entries contribute to
                    // the total.
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) project.coverPages.size();
                } else if (type == 9) {
                    CalendarProduct product = item.loadCalendar(session);
                    int validCount = 0;
                    // As with photo books, null entries count as valid and the share becomes 2 ×
                    // photos + 1.
                    for (CalendarImage image : product.getPhotos()) {
                        if (image == null || image.isValid()) {
                            validCount++;
                        } else {
                            session.database.close();
                            uploadDialog.errorMessage = product.title + " ";
                            uploadDialog.errorMessage = common.CalendarUtils.productName(product.productCode);
                            uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            return false;
                        }
                    }
                    String pictureDir = StoragePaths.calendarBackgroundDir;
                    String layoutDir2 = StoragePaths.calendarLayoutDir;
                    String layoutDir3 = StoragePaths.calendarGridDir;
                    // Background and layout files are mandatory for each page. The grid file below
                    // is optional: an empty name skips it, and a missing file starts a download
                    // instead of failing the item.
                    for (int pageIndex = 0; pageIndex < product.backgrounds.size(); pageIndex++) {
                        String join2 = MathHelper.concat(pictureDir, product.backgrounds.get(pageIndex).backgroundFile);
                        if (!new File(join2).exists()) {
                            uploadDialog.errorMessage = common.CalendarUtils.productName(product.productCode);
                            uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "배경 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                            return false;
                        }
                        String join3 = MathHelper.concat(layoutDir2, product.backgrounds.get(pageIndex).layoutFile);
                        if (!new File(join3).exists()) {
                            uploadDialog.errorMessage = common.CalendarUtils.productName(product.productCode);
                            uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "레이아웃 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                            return false;
                        }
                        String bgFileName = product.backgrounds.get(pageIndex).gridFile;
                        if (!bgFileName.isEmpty()) {
                            String join4 = MathHelper.concat(layoutDir3, bgFileName);
                            if (!new File(join4).exists()) {
                                // The grid image is missing locally; it is taken from the server
                                String productCode = product.calendarType;

                                String url;
                                // Only model code "S8" takes the second grid folder. A null or any
                                // other code uses the first one.
                                if (productCode == null || !productCode.equals("S8")) {
                                    url = ThumbnailLoader.resolveUrl(uploadDialog.context, new StringBuilder(), "https://downloads.example/", "download/2018_carlendar_s2/grid/", bgFileName);
                                } else {
                                    url = ThumbnailLoader.resolveUrl(uploadDialog.context, new StringBuilder(), "https://downloads.example/", "download/calendar_s9/grid/", bgFileName);
                                }
                                // The download is started here and its outcome is not checked
                                // before the loop goes on.
                                FileDownloader.downloadInto(new StringBuilder(), layoutDir3, bgFileName, url);
                            }
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) product.getPhotos().size();
                } else if (type == 10) {
                    DicaBookData dica = item.getDicaBookData(session);
                    int validCount = 0;
                    // Null entries count as valid, as with the other book types.
                    for (ImageItem image2 : dica.getPhotos()) {
                        if (image2 == null || image2.isValid()) {
                            validCount++;
                        } else {
                            session.database.close();
                            uploadDialog.errorMessage = ImageUtils.getProductName(dica.productCode);
                            // The failure title depends on the product code: simple book, pro
                            // photo book, or the print photo book label for every other code. Each
                            // of the three checks repeats this choice.
                            if (ImageUtils.isSimpleBook(dica.productCode)) {
                                uploadDialog.errorMessage += " 심플북 업로드에 실패 하였습니다.";
                                uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            } else if (ImageUtils.isProBook(dica.productCode)) {
                                uploadDialog.errorMessage += " 프로포토북 업로드에 실패 하였습니다.";
                                uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            } else {
                                uploadDialog.errorMessage += " 인화포토북 업로드에 실패 하였습니다.";
                                uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            }
                            return false;
                        }
                    }
                    String pictureDir = StoragePaths.dicaBookV2BackgroundDir;
                    String layoutDir4 = StoragePaths.dicaBookV2LayoutDir;
                    for (int pageIndex = 0; pageIndex < dica.pageLayouts.size(); pageIndex++) {
                        String join5 = MathHelper.concat(pictureDir, dica.pageLayouts.get(pageIndex).backgroundFile);
                        if (!new File(join5).exists()) {
                            uploadDialog.errorMessage = ImageUtils.getProductName(dica.productCode);
                            if (ImageUtils.isSimpleBook(dica.productCode)) {
                                uploadDialog.errorMessage += " 심플북 업로드에 실패 하였습니다.";
                                uploadDialog.basketNo2 = "배경 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                            } else if (ImageUtils.isProBook(dica.productCode)) {
                                uploadDialog.errorMessage += " 프로포토북 업로드에 실패 하였습니다.";
                                uploadDialog.basketNo2 = "배경 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                            } else {
                                uploadDialog.errorMessage += " 인화포토북 업로드에 실패 하였습니다.";
                                uploadDialog.basketNo2 = "배경 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                            }
                            return false;
                        }
                        String join6 = dica.pageLayouts.get(pageIndex).layoutFile;
                        if (!new File(MathHelper.concat(layoutDir4, join6)).exists()) {
                            uploadDialog.errorMessage = ImageUtils.getProductName(dica.productCode);
                            if (ImageUtils.isSimpleBook(dica.productCode)) {
                                uploadDialog.errorMessage += " 심플북 업로드에 실패 하였습니다.";
                                uploadDialog.basketNo2 = "레이아웃 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                            } else if (ImageUtils.isProBook(dica.productCode)) {
                                uploadDialog.errorMessage += " 프로포토북 업로드에 실패 하였습니다.";
                                uploadDialog.basketNo2 = "레이아웃 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                            } else {
                                uploadDialog.errorMessage += " 인화포토북 업로드에 실패 하였습니다.";
                                uploadDialog.basketNo2 = "레이아웃 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                            }
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += dica.getPhotos().size();
                } else if (type == 18) {
                    ActionItem item2 = item.getActionItem(session);
                    int validCount = 0;
                    // The same photo rule applies to goods, stickers, clear cards, photo cards and
                    // long stickers: a null entry counts as valid, and a failure closes
                    // session.database.
                    for (ImageItem image3 : item2.getPhotos()) {

                        if (image3 == null || image3.isValid()) {
                            validCount++;
                        } else {
                            session.database.close();
                            uploadDialog.errorMessage = CoverUtils.goodsTitle(item2.productType);
                            uploadDialog.errorMessage += CoverUtils.goodsSubtitle(item2.productType);
                            uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) item2.getPhotos().size();
                } else if (type == 21) {
                    StickerItem2 sticker = item.getSticker(session);
                    int validCount = 0;
                    for (ImageItem image4 : sticker.getPhotos()) {
                        if (image4 == null || image4.isValid()) {
                            validCount++;
                        } else {
                            session.database.close();
                            uploadDialog.errorMessage = CoverUtils.stickerTitle(sticker.productType);
                            uploadDialog.errorMessage += CoverUtils.stickerSubtitle(sticker.productType);
                            uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) sticker.getPhotos().size();
                } else if (type == 25) {
                    UploadPlan mask = item.getPlan(session);
                    int validCount = 0;
                    for (ImageItem image5 : mask.images) {
                        if (image5 == null || image5.isValid()) {
                            validCount++;
                        } else {
                            session.database.close();
                            uploadDialog.errorMessage = "투명포토카드 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) mask.images.size();
                } else if (type == 26) {
                    PhotoCardSet setVo = item.getPhotoCardSet(session);
                    int validCount = 0;
                    for (ImageItem image6 : setVo.images) {
                        if (image6 == null || image6.isValid()) {
                            validCount++;
                        } else {
                            session.database.close();
                            uploadDialog.errorMessage = "포토카드 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) setVo.images.size();
                } else if (type == 30) {
                    LongStickerData data = item.getLongSticker(session);
                    int validCount = 0;
                    for (ImageItem image7 : data.getPhotos()) {
                        if (image7 == null || image7.isValid()) {
                            validCount++;
                        } else {
                            session.database.close();
                            uploadDialog.errorMessage = "롱포토 스티커 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) data.getPhotos().size();
                } else if (type == 27) {
                    NameStickerItem sticker2 = item.getNameSticker(session);
                    int validCount = 0;
                    // Name stickers are checked by their text entries, not by photos. Here the
                    // failure path calls session.close() rather than closing the database field.
                    for (StickerText text : sticker2.stickers) {
                        if (text == null || text.isValid()) {
                            validCount++;
                        } else {
                            session.close();
                            uploadDialog.errorMessage = "네임스티커 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) sticker2.stickers.size();
                } else if (type == 11) {
                    // Kids books report a fixed "8x8" size in the failure title, whatever the
                    // product.
                    KidsGomItem gom = item.getKidsBook(session);
                    int validCount = 0;
                    for (PhotoItem coverPage : gom.photoList) {
                        if (coverPage == null || coverPage.isValid()) {
                            validCount++;
                        } else {
                            session.close();
                            int baseSize = CoverUtils.baseSize;
                            uploadDialog.errorMessage = "8x8";
                            uploadDialog.errorMessage += " 키즈북 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) gom.photoList.size();
                } else if (type == 8) {
                    MivaVexModel instaBook = item.getMivaVex(session);
                    int validCount = 0;
                    // From this branch on, entries are not null-checked before isValid() is
                    // called.
                    for (ImageItem image8 : instaBook.pageItems) {
                        if (image8.isValid()) {
                            validCount++;
                        } else {
                            session.close();
                            uploadDialog.errorMessage = instaBook.title + " ";
                            uploadDialog.errorMessage += ImageUtils.getProductName(instaBook.theme);
                            // Cover type "H" selects the first cover label; every other code
                            // selects the second.
                            if (ImageUtils.getCoverType(instaBook.theme).equals("H")) {
                                uploadDialog.errorMessage += " 소프트커버 업로드에 실패 하였습니다.";
                            } else {
                                uploadDialog.errorMessage += " 하드커버 업로드에 실패 하였습니다.";
                            }
                            uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) instaBook.pageItems.size();
                } else if (type == 2) {
                    // A simple frame is validated as a whole, so it always adds a fixed 2 steps (6
                    // with the flat 4), whatever its photo count.
                    if (session.loadPhoto(item.idx).fileExists()) {
                        uploadDialog.maxProgress += 1;
                        uploadDialog.maxProgress += 1;
                    } else {
                        HeightMapFiles files = item.getHeightMapFiles();
                        // frameStyle 0 selects the first label; any other value selects the
                        // mat-frame label.
                        uploadDialog.errorMessage = item.getFrameType() == 0 ? "일반액자" : "매트액자";
                        uploadDialog.errorMessage += " " + files.baseName + " " + files.variant;
                        uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                        uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n액자를 삭제하시고 새롭게 편집해주십시오.";
                        return false;
                    }
                } else if (type == 13) {
                    // The frame branches from here down do not close the session on failure.
                    product.PhotoFrameProduct book = session.getPhotoFrame(item.productIdx);
                    int validCount = 0;
                    for (ImageItem image9 : book.images) {
                        if (image9.isValid()) {
                            validCount++;
                        } else {
                            uploadDialog.errorMessage = ImageUtils.getFrameName(book.productCode) + " " + book.selectedItem.name;
                            uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n액자를 삭제하시고 새롭게 편집해주십시오.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) book.images.size();
                } else if (type == 20) {
                    AnimalBookInfo book2 = session.getCanvasFrame(item.productIdx);
                    int validCount = 0;
                    for (ImageItem image10 : book2.photos) {
                        if (image10.isValid()) {
                            validCount++;
                        } else {
                            uploadDialog.errorMessage = "캔버스액자" + " " + book2.title;
                            uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n액자를 삭제하시고 새롭게 편집해주십시오.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) book2.photos.size();
                } else if (type == 3) {
                    ArrayList<PageImage> list = session.loadPhotoPages(item.productIdx);
                    int validCount = 0;
                    for (PageImage pageImage : list) {
                        if (pageImage.isValid()) {
                            validCount++;
                        } else {
                            // Product option and case info are loaded only to build the failure
                            // title.
                            ProductOption option = item.getProductOption(uploadDialog.context);
                            CaseInfo caseInfo = item.getCaseInfo(uploadDialog.context);

                            uploadDialog.errorMessage = option.name + " > " + caseInfo.name;
                            uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n폰케이스를 삭제하시고 새롭게 편집해주십시오.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) list.size();
                } else if (type == 5) {
                    PrintSettings two = session.getPrintSettings(item.productIdx);
                    int validCount = 0;
                    for (ImageItem image11 : two.photos) {
                        if (image11.isValid()) {
                            validCount++;
                        } else {
                            String label = "";
                            String detail;
                            int printType = two.startPage;
                            // printType picks the product label and the size detail. A value
                            // outside 0 to 4 leaves both empty, so the title starts with just the
                            // separator.
                            if (printType == 0) {
                                detail = two.frameStyle.id;

                                label = "증명사진인화";
                            } else if (printType == 1) {
                                detail = two.frameStyle.name;
                                label = "지갑사진인화";
                            } else if (printType == 2) {
                                int sizeOption = two.endPage;
                                // An unmatched sizeOption keeps the label empty, so the detail
                                // starts with "/".
                                if (sizeOption == 0) {
                                    label = "오리지널";
                                } else if (sizeOption == 1) {
                                    label = "미디엄";
                                } else if (sizeOption == 2) {
                                    label = "와이드";
                                }
                                detail = label + "/" + two.frameStyle.name;
                                label = "폴라로이드사진인화";
                            } else if (printType == 3) {
                                int sizeOption = two.endPage;
                                if (sizeOption == 0) {
                                    label = "4x4";
                                } else if (sizeOption == 1) {
                                    label = "5x5";
                                } else if (sizeOption == 2) {
                                    label = "6x6";
                                } else if (sizeOption == 3) {
                                    label = "11x11";
                                } else if (sizeOption == 4) {
                                    label = "12x12";
                                }
                                detail = label + "/" + two.frameStyle.name;
                                label = "정사각형사진인화";
                            } else if (printType == 4) {
                                String sizeName = "오리지널";
                                int sizeOption = two.endPage;
                                // sizeOption 0 gives mini, 1 keeps the original default, 2 gives
                                // large, and any other value an empty size name.
                                if (sizeOption == 0) {
                                    sizeName = "미니";
                                } else if (sizeOption != 1) {
                                    sizeName = sizeOption == 2 ? "라지" : "";
                                }
                                detail = sizeName + "/" + two.frameStyle.name;
                                // The frame is appended only when both the frame code and the
                                // colour are non-empty. On this path item.price is raised by the
                                // frame price before the method returns false.
                                if (!two.textStyle.code.equals("") && !two.textStyle.label.equals("")) {
                                    double price = item.price;
                                    item.price = (int) (two.textStyle.score + price);
                                    detail = detail + "/" + two.textStyle.coverName + "액자";
                                }
                                label = "분할사진인화";
                            } else {
                                detail = "";
                            }
                            uploadDialog.errorMessage = ImageHelper.joinStrings(label, " > ", detail);
                            uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n상품을 삭제하시고 새롭게 편집해주십시오.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) two.photos.size();
                } else if (type == 6) {
                    BookState moguChup = session.getMetalFrame(item.productIdx);
                    int validCount = 0;
                    for (ImageItem image12 : moguChup.photos) {
                        if (image12.isValid()) {
                            validCount++;
                        } else {
                            uploadDialog.errorMessage = ImageHelper.joinStrings("메탈액자", " > ", moguChup.design.name);
                            uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n액자를 삭제하시고 새롭게 편집해주십시오.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) moguChup.photos.size();
                } else if (type == 7 || type == 17) {
                    // Types 7 and 17 share this photo-pack path. The theme layout is rebuilt here
                    // only so that its pages can be counted.
                    BookData2 data2 = session.getPhotoPack(item.productIdx);
                    // The theme adapter is opened and closed around a single lookup, so it is
                    // always closed before the layout is loaded.
                    PhotoPackThemeDbAdapter dbAdapter = new PhotoPackThemeDbAdapter(uploadDialog.context);
                    dbAdapter.open();
                    BookItem item3 = dbAdapter.loadItem(data2.themeId);
                    dbAdapter.close();
                    // The theme key is code, size and name joined with "^".
                    String themeKey = item3.code + "^" + item3.type + "^" + item3.sizeCode;
                    ImageResult result = new ImageLoader(uploadDialog.context, data2.title).loadTemplate(item3.path, themeKey, uploadDialog.context);
                    new ArrayList<>();
                    ArrayList<PageItem> album = new ArrayList<>();
                    ImageUtils.buildPages(result, item3, album, uploadDialog.context);
                    // Photo packs check only the photos. Unlike the other types, the album pages
                    // are not validated.
                    for (ImageItem photo : data2.photos) {
                        if (!photo.isValid()) {
                            uploadDialog.errorMessage = ImageHelper.joinStrings("포토팩", " > ", data2.title);
                            uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n포토팩을 삭제하시고 새롭게 편집해주십시오.";
                            return false;
                        }
                    }
                    // Photos are counted twice in two places and album pages twice, plus 1. With 2
                    // photos and 3 pages: 4 + 3 + 1 + 7 = 15, or 19 with the flat 4.
                    uploadDialog.maxProgress += (float) (data2.photos.size() * 2);
                    uploadDialog.maxProgress += (float) album.size();
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) (album.size() + data2.photos.size() * 2);
                } else if (type == 14) {
                    CouponBook book3 = session.getXbanner(item.productIdx);
                    int validCount = 0;
                    for (ImageItem image13 : book3.images) {
                        if (image13.isValid()) {
                            validCount++;
                        } else {
                            uploadDialog.errorMessage = "미니배너 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n미니배너를 삭제하시고 새롭게 편집해주십시오.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) book3.images.size();
                } else if (type == 19) {
                    // The four-cut, mug, tumbler and photo-button loaders also take the context;
                    // the others read from the session alone.
                    FourCutItem item4 = session.loadFourCut(item.productIdx, uploadDialog.context);
                    int validCount = 0;
                    for (ImageItem image14 : item4.photos) {
                        if (image14.isValid()) {
                            validCount++;
                        } else {
                            uploadDialog.errorMessage = "인생컷 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n인생컷을 삭제하시고 새롭게 편집해주십시오.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) item4.photos.size();
                } else if (type == 16) {
                    BookData data3 = session.getMugCup(item.productIdx, uploadDialog.context);
                    int validCount = 0;
                    for (ImageItem image15 : data3.elements) {
                        if (image15.isValid()) {
                            validCount++;
                        } else {
                            uploadDialog.errorMessage = "머그컵 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n머그컵을 삭제하시고 새롭게 편집해주십시오.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) data3.elements.size();
                } else if (type == 22) {
                    TumblerLayout tumblerLayout = session.getTumbler(item.productIdx, uploadDialog.context);
                    int validCount = 0;
                    for (ImageItem image16 : tumblerLayout.overlays) {
                        if (image16.isValid()) {
                            validCount++;
                        } else {
                            uploadDialog.errorMessage = "텀블러 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n텀블러를 삭제하시고 새롭게 편집해주십시오.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) tumblerLayout.overlays.size();
                } else if (type == 15) {
                    IxriTraLayout layout2 = session.getPhotoButton(item.productIdx, uploadDialog.context);
                    int validCount = 0;
                    for (ImageItem image17 : layout2.overlays) {
                        if (image17.isValid()) {
                            validCount++;
                        } else {
                            uploadDialog.errorMessage = "포토버튼 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n포토버튼을 삭제하시고 새롭게 편집해주십시오.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) layout2.overlays.size();
                } else if (type == 23) {
                    DesignData data4 = session.getBigPrint(item.productIdx);
                    int validCount = 0;
                    for (ImageItem image18 : data4.photos) {
                        if (image18.isValid()) {
                            validCount++;
                        } else {
                            uploadDialog.errorMessage = "대형출력 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n상품을 삭제하시고 새롭게 편집해주십시오.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) data4.photos.size();
                } else if (type == 24) {
                    common.AluminumFrame selection = session.getAluminum(item.productIdx);
                    int validCount = 0;
                    for (ImageItem image19 : selection.pageImages) {
                        if (image19.isValid()) {
                            validCount++;
                        } else {
                            uploadDialog.errorMessage = "알루미늄액자 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n액자를 삭제하시고 새롭게 편집해주십시오.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) selection.pageImages.size();
                } else if (type == 29) {
                    MaskInfo maskInfo = session.getMask(item.productIdx);
                    int validCount = 0;
                    for (ImageItem image20 : maskInfo.imageItems) {
                        if (image20.isValid()) {
                            validCount++;
                        } else {
                            uploadDialog.errorMessage = "마스크 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n마스크를 삭제하시고 새롭게 편집해주십시오.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) maskInfo.imageItems.size();
                } else if (type == 28) {
                    BasketInfo basketInfo = session.getDiagonal(item.productIdx);
                    int validCount = 0;
                    for (ImageItem image21 : basketInfo.images) {
                        if (image21.isValid()) {
                            validCount++;
                        } else {
                            uploadDialog.errorMessage = "원목사선액자 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n액자를 삭제하시고 새롭게 편집해주십시오.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) basketInfo.images.size();
                }
            } else {
                // Plain photo prints: each media file must pass FileUtils.isValidFile, and the
                // item adds 2 steps per file. Three files give 6, or 10 with the flat 4.
                int j = 0;
                for (MediaFile mediaFile : item.mediaFiles) {
                    if (FileUtils.exists(new File(mediaFile.filePath))) {
                        j++;
                    } else {
                        // Unlike the frame branches, this failure closes session.database before
                        // returning.
                        session.database.close();
                        uploadDialog.errorMessage = "사진인화 업로드에 실패 하였습니다.";
                        uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                        return false;
                    }
                }
                uploadDialog.maxProgress += j;
                uploadDialog.maxProgress += item.mediaFiles.size();
            }
        }
        // Reached only when every cart item passed its checks; maxProgress then holds the full
        // step total for the run.
        return true;
    }

    /**
     * Back is swallowed, so the dialog closes only through its own buttons or the abort paths.
     */
    public void onBackPressed() {
    }

    public void onCreate(Bundle s) {
        super.onCreate(s);
        // The feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Color 0 is fully transparent, so only the layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.dlg_upload);
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.txtContent)).setText("업로드를 진행 중입니다.");
        findViewById(R.id.btnConfirm).setVisibility(View.GONE);
        findViewById(R.id.btnRetry).setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        findViewById(R.id.btnConfirm).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View p1) {
                finished = true;
                // Only switches the cart database to write-ahead logging; no rows change on
                // confirm.
                SQLiteOpenHelper localSQLiteOpenHelper = new UploadSession.CartDbHelper(getContext());
                SQLiteDatabase mDB = localSQLiteOpenHelper.getWritableDatabase();
                mDB.enableWriteAheadLogging();
                localSQLiteOpenHelper.close();
                dismiss();
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View p1) {
                // The task is cancelled before the rows are rewritten. Each update targets the
                // rows whose idx equals the item's idx.
                uploadTask.cancel(true);

                Context context = UploadDialog.this.context;
                SQLiteOpenHelper localSQLiteOpenHelper = new UploadSession.CartDbHelper(context);
                SQLiteDatabase mDB = localSQLiteOpenHelper.getWritableDatabase();
                mDB.enableWriteAheadLogging();
                for (int i = 0; i < settings.items.size(); i++) {
                    CartItem2 item = settings.items.get(i);

                    ContentValues localContentValues2 = new ContentValues();
                    localContentValues2.put("status", 0);

                    mDB.update("CART_INFO", localContentValues2, "idx=" + item.idx, null);
                }

                localSQLiteOpenHelper.close();

                dismiss();
            }
        });

        findViewById(R.id.btnRetry).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View p1) {
                ((TextView) findViewById(R.id.txtContent)).setText("업로드를 진행 중입니다.");
                findViewById(R.id.btnRetry).setVisibility(View.GONE);
                // Builds a new task each time, because an AsyncTask instance can be executed only
                // once.
                startUpload();
            }
        });

        // Same rollback as Cancel, but also sets failed before dismissing.
        findViewById(R.id.btnEdit).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View p1) {
                uploadTask.cancel(true);

                Context context = UploadDialog.this.context;
                SQLiteOpenHelper localSQLiteOpenHelper = new UploadSession.CartDbHelper(context);
                SQLiteDatabase mDB = localSQLiteOpenHelper.getWritableDatabase();
                mDB.enableWriteAheadLogging();
                for (int i = 0; i < settings.items.size(); i++) {
                    CartItem2 item = settings.items.get(i);

                    ContentValues localContentValues2 = new ContentValues();
                    localContentValues2.put("status", 0);

                    mDB.update("CART_INFO", localContentValues2, "idx=" + item.idx, null);
                }

                localSQLiteOpenHelper.close();

                failed = true;
                dismiss();
            }
        });

        // The upload starts before the callback field is assigned. The task gets its own
        // UploadCallback, not this field.
        startUpload();

        callback = new LoadingDialog(context);
    }

    public final void startUpload() {
        uploadTask = new UploadTask(new UploadCallback(this));

        uploadTask.execute();
    }

    /**
     * Static accessors taking the dialog as an argument. Each reads or writes one public field
     * with no checks.
     */
    public static String getMode(UploadDialog d) {
        return d.uploadMode;
    }

    public static String getTicket(UploadDialog d) {
        return d.response;
    }

    public static int getCategory(UploadDialog d) {
        return d.itemType;
    }

    public static Handler getMessageHandler(UploadDialog d) {
        return d.handler;
    }

    public static float getProgress(UploadDialog d) {
        return d.progress;
    }

    public static float getMaxProgress(UploadDialog d) {
        return d.maxProgress;
    }

    public static void setMode(UploadDialog d, String s) {
        d.uploadMode = s;
    }

    public static void setTicket(UploadDialog d, String s) {
        d.response = s;
    }

    public static void setCategory(UploadDialog d, int i) {
        d.itemType = i;
    }

    public static void setProgress(UploadDialog d, float f) {
        d.progress = f;
    }

    public static void setMaxProgress(UploadDialog d, float f) {
        d.maxProgress = f;
    }

    // True when the string holds at least one non-whitespace code point.
    public static boolean isNotBlank(UploadDialog d, String str) {
        if (str != null) {
            int length = str.length();
            int i = 0;
            while (i < length) {
                int codePointAt = str.codePointAt(i);
                if (!Character.isWhitespace(codePointAt)) {
                    return true;
                }
                i += Character.charCount(codePointAt);
            }
        }
        return false;
    }

    // Reports an upload error to the server and tells the handler what to show:
    // 0 = error dialog, 1 = no network, 2 = connection failure.
    public static void reportError(UploadDialog uploadDialog, int category, String mode, String userId, String basketNo, String errorMessage, String imageInfo) {
        if (!uploadDialog.uploadTask.isCancelled()) {
            if (!uploadDialog.uploadTask.hasError) {
                String productName;
                int messageWhat = 1;
                if (FileDownloader.isNetworkAvailable(uploadDialog.context)) {
                    // errorMessage must be non-null. It is lowercased here once, and the later
                    // toLowerCase calls do not change it.
                    String lowerCase = errorMessage.toString().toLowerCase();
                    boolean z = false;
                    if (!lowerCase.toLowerCase().contains("jsonexception")) {
                        if (!lowerCase.toLowerCase().contains("unknownhost")) {
                            if (lowerCase.toLowerCase().contains("connectexception")) {
                                z = true;
                            }
                        } else {
                            z = true;
                        }
                    } else {
                        z = true;
                    }
                    messageWhat = 2;
                    if (!z) {
                        // Maps the numeric category to a product label for the report. Categories
                        // 2 and 13 share a label, and any code not listed gives an empty label.
                        if (category == 0) {
                            productName = "사진인화";
                        } else if (category == 12) {
                            productName = "포토북";
                        } else if (category == 9) {
                            productName = "포토달력";
                        } else if (category == 10) {
                            productName = "인화포토북";
                        } else if (category == 18) {
                            productName = "출력상품";
                        } else {
                            if (category == 21) {
                                productName = "스티커상품";
                            } else {
                                if (category == 25) {
                                    productName = "투명포토카드";
                                } else {
                                    if (category == 27) {
                                        productName = "네임스티커";
                                    } else {
                                        if (category == 11) {
                                            productName = "키즈곰곰북";
                                        } else {
                                            if (category == 8) {
                                                productName = "인스타북";
                                            } else {
                                                if (category == 2 || category == 13) {
                                                    productName = "액자";
                                                } else {
                                                    if (category == 20) {
                                                        productName = "캔버스 액자";
                                                    } else {
                                                        if (category == 23) {
                                                            productName = "대형출력";
                                                        } else {
                                                            if (category == 24) {
                                                                productName = "알루미늄 액자";
                                                            } else {
                                                                if (category == 29) {
                                                                    productName = "마스크";
                                                                } else {
                                                                    if (category == 28) {
                                                                        productName = "원목사선 액자";
                                                                    } else {
                                                                        if (category == 3) {
                                                                            productName = "폰케이스";
                                                                        } else {
                                                                            if (category == 5) {
                                                                                productName = "사진인화 상품";
                                                                            } else {
                                                                                if (category == 6) {
                                                                                    productName = "메탈액자";
                                                                                } else {
                                                                                    if (category == 7) {
                                                                                        productName = "포토팩";
                                                                                    } else {
                                                                                        if (category == 17) {
                                                                                            productName = "아이챌린지 포토팩";
                                                                                        } else {
                                                                                            if (category == 14) {
                                                                                                productName = "미니배너";
                                                                                            } else {
                                                                                                if (category == 19) {
                                                                                                    productName = "인생컷";
                                                                                                } else {
                                                                                                    if (category == 16) {
                                                                                                        productName = "포토머그컵";
                                                                                                    } else {
                                                                                                        if (category == 22) {
                                                                                                            productName = "텀블러";
                                                                                                        } else {
                                                                                                            if (category == 15) {
                                                                                                                productName = "포토버튼";
                                                                                                            } else {
                                                                                                                if (category == 30) {
                                                                                                                    productName = "롱포토 스티커";
                                                                                                                } else {
                                                                                                                    productName = "";
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        String message = productName + "\n mode: " + mode + "\n userId: " + userId + "\n basket:" + basketNo + "\n\n다음 이미지에 문제가 있습니다.\n" + imageInfo + "\n";
                        if (mode == "app_resource_check") {
                            message = imageInfo + "\n\n";
                        }
                        message = message + errorMessage;
                        try {
                            String errorPrefix = errorMessage.equals("") ? "" : errorMessage;

                            // Keys missing from the prefs still produce their parameters with
                            // empty values. For example, with nothing stored the result is
                            // "&sns_site=&sns_id=&sns_key=&ver=" followed by rootPath.
                            SharedPreferences your_prefs = uploadDialog.context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                            String sns_site = "&sns_site=" + your_prefs.getString("user_sns_site", "");
                            String user_sns_id = "&sns_id=" + your_prefs.getString("user_sns_id", "");
                            String sns_key = "&sns_key=" + your_prefs.getString("user_sns_key", "");
                            String sns_login_Info = sns_site + user_sns_id + sns_key + "&ver=" + StoragePaths.rootPath;

                            FileDownloader.setContext(uploadDialog.context);
                            // The same mode, user id, basket and bookInfo go both into the query
                            // string and into the form pairs below.
                            String warnUrl = String.format("https://app100.photo-service.example//api/error.class.asp?mode=%s&user_id=%s%s&basket_no=%s&order_no=%s", new Object[]{mode, userId, sns_login_Info, basketNo, uploadDialog.bookInfo});

                            ArrayList pairs = new ArrayList<>();
                            pairs.add(new ApiParam("mode", mode));
                            pairs.add(new ApiParam("user_id", userId));
                            pairs.add(new ApiParam("basket_no", basketNo));
                            pairs.add(new ApiParam("order_no", uploadDialog.bookInfo));
                            // The msg field joins the error text, product label and image info
                            // with single spaces.
                            pairs.add(new ApiParam("msg", errorPrefix + " " + productName + " " + imageInfo));
                            FileDownloader.postRequest(uploadDialog.context, warnUrl, pairs);
                        } catch (Exception e) {

                        }
                        // The handler reads obj as a String[2] of {message, basketNo}, in that
                        // order. arg1 carries the category but is not read by the handler's what 0
                        // branch.
                        Message obtainMessage = new Message();
                        obtainMessage.what = 0;
                        obtainMessage.arg1 = category;
                        String[] objectArr = new String[2];

                        objectArr[0] = message;
                        objectArr[1] = basketNo;
                        obtainMessage.obj = objectArr;
                        uploadDialog.handler.sendMessage(obtainMessage);
                        return;
                    }
                }
                uploadDialog.handler.sendEmptyMessage(messageWhat);
            }
        }
    }

    /**
     * Returns null to mean "abort". Timeouts and ServerException are rethrown for the caller to handle. Any
     * other IOException posts what 2, which shows the network retry dialog, and then falls through
     * with a null response. A null result from cm.execute takes the same path: the task is cancelled and
     * every item in settings.items gets status 0 again. Callers must stop when they get null.
     */
    public HttpResponse2 executeRequest(WebClient cm, HttpRequest2 request2) throws IOException {
        HttpResponse2 response2 = null;
        try {
            response2 = cm.execute(request2);
        } catch (IOException ex) {
            if ((ex instanceof SocketTimeoutException) || (ex instanceof ServerException)) {
                throw ex;
            } else {
                this.handler.sendEmptyMessage(2);
            }
        }
        if (response2 == null) {
            this.uploadTask.cancel(true);
            SQLiteOpenHelper localSQLiteOpenHelper = new UploadSession.CartDbHelper(this.context);
            SQLiteDatabase mDB = localSQLiteOpenHelper.getWritableDatabase();
            mDB.enableWriteAheadLogging();
            for (int i = 0; i < this.settings.items.size(); i++) {
                CartItem2 item = this.settings.items.get(i);

                ContentValues localContentValues2 = new ContentValues();
                localContentValues2.put("status", Integer.valueOf(0));

                mDB.update("CART_INFO", localContentValues2, "idx=" + item.idx, null);
            }

            localSQLiteOpenHelper.close();

            return null;
        }
        return response2;
    }

    /**
     * A null putResponse takes the same abort path as executeRequest: cancel, reset each item's
     * status to 0, then also dismiss this dialog. A non-null response is returned unchanged.
     */
    public final PutResponse rollbackCart(PutResponse putResponse) {
        if (putResponse == null) {
            this.uploadTask.cancel(true);
            SQLiteOpenHelper localSQLiteOpenHelper = new UploadSession.CartDbHelper(this.context);
            SQLiteDatabase mDB = localSQLiteOpenHelper.getWritableDatabase();
            mDB.enableWriteAheadLogging();
            for (int i = 0; i < this.settings.items.size(); i++) {
                CartItem2 item = this.settings.items.get(i);

                ContentValues localContentValues2 = new ContentValues();
                localContentValues2.put("status", Integer.valueOf(0));

                mDB.update("CART_INFO", localContentValues2, "idx=" + item.idx, null);
            }

            localSQLiteOpenHelper.close();

            dismiss();
            return null;
        }
        return putResponse;
    }

    /**
     * The parent dismiss runs first, then the task is cancelled and cleared. A second call skips
     * the cancel because the field is already null.
     */
    public void dismiss() {
        super.dismiss();

        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
    }

    /**
     * The handler is built before context is assigned. Its callback reads context only when a
     * message arrives, so the assignment at the end is enough as long as nothing is sent from
     * inside the constructor. Handler(Callback) binds to the calling thread's Looper, so the
     * dialog must be constructed on a Looper thread. context must be an Activity; otherwise the
     * cast fails and the catch block only prints it.
     */
    public UploadDialog(Context ctx) {
        super(ctx);

        new BookModel();
        handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {

                try {
                    // Messages arriving after the activity starts finishing are dropped, so no
                    // dialog is shown on a closing window.
                    if (!((Activity) context).isFinishing()) {

                        // what 1 shows a toast, what 0 shows the error card dialog, and what 2
                        // shows a dialog with a retry listener. Any other value is ignored.
                        if (msg.what != 1) {
                            if (msg.what != 0) {
                                if (msg.what == 2) {
                                    new MessageDialog(context, "네트워크상태가 원활하지 못합니다.\n인터넷 연결 상태를 확인 후 다시 시도해 주세요", new RetryListener(UploadDialog.this)).show();
                                }
                                return true;
                            }

                            String[] strs = (String[]) msg.obj;
                            String description = strs[0];
                            basketNo = strs[1];

                            // Only one CardUploader is shown at a time. A later what 0 message
                            // that arrives while it is showing is dropped, although basketNo has
                            // already been overwritten by then.
                            if ((backgroundStore == null) || !backgroundStore.isShowing()) {
                                backgroundStore = new ConfirmDialog(context, description);
                                backgroundStore.show();

                                backgroundStore.setOnDismissListener(
                                        new OnDismissListener() {
                                            public void onDismiss(DialogInterface p1) {
                                                // An AssetSyncTask runs only when the user confirmed
                                                // the card. In both cases the reference is cleared
                                                // and this dialog closes.
                                                if (((ConfirmDialog) p1).confirmed) {
                                                    new AssetSyncTask(basketNo, bookInfo).execute();
                                                }
                                                backgroundStore = null;
                                                dismiss();
                                            }
                                        }
                                );
                            }
                            return true;
                        }

                        Toast.makeText(context, "네트워크상태가 원활하지 못합니다.\n인터넷 연결 상태를 확인 후 다시 시도해 주세요", Toast.LENGTH_LONG).show();

                        return true;
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }

        });

        this.context = ctx;
    }

    /**
     * Linear scan with equals; an empty list gives false.
     */
    public boolean containsString(ArrayList<String> arrayList, String str) {
        boolean containsValue = false;
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).equals(str)) {
                containsValue = true;
                break;
            }
        }
        return containsValue;
    }

    /**
     * Copies selected EXIF tags from source to target and rewrites the target file. Tags absent
     * from the source leave the target's value alone. The three date tags are copied together, but
     * only when TAG_DATETIME is present. Any exception, including an unreadable or unsupported
     * file, is printed and swallowed, leaving the target unchanged.
     */
    public final void copyExifAttributes(String sourcePath, String targetPath) {
        try {
            ExifInterface sourceExif = new ExifInterface(sourcePath);
            ExifInterface targetExif = new ExifInterface(targetPath);

            String orientation = sourceExif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (orientation != null) {
                targetExif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            }
            String date = sourceExif.getAttribute(ExifInterface.TAG_DATETIME);
            String date2 = sourceExif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
            String date3 = sourceExif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (date != null) {
                targetExif.setAttribute(ExifInterface.TAG_DATETIME, date);
                targetExif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, date2);
                targetExif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date3);
            }

            String make = sourceExif.getAttribute(ExifInterface.TAG_MAKE);
            if (make != null) {
                targetExif.setAttribute(ExifInterface.TAG_MAKE, make);
            }

            String model = sourceExif.getAttribute(ExifInterface.TAG_MODEL);
            if (model != null) {
                targetExif.setAttribute(ExifInterface.TAG_MODEL, model);
            }

            String xResolution = sourceExif.getAttribute(ExifInterface.TAG_X_RESOLUTION);
            if (xResolution != null) {
                targetExif.setAttribute(ExifInterface.TAG_X_RESOLUTION, xResolution);
            }

            String yResolution = sourceExif.getAttribute(ExifInterface.TAG_Y_RESOLUTION);
            if (yResolution != null) {
                targetExif.setAttribute(ExifInterface.TAG_Y_RESOLUTION, yResolution);
            }

            String software = sourceExif.getAttribute(ExifInterface.TAG_SOFTWARE);
            if (software != null) {
                targetExif.setAttribute(ExifInterface.TAG_SOFTWARE, software);
            }

            String component = sourceExif.getAttribute(ExifInterface.TAG_Y_CB_CR_POSITIONING);
            if (component != null) {
                targetExif.setAttribute(ExifInterface.TAG_Y_CB_CR_POSITIONING, component);
            }

            // This copies the resolution unit, whatever the variable is called.
            String compression = sourceExif.getAttribute(ExifInterface.TAG_RESOLUTION_UNIT);
            if (compression != null) {
                targetExif.setAttribute(ExifInterface.TAG_RESOLUTION_UNIT, compression);
            }

            targetExif.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Upload worker. reportError reads hasError to suppress reports. progressHandler is bound to
     * the thread that constructs the task.
     */
    public class UploadTask extends AsyncTask<Void, Void, Void> {

        public ProgressListener callback;

        public String currentFile = "";

        public boolean hasError = false;

        public boolean isError = false;

        public String message = "";
        public boolean done = false;
        public ExportJob job;

        /**
         * Runs on the thread that created the task. what 1 copies maxProgress into the bar, and
         * what 0 updates the bar and the percent text. Progress is clamped to maxProgress first.
         * For example, progress 30 of 120 shows "25%". With maxProgress 0, progress is clamped to
         * 0, 0/0 is NaN, and (int) NaN gives "0%".
         */
        public final Handler progressHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(final Message msg) {
                if (msg.what == 1) {
                    progressBar.setMax((int) maxProgress);
                } else if (msg.what == 0) {
                    if (progress > maxProgress) {
                        progress = maxProgress;
                    }
                    String[] ss = (String[]) msg.obj;
                    String reason = ss[0];
                    // obj must be a String[2]. Its second element overwrites the dialog's
                    // basketNo.
                    basketNo = ss[1];
                    progressBar.setProgress((int) progress);
                    float percent = progress / maxProgress * 100.0f;
                    TextView txtPercentValue = (TextView) findViewById(R.id.txtPercentValue);
                    txtPercentValue.setText(new StringBuilder().append((int) percent).append("%").toString());
                }
                return true;
            }
        });

        UploadTask(ProgressListener callback) {
            this.callback = callback;
        }

        public final int uploadImages(UploadSession model, CartItem2 item, String appVersionCode, String itemName) throws IOException, JSONException {
            BookState book = model.getMetalFrame(item.productIdx);

            StringBuilder param = UrlBuilder.concat(UploadUrl.begin(context,
                    "https://app100.ixritra.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
                    .append(item.serverNo).toString(), "&book_type=");
            String url = MathHelper.concat(SqlHelper.appendRecordInfo(item, context, param), appVersionCode);
            WebClient httpClient = new WebClient();
            final HttpRequest2 request = new HttpRequest2(url);

            UploadRequestBody multipartRequest = new UploadRequestBody(2, request, true, new LayoutHelper(this, model));
            multipartRequest.addPart("user_id", new StringPart(userId));
            multipartRequest.addPart("basket_no", new StringPart(item.basketNo));

            ImageItem bookPages = null;
            for (int j = 0; j < book.photos.size(); j++) {

                // Numbering starts at 1 here. With itemName "a" and 12 pages the files are
                // a01_preview.jpg to a12_preview.jpg, while the sticker and output-page paths
                // start at a00. currentFile keeps the last name, so error reports point at the
                // file in progress.
                currentFile = String.format("%s%02d_preview.jpg", itemName, j + 1);
                bookPages = book.photos.get(j);

                try {
                    // A page whose bitmap cannot be loaded stops the whole upload. The database is
                    // closed, state is reset and nothing is sent.
                    Bitmap scaled = bookPages.loadBitmap();
                    if (scaled == null) {
                        model.database.close();
                        resetUploadState();
                        return 1;
                    }

                    FileDownloader.saveBitmap(scaled, currentFile, Bitmap.CompressFormat.JPEG);
                    scaled.recycle();

                } catch (OutOfMemoryError e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, "OutOfMemoryError.", currentFile);
                    model.database.close();
                    resetUploadState();
                    return 1;
                } catch (Exception e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, "Exception Error.", currentFile);
                    model.database.close();
                    resetUploadState();
                    return 1;
                }

                FileRegistry.addFileEntry(new File(currentFile), multipartRequest, "preview");
            }

            // Every preview part is added above before the body is attached, so all pages go in
            // one request.
            request.body = multipartRequest;
            HttpResponse2 httpResponse2 = UploadDialog.this.executeRequest(httpClient, request);
            // In this method a cancel after sending returns 1, the same code as a failure, not 3.
            if (this.isCancelled()) {
                return 1;
            }

            HttpResponse httpResponse = httpResponse2.getResponse();
            if (httpResponse == null) {
                model.database.close();
                resetUploadState();
                return 1;
            } else {
                // The body is decoded as EUC-KR. Another charset would garble non-ASCII text in
                // the response and in the reports that quote it.
                response = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
                JSONObject json = new JSONObject(response);
                // getString throws JSONException when "result" is missing, and that propagates out
                // of the method. Any value other than "success" counts as a failure.
                String result = json.getString("result");
                if (!result.equals("success")) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, response, currentFile);
                    resetUploadState();
                    return 1;
                }
            }

            // Progress adds one unit per page. A 10-page book adds 10 here and 1 more after the
            // delegate succeeds, 11 in all.
            progress = progress + book.photos.size();
            publishProgress(new Void[0]);

            // These fields record the delegate stage on the dialog before its request is built,
            // and the error reports below pass uploadMode.
            uploadMode = "app_upload_delegate_img";
            itemType = item.type;
            StringBuilder urlBuilder = UrlBuilder.concat(UploadUrl.begin(context,
                    "https://app100.ixritra.example//api/upload.class.asp?mode=app_upload_delegate_img", "&server_no=")
                    .append(item.serverNo).toString(), "&book_type=");
            url = MathHelper.concat(SqlHelper.appendRecordInfo(item, context, urlBuilder), appVersionCode);

            WebClient httpClient2 = FileDownloader.createHttpClient();

            final HttpRequest2 request2 = new HttpRequest2(url);
            UploadRequestBody multipartRequest2 = new UploadRequestBody(2, request2, true, new LayoutHelper(this, model));
            multipartRequest2.addPart("user_id", new StringPart(userId));
            multipartRequest2.addPart("basket_no", new StringPart(item.basketNo));

            // The delegate file path comes from item.bookId, and the file is attached without
            // checking that it exists.
            File file = new File(String.format("%s", ImageUtils.getDelegatePath(item.productIdx)));
            currentFile = String.format("%s", ImageUtils.getDelegatePath(item.productIdx));

            multipartRequest2.addPart("delegate", new FilePart(file, MediaTypes.IMAGE_JPEG, "delegate_img.jpg"));

            request2.body = multipartRequest2;

            httpResponse2 = UploadDialog.this.executeRequest(httpClient2, request2);
            if (this.isCancelled()) {
                return 1;
            }

            httpResponse = httpResponse2.getResponse();
            // A null response is reported here and then falls through to resetUploadState and
            // return 1 below.
            if (httpResponse == null) {
                reportError(UploadDialog.this, item.type, uploadMode, userId,
                        item.basketNo, "원본파일을 찾을수 없습니다. 수정건을 눌러 재 편집후 이용 바랍니다.", "대표이미지 업로드에 실패하였습니다.");
            } else {
                response = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
                JSONObject json = new JSONObject(response);
                String result = json.getString("result");
                if (result.equals("success")) {
                    progress = progress + 1;
                    publishProgress(new Void[0]);
                    return 2;
                } else {
                    reportError(UploadDialog.this, item.type, uploadMode, userId, item.basketNo, response, currentFile);
                }
            }

            resetUploadState();
            return 1;
        }

        public final int uploadPreviewAndDelegate(UploadSession model, CartItem2 item, String appVersionCode, String itemName) throws IOException, JSONException {
            // Only the first preview, itemName01_preview.jpg, is sent, and it is read from disk as
            // it is. This method does not render it, so the file must already exist at that path.
            String previewName = String.format("%s%02d_preview.jpg", itemName, 1);
            StringBuilder param = UrlBuilder.concat(UploadUrl.begin(context,
                    "https://app100.ixritra.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
                    .append(item.serverNo).toString(), "&book_type=");
            String url = MathHelper.concat(SqlHelper.appendRecordInfo(item, context, param), appVersionCode);
            WebClient httpClient = FileDownloader.createHttpClient();
            final HttpRequest2 request = new HttpRequest2(url);

            UploadRequestBody multipartRequest = new UploadRequestBody(2, request, true, new LayoutHelper(this, model));

            multipartRequest.addPart("user_id", new StringPart(userId));
            multipartRequest.addPart("basket_no", new StringPart(item.basketNo));

            File file = new File(previewName);
            FileRegistry.addFileEntry(file, multipartRequest, "preview");

            request.body = multipartRequest;

            HttpResponse2 httpResponse2 = UploadDialog.this.executeRequest(httpClient, request);
            if (this.isCancelled()) {
                return 1;
            }

            HttpResponse httpResponse = httpResponse2.getResponse();
            if (httpResponse == null) {
                model.database.close();
                resetUploadState();
                return 1;
            } else {
                response = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
                JSONObject json = new JSONObject(response);
                String result = json.getString("result");
                if (!result.equals("success")) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, response, currentFile);
                    resetUploadState();
                    return 1;
                }
            }

            progress = progress + 1;
            publishProgress(new Void[0]);

            uploadMode = "app_upload_delegate_img";
            itemType = item.type;
            StringBuilder urlBuilder = UrlBuilder.concat(UploadUrl.begin(context,
                    "https://app100.ixritra.example//api/upload.class.asp?mode=app_upload_delegate_img", "&server_no=")
                    .append(item.serverNo).toString(), "&book_type=");
            url = MathHelper.concat(SqlHelper.appendRecordInfo(item, context, urlBuilder), appVersionCode);

            WebClient httpClient2 = FileDownloader.createHttpClient();

            final HttpRequest2 request2 = new HttpRequest2(url);
            UploadRequestBody multipartRequest2 = new UploadRequestBody(2, request2, true, new LayoutHelper(this, model));
            multipartRequest2.addPart("user_id", new StringPart(userId));
            multipartRequest2.addPart("basket_no", new StringPart(item.basketNo));

            // The card delegate path is used here, built from item.bookId and attached without an
            // existence check.
            file = new File(String.format("%s", ImageUtils.getCardDelegatePath(item.productIdx)));
            currentFile = String.format("%s", ImageUtils.getCardDelegatePath(item.productIdx));

            multipartRequest2.addPart("delegate", new FilePart(file, MediaTypes.IMAGE_JPEG, "delegate_img.jpg"));


            request2.body = multipartRequest2;

            httpResponse2 = UploadDialog.this.executeRequest(httpClient2, request2);
            if (this.isCancelled()) {
                return 1;
            }

            httpResponse = httpResponse2.getResponse();
            if (httpResponse == null) {
                reportError(UploadDialog.this, item.type, uploadMode, userId,
                        item.basketNo, "원본파일을 찾을수 없습니다. 수정건을 눌러 재 편집후 이용 바랍니다.", "대표이미지 업로드에 실패하였습니다.");
            } else {
                response = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
                JSONObject json = new JSONObject(response);
                String result = json.getString("result");
                if (result.equals("success")) {
                    progress = progress + 1;
                    publishProgress(new Void[0]);
                    return 2;
                } else {
                    reportError(UploadDialog.this, item.type, uploadMode, userId, item.basketNo, response, currentFile);
                }
            }

            resetUploadState();
            return 1;
        }

        public final int uploadStickerImages(UploadSession model, CartItem2 item, String appVersionCode, String itemName) throws IOException,
                JSONException {
            try {
                NameStickerItem book = item.getNameSticker(model);
                String url = FilePathHelper.getPreviewUploadUrl(context, item, appVersionCode);
                WebClient httpClient = FileDownloader.createHttpClient();
                HttpRequest2 request = new HttpRequest2(url);

                MultipartRequest multipartRequest = new UploadRequestBody(2, request, true, new LayoutHelper(this, model));
                multipartRequest.addPart("user_id", new StringPart(userId));
                multipartRequest.addPart("basket_no", new StringPart(item.basketNo));
                StickerText dailyBook = null;
                // A cancel seen before a sticker is copied breaks out of the loop, but the request
                // built so far is still sent. The cancel check after executeRequest then returns
                // 3.
                for (int j = 0; j < book.stickers.size(); j++) {

                    if (this.isCancelled()) {
                        model.database.close();
                        break;
                    }

                    dailyBook = book.stickers.get(j);
                    String imagePath = String.format("%s%02d_preview.jpg", itemName, j);
                    currentFile = imagePath;

                    String fileName = StoragePaths.stickerRootDir + dailyBook.fileName;

                    int res = ImageUtils.imageSize;
                    File mFile = new File(fileName);

                    File previewFile = new File(imagePath);
                    // mkdirs creates the preview folder on first use. The FileOutputStream below
                    // truncates an existing file, so bytes from an earlier copy do not survive.
                    if (!previewFile.getParentFile().exists()) {
                        previewFile.getParentFile().mkdirs();
                    }

                    if (!previewFile.exists()) {
                        previewFile.createNewFile();
                    }

                    // copy the sticker image to the preview path
                    FileChannel fic = null;
                    FileChannel foc = null;
                    try {
                        fic = new FileInputStream(mFile).getChannel();
                        foc = new FileOutputStream(previewFile).getChannel();
                        // The whole source is copied from position 0. A missing sticker file makes
                        // FileInputStream throw FileNotFoundException, which the outer catch
                        // rethrows.
                        foc.transferFrom(fic, 0, fic.size());
                    } finally {
                        if (fic != null)
                            fic.close();

                        if (foc != null)
                            foc.close();

                    }


                    if (this.isCancelled()) {
                        model.database.close();
                        resetUploadState();
                        return 3;
                    }


                    File file = new File(imagePath);
                    multipartRequest.addPart("preview", new FilePart(file));

                }

                request.body = multipartRequest;
                HttpResponse2 httpResponse2 = UploadDialog.this.executeRequest(httpClient, request);
                if (this.isCancelled()) {
                    return 3;
                }

                HttpResponse httpResponse = httpResponse2.getResponse();
                if (httpResponse == null) {
                    model.database.close();
                    resetUploadState();
                    return 1;
                } else {
                    response = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
                    JSONObject json = new JSONObject(response);
                    String result = json.getString("result");
                    if (!result.equals("success")) {
                        reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, response, currentFile);
                        resetUploadState();
                        return 1;
                    }
                }

                // The whole sticker batch counts as 2 units, whatever the number of stickers.
                progress = progress + 2.0f;
                publishProgress(new Void[0]);

                if (this.isCancelled()) {
                    model.database.close();
                    return 3;
                }

                int prop = 1024;
                Bitmap bitmap = FileDownloader.decodeBitmap(String.format("%s%s.png", StoragePaths.stickerPrefixDir, String.valueOf(book.id)), prop);

                if (bitmap == null) {
                    Context ctx = context;
                    int res = ImageUtils.imageSize;
                    // The fallback decodes the full image at book.imagePath without scaling. If
                    // that also yields null, the delegate upload is skipped and 2 is still
                    // returned.
                    bitmap = BitmapFactory.decodeFile(book.imagePath);
                }

                if (bitmap != null) {

                    String delegateImg = String.format("%sdelegate_img.jpg", itemName);


                    File delegate = new File(delegateImg);
                    FileOutputStream aFileOutputStream =
                            new FileOutputStream(delegate);

                    // The bytes are PNG at quality 100 although the name ends in .jpg.
                    // Bitmap.compress ignores quality for PNG, which is lossless.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, aFileOutputStream);
                    aFileOutputStream.flush();
                    aFileOutputStream.close();
                    bitmap.recycle();

                    if (this.isCancelled()) {
                        model.database.close();
                        return 3;
                    }

                    // A failed delegate upload returns 1 even though the previews were already
                    // accepted.
                    if (!uploadDelegateImage(item, appVersionCode, delegate))
                        return 1;

                    return 2;

                }

                return 2;
            } catch (Throwable exception) {
                // Throwing the result of rethrow lets the compiler see that the method never falls
                // through after the catch.
                throw sneakyThrow(exception);
            }
        }

        public final int uploadDelegateOnly(UploadSession model, CartItem2 item, String appVersionCode) throws IOException, JSONException {
            product.PhotoFrameProduct album = item.getPhotoFrame(model);

            FileDownloader.setContext(UploadDialog.this.getContext());

            String url = MathHelper.concat(UrlBuilder.concat(
                    "https://app100.ixritra.example//api/upload.class.asp?mode=app_upload_delegate_img&server_no="
                            + item.serverNo, "&book_type=").append(ProductCodes.bookType(album.productCode)).toString(), appVersionCode);
            WebClient httpClient2 = FileDownloader.createHttpClient();

            final HttpRequest2 httpRequest2 = new HttpRequest2(url);

            MultipartRequest multipartRequest = new UploadRequestBody(2, httpRequest2, true, new LayoutHelper(this, model));
            multipartRequest.addPart("user_id", new StringPart(userId));
            multipartRequest.addPart("basket_no", new StringPart(item.basketNo));

            // The album delegate path comes from item.bookId and is attached without an existence
            // check.
            File file = new File(ImageUtils.getAlbumDelegatePath(item.productIdx));

            multipartRequest.addPart("delegate", new FilePart(file, MediaTypes.IMAGE_JPEG, "delegate_img.jpg"));

            httpRequest2.body = multipartRequest;

            HttpResponse2 httpResponse2 = UploadDialog.this.executeRequest(httpClient2, httpRequest2);
            if (this.isCancelled()) {
                return 1;
            }

            HttpResponse httpResponse = httpResponse2.getResponse();
            if (httpResponse == null) {
                reportError(UploadDialog.this, item.type, "app_upload_delegate_img", userId,
                        item.basketNo, "resEntity is null.", "delegate이미지 업로드에 실패했습니다.");
            } else {
                response = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
                JSONObject json = new JSONObject(response);
                String result = json.getString("result");
                if (result.equals("success")) {
                    progress = progress + 1;
                    publishProgress(new Void[0]);
                    return 2;
                } else {
                    reportError(UploadDialog.this, item.type, "app_upload_delegate_img", userId, item.basketNo, response, "delegate이미지 업로드에 실패했습니다.");
                }
            }

            resetUploadState();
            return 1;
        }

        public final int uploadOutputPages(UploadSession model, CartItem2 item, String appVersionCode, String itemName) throws IOException, JSONException {
            ActionItem book = item.getActionItem(model);

            Vector<BookPageModel> x = book.getPages(context, false);

            String url = FilePathHelper.getPreviewUploadUrl(context, item, appVersionCode);

            WebClient httpClient = FileDownloader.createHttpClient();
            HttpRequest2 request = new HttpRequest2(url);

            Bitmap bitmap = null;

            MultipartRequest multipartRequest = new UploadRequestBody(2, request, true, new LayoutHelper(this, model));
            multipartRequest.addPart("user_id", new StringPart(userId));
            multipartRequest.addPart("basket_no", new StringPart(item.basketNo));

            // As in the sticker path, breaking out still sends the partial request, and the check
            // after executeRequest returns 3.
            for (int j = 0; j < x.size(); j++) {

                if (this.isCancelled()) {
                    model.database.close();
                    break;
                }

                BookPageModel imageView = x.get(j);

                boolean isSaved = false;

                currentFile = String.format("%s%02d_preview.jpg", itemName, j);
                try {
                    // Pages whose bookType is 22 are drawn with renderCardBitmap, all others with
                    // renderPageBitmap, both at scale 1.0.
                    if (imageView.bookType == 22)
                        bitmap = ImageUtils.renderPageBitmap(context, imageView, 1.0F);
                    else
                        bitmap = ImageUtils.renderPageBitmap(context, imageView, 1.0F);
                    if (bitmap != null) {
                        File preview = new File(currentFile);

                        FileOutputStream aFileOutputStream =
                                new FileOutputStream(preview);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, aFileOutputStream);
                        aFileOutputStream.flush();
                        aFileOutputStream.close();
                        bitmap.recycle();
                        isSaved = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isSaved = false;
                }

                // A page that failed to render or save aborts the batch before anything is sent.
                if (!isSaved) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, "saveOutPutBitmap Error.", currentFile);
                    model.database.close();
                    resetUploadState();
                    return 1;
                }


                if (this.isCancelled()) {
                    model.database.close();
                    resetUploadState();
                    return 3;
                }

                File file = new File(currentFile);
                multipartRequest.addPart("preview", new FilePart(file));
            }

            request.body = multipartRequest;

            HttpResponse2 httpResponse2 = UploadDialog.this.executeRequest(httpClient, request);
            if (this.isCancelled()) {
                return 3;
            }

            HttpResponse httpResponse = httpResponse2.getResponse();

            if (httpResponse == null) {
                model.database.close();
                resetUploadState();
                return 1;
            } else {
                response = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
                JSONObject json = new JSONObject(response);
                String result = json.getString("result");
                if (!result.equals("success")) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, response, currentFile);
                    resetUploadState();
                    return 1;
                }
            }

            // One unit is added per rendered page, and only after the server accepted the batch.
            progress = progress + x.size();
            publishProgress(new Void[0]);

            if (this.isCancelled()) {
                model.database.close();
                return 3;
            }

            int prop = 512;
            bitmap = FileDownloader.decodeBitmap(String.format("%s%s.png", StoragePaths.outputPrefixDir, String.valueOf(book.id)), prop);

            if (bitmap == null) {
                // When no thumbnail loads, the first page is rendered instead. An empty page list
                // makes x.get(0) throw IndexOutOfBoundsException.
                bitmap = ImageUtils.renderPageBitmap(context, x.get(0), 1.0F);
            }

            if (bitmap != null) {

                String delegateImg = String.format("%sdelegate_img.jpg", itemName);

                File delegate = new File(delegateImg);
                FileOutputStream aFileOutputStream =
                        new FileOutputStream(delegate);

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, aFileOutputStream);
                aFileOutputStream.flush();
                aFileOutputStream.close();
                bitmap.recycle();

                if (this.isCancelled()) {
                    model.database.close();
                    return 3;
                }

                // A failed delegate upload returns 1 even though the previews were already
                // accepted.
                if (!uploadDelegateImage(item, appVersionCode, delegate))
                    return 1;

                return 2;

            }

            return 2;
        }

		/**
		 * 폰케이스 이미지 업로드
		 * @return 업로드 결과(2: 성공, 1: 실패, 3: 취소)
		 * @throws IOException
		 * @throws org.json.JSONException
		 */
		public final int uploadImages2(UploadSession session, CartItem2 item, String bookType, String filePrefix) throws IOException, JSONException {
			// Each page image is matched to caseDetail.slots by index, so the case must have at
			// least as many slots as pages or slots.get(i) throws.
			ArrayList<PageImage> pageImages = session.loadPhotoPages(item.productIdx);

			CaseDetail caseDetail = item.getCaseDetail();
			String url = FilePathHelper.getPreviewUploadUrl(context, item, bookType);
			WebClient httpClient = FileDownloader.createHttpClient();
			HttpRequest2 request = new HttpRequest2(url);

			UploadRequestBody multipartReq = new UploadRequestBody(2, request, true, new LayoutHelper(this, session));

			multipartReq.addPart("user_id", new StringPart(userId));
			multipartReq.addPart("basket_no", new StringPart(item.basketNo));

			for (int i = 0; i < pageImages.size(); i++) {
				if (isCancelled()) {
					// 취소되면 DB를 닫고 지금까지의 미리보기만 전송
					session.database.close();
					break;
				}

				// File numbers start at 01 (i + 1), so a three-page case writes 01, 02 and 03.
				currentFile = String.format("%s%02d_preview.jpg", filePrefix, i + 1);

				boolean ret = false;
				Bitmap preview;

				PageImage pageImage = pageImages.get(i);
				CaseDetail.SlotRect slotRect = caseDetail.photos.get(i);

				if (pageImage.edited) {
					// 원본 비트맵에서 슬롯 영역만큼 잘라냄
					float scale;
					Bitmap part;

					// The crop values are in the same units as the slot size; scale converts them
					// to pixels of the loaded bitmap.
					part = FileDownloader.decodeSampledBitmap(pageImage.path, 1000, pageImage.rotation);
					float l = -1 * pageImage.cropLeft;
					float t = -1 * pageImage.cropTop;
					float dw = slotRect.width;
					float dh = slotRect.height;

					// For example, a bitmap 1000 px wide with cropLeft -50 and cropRight 450 spans
					// 500 units, giving scale 2; that yields x = 100, and a slot 200 wide yields w
					// = 400.
					scale = (float)part.getWidth()/(pageImage.cropRight-pageImage.cropLeft);

					int x = (int)(l*scale);
					int y = (int)(t*scale);
					int w = (int)(dw*scale);
					int h = (int)(dh*scale);

					// Clamping keeps the rectangle inside the bitmap, because Bitmap.createBitmap
					// throws IllegalArgumentException when the area runs past its edges.
					if(x<0)x=0;
					if(y<0)y=0;
					if(x+w>part.getWidth()) w = part.getWidth()-x;
					if(y+h>part.getHeight()) h = part.getHeight()-y;

					preview = Bitmap.createBitmap(part, x, y, w, h);

				} else {
					preview = FileDownloader.loadCroppedBitmap(pageImage.path, 1000, pageImage.rotation,
							(int) slotRect.width, (int) slotRect.height);
				}

				if (preview != null) {
					File destFile = new File(currentFile);
					try {
						FileOutputStream out = new FileOutputStream(destFile);
						preview.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
						preview.recycle();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					ret = true;
				}

				if(!ret) {
					reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo,"savePreviewFile Error.", currentFile);
					session.database.close();
					resetUploadState();
					return 1;
				}

				if(isCancelled()) {
					session.database.close();
					resetUploadState();
					return 1;
				}

				FileRegistry.addFileEntry(new File(currentFile), multipartReq, "preview");
			}

			// Every preview goes out in one multipart request; the delegate image follows in a
			// second request only if this one reports success.
			request.body = multipartReq;
			HttpResponse2 response1 = executeRequest(httpClient, request);
			if(isCancelled()) {
				return 1;
			}
			HttpResponse response = response1.getResponse();
			// Server replies are decoded as EUC-KR before JSON parsing; a reply without a "result"
			// key makes getString throw JSONException to the caller.
			String encoding = "euc-kr";

			if(response==null) {
				reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, "resEntity is null.", currentFile);
				session.database.close();
				resetUploadState();
				return 1;
			}

			UploadDialog.this.response = FileDownloader.decode(response.getContent(), encoding);
			JSONObject json=new JSONObject(UploadDialog.this.response);
			String result=json.getString("result");
			if(!result.equals("success")) {
				reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, UploadDialog.this.response, currentFile);
				resetUploadState();
				return 1;
			}

			// Progress advances only after the server accepts all previews: one unit per page,
			// then one more for the delegate.
			progress += pageImages.size();
			publishProgress(new Void[0]);


			if(!isCancelled()) {
				uploadMode = "app_upload_delegate_img";
				itemType = item.type;

				String urlString = UploadUrl.begin(context,
						"https://app100.photo-service.example//api/upload.class.asp?mode=app_upload_delegate_img",
						"&server_no=").append(item.serverNo).toString();
				StringBuilder builder = UrlBuilder.concat(urlString,"&book_type=");
				urlString = SqlHelper.appendRecordInfo(item, context, builder);
				urlString = MathHelper.concat(urlString, bookType);

				WebClient client = FileDownloader.createHttpClient();
				request = new HttpRequest2(urlString);

				multipartReq = new UploadRequestBody(2, request, true, new LayoutHelper(this, session));

				multipartReq.addPart("user_id", new StringPart(userId));
				multipartReq.addPart("basket_no", new StringPart(item.basketNo));

				// The phone case delegate is read from the PNG its setting screen stores under
				// ixritraPrefixDir but sent with the JPEG media type under the name delegate_img.jpg.
				File file = new File(String.format("%s%s.png", StoragePaths.ixritraPrefixDir,
						TextBuilder.startingWith("cydavan_").append(item.productIdx).toString()));

				multipartReq.addPart("delegate", new FilePart(file, MediaTypes.IMAGE_JPEG, "delegate_img.jpg"));

				request.body = multipartReq;
				response1 = executeRequest(client, request);
				if(isCancelled()) {
					return 1;
				}
				response = response1.getResponse();

				if (response == null) {
					resetUploadState();
					return 1;
				}

				UploadDialog.this.response = FileDownloader.decode(response.getContent(), encoding);
				json = new JSONObject(UploadDialog.this.response);
				result = json.getString("result");

				if (result.equals("success")) {
					progress += 1;
					publishProgress(new Void[0]);
					return 2;
				} else {
					reportError(UploadDialog.this, item.type, "app_upload_delegate_img", userId, item.basketNo, UploadDialog.this.response, "");
					resetUploadState();
					return 1;
				}

			} else {
				session.database.close();
			}

			// Reached only when cancellation came after the previews were accepted; the delegate
			// is never sent.
			return 3;
		}

		/**
		 * 그냥 비트맵 업로드
		 * @param session 데이터 베이스
		 * @param item 장바구니 아이템
		 * @return 업로드 결과(2: 성공, 1: 실패)
		 * @throws IOException
		 * @throws org.json.JSONException
		 */
		public final int uploadBitmaps(UploadSession session, CartItem2 item, String bookType, String filePrefix) throws IOException, JSONException {
			IxriTraLayout layout = session.getPhotoButton(item.productIdx, context);

			String urlString = UploadUrl.begin(context,
					"https://app100.photo-service.example//api/upload.class.asp?mode=app_upload_preview_img",
					"&server_no=").append(item.serverNo).toString();
			StringBuilder builder = UrlBuilder.concat(urlString,"&book_type=");
			urlString = SqlHelper.appendRecordInfo(item, context, builder);
			urlString = MathHelper.concat(urlString,bookType);

			WebClient httpClient = new WebClient();
			HttpRequest2 request = new HttpRequest2(urlString);

			UploadRequestBody multipartReq = new UploadRequestBody(2, request, true, new LayoutHelper(this, session));

			multipartReq.addPart("user_id", new StringPart(userId));
			multipartReq.addPart("basket_no", new StringPart(item.basketNo));

			// This method has no cancellation checks, so it returns only 1 or 2.
			for (int i = 0; i < layout.overlays.size(); i++) {
				currentFile = String.format("%s%02d_preview.jpg", filePrefix, i + 1);

				ImageItem imageItem = layout.overlays.get(i);
				try {
					Bitmap preview = imageItem.loadBitmap();
					if (preview == null) {
						session.database.close();
						resetUploadState();
						return 1;
					}

					// Previews are written as JPEG here, matching the .jpg file name.
					FileDownloader.saveBitmap(preview, currentFile, Bitmap.CompressFormat.JPEG);
					preview.recycle();

				} catch (OutOfMemoryError e) {
					reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo,
							"OutOfMemoryError.", currentFile);
					session.database.close();
					resetUploadState();
					return 1;

				} catch (Exception e) {
					reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo,
							"Exception Error.", currentFile);
					session.database.close();
					resetUploadState();
					return 1;
				}

				FileRegistry.addFileEntry(new File(currentFile), multipartReq, "preview");
			}

			request.body = multipartReq;
			HttpResponse2 response1 = executeRequest(httpClient, request);
			if(isCancelled()) {
				return 1;
			}
			HttpResponse response = response1.getResponse();
			String encoding = "euc-kr";

			if(response==null) {
				session.database.close();
				resetUploadState();
				return 1;
			}

			UploadDialog.this.response = FileDownloader.decode(response.getContent(), encoding);
			JSONObject json = new JSONObject(UploadDialog.this.response);
			String result=json.getString("result");
			if(!result.equals("success")) {
				reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, UploadDialog.this.response, currentFile);
				resetUploadState();
				return 1;
			}

			// One progress unit per overlay, matching what the page image upload counts per page.
			progress += layout.overlays.size();
			publishProgress(new Void[0]);

			uploadMode = "app_upload_delegate_img";
			itemType = item.type;

			urlString = UploadUrl.begin(context,
					"https://app100.photo-service.example//api/upload.class.asp?mode=app_upload_delegate_img",
					"&server_no=").append(item.serverNo).toString();
			StringBuilder builder1 = UrlBuilder.concat(urlString,"&book_type=");
			urlString = SqlHelper.appendRecordInfo(item, context, builder1);
			urlString = MathHelper.concat(urlString,bookType);

			WebClient client = FileDownloader.createHttpClient();
			request = new HttpRequest2(urlString);

			multipartReq = new UploadRequestBody(2, request, true, new LayoutHelper(this, session));

			multipartReq.addPart("user_id", new StringPart(userId));
			multipartReq.addPart("basket_no", new StringPart(item.basketNo));

			// The delegate part is the file at longStickerXmlPath, sent under the JPEG media type
			// and the name delegate_img.jpg.
			File file = new File(String.format("%s", ImageUtils.longStickerXmlPath(item.productIdx)));
			currentFile = String.format("%s", ImageUtils.longStickerXmlPath(item.productIdx));

			multipartReq.addPart("delegate", new FilePart(file, MediaTypes.IMAGE_JPEG, "delegate_img.jpg"));

			// prepare
			request.body = multipartReq;

			// execute
			response1 = executeRequest(client, request);
			if(isCancelled()) {
				return 1;
			}
			response = response1.getResponse();

			// A missing response and a non-success reply both fall through to the reset and
			// failure return below.
			if (response == null) {
				reportError(UploadDialog.this, item.type, "app_upload_delegate_img", userId, item.basketNo,"",
						"\ub300\ud45c\uc774\ubbf8\uc9c0 \uc5c5\ub85c\ub4dc\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.");
			} else {
				UploadDialog.this.response = FileDownloader.decode(response.getContent(), encoding);
				json = new JSONObject(UploadDialog.this.response);
				result = json.getString("result");

				if (result.equals("success")) {
					progress += 1;
					publishProgress(new Void[0]);
					return 2;
				} else {
					reportError(UploadDialog.this, item.type, "app_upload_delegate_img", userId, item.basketNo,UploadDialog.this.response, currentFile);
				}
			}

			resetUploadState();
			return 1;
		}

		/**
		 * 포토카드 업로드
		 * @return 업로드 결과(2: 성공, 1: 실패, 3: 취소)
		 * @throws IOException
		 * @throws org.json.JSONException
		 */
		public final int uploadPhotocards(UploadSession session, CartItem2 item, String bookType, String filePrefix) throws IOException, JSONException {

			PhotoCardSet set = item.getPhotoCardSet(session);

			Vector<PhotoCard> photocards = set.loadCards(context);

			String urlString = UploadUrl.begin(context,
					"https://app100.photo-service.example//api/upload.class.asp?mode=app_upload_preview_img",
					"&server_no=").append(item.serverNo).toString();
			StringBuilder builder = UrlBuilder.concat(urlString,"&book_type=");
			urlString = SqlHelper.appendRecordInfo(item, context, builder);
			urlString = MathHelper.concat(urlString,bookType);

			WebClient httpClient = FileDownloader.createHttpClient();
			HttpRequest2 request = new HttpRequest2(urlString);

			MultipartRequest multipartReq = new UploadRequestBody(2, request, true, new LayoutHelper(this, session));

			multipartReq.addPart("user_id", new StringPart(userId));
			multipartReq.addPart("basket_no", new StringPart(item.basketNo));

			// 카드는 앞면/뒷면 한 쌍씩 매수만큼 반복해서 올림
			for (int i = 0, count = 0; i < photocards.size()/2; i++) {
				PhotoCard frontCard = photocards.get(2*i);
				PhotoCard backCard = photocards.get(2*i+1);

				// The front card's copies value sets how many times the pair repeats. With copies
				// = 3 there are six iterations: front, back, front, back, front, back.
				for (int j = 0; j < 2*photocards.get(2*i).count; j++) {
					if(isCancelled()) {
						session.database.close();
						break;
					}

					PhotoCard photoCard = (j%2 == 0) ? frontCard : backCard;

					// Unlike the other methods, file numbering here starts at 00 and runs on
					// across pairs, so no two cards share a file name.
					currentFile = String.format("%s%02d_preview.jpg", filePrefix, count);

					boolean ret = false;
					Bitmap preview;
					try {
						preview = ImageUtils.renderPhotoCard(
								context,
								photoCard,
								2.0F,
								true);

						if (preview != null) {
							File destFile = new File(currentFile);
							FileOutputStream out = new FileOutputStream(destFile);
							preview.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.flush();
							out.close();
							preview.recycle();

							ret = true;
						}

					} catch (Exception e) {
						e.printStackTrace();
						ret = false;
					}

					if(!ret) {
						reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo,"savePhotoCardBitmap Error.", currentFile);
						session.database.close();
						resetUploadState();
						return 1;
					}

					if(isCancelled()) {
						session.database.close();
						resetUploadState();
						// Cancellation here returns 3, while the other upload methods return 1 in
						// the same situation.
						return 3;
					}

					File file = new File(currentFile);
					multipartReq.addPart("preview", new FilePart(file));
					count++;

				}

				// Progress moves by 2 per pair no matter how many copies were uploaded.
				progress += 2;
			}

			request.body = multipartReq;
			HttpResponse2 response1 = executeRequest(httpClient, request);
			if(isCancelled()) {
				return 3;
			}
			HttpResponse response = response1.getResponse();
			String encoding = "euc-kr";

			if(response==null) {
				session.database.close();
				resetUploadState();
				return 1;
			}

			UploadDialog.this.response = FileDownloader.decode(response.getContent(), encoding);
			JSONObject json = new JSONObject(UploadDialog.this.response);
			String result=json.getString("result");
			if(!result.equals("success")) {
				reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, UploadDialog.this.response, currentFile);
				resetUploadState();
				return 1;
			}

			publishProgress(new Void[0]);

			if(!isCancelled()) {
				// A stored delegate image for the set is preferred, loaded at 512; if none exists,
				// the first card is rendered instead.
				Bitmap delegate = FileDownloader.decodeBitmap(String.format("%s%s.png", StoragePaths.photocardRootDir, String.valueOf(set.id)), 512);
				if(delegate == null) {
					// 저장된 대표 이미지가 없으면 첫 카드를 그려서 사용
					delegate = ImageUtils.renderPhotoCard(context, photocards.get(0), 2.0F, true);
				}
				if(delegate == null) {
					// A missing delegate image is not treated as a failure; the previews are
					// already on the server.
					return 2;
				}
				// The delegate is encoded as PNG but written to a file named delegate_img.jpg.
				String sourceFile = String.format("%sdelegate_img.jpg", filePrefix);
				File srcfile = new File(sourceFile);
				FileOutputStream out = new FileOutputStream(srcfile);
				delegate.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
				delegate.recycle();

				if (!isCancelled()) {
					if (!uploadDelegateImage(item, bookType, srcfile)) {
						return 1;
					} else {
						return 2;
					}
				}
			}
			session.database.close();
			return 3;
		}

        /**
         * Uploads preview JPEGs in order: the first page and the second page, each in its own
         * request and only if its path is non-empty, then all remaining pages in one batch
         * request, then the delegate image. Any failure ends the sequence and later stages are
         * never attempted. A reply that is not JSON, or lacks "result", throws JSONException to
         * the caller.
         */
        public final int uploadAllPhotos(UploadSession session, CartItem2 item, String bookType, String filePath)
                throws IOException, JSONException {

            List<PageItem> pages = new ArrayList<>();
            BookData2 bookData = session.getPhotoPack(item.productIdx);

            PhotoPackThemeDbAdapter dbAdapter = new PhotoPackThemeDbAdapter(
                    UploadDialog.this.context);
            dbAdapter.open();

            BookItem bookItem = dbAdapter.loadItem(bookData.themeId);
            String folderId = bookItem.path;
            // folderId and the other BookItem fields are read before this close. dbAdapter is not
            // queried again below.
            dbAdapter.packDb.close();

            // The template key joins code, type and size code with '^', as the check and the
            // export name it. For example, code "A1", type "9x12" and size "S" give "A1^9x12^S".
            String folderPath = bookItem.code + "^" + bookItem.type + "^" + bookItem.sizeCode;
            ImageLoader loader = new ImageLoader(UploadDialog.this.context, bookData.cover);
            ImageResult imageResult = loader.loadTemplate(folderId, folderPath, UploadDialog.this.context);

            List<PageItem> pageList = new ArrayList<>();
            List<PageItem> imageItems = new ArrayList<>();

            // buildPageList also fills imageItems. The single-page previews read entries 0 and 1
            // of it, so those entries must exist whenever the matching page path is non-empty.
            pageList = ImageUtils.buildPages(imageResult, bookItem, imageItems, UploadDialog.this.context);

            // With an empty first-page path no first-page preview is made, and fileIndex stays 0
            // for the next file.
            boolean hasImages = !imageResult.cover.name.equals("");

            String outputPath;
            int fileIndex = 0;

            // Upload the first page preview if present
            if (hasImages) {
                // Preview files are filePath plus a two-digit running index: 00, 01, 02 and so on.
                // With both single pages present, the batch starts at 02.
                outputPath = String.format("%s%02d_preview.jpg", filePath, fileIndex);
                currentFile = outputPath;
                fileIndex++;

                try {
                    ImageItem imageItem = null;
                    if (imageResult.cover.enabled) {
                        // The first book image belongs to the first page only when hasImage is
                        // set. The batch loop shifts its image index by the same flag.
                        imageItem = bookData.photos.get(0);
                    }
                    PageItem pageItem = imageItems.get(0);

                    Bitmap bitmap = ImageUtils.loadPageBitmap(UploadDialog.this.context, pageItem, imageItem, bookItem.code);
                    if (bitmap == null) {
                        session.database.close();
                        resetUploadState();
                        return 1;
                    }

                    // The longest side is capped at 300 px. A 1200x800 bitmap is passed to
                    // scaleBitmap; a 300x200 one is written unchanged.
                    if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > 300) {
                        bitmap = FileDownloader.scaleBitmap(bitmap, 300);
                    }

                    FileDownloader.saveBitmap(bitmap, outputPath, Bitmap.CompressFormat.JPEG);

                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } catch (OutOfMemoryError e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                            UploadDialog.this.userId, item.basketNo, "OutOfMemoryError.", currentFile);
                    session.database.close();
                    resetUploadState();
                    return 1;
                } catch (Exception e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                            UploadDialog.this.userId, item.basketNo, e.getMessage(), currentFile);
                    session.database.close();
                    resetUploadState();
                    return 1;
                }

                // Upload first page
                StringBuilder urlBuilder = UrlBuilder.concat(UploadUrl.begin(UploadDialog.this.context,
                        "https://uploads.ixritra.example//api/upload.class.asp?mode=app_upload_preview_img",
                        "&server_no=").append(item.serverNo).toString(), "&book_type=");
                String apiUrl = MathHelper.concat(
                        SqlHelper.appendRecordInfo(item, UploadDialog.this.context, urlBuilder), bookType);

                WebClient httpClient = FileDownloader.createHttpClient();
                HttpRequest2 httpRequest = new HttpRequest2(apiUrl);
                UploadRequestBody multipart = new UploadRequestBody(2, httpRequest, true,
                        new LayoutHelper(this, session));

                multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
                multipart.addPart("basket_no", new StringPart(item.basketNo));

                File previewFile = new File(outputPath);
                FileRegistry.addFileEntry(previewFile, multipart, "preview");

                httpRequest.body = multipart;
                currentFile = outputPath;

                HttpResponse2 response = UploadDialog.this.executeRequest(httpClient, httpRequest);
                // Cancellation is checked only after the request returns. A cancelled task returns
                // 1 without closing the session connection or calling resetUploadState.
                if (isCancelled()) {
                    return 1;
                }

                HttpResponse httpResponse = response.getResponse();
                if (httpResponse == null) {
                    session.database.close();
                    resetUploadState();
                    return 1;
                } else {
                    // Replies are decoded as EUC-KR and count as success only when the JSON
                    // "result" is exactly "success".
                    String jsonResponse = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
                    UploadDialog.this.response = jsonResponse;

                    if (!new JSONObject(jsonResponse).getString("result").equals("success")) {
                        reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                                UploadDialog.this.userId, item.basketNo, UploadDialog.this.response, currentFile);
                        resetUploadState();
                        return 1;
                    }

                    // Each single-page preview adds 1 to progress. The batch adds pageList.size()
                    // and the delegate adds 1.
                    UploadDialog.this.progress += 1.0f;
                    publishProgress();
                }
            }

            // Upload the second page preview if present
            if (!imageResult.content.name.equals("")) {
                outputPath = String.format("%s%02d_preview.jpg", filePath, fileIndex);
                currentFile = outputPath;
                fileIndex++;

                try {
                    PageItem pageItem = imageItems.get(1);
                    // The second page is always rendered without a book image.
                    ImageItem imageItem = null;

                    Bitmap bitmap = ImageUtils.loadPageBitmap(UploadDialog.this.context, pageItem, imageItem, bookItem.code);
                    if (bitmap == null) {
                        session.database.close();
                        resetUploadState();
                        return 1;
                    }

                    if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > 300) {
                        bitmap = FileDownloader.scaleBitmap(bitmap, 300);
                    }

                    FileDownloader.saveBitmap(bitmap, outputPath, Bitmap.CompressFormat.JPEG);

                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } catch (OutOfMemoryError e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                            UploadDialog.this.userId, item.basketNo, "OutOfMemoryError.", currentFile);
                    session.database.close();
                    resetUploadState();
                    return 1;
                } catch (Exception e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                            UploadDialog.this.userId, item.basketNo, e.getMessage(), currentFile);
                    session.database.close();
                    resetUploadState();
                    return 1;
                }

                // Upload second page
                StringBuilder urlBuilder = UrlBuilder.concat(UploadUrl.begin(UploadDialog.this.context,
                        "https://uploads.ixritra.example//api/upload.class.asp?mode=app_upload_preview_img",
                        "&server_no=").append(item.serverNo).toString(), "&book_type=");
                String apiUrl = MathHelper.concat(
                        SqlHelper.appendRecordInfo(item, UploadDialog.this.context, urlBuilder), bookType);

                WebClient httpClient = FileDownloader.createHttpClient();
                HttpRequest2 httpRequest = new HttpRequest2(apiUrl);
                UploadRequestBody multipart = new UploadRequestBody(2, httpRequest, true,
                        new LayoutHelper(this, session));

                multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
                multipart.addPart("basket_no", new StringPart(item.basketNo));

                File previewFile = new File(outputPath);
                FileRegistry.addFileEntry(previewFile, multipart, "preview");

                httpRequest.body = multipart;
                currentFile = outputPath;

                HttpResponse2 response = UploadDialog.this.executeRequest(httpClient, httpRequest);
                if (isCancelled()) {
                    return 1;
                }

                HttpResponse httpResponse = response.getResponse();
                if (httpResponse == null) {
                    session.database.close();
                    resetUploadState();
                    return 1;
                } else {
                    String jsonResponse = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
                    UploadDialog.this.response = jsonResponse;

                    if (!new JSONObject(jsonResponse).getString("result").equals("success")) {
                        reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                                UploadDialog.this.userId, item.basketNo, UploadDialog.this.response, currentFile);
                        resetUploadState();
                        return 1;
                    }

                    UploadDialog.this.progress += 1.0f;
                    publishProgress();
                }
            }

            // Upload remaining pages in batch
            StringBuilder urlBuilder = UrlBuilder.concat(UploadUrl.begin(UploadDialog.this.context,
                    "https://uploads.ixritra.example//api/upload.class.asp?mode=app_upload_preview_img",
                    "&server_no=").append(item.serverNo).toString(), "&book_type=");
            String apiUrl = MathHelper.concat(
                    SqlHelper.appendRecordInfo(item, UploadDialog.this.context, urlBuilder), bookType);

            WebClient httpClient = FileDownloader.createHttpClient();
            HttpRequest2 httpRequest = new HttpRequest2(apiUrl);
            UploadRequestBody multipart = new UploadRequestBody(2, httpRequest, true,
                    new LayoutHelper(this, session));

            multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
            multipart.addPart("basket_no", new StringPart(item.basketNo));

            // Every remaining preview goes into one multipart request under the same "preview"
            // part name. Nothing is sent until all files are written, so one failed page aborts
            // the whole batch.
            for (int i = 0; i < pageList.size(); i++) {
                String tempFile = String.format("%s%02d_preview.jpg", filePath, fileIndex);
                fileIndex++;

                try {
                    Bitmap bitmap;
                    ImageItem imageItem = null;

                    // Odd positions are rendered without a book image and even positions take one.
                    // With hasImage set, the first image went to the first page, so i=0, 2, 4 use
                    // images 1, 2, 3. Without it they use images 0, 1, 2.
                    if (i % 2 != 0) {
                        PageItem pageItem = pageList.get(i);
                        bitmap = ImageUtils.loadPageBitmap(UploadDialog.this.context, pageItem, imageItem, bookItem.code);
                    } else {
                        if (imageResult.cover.enabled) {
                            imageItem = bookData.photos.get(i / 2 + 1);
                        } else {
                            imageItem = bookData.photos.get(i / 2);
                        }

                        // Here currentFile holds the source image path, not the preview name. It
                        // changes only on even positions, so an error on an odd position reports
                        // the last image path.
                        currentFile = imageItem.path;

                        PageItem pageItem = pageList.get(i);
                        bitmap = ImageUtils.loadPageBitmap(UploadDialog.this.context, pageItem, imageItem, bookItem.code);
                    }

                    if (bitmap == null) {
                        session.database.close();
                        resetUploadState();
                        return 1;
                    }

                    if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > 300) {
                        bitmap = FileDownloader.scaleBitmap(bitmap, 300);
                    }

                    FileDownloader.saveBitmap(bitmap, tempFile, Bitmap.CompressFormat.JPEG);

                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } catch (OutOfMemoryError e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                            UploadDialog.this.userId, item.basketNo, "OutOfMemoryError.", currentFile);
                    session.database.close();
                    resetUploadState();
                    return 1;
                } catch (Exception e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                            UploadDialog.this.userId, item.basketNo, e.getMessage(), currentFile);
                    session.database.close();
                    resetUploadState();
                    return 1;
                }

                File previewFile = new File(tempFile);
                multipart.addPart("preview", new FilePart(previewFile));
            }

            httpRequest.body = multipart;
            HttpResponse2 response = UploadDialog.this.executeRequest(httpClient, httpRequest);
            if (isCancelled()) {
                return 1;
            }

            HttpResponse httpResponse = response.getResponse();
            if (httpResponse == null) {
                session.database.close();
                resetUploadState();
                return 1;
            } else {
                String jsonResponse = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
                UploadDialog.this.response = jsonResponse;

                if (!new JSONObject(jsonResponse).getString("result").equals("success")) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                            UploadDialog.this.userId, item.basketNo, UploadDialog.this.response, currentFile);
                } else {
                    UploadDialog.this.progress += (float) pageList.size();
                    publishProgress();
                    // uploadMode and itemType are set before the delegate request, so they show
                    // the delegate stage even if that request fails.
                    UploadDialog.this.uploadMode = "app_upload_delegate_img";
                    UploadDialog.this.itemType = item.type;

                    // Upload delegate image
                    urlBuilder = UrlBuilder.concat(UploadUrl.begin(UploadDialog.this.context,
                            "https://uploads.ixritra.example//api/upload.class.asp?mode=app_upload_delegate_img",
                            "&server_no=").append(item.serverNo).toString(), "&book_type=");
                    apiUrl = MathHelper.concat(
                            SqlHelper.appendRecordInfo(item, UploadDialog.this.context, urlBuilder), bookType);

                    httpClient = FileDownloader.createHttpClient();
                    httpRequest = new HttpRequest2(apiUrl);
                    multipart = new UploadRequestBody(2, httpRequest, true,
                            new LayoutHelper(this, session));

                    multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
                    multipart.addPart("basket_no", new StringPart(item.basketNo));

                    // The delegate file is resolved from bookId. It is always sent as JPEG under
                    // the fixed name "delegate_img.jpg".
                    File delegateFile = new File(String.format("%s",
                            ImageUtils.resolveDelegatePath(item.productIdx)));
                    multipart.addPart("delegate", new FilePart(delegateFile, MediaTypes.IMAGE_JPEG, "delegate_img.jpg"));

                    httpRequest.body = multipart;
                    response = UploadDialog.this.executeRequest(httpClient, httpRequest);
                    if (isCancelled()) {
                        return 1;
                    }

                    httpResponse = response.getResponse();
                    // A missing delegate reply is reported, then control falls through to the
                    // final reset and a return of 1.
                    if (httpResponse == null) {
                        reportError(UploadDialog.this, item.type, "app_upload_delegate_img",
                                UploadDialog.this.userId, item.basketNo, "resEntity is null.", "delegate이미지 업로드에 실패했습니다.");
                    } else {
                        jsonResponse = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
                        UploadDialog.this.response = jsonResponse;

                        if (new JSONObject(jsonResponse).getString("result").equals("success")) {
                            UploadDialog.this.progress += 1.0f;
                            publishProgress();
                            return 2;
                        }

                        reportError(UploadDialog.this, item.type, "app_upload_delegate_img",
                                UploadDialog.this.userId, item.basketNo, UploadDialog.this.response, "delegate이미지 업로드에 실패했습니다.");
                    }
                }
            }

            // Reached when the batch preview or the delegate upload is rejected.
            resetUploadState();
            return 1;
        }

        /**
         * Uploads one preview per PrintSettings element in a single request, then the delegate
         * image. It returns 2 only if the delegate upload succeeds. Unlike uploadAllPhotos,
         * previews are not scaled to 300 px.
         */
        public final int uploadBitmapList(UploadSession session, CartItem2 item, String bookType, String filePath)
                throws IOException, JSONException {

            PrintSettings printSettings = session.getPrintSettings(item.productIdx);

            StringBuilder urlBuilder = UrlBuilder.concat(UploadUrl.begin(UploadDialog.this.context,
                    "https://uploads.ixritra.example//api/upload.class.asp?mode=app_upload_preview_img",
                    "&server_no=").append(item.serverNo).toString(), "&book_type=");
            String apiUrl = MathHelper.concat(
                    SqlHelper.appendRecordInfo(item, UploadDialog.this.context, urlBuilder), bookType);

            WebClient httpClient = FileDownloader.createHttpClient();
            HttpRequest2 httpRequest = new HttpRequest2(apiUrl);
            UploadRequestBody multipart = new UploadRequestBody(2, httpRequest, true,
                    new LayoutHelper(this, session));
            multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
            multipart.addPart("basket_no", new StringPart(item.basketNo));

            int pageIndex = 0;
            while (pageIndex < printSettings.elements.size()) {
                // Numbering starts at 01 here, so the first element is written as
                // "…01_preview.jpg".
                String outputPath = String.format("%s%02d_preview.jpg", filePath, pageIndex + 1);
                currentFile = outputPath;

                PhotoItem pageItem = printSettings.elements.get(pageIndex);
                try {
                    // Each element renders itself. A null bitmap stops the upload before any
                    // request is sent.
                    Bitmap bitmap = pageItem.toBitmap();
                    if (bitmap == null) {
                        session.database.close();
                        resetUploadState();
                        return 1;
                    }

                    FileDownloader.saveBitmap(bitmap, outputPath, Bitmap.CompressFormat.JPEG);
                    bitmap.recycle();
                } catch (OutOfMemoryError e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                            UploadDialog.this.userId, item.basketNo, "OutOfMemoryError", currentFile);
                    session.database.close();
                    resetUploadState();
                    return 1;
                } catch (Exception e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                            UploadDialog.this.userId, item.basketNo, "saveBitmap2File Error.", currentFile);
                    session.database.close();
                    resetUploadState();
                    return 1;
                }

                File previewFile = new File(outputPath);
                FileRegistry.addFileEntry(previewFile, multipart, "preview");
                pageIndex++;
            }

            httpRequest.body = multipart;
            HttpResponse2 response = UploadDialog.this.executeRequest(httpClient, httpRequest);
            if (isCancelled()) {
                return 1;
            }

            HttpResponse httpResponse = response.getResponse();
            if (httpResponse == null) {
                session.database.close();
                resetUploadState();
                return 1;
            }

            String jsonResponse = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
            UploadDialog.this.response = jsonResponse;

            if (!new JSONObject(jsonResponse).getString("result").equals("success")) {
                reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                        UploadDialog.this.userId, item.basketNo, UploadDialog.this.response, currentFile);
            } else {
                // Progress advances by the element count only after the batch is accepted.
                UploadDialog.this.progress += (float) printSettings.elements.size();
                publishProgress();
                UploadDialog.this.uploadMode = "app_upload_delegate_img";
                UploadDialog.this.itemType = item.type;

                // Upload delegate
                urlBuilder = UrlBuilder.concat(UploadUrl.begin(UploadDialog.this.context,
                        "https://uploads.ixritra.example//api/upload.class.asp?mode=app_upload_delegate_img",
                        "&server_no=").append(item.serverNo).toString(), "&book_type=");
                apiUrl = MathHelper.concat(
                        SqlHelper.appendRecordInfo(item, UploadDialog.this.context, urlBuilder), bookType);

                httpClient = new WebClient();
                httpRequest = new HttpRequest2(apiUrl);
                multipart = new UploadRequestBody(2, httpRequest, true,
                        new LayoutHelper(this, session));

                multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
                multipart.addPart("basket_no", new StringPart(item.basketNo));

                File delegateFile = new File(String.format("%s",
                        ImageUtils.resolveDelegatePathAlt(item.productIdx)));
                multipart.addPart("delegate", new FilePart(delegateFile, MediaTypes.IMAGE_JPEG, "delegate_img.jpg"));

                httpRequest.body = multipart;
                response = UploadDialog.this.executeRequest(httpClient, httpRequest);
                if (isCancelled()) {
                    return 1;
                }

                httpResponse = response.getResponse();
                // A missing delegate reply is reported with an empty file field, then the method
                // resets and returns 1.
                if (httpResponse == null) {
                    reportError(UploadDialog.this, item.type, "app_upload_delegate_img",
                            UploadDialog.this.userId, item.basketNo, "resEntity is null.", "");
                } else {
                    jsonResponse = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
                    UploadDialog.this.response = jsonResponse;

                    if (new JSONObject(jsonResponse).getString("result").equals("success")) {
                        UploadDialog.this.progress += 1.0f;
                        publishProgress();
                        return 2;
                    }

                    reportError(UploadDialog.this, item.type, "app_upload_delegate_img",
                            UploadDialog.this.userId, item.basketNo, UploadDialog.this.response, "");
                }
            }

            // Reached when the previews or the delegate are rejected.
            resetUploadState();
            return 1;
        }

        // Renders every page of the plan as preview images, uploads them in one request, then uploads the delegate image.
        public final int uploadPreviewImages(UploadSession uploadSession, CartItem2 cartItem, String bookType, String previewDir) throws IOException, JSONException {
            UploadPlan uploadPlan = cartItem.getPlan(uploadSession);
            Vector<PageLayoutParser> pageLayoutList = uploadPlan.loadPages(UploadDialog.this.context);

            StringBuilder urlBuilder = UrlBuilder.concat(UploadUrl.begin(UploadDialog.this.context,
                    "https://app100.pelredor.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
                    .append(cartItem.serverNo).toString(), "&book_type=");
            String url = MathHelper.concat(SqlHelper.appendRecordInfo(cartItem, UploadDialog.this.context, urlBuilder), bookType);
            WebClient client = FileDownloader.createHttpClient();
            HttpRequest2 request = new HttpRequest2(url);
            MultipartRequest form = new UploadRequestBody(2, request, true, new LayoutHelper(this, uploadSession));
            form.addPart("user_id", new StringPart(UploadDialog.this.userId));
            form.addPart("basket_no", new StringPart(cartItem.basketNo));
            int index = 0;
            int i = 0;
            while (true) {
                // A failed page render leaves this block with break abort. Control then reaches
                // the database close below the block, leaves the loop and returns 1 after
                // stopUpload. A missing response body takes the same path.
                abort:
                {
                    if (i < pageLayoutList.size()) {
                        if (!isCancelled()) {
                            // Each page is rendered and attached once per copy in its quantity.
                            // Progress still advances by only one per page.
                            for (int n = 0; n < pageLayoutList.get(i).quantity; n++) {
                                PageLayoutParser pageLayout = pageLayoutList.get(i);
                                // The index runs across every copy of every page, starting at 00.
                                // Pages with quantities 2 and 1 produce 00, 01 and 02_preview.jpg.
                                String previewPath = String.format("%s%02d_preview.jpg", previewDir, Integer.valueOf(index));
                                currentFile = previewPath;
                                boolean isSaved;
                                try {
                                    Bitmap bitmap = ImageUtils.renderPage(UploadDialog.this.context, pageLayout, 2.0F);
                                    if (bitmap != null) {
                                        File previewFile = new File(previewPath);
                                        FileOutputStream fileOutputStream = new FileOutputStream(previewFile);
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                        fileOutputStream.flush();
                                        fileOutputStream.close();
                                        // Each bitmap is freed right after it is written, so only
                                        // one page rendered at scale 2.0 is held in memory at a
                                        // time.
                                        bitmap.recycle();
                                        isSaved = true;
                                    } else {
                                        isSaved = false;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    isSaved = false;
                                }
                                if (!isSaved) {
                                    UploadDialog dialog = UploadDialog.this;
                                    UploadDialog.reportError(dialog, cartItem.type, "app_upload_preview_img", dialog.userId, cartItem.basketNo, "saveStickerBitmap Error.",
                                            currentFile);
                                    break abort;
                                }
                                // Cancellation is checked after every saved file. It closes the
                                // database and stops the upload before returning 3.
                                if (isCancelled()) {
                                    uploadSession.database.close();
                                    resetUploadState();
                                    return 3;
                                }
                                File previewFile = new File(previewPath);
                                form.addPart("preview", new FilePart(previewFile));
                                index++;
                            }
                            UploadDialog.this.progress += 1.0F;
                            i++;
                            continue;
                        }
                        // Cancellation between pages closes the database and falls through to the
                        // send. The isCancelled check after execute then returns 3.
                        uploadSession.database.close();
                    }
                    request.body = form;
                    HttpResponse2 httpResponse2 = UploadDialog.this.executeRequest(client, request);
                    if (isCancelled()) {
                        return 3;
                    }
                    HttpResponse responseBody = httpResponse2.getResponse();
                    if (responseBody != null) {
                        // Responses are decoded as EUC-KR. The body must be JSON with a "result"
                        // field, or getString throws JSONException, which the method passes on.
                        UploadDialog.this.response = FileDownloader.decode(responseBody.getContent(), "euc-kr");
                        if (!new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
                            UploadDialog dialog = UploadDialog.this;
                            UploadDialog.reportError(dialog, cartItem.type, "app_upload_preview_img", dialog.userId, cartItem.basketNo, dialog.response, currentFile);
                            break;
                        }
                        publishProgress(new Void[0]);
                        if (!isCancelled()) {
                            // The delegate image prefers the saved thumbnail named after the plan
                            // id and falls back to rendering the first page. With no thumbnail and
                            // an empty page list, get(0) throws.
                            Bitmap bitmap = FileDownloader.decodeBitmap(String.format("%s%s.png", StoragePaths.thumbnailDir, String.valueOf(uploadPlan.id)), 512);
                            if (bitmap == null) {
                                bitmap = ImageUtils.renderPage(UploadDialog.this.context, pageLayoutList.get(0), 2.0F);
                            }
                            if (bitmap == null) {
                                // Without any delegate bitmap the previews still count as
                                // uploaded, so this returns success.
                                return 2;
                            }
                            String delegatePath = String.format("%sdelegate_img.jpg", previewDir);
                            File file = new File(delegatePath);
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            bitmap.recycle();
                            if (!isCancelled()) {
                                // The delegate upload result alone decides between 1 and 2 here.
                                if (!uploadDelegateImage(cartItem, bookType, file)) {
                                    return 1;
                                }
                                return 2;
                            }
                        }
                        uploadSession.database.close();
                        return 3;
                    }
                }
                uploadSession.database.close();
                break;
            }
            resetUploadState();
            return 1;
        }

        // Uploads the first preview image, then the delegate image.
        public final int uploadFirstPreviewAndDelegate(UploadSession uploadSession, CartItem2 cartItem, String bookType, String previewDir) throws IOException, JSONException {
            // Only the first preview is sent, under the 1-based name 01_preview.jpg. The file has
            // to exist already, because this method does not render it.
            String previewImagePath = String.format("%s01_preview.jpg", previewDir);
            StringBuilder urlBuilder = UrlBuilder.concat(UploadUrl.begin(UploadDialog.this.context,
                    "https://app100.pelredor.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
                    .append(cartItem.serverNo).toString(), "&book_type=");
            String url = MathHelper.concat(SqlHelper.appendRecordInfo(cartItem, UploadDialog.this.context, urlBuilder), bookType);
            WebClient client = FileDownloader.createHttpClient();
            HttpRequest2 request = new HttpRequest2(url);
            UploadRequestBody httpRequest2 = new UploadRequestBody(2, request, true, new LayoutHelper(this, uploadSession));
            httpRequest2.addPart("user_id", new StringPart(UploadDialog.this.userId));
            httpRequest2.addPart("basket_no", new StringPart(cartItem.basketNo));
            FileRegistry.addFileEntry(new File(previewImagePath), httpRequest2, "preview");
            request.body = httpRequest2;
            HttpResponse2 httpResponse2 = UploadDialog.this.executeRequest(client, request);
            // Unlike uploadPreviewImages, cancellation here returns 1 rather than 3.
            if (isCancelled()) {
                return 1;
            }
            HttpResponse responseBody = httpResponse2.getResponse();
            if (responseBody == null) {
                uploadSession.database.close();
                resetUploadState();
                return 1;
            }
            UploadDialog.this.response = FileDownloader.decode(responseBody.getContent(), "euc-kr");
            if (!new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
                UploadDialog dialog = UploadDialog.this;
                UploadDialog.reportError(dialog, cartItem.type, "app_upload_preview_img", dialog.userId, cartItem.basketNo, dialog.response, currentFile);
            } else {
                // The progress unit is one per accepted request here: one for the preview and one
                // for the delegate.
                UploadDialog.this.progress += 1.0F;
                publishProgress(new Void[0]);
                UploadDialog dialog = UploadDialog.this;
                // The mode and item type are recorded on the dialog before the delegate request,
                // so they describe the request in progress.
                dialog.uploadMode = "app_upload_delegate_img";
                dialog.itemType = cartItem.type;
                StringBuilder delegateUrlBuilder = UrlBuilder.concat(UploadUrl.begin(dialog.context,
                        "https://app100.pelredor.example//api/upload.class.asp?mode=app_upload_delegate_img", "&server_no=")
                        .append(cartItem.serverNo).toString(), "&book_type=");
                String delegateUrl = MathHelper.concat(SqlHelper.appendRecordInfo(cartItem, UploadDialog.this.context, delegateUrlBuilder), bookType);
                WebClient delegateClient = FileDownloader.createHttpClient();
                HttpRequest2 delegateRequest = new HttpRequest2(delegateUrl);
                MultipartRequest delegateForm = new UploadRequestBody(2, delegateRequest, true, new LayoutHelper(this, uploadSession));
                delegateForm.addPart("user_id", new StringPart(UploadDialog.this.userId));
                delegateForm.addPart("basket_no", new StringPart(cartItem.basketNo));
                File delegateFile = new File(String.format("%s", ImageUtils.delegateImagePath(cartItem.productIdx)));
                currentFile = String.format("%s", ImageUtils.delegateImagePath(cartItem.productIdx));
                // The delegate is always sent as JPEG under the fixed name delegate_img.jpg,
                // whatever the local file is called.
                delegateForm.addPart("delegate", new FilePart(delegateFile, MediaTypes.IMAGE_JPEG, "delegate_img.jpg"));
                delegateRequest.body = delegateForm;
                HttpResponse2 delegateResponse = UploadDialog.this.executeRequest(delegateClient, delegateRequest);
                if (isCancelled()) {
                    return 1;
                }
                HttpResponse delegateBody = delegateResponse.getResponse();
                if (delegateBody == null) {
                    UploadDialog.reportError(dialog, cartItem.type, "app_upload_delegate_img", dialog.userId, cartItem.basketNo,
                            "\uc6d0\ubcf8\ud30c\uc77c\uc744 \ucc3e\uc744\uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \uc218\uc815\uac74\uc744 \ub20c\ub7ec \uc7ac \ud3b8\uc9d1\ud6c4 \uc774\uc6a9 \ubc14\ub78d\ub2c8\ub2e4.",
                            "\ub300\ud45c\uc774\ubbf8\uc9c0 \uc5c5\ub85c\ub4dc\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.");
                } else {
                    UploadDialog.this.response = FileDownloader.decode(delegateBody.getContent(), "euc-kr");
                    if (new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
                        UploadDialog.this.progress += 1.0F;
                        publishProgress(new Void[0]);
                        return 2;
                    }
                    UploadDialog.reportError(dialog, cartItem.type, "app_upload_delegate_img", dialog.userId, cartItem.basketNo, dialog.response, currentFile);
                }
            }
            resetUploadState();
            return 1;
        }

        // Saves every page of the book as a JPEG preview, uploads them, then uploads the delegate image.
        public final int uploadAllPreviews(UploadSession uploadSession, CartItem2 cartItem, String bookType, String previewDir) throws IOException, JSONException {
            CouponBook couponBook = uploadSession.getXbanner(cartItem.productIdx);
            StringBuilder urlBuilder = UrlBuilder.concat(UploadUrl.begin(UploadDialog.this.context,
                    "https://app100.pelredor.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
                    .append(cartItem.serverNo).toString(), "&book_type=");
            String url = MathHelper.concat(SqlHelper.appendRecordInfo(cartItem, UploadDialog.this.context, urlBuilder), bookType);
            // This path uses a BasicWebClient, while the others use FileDownloader.createHttpClient().
            WebClient client = new WebClient();
            HttpRequest2 request = new HttpRequest2(url);
            UploadRequestBody httpRequest2 = new UploadRequestBody(2, request, true, new LayoutHelper(this, uploadSession));
            httpRequest2.addPart("user_id", new StringPart(UploadDialog.this.userId));
            httpRequest2.addPart("basket_no", new StringPart(cartItem.basketNo));
            int i = 0;
            while (true) {
                if (i < couponBook.pages.size()) {
                    int next = i + 1;
                    // Preview names are 1-based here, so page 0 is written as 01_preview.jpg. With
                    // an empty page list nothing is attached, and the request goes out with only
                    // user_id and basket_no.
                    String previewPath = String.format("%s%02d_preview.jpg", previewDir, next);
                    currentFile = previewPath;
                    ImageItem pageCanvas = couponBook.pages.get(i);
                    try {
                        Bitmap bitmap = pageCanvas.loadBitmap();
                        // A page that yields no bitmap ends the upload without reportError. The
                        // database is closed first.
                        if (bitmap == null) {
                            uploadSession.database.close();
                            resetUploadState();
                            return 1;
                        }
                        FileDownloader.saveBitmap(bitmap, previewPath, Bitmap.CompressFormat.JPEG);
                        bitmap.recycle();
                    } catch (OutOfMemoryError e) {
                        UploadDialog dialog = UploadDialog.this;
                        UploadDialog.reportError(dialog, cartItem.type, "app_upload_preview_img", dialog.userId, cartItem.basketNo, "OutOfMemoryError.", currentFile);
                        break;
                    } catch (Exception e) {
                        UploadDialog dialog = UploadDialog.this;
                        UploadDialog.reportError(dialog, cartItem.type, "app_upload_preview_img", dialog.userId, cartItem.basketNo, "Exception Error.", currentFile);
                        break;
                    }
                    FileRegistry.addFileEntry(new File(previewPath), httpRequest2, "preview");
                    i = next;
                    continue;
                }
                request.body = httpRequest2;
                HttpResponse2 httpResponse2 = UploadDialog.this.executeRequest(client, request);
                if (isCancelled()) {
                    return 1;
                }
                HttpResponse responseBody = httpResponse2.getResponse();
                if (responseBody != null) {
                    UploadDialog.this.response = FileDownloader.decode(responseBody.getContent(), "euc-kr");
                    if (!new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
                        UploadDialog dialog = UploadDialog.this;
                        UploadDialog.reportError(dialog, cartItem.type, "app_upload_preview_img", dialog.userId, cartItem.basketNo, dialog.response, currentFile);
                    } else {
                        // All pages count toward progress at once, and only after the server
                        // accepts the whole batch.
                        UploadDialog.this.progress += (float) couponBook.pages.size();
                        publishProgress(new Void[0]);
                        UploadDialog dialog = UploadDialog.this;
                        dialog.uploadMode = "app_upload_delegate_img";
                        dialog.itemType = cartItem.type;
                        StringBuilder delegateUrlBuilder = UrlBuilder.concat(UploadUrl.begin(dialog.context,
                                "https://app100.pelredor.example//api/upload.class.asp?mode=app_upload_delegate_img",
                                "&server_no=").append(cartItem.serverNo).toString(), "&book_type=");
                        String delegateUrl = MathHelper.concat(SqlHelper.appendRecordInfo(cartItem, UploadDialog.this.context, delegateUrlBuilder), bookType);
                        WebClient delegateClient = FileDownloader.createHttpClient();
                        HttpRequest2 delegateRequest = new HttpRequest2(delegateUrl);
                        MultipartRequest delegateForm = new UploadRequestBody(2, delegateRequest, true, new LayoutHelper(this, uploadSession));
                        delegateForm.addPart("user_id", new StringPart(UploadDialog.this.userId));
                        delegateForm.addPart("basket_no", new StringPart(cartItem.basketNo));
                        File file = new File(String.format("%s", ImageUtils.pageDelegateImagePath(cartItem.productIdx)));
                        currentFile = String.format("%s", ImageUtils.pageDelegateImagePath(cartItem.productIdx));
                        delegateForm.addPart("delegate", new FilePart(file, MediaTypes.IMAGE_JPEG, "delegate_img.jpg"));
                        delegateRequest.body = delegateForm;
                        HttpResponse2 delegateResponse = UploadDialog.this.executeRequest(delegateClient, delegateRequest);
                        if (isCancelled()) {
                            return 1;
                        }
                        HttpResponse delegateBody = delegateResponse.getResponse();
                        if (delegateBody == null) {
                            UploadDialog dialog1 = UploadDialog.this;
                            UploadDialog.reportError(dialog1, cartItem.type, "app_upload_delegate_img", dialog1.userId, cartItem.basketNo,
                                    "\uc6d0\ubcf8\ud30c\uc77c\uc744 \ucc3e\uc744\uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \uc218\uc815\uac74\uc744 \ub20c\ub7ec \uc7ac \ud3b8\uc9d1\ud6c4 \uc774\uc6a9 \ubc14\ub78d\ub2c8\ub2e4.",
                                    "\ub300\ud45c\uc774\ubbf8\uc9c0 \uc5c5\ub85c\ub4dc\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.");
                        } else {
                            UploadDialog.this.response = FileDownloader.decode(delegateBody.getContent(), "euc-kr");
                            if (new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
                                UploadDialog.this.progress += 1.0F;
                                publishProgress(new Void[0]);
                                return 2;
                            }
                            UploadDialog dialog1 = UploadDialog.this;
                            UploadDialog.reportError(dialog1, cartItem.type, "app_upload_delegate_img", dialog1.userId, cartItem.basketNo, dialog1.response, currentFile);
                        }
                    }
                    // Every failed response of either request ends here. This path stops the
                    // upload without closing the database.
                    resetUploadState();
                    return 1;
                }
                break;
            }
            uploadSession.database.close();
            resetUploadState();
            return 1;
        }

        // Converts HEIC/HEIF photos to JPEG when needed, then uploads the photo to a presigned URL.
        public final PutResponse convertAndUploadImage(ImageItem photoItem, CartItem2 cartItem, int index) throws IOException {
            UploadDialog dialog = UploadDialog.this;
            String basketNo = dialog.basketNo = cartItem.basketNo;
            try {
                dialog.basketNo = basketNo;
                File localFile = new File(photoItem.path);
                // Only HEIC and HEIF files are converted, case-insensitively. If decoding fails,
                // the original file is uploaded unchanged with its own extension.
                if (photoItem.getExtension().equalsIgnoreCase("heic") || photoItem.getExtension().equalsIgnoreCase("heif")) {
                    Bitmap bitmap = FileDownloader.decodeBitmap(photoItem.path, 4096);
                    if (bitmap != null) {
                        String sourcePath = photoItem.path;
                        String[] pathParts = sourcePath.split("/");
                        // The base name keeps its stem and swaps the extension, for example
                        // IMG_1.HEIC becomes IMG_1.jpg in the converted directory.
                        String fileName = pathParts[pathParts.length - 1].replaceAll("(?i).heic", ".jpg").replaceAll("(?i).heif", ".jpg");
                        photoItem.path = String.format("%s/%s", StoragePaths.convertedDir, fileName);
                        File file = new File(photoItem.path);
                        // Any earlier conversion with the same name is removed first, so the saved
                        // JPEG replaces it.
                        if (file.exists()) {
                            file.delete();
                        }
                        FileDownloader.saveBitmap(bitmap, photoItem.path, Bitmap.CompressFormat.JPEG);
                        // photoItem.path now points at the JPEG. The caller's item and the stored
                        // path both refer to the converted file from here on.
                        dialog.copyExifAttributes(sourcePath, photoItem.path);
                        bitmap.recycle();
                        localFile = new File(photoItem.path);
                    }
                }
                PresignedUrl presignedUrl = PresignHelper.presign(UploadDialog.statusMessage,
                        "pp_" + String.format("%04d.", Integer.valueOf(index)) + photoItem.getExtension().toLowerCase(Locale.ENGLISH)).presignedUrl;
                if (presignedUrl != null) {
                    String s3Url = MathHelper.resolveName(presignedUrl.result);
                    // A presign result without a usable URL yields null instead of an exception.
                    if (s3Url != null && !s3Url.isEmpty()) {
                        return dialog.rollbackCart(PresignHelper.createPutRequest(s3Url, localFile));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Server errors and socket timeouts propagate to the caller. Any other exception
                // is logged, and the method returns null.
                if (e instanceof ServerException || e instanceof SocketTimeoutException) {
                    throw e;
                }
            }
            return null;
        }

        /**
         * Uploads every source file of one cart item. Returns 1 when the upload is cancelled or
         * any step fails, and 2 only after all files are sent and the item's state is saved.
         * Helper branches hand back their own code unless it is 2, which lets the flow fall
         * through to the final state save.
         */
        public final int uploadFiles(UploadSession session, CartItem2 item, String urlCore) throws IOException {
            // The mode string and item type are kept on the dialog so error reports made later
            // describe this upload. Type 0 replaces the mode with "app_upload_source2" below.
            uploadMode = "app_upload_source";
            itemType = item.type;
            String apiUrl = MathHelper.concat(UploadUrl.begin(context,
                    "https://app100.ixritra.example//api/upload.class.asp?mode=app_upload_source", "&server_no=")
                    .append(item.serverNo).toString(), urlCore);

            StringBuilder bookTypeUrl;
            String bookType;
            // The book type comes from a different place for each item type. Type 13 uses the code
            // from its BookInfo, types 35 and 36 use a field of the spec string, and every other
            // type asks the item itself.
            if (item.type == 13) {
                product.PhotoFrameProduct bookInfo2 = item.getPhotoFrame(session);
                bookTypeUrl = UrlBuilder.concat(apiUrl, "&book_type=");
                bookType = ImageUtils.toBookCode(String.valueOf(bookInfo2.productCode));
            } else if (item.type == 35 || item.type == 36) {
                // The "^" is escaped because String.split takes a regex. The spec must hold at
                // least four "^"-separated fields, or params[3] throws
                // ArrayIndexOutOfBoundsException.
                String[] params = item.optionInfo.split("\\^");
                bookTypeUrl = UrlBuilder.concat(apiUrl, "&book_type=");
                bookType = params[3];
            } else {
                bookTypeUrl = UrlBuilder.concat(apiUrl, "&book_type=");
                bookType = item.getBookType(context);
            }
            bookTypeUrl.append(bookType);

            if (item.type == 0) {
                uploadMode = "app_upload_source2";
                itemType = item.type;

                FileDownloader.setContext(context);

                item.getBookType(context);
                MediaFile imageFile = null;
                for (int i = 0; i < item.photos.size(); i++) {
                    // A cancel seen at the top of the loop closes the session stream and resets
                    // state before returning 1. The files already sent stay recorded through
                    // resumeIndex.
                    if (isCancelled()) {
                        session.database.close();
                        resetUploadState();
                        return 1;
                    }

                    // already uploaded in an earlier attempt
                    if (i < item.uploadedCount) {
                        // Skipped files still advance progress, so the bar counts every file and
                        // not only those sent in this attempt.
                        progress++;
                        publishProgress();
                        continue;
                    }
                    imageFile = item.photos.get(i);
                    File source = new File(imageFile.filePath);
                    // currentFile is set before the existence check so the error report names the
                    // missing file. It is replaced by the storage key once a presigned URL is
                    // requested.
                    currentFile = imageFile.filePath;

                    if (!FileUtils.exists(source)) {
                        reportError(UploadDialog.this, item.type, "app_upload_source2", userId, item.basketNo,
                                TextBuilder.startingWith("%s File is not exist.").append(imageFile.filePath).toString(),
                                currentFile);

                        session.database.close();
                        resetUploadState();
                        return 1;
                    }

                    // HEIC/HEIF files are decoded and re-encoded as JPEG before upload. If
                    // decoding returns null, the original file is sent unchanged.
                    if (imageFile.getExtension().equalsIgnoreCase("heic") || imageFile.getExtension().equalsIgnoreCase("heif")) {
                        Bitmap decoded = FileDownloader.decodeBitmap(imageFile.filePath, 4096);

                        if (decoded != null) {
                            String originalPath = imageFile.filePath;
                            String[] parts = originalPath.split("/");
                            String fname = parts[parts.length - 1];
                            // Only the last path segment is kept, so the JPEG lands in the shared
                            // heicCacheDir. Two sources with the same file name in different
                            // folders map to the same cache path.
                            fname = replaceHeicExtension(UploadDialog.this, fname);
                            String cachePath = String.format("%s/%s", StoragePaths.heicExtension, fname);
                            // The item's path is rewritten to the cached JPEG. Every later step of
                            // this attempt, and any later attempt, reads the converted file
                            // instead of the original.
                            imageFile.filePath = cachePath;

                            File file = new File(imageFile.filePath);
                            // Any earlier cached file with this name is removed so the bitmap is
                            // written into a fresh file.
                            if (file.exists())
                                file.delete();
                            FileDownloader.saveBitmap(decoded, imageFile.filePath, Bitmap.CompressFormat.JPEG);
                            // Bitmap.compress writes no EXIF metadata, so the attributes are
                            // copied from the original after the JPEG exists. The bitmap is
                            // recycled only after the write because writing still needs its
                            // pixels.
                            copyExifAttributes(originalPath, imageFile.filePath);
                            decoded.recycle();

                            source = new File(imageFile.filePath);
                        }
                    }

                    String key;

                    // Keys are 1-based and zero-padded to four digits: i=0 with "JPG" gives
                    // "papp_0001.jpg", and i=11 gives "papp_0012.jpg". Past 9999 the number simply
                    // grows wider. Locale.ENGLISH keeps the lowercase extension free of locale
                    // rules such as the Turkish dotless i.
                    key = String.format("papp_%04d.%s", (i+1), imageFile.getExtension().toLowerCase(Locale.ENGLISH));

                    PresignedInfo response3 = PresignHelper.presign(statusMessage, key);
                    currentFile = response3.fileKey;
                    PresignedUrl url2 = response3.presignedUrl;

                    // A null URL means no presigned target was issued for this key. The whole item
                    // stops here, and resumeIndex still points at this file.
                    if (url2 == null) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);

                        session.database.close();
                        resetUploadState();
                        return 1;
                    }
                    String url3 = MathHelper.resolveName(url2.result);
                    if (url3 == null || url3.isEmpty()) {
                        // The report carries the body of the previous PUT held in the response
                        // field, or "" before the first successful PUT.
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, response, currentFile);

                        resetUploadState();
                        return 1;
                    }
                    PutResponse response4 = PresignHelper.createPutRequest(url3, source);
                    // A cancel seen after the PUT returns before the body is read. resumeIndex is
                    // not advanced, so this file is sent again on the next attempt.
                    if (isCancelled()) {
                        return 1;
                    }
                    response = PresignHelper.readBody(response4);
                    // An empty body is treated as a failed PUT. Any non-empty body counts as
                    // success.
                    if (!response.isEmpty()) {
                        progress++;
                        publishProgress();

                        // resumeIndex is advanced and persisted after each confirmed file, so a
                        // later attempt resumes at the next index. It is only moved after success.
                        item.uploadedCount = i+1;
                        session.updateCartItem(item);
                    } else {
                        reportError(UploadDialog.this, item.type, "app_upload_source2", userId, item.basketNo, "Upload PUT Fail", currentFile);

                        resetUploadState();
                        return 1;
                    }
                }
            } else if (item.type == 12) {
                IxriTraProject project = item.getIxriTra(session);
                // The book's photos (coverPages, as IxriTraProject.collectPhotos fills it) follow the
                // same loop as type 0 with resume support. The key is the photo's note, the name
                // belrarel.xml gives it, instead of a sequence number.
                for (int i = 0; i < project.coverPages.size(); i++) {
                    if (isCancelled()) {
                        session.database.close();
                        resetUploadState();
                        return 1;
                    }

                    // Same resume skip as for type 0: files below resumeIndex were sent in an
                    // earlier attempt.
                    if (i < item.uploadedCount) {
                        progress++;
                        publishProgress();
                        continue;
                    }
                    PhotoItem item3 = project.coverPages.get(i);
                    // A null entry still counts toward progress so the total stays in step with
                    // the list size, even though nothing is uploaded for it.
                    if (item3 == null) {
                        progress++;
                        publishProgress();
                        continue;
                    }
                    File source = new File(item3.path);

                    if (item3.getExtension().equalsIgnoreCase("heic") || item3.getExtension().equalsIgnoreCase("heif")) {
                        Bitmap decoded = FileDownloader.decodeBitmap(item3.path, 4096);
                        if (decoded != null) {
                            String originalPath = item3.path;
                            String[] parts = originalPath.split("/");
                            String fname = parts[parts.length - 1];
                            fname = replaceHeicExtension(UploadDialog.this, fname);
                            String cachePath = String.format("%s/%s", StoragePaths.heicExtension, fname);
                            item3.path = cachePath;

                            File file = new File(item3.path);
                            if (file.exists())
                                file.delete();
                            FileDownloader.saveBitmap(decoded, item3.path, Bitmap.CompressFormat.JPEG);
                            copyExifAttributes(originalPath, item3.path);
                            decoded.recycle();

                            source = new File(item3.path);
                        }
                    }

                    // The note plus the lowercase extension forms the storage key. Two pages with
                    // the same note and extension would share a key.
                    PresignedInfo response3 = PresignHelper.presign(statusMessage, item3.note + "." + item3.getExtension().toLowerCase(Locale.ENGLISH));
                    currentFile = response3.fileKey;
                    PresignedUrl url2 = response3.presignedUrl;
                    if (url2 == null) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);

                        session.database.close();
                        resetUploadState();
                        return 1;
                    }
                    String url3 = MathHelper.resolveName(url2.result);
                    DebugLog.i("doInBackground: +putUrl", url3, logTag);
                    if (url3 == null || url3.isEmpty()) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, response, currentFile);

                        resetUploadState();
                        return 1;
                    }

                    PutResponse response4 = PresignHelper.createPutRequest(url3, source);
                    // For this type the PUT response passes through rollbackCart before its body
                    // is checked.
                    response4 = rollbackCart(response4);
                    if (isCancelled()) {
                        return 1;
                    }
                    response = PresignHelper.readBody(response4);
                    if (!response.isEmpty()) {
                        progress++;
                        publishProgress();

                        item.uploadedCount = i+1;
                        session.updateCartItem(item);
                    } else {
                        reportError(UploadDialog.this, item.type, "app_upload_source2", userId, item.basketNo, "Upload PUT Fail", currentFile);

                        resetUploadState();
                        return 1;
                    }
                }
            } else if (item.type == 9) {
                CalendarProduct project = item.loadCalendar(session);
                // Calendar images use the same loop. The key is the image's index plus its
                // extension.
                for (int i = 0; i < project.getPhotos().size(); i++) {
                    if (isCancelled()) {
                        session.database.close();
                        resetUploadState();
                        return 1;
                    }

                    if (i < item.uploadedCount) {
                        progress++;
                        publishProgress();
                        continue;
                    }
                    CalendarImage item3 = project.getPhotos().get(i);
                    if (item3 == null) {
                        progress++;
                        publishProgress();
                        continue;
                    }
                    File source = new File(item3.path);

                    if (item3.getExtension().equalsIgnoreCase("heic") || item3.getExtension().equalsIgnoreCase("heif")) {
                        Bitmap decoded = FileDownloader.decodeBitmap(item3.path, 4096);
                        if (decoded != null) {
                            String originalPath = item3.path;
                            String[] parts = originalPath.split("/");
                            String fname = parts[parts.length - 1];
                            fname = replaceHeicExtension(UploadDialog.this, fname);
                            String cachePath = String.format("%s/%s", StoragePaths.heicExtension, fname);
                            item3.path = cachePath;

                            File file = new File(item3.path);
                            if (file.exists())
                                file.delete();
                            FileDownloader.saveBitmap(decoded, item3.path, Bitmap.CompressFormat.JPEG);
                            copyExifAttributes(originalPath, item3.path);
                            decoded.recycle();

                            source = new File(item3.path);
                        }
                    }

                    PresignedInfo response3 = PresignHelper.presign(statusMessage, item3.id + "." + item3.getExtension().toLowerCase(Locale.ENGLISH));
                    currentFile = response3.fileKey;
                    PresignedUrl url2 = response3.presignedUrl;
                    if (url2 == null) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);

                        session.database.close();
                        resetUploadState();
                        return 1;
                    }
                    String url3 = MathHelper.resolveName(url2.result);
                    DebugLog.i("doInBackground: +putUrl", url3, logTag);
                    if (url3 == null || url3.isEmpty()) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, response, currentFile);

                        resetUploadState();
                        return 1;
                    }

                    PutResponse response4 = PresignHelper.createPutRequest(url3, source);
                    if (isCancelled()) {
                        return 1;
                    }
                    response = PresignHelper.readBody(response4);
                    if (!response.isEmpty()) {
                        progress++;
                        publishProgress();

                        item.uploadedCount = i+1;
                        session.updateCartItem(item);
                    } else {
                        reportError(UploadDialog.this, item.type, "app_upload_source2", userId, item.basketNo, "Upload PUT Fail", currentFile);

                        resetUploadState();
                        return 1;
                    }
                }
            } else if (item.type == 10) {
                DicaBookData project = item.getDicaBookData(session);
                // Dica images use the same loop as calendars, and the PUT response passes through
                // rollbackCart.
                for (int i = 0; i < project.getPhotos().size(); i++) {
                    if (isCancelled()) {
                        session.database.close();
                        resetUploadState();
                        return 1;
                    }

                    if (i < item.uploadedCount) {
                        progress++;
                        publishProgress();
                        continue;
                    }
                    ImageItem item3 = project.getPhotos().get(i);
                    if (item3 == null) {
                        progress++;
                        publishProgress();
                        continue;
                    }
                    File source = new File(item3.path);

                    if (item3.getExtension().equalsIgnoreCase("heic") || item3.getExtension().equalsIgnoreCase("heif")) {
                        Bitmap decoded = FileDownloader.decodeBitmap(item3.path, 4096);
                        if (decoded != null) {
                            String originalPath = item3.path;
                            String[] parts = originalPath.split("/");
                            String fname = parts[parts.length - 1];
                            fname = replaceHeicExtension(UploadDialog.this, fname);
                            String cachePath = String.format("%s/%s", StoragePaths.heicExtension, fname);
                            item3.path = cachePath;

                            File file = new File(item3.path);
                            if (file.exists())
                                file.delete();
                            FileDownloader.saveBitmap(decoded, item3.path, Bitmap.CompressFormat.JPEG);
                            copyExifAttributes(originalPath, item3.path);
                            decoded.recycle();

                            source = new File(item3.path);
                        }
                    }

                    PresignedInfo response3 = PresignHelper.presign(statusMessage, item3.label + "." + item3.getExtension().toLowerCase(Locale.ENGLISH));
                    currentFile = response3.fileKey;
                    PresignedUrl url2 = response3.presignedUrl;
                    if (url2 == null) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);

                        session.database.close();
                        resetUploadState();
                        return 1;
                    }
                    String url3 = MathHelper.resolveName(url2.result);
                    DebugLog.i("doInBackground: +putUrl", url3, logTag);
                    if (url3 == null || url3.isEmpty()) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, response, currentFile);

                        resetUploadState();
                        return 1;
                    }

                    PutResponse response4 = PresignHelper.createPutRequest(url3, source);
                    response4 = rollbackCart(response4);
                    if (isCancelled()) {
                        return 1;
                    }
                    response = PresignHelper.readBody(response4);
                    if (!response.isEmpty()) {
                        progress++;
                        publishProgress();

                        item.uploadedCount = i+1;
                        session.updateCartItem(item);
                    } else {
                        reportError(UploadDialog.this, item.type, "app_upload_source2", userId, item.basketNo, "Upload PUT Fail", currentFile);

                        resetUploadState();
                        return 1;
                    }
                }
            } else if (item.type == 18) {
                ActionItem action = item.getActionItem(session);
                // This type has no resumeIndex skip and saves no progress. A retry sends every
                // item again, starting from the first.
                for (int i = 0; i < action.getPhotos().size(); i++) {
                    if (isCancelled()) {
                        session.database.close();
                        resetUploadState();
                        return 1;
                    }

                    ImageItem item3 = action.getPhotos().get(i);
                    if (item3 == null) {
                        progress++;
                        publishProgress();
                        continue;
                    }
                    File source = new File(item3.path);

                    if (item3.getExtension().equalsIgnoreCase("heic") || item3.getExtension().equalsIgnoreCase("heif")) {
                        Bitmap decoded = FileDownloader.decodeBitmap(item3.path, 4096);
                        if (decoded != null) {
                            String originalPath = item3.path;
                            String[] parts = originalPath.split("/");
                            String fname = parts[parts.length - 1];
                            fname = replaceHeicExtension(UploadDialog.this, fname);
                            String cachePath = String.format("%s/%s", StoragePaths.heicExtension, fname);
                            item3.path = cachePath;

                            File file = new File(item3.path);
                            if (file.exists())
                                file.delete();
                            FileDownloader.saveBitmap(decoded, item3.path, Bitmap.CompressFormat.JPEG);
                            copyExifAttributes(originalPath, item3.path);
                            decoded.recycle();

                            source = new File(item3.path);
                        }
                    }

                    PresignedInfo response3 = PresignHelper.presign(statusMessage, item3.label + "." + item3.getExtension().toLowerCase(Locale.ENGLISH));
                    currentFile = response3.fileKey;
                    PresignedUrl url2 = response3.presignedUrl;
                    if (url2 == null) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);

                        session.database.close();
                        resetUploadState();
                        return 1;
                    }
                    String url3 = MathHelper.resolveName(url2.result);
                    DebugLog.i("doInBackground: +putUrl", url3, logTag);
                    if (url3 == null || url3.isEmpty()) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, response, currentFile);

                        resetUploadState();
                        return 1;
                    }

                    PutResponse response4 = PresignHelper.createPutRequest(url3, source);
                    response4 = rollbackCart(response4);
                    if (isCancelled()) {
                        return 1;
                    }
                    response = PresignHelper.readBody(response4);
                    if (!response.isEmpty()) {
                        progress++;
                        publishProgress();
                    } else {
                        reportError(UploadDialog.this, item.type, "app_upload_source2", userId, item.basketNo, "Upload PUT Fail", currentFile);

                        resetUploadState();
                        return 1;
                    }
                }
            } else if (item.type == 21) {
                StickerItem2 sticker = item.getSticker(session);
                // Stickers follow the type 18 loop: no resume skip, no progress saved, and the
                // response goes through rollbackCart.
                for (int i = 0; i < sticker.getPhotos().size(); i++) {
                    if (isCancelled()) {
                        session.database.close();
                        resetUploadState();
                        return 1;
                    }

                    ImageItem item3 = sticker.getPhotos().get(i);
                    if (item3 == null) {
                        progress++;
                        publishProgress();
                        continue;
                    }
                    File source = new File(item3.path);

                    if (item3.getExtension().equalsIgnoreCase("heic") || item3.getExtension().equalsIgnoreCase("heif")) {
                        Bitmap decoded = FileDownloader.decodeBitmap(item3.path, 4096);
                        if (decoded != null) {
                            String originalPath = item3.path;
                            String[] parts = originalPath.split("/");
                            String fname = parts[parts.length - 1];
                            fname = replaceHeicExtension(UploadDialog.this, fname);
                            String cachePath = String.format("%s/%s", StoragePaths.heicExtension, fname);
                            item3.path = cachePath;

                            File file = new File(item3.path);
                            if (file.exists())
                                file.delete();
                            FileDownloader.saveBitmap(decoded, item3.path, Bitmap.CompressFormat.JPEG);
                            copyExifAttributes(originalPath, item3.path);
                            decoded.recycle();

                            source = new File(item3.path);
                        }
                    }

                    PresignedInfo response3 = PresignHelper.presign(statusMessage, item3.label + "." + item3.getExtension().toLowerCase(Locale.ENGLISH));
                    currentFile = response3.fileKey;
                    PresignedUrl url2 = response3.presignedUrl;
                    if (url2 == null) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);

                        session.database.close();
                        resetUploadState();
                        return 1;
                    }
                    String url3 = MathHelper.resolveName(url2.result);
                    DebugLog.i("doInBackground: +putUrl", url3, logTag);
                    if (url3 == null || url3.isEmpty()) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, response, currentFile);

                        resetUploadState();
                        return 1;
                    }

                    PutResponse response4 = PresignHelper.createPutRequest(url3, source);
                    response4 = rollbackCart(response4);
                    if (isCancelled()) {
                        return 1;
                    }
                    response = PresignHelper.readBody(response4);
                    if (!response.isEmpty()) {
                        progress++;
                        publishProgress();
                    } else {
                        reportError(UploadDialog.this, item.type, "app_upload_source2", userId, item.basketNo, "Upload PUT Fail", currentFile);

                        resetUploadState();
                        return 1;
                    }
                }
            } else if (item.type == 25 || item.type == 26 || item.type == 30) {
                // For the delegated types, 2 means "done, continue to the final save". Any other
                // code is returned as is.
                int result = uploadFiles(session, item);
                if (result != 2)
                    return result;
            } else if (item.type == 11) {
                int result = uploadKidsItems(session, item);
                if (result != 2)
                    return result;
            } else if (item.type == 8) {
                int result = uploadInstagramItems(session, item);
                if (result != 2)
                    return result;
            } else if (item.type == 13) {
                int result = uploadCartFiles(session, item);
                if (result != 2)
                    return result;
            } else if (item.type == 20) {
                int result = uploadAnimalItems(session, item);
                if (result != 2)
                    return result;
            } else if (item.type == 23) {
                int result = uploadAttachments(session, item);
                if (result != 2)
                    return result;
            } else if (item.type == 24) {
                int result = uploadPhotoList(session, item);
                if (result != 2)
                    return result;
            } else if (item.type == 29) {
                // These two helpers report a boolean. Failure maps to 1, and success falls through
                // to the final save.
                if (!uploadMaskImages(session, item))
                    return 1;
            } else if (item.type == 28) {
                if (!uploadCartImages(session, item))
                    return 1;
            } else if (item.type == 2) {
                int result = uploadSingleFile(session, item);
                if (result != 2)
                    return result;
            } else if (item.type == 3) {
                int result = uploadIndexedFiles(session, item);
                if (result != 2)
                    return result;
            } else if (item.type == 5) {
                // Page images have no cancel check and no resume. index counts the images handed
                // to convertAndUploadImage, starting at 0, and the first empty response ends the
                // whole item.
                int index = 0;
                for (ImageItem pageItem : session.loadImageItems(item.idx)) {
                    response = PresignHelper.readBody(convertAndUploadImage(pageItem, item, index));
                    if (!response.isEmpty()) {
                        progress++;
                        publishProgress();
                    } else {
                        // Failures of types 5 and 14 are reported under "app_upload_source", while
                        // type 6 reports "app_upload_source2".
                        reportError(UploadDialog.this, item.type, "app_upload_source", userId, item.basketNo, "Upload PUT Fail", currentFile);

                        resetUploadState();
                        return 1;
                    }
                    index++;
                }
            } else if (item.type == 6) {
                int index = 0;
                for (ImageItem sourceItem : session.getMetalFrame(item.idx).photos) {
                    response = PresignHelper.readBody(convertAndUploadImage(sourceItem, item, index));
                    if (!response.isEmpty()) {
                        progress++;
                        publishProgress();
                    } else {
                        reportError(UploadDialog.this, item.type, "app_upload_source2", userId, item.basketNo, "Upload PUT Fail", currentFile);

                        resetUploadState();
                        return 1;
                    }
                    index++;
                }
            } else if (item.type == 14) {
                int index = 0;
                for (ImageItem pageItem : session.getXbanner(item.idx).images) {
                    response = PresignHelper.readBody(convertAndUploadImage(pageItem, item, index));
                    if (!response.isEmpty()) {
                        progress++;
                        publishProgress();
                    } else {
                        reportError(UploadDialog.this, item.type, "app_upload_source", userId, item.basketNo, "Upload PUT Fail", currentFile);

                        resetUploadState();
                        return 1;
                    }
                    index++;
                }
            } else if (item.type == 19) {
                int result = uploadSource(session, item);
                if (result != 2)
                    return result;
            } else if (item.type == 16) {
                int result = uploadSourceImages(session, item);
                if (result != 2)
                    return result;
            } else if (item.type == 22) {
                int result = uploadParts(session, item);
                if (result != 2)
                    return result;
            } else if (item.type == 15) {
                int result = uploadSourceMedia(session, item);
                if (result != 2)
                    return result;
            } else if (item.type == 7 || item.type == 17) {
                int result = uploadResumedSource(session, item);
                if (result != 2)
                    return result;
            }

            // This line is reached only when no branch returned early. A type that matches no
            // branch also gets here and is marked with state 5 without any file being sent.
            item.uploadStatus = 5;
            session.updateCartItem(item);

            return 2;
        }

        /**
         * Uploads each image of the animal book in order. It returns 2 when every image was sent,
         * or when the item has no animal book info. It returns 1 on cancel or on any failure,
         * after resetting the upload state. Progress grows by one for each uploaded image.
         */
        public final int uploadAnimalItems(UploadSession dataSource, CartItem2 cartItem) throws IOException {
            AnimalBookInfo animalBookInfo = cartItem.getAnimalBook(dataSource);
            int i = 0;
            if (animalBookInfo != null) {
                while (i < animalBookInfo.photos.size()) {
                    if (this.isCancelled()) {
                        dataSource.database.close();
                        resetUploadState();
                        return 1;
                    }

                    ImageItem imageItem = animalBookInfo.photos.get(i);
                    File file = new File(imageItem.path);
                    // HEIC/HEIF images are re-encoded as JPEG before upload
                    if (imageItem.getExtension().equalsIgnoreCase("heic") || imageItem.getExtension().equalsIgnoreCase("heif")) {
                        Bitmap bitmap = FileDownloader.decodeBitmap(imageItem.path, 4096);
                        if (bitmap != null) {
                            String src = imageItem.path;
                            // The file name is the last "/" segment. "a/b/c.heic" gives "c.heic",
                            // and a path with no "/" is used whole. Trailing empty tokens are
                            // dropped by split, so "a/b/" would give "b".
                            String[] pathTokens = src.split("/");
                            String filename = pathTokens[pathTokens.length - 1];
                            String newFilename = replaceHeicExtension(UploadDialog.this,filename);
                            // The item's path is overwritten, so from here on the item points at
                            // the converted JPEG under StoragePaths.heicExtension, not the
                            // original HEIC.
                            imageItem.path = String.format("%s/%s", StoragePaths.heicExtension,newFilename);

                            File uniqueFile = new File(imageItem.path);
                            // Any file left under the same converted name is removed first, so the
                            // saved JPEG never sits on top of an older conversion. The delete
                            // result is not checked.
                            if (uniqueFile.exists()) {
                                uniqueFile.delete();
                            }

                            FileDownloader.saveBitmap(bitmap, imageItem.path, Bitmap.CompressFormat.JPEG);
                            // Encoding a Bitmap writes pixels only, so the EXIF tags are copied
                            // from the original file afterwards. This has to run after the save,
                            // because it writes into the new file.
                            copyExifAttributes(src,imageItem.path);
                            // The bitmap is no longer needed once it is saved, and recycling frees
                            // its pixel memory before the next image is decoded.
                            bitmap.recycle();

                            // The upload target changes only when the decode succeeded. If
                            // decoding returns null, the original HEIC file is sent as is.
                            file = new File(imageItem.path);
                        }
                    }

                    // Locale.ENGLISH keeps lowercasing independent of the device locale, so "JPG"
                    // always becomes "jpg" and a Turkish locale cannot turn "I" into a dotless i.
                    // Example: name "cat" with extension "HEIC" gives "cat.heic".
                    String caption = imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH);

                    PresignedInfo presignedInfo = PresignHelper.presign(statusMessage, caption);
                    // This is set before the URL checks so every error report below names the
                    // storage key of this file.
                    currentFile = presignedInfo.fileKey;
                    if (presignedInfo.presignedUrl != null) {
                        String putUrl = MathHelper.resolveName(presignedInfo.presignedUrl.result);
                        DebugLog.i("doInBackground: +putUrl", putUrl, logTag);

                        if (putUrl == null || putUrl.isEmpty()) {
                            // The error detail is the response kept from the previous successful
                            // PUT. For the first file it is whatever the field held when the task
                            // started.
                            reportError(UploadDialog.this,cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, UploadDialog.this.response, currentFile);
                            resetUploadState();

                            return 1;
                        }

                        // The PUT blocks until it finishes, so cancellation is checked again
                        // before the body is read.
                        PutResponse putResponse = PresignHelper.createPutRequest(putUrl, file);
                        if (isCancelled()) {
                            return 1;
                        }
                        // The body is stored on the dialog, not locally, so later error reports
                        // and other code can read the last server reply. An empty body counts as a
                        // failed PUT.
                        UploadDialog.this.response = PresignHelper.readBody(putResponse);

                        if (response.isEmpty()) {
                            reportError(UploadDialog.this, cartItem.type, "app_upload_source2", userId, cartItem.basketNo, "Upload PUT Fail", currentFile);
                            resetUploadState();

                            return 1;
                        }
                        // progress is a running count of uploaded files shared by all upload
                        // methods. It is never reset here.
                        progress += 1;
                        // No values are passed. Progress consumers read the progress field
                        // instead.
                        publishProgress();

                        // The index moves on only after a successful PUT. Every failure path
                        // returns, so no image is skipped or retried.
                        ++i;
                    } else {
                        // When no presigned URL is returned, the database is closed before the
                        // state is reset.
                        reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);
                        dataSource.database.close();
                        resetUploadState();

                        return 1;
                    }
                }
            }

            return 2;
        }

        /**
         * Same flow as uploadAnimalItems, for the images of the design data. It returns 2 when
         * there is no design data.
         */
        public final int uploadAttachments(UploadSession dataSource, CartItem2 cartItem) throws IOException {
            DesignData designData = cartItem.getDesignData(dataSource);
            int i = 0;
            if (designData != null) {
                while (i < designData.photos.size()) {
                    if (this.isCancelled()) {
                        dataSource.database.close();
                        resetUploadState();
                        return 1;
                    }

                    ImageItem imageItem = designData.photos.get(i);

                    File file = new File(imageItem.path);
                    if (imageItem.getExtension().equalsIgnoreCase("heic") || imageItem.getExtension().equalsIgnoreCase("heif")) {
                        Bitmap bitmap = FileDownloader.decodeBitmap(imageItem.path, 4096);
                        if (bitmap != null) {
                            String src = imageItem.path;
                            String[] pathTokens = src.split("/");
                            String filename = pathTokens[pathTokens.length - 1];
                            String newFilename = replaceHeicExtension(UploadDialog.this, filename);
                            imageItem.path = String.format("%s/%s", StoragePaths.heicExtension, newFilename);

                            File uniqueFile = new File(imageItem.path);
                            if (uniqueFile.exists()) {
                                uniqueFile.delete();
                            }

                            FileDownloader.saveBitmap(bitmap, imageItem.path, Bitmap.CompressFormat.JPEG);
                            copyExifAttributes(src,imageItem.path);
                            bitmap.recycle();

                            file = new File(imageItem.path);
                        }
                    }

                    String caption = imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH);

                    PresignedInfo presignedInfo = PresignHelper.presign(statusMessage, caption);
                    currentFile = presignedInfo.fileKey;
                    if (presignedInfo.presignedUrl != null) {
                        String putUrl = MathHelper.resolveName(presignedInfo.presignedUrl.result);
                        DebugLog.i("doInBackground: +putUrl", putUrl, logTag);

                        if (putUrl == null || putUrl.isEmpty()) {
                            reportError(UploadDialog.this,cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, UploadDialog.this.response, currentFile);
                            resetUploadState();

                            return 1;
                        }

                        PutResponse putResponse = PresignHelper.createPutRequest(putUrl, file);
                        if (isCancelled()) {
                            // A cancel seen after this PUT returns 3 without resetting state or
                            // reading the body.
                            return 3;
                        }
                        UploadDialog.this.response = PresignHelper.readBody(putResponse);

                        if (response.isEmpty()) {
                            reportError(UploadDialog.this, cartItem.type, "app_upload_source2", userId, cartItem.basketNo, "Upload PUT Fail", currentFile);
                            resetUploadState();

                            return 1;
                        }
                        progress += 1;
                        publishProgress();

                        ++i;
                    } else {
                        reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);
                        dataSource.database.close();
                        resetUploadState();

                        return 1;
                    }
                }
            }

            return 2;
        }

        /**
         * Same flow, for the page images of the product selection. It returns 2 when there is no
         * selection.
         */
        public final int uploadPhotoList(UploadSession dataSource, CartItem2 cartItem) throws IOException {
            common.AluminumFrame productSelection = cartItem.getAluminum(dataSource);
            int i = 0;
            if (productSelection != null) {
                while (i < productSelection.pageImages.size()) {
                    if (this.isCancelled()) {
                        dataSource.database.close();
                        resetUploadState();
                        return 1;
                    }

                    ImageItem imageItem = productSelection.pageImages.get(i);
                    File file = new File(imageItem.path);
                    if (imageItem.getExtension().equalsIgnoreCase("heic") || imageItem.getExtension().equalsIgnoreCase("heif")) {
                        Bitmap bitmap = FileDownloader.decodeBitmap(imageItem.path, 4096);
                        if (bitmap != null) {
                            String src = imageItem.path;
                            String[] pathTokens = src.split("/");
                            String filename = pathTokens[pathTokens.length - 1];
                            String newFilename = replaceHeicExtension(UploadDialog.this, filename);
                            imageItem.path = String.format("%s/%s", StoragePaths.heicExtension, newFilename);

                            File uniqueFile = new File(imageItem.path);
                            if (uniqueFile.exists()) {
                                uniqueFile.delete();
                            }

                            FileDownloader.saveBitmap(bitmap, imageItem.path, Bitmap.CompressFormat.JPEG);
                            copyExifAttributes(src,imageItem.path);
                            bitmap.recycle();

                            file = new File(imageItem.path);
                        }
                    }

                    String caption = imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH);

                    PresignedInfo presignedInfo = PresignHelper.presign(statusMessage, caption);
                    currentFile = presignedInfo.fileKey;
                    if (presignedInfo.presignedUrl != null) {
                        String putUrl = MathHelper.resolveName(presignedInfo.presignedUrl.result);
                        DebugLog.i("doInBackground: +putUrl", putUrl, logTag);

                        if (putUrl == null || putUrl.isEmpty()) {
                            reportError(UploadDialog.this,cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, UploadDialog.this.response, currentFile);
                            resetUploadState();

                            return 1;
                        }

                        PutResponse putResponse = PresignHelper.createPutRequest(putUrl, file);
                        if (isCancelled()) {
                            return 1;
                        }
                        UploadDialog.this.response = PresignHelper.readBody(putResponse);

                        if (response.isEmpty()) {
                            reportError(UploadDialog.this, cartItem.type, "app_upload_source2", userId, cartItem.basketNo, "Upload PUT Fail", currentFile);
                            resetUploadState();

                            return 1;
                        }
                        progress += 1;
                        publishProgress();

                        ++i;
                    } else {
                        reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);
                        dataSource.database.close();
                        resetUploadState();

                        return 1;
                    }
                }
            }

            return 2;
        }

        /**
         * Same flow, for the Instagram book page items. The caption is built from the item's
         * caption instead of a name.
         */
        public final int uploadInstagramItems(UploadSession dataSource, CartItem2 cartItem)  throws IOException {
            MivaVexModel mivaVexModel = cartItem.getMivaVex(dataSource);

            int i = 0;
            while (i < mivaVexModel.pageItems.size()) {
                if (this.isCancelled()) {
                    dataSource.database.close();
                    resetUploadState();
                    return 1;
                }

                app.mivavex.page.ImageItem imageItem = mivaVexModel.pageItems.get(i);
                File file = new File(imageItem.path);
                if (imageItem.getExtension().equalsIgnoreCase("heic") || imageItem.getExtension().equalsIgnoreCase("heif")) {
                    Bitmap bitmap = FileDownloader.decodeBitmap(imageItem.path, 4096);
                    if (bitmap != null) {
                        String src = imageItem.path;
                        String[] pathTokens = src.split("/");
                        String filename = pathTokens[pathTokens.length - 1];
                        String newFilename = replaceHeicExtension(UploadDialog.this, filename);
                        imageItem.path = String.format("%s/%s", StoragePaths.heicExtension, newFilename);

                        File uniqueFile = new File(imageItem.path);
                        if (uniqueFile.exists()) {
                            uniqueFile.delete();
                        }

                        FileDownloader.saveBitmap(bitmap, imageItem.path, Bitmap.CompressFormat.JPEG);
                        copyExifAttributes(src,imageItem.path);
                        bitmap.recycle();

                        file = new File(imageItem.path);
                    }
                }

                String caption = imageItem.caption + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH);

                PresignedInfo presignedInfo = PresignHelper.presign(statusMessage, caption);
                currentFile = presignedInfo.fileKey;
                if (presignedInfo.presignedUrl != null) {
                    String putUrl = MathHelper.resolveName(presignedInfo.presignedUrl.result);
                    DebugLog.i("doInBackground: +putUrl", putUrl, logTag);

                    if (putUrl == null || putUrl.isEmpty()) {
                        reportError(UploadDialog.this,cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, UploadDialog.this.response, currentFile);
                        resetUploadState();

                        return 1;
                    }

                    PutResponse putResponse = PresignHelper.createPutRequest(putUrl, file);
                    if (isCancelled()) {
                        // A cancel seen after the PUT returns 3 and leaves the body unread.
                        return 3;
                    }
                    UploadDialog.this.response = PresignHelper.readBody(putResponse);

                    if (response.isEmpty()) {
                        reportError(UploadDialog.this, cartItem.type, "app_upload_source2", userId, cartItem.basketNo, "Upload PUT Fail", currentFile);
                        resetUploadState();

                        return 1;
                    }
                    progress += 1;
                    publishProgress();

                    ++i;
                } else {
                    reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);
                    dataSource.database.close();
                    resetUploadState();

                    return 1;
                }
            }

            return 2;
        }

        /**
         * Same flow, for the kid photos. The caption is built from the photo note.
         */
        public final int uploadKidsItems(UploadSession dataSource, CartItem2 cartItem) throws IOException {
            KidsGomItem kidsGomItem = cartItem.getKidsBook(dataSource);

            int i = 0;
            while (i < kidsGomItem.photoList.size()) {
                if (this.isCancelled()) {
                    dataSource.database.close();
                    resetUploadState();

                    return 1;
                }

                PhotoItem photoItem = kidsGomItem.photoList.get(i);

                // Empty slots still add one to progress, so the count reaches the number of photos
                // even when some are null.
                if (photoItem == null) {
                    progress += 1;
                    publishProgress();

                    ++i;

                    continue;
                }
                File file = new File(photoItem.path);
                if (photoItem.getExtension().equalsIgnoreCase("heic") || photoItem.getExtension().equalsIgnoreCase("heif")) {
                    Bitmap bitmap = FileDownloader.decodeBitmap(photoItem.path, 4096);
                    if (bitmap != null) {
                        String src = photoItem.path;
                        String[] pathTokens = src.split("/");
                        String filename = pathTokens[pathTokens.length - 1];
                        String newFilename = replaceHeicExtension(UploadDialog.this, filename);
                        photoItem.path = String.format("%s/%s", StoragePaths.heicExtension, newFilename);

                        File uniqueFile = new File(photoItem.path);
                        if (uniqueFile.exists()) {
                            uniqueFile.delete();
                        }

                        FileDownloader.saveBitmap(bitmap, photoItem.path, Bitmap.CompressFormat.JPEG);
                        copyExifAttributes(src,photoItem.path);
                        bitmap.recycle();

                        file = new File(photoItem.path);
                    }
                }

                String caption = photoItem.note + "." + photoItem.getExtension().toLowerCase(Locale.ENGLISH);

                PresignedInfo presignedInfo = PresignHelper.presign(statusMessage, caption);
                currentFile = presignedInfo.fileKey;
                if (presignedInfo.presignedUrl != null) {
                    String putUrl = MathHelper.resolveName(presignedInfo.presignedUrl.result);
                    DebugLog.i("doInBackground: +putUrl", putUrl, logTag);

                    if (putUrl == null || putUrl.isEmpty()) {
                        reportError(UploadDialog.this,cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, UploadDialog.this.response, currentFile);
                        resetUploadState();

                        return 1;
                    }
                    PutResponse putResponse = PresignHelper.createPutRequest(putUrl, file);
                    if (isCancelled()) {
                        // This returns 3 on a cancel after the PUT, matching uploadInstagramItems.
                        return 3;
                    }
                    UploadDialog.this.response = PresignHelper.readBody(putResponse);

                    if (response.isEmpty()) {
                        reportError(UploadDialog.this, cartItem.type, "app_upload_source2", userId, cartItem.basketNo, "Upload PUT Fail", currentFile);
                        resetUploadState();

                        return 1;
                    }
                    progress += 1;
                    publishProgress();

                    ++i;
                } else {
                    reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);
                    dataSource.database.close();
                    resetUploadState();

                    return 1;
                }
            }
            return 2;
        }

        /**
         * Uploads the page images stored for this cart item, naming each one by its position. This
         * loop does not check for cancellation between files.
         */
        public final int uploadIndexedFiles(UploadSession dataSource, CartItem2 cartItem)  throws IOException {
            int index = 0;
            for (PageImage pageImage : dataSource.loadPhotoPages(cartItem.productIdx)) {
                File file = new File(pageImage.path);
                if (pageImage.getExtension().equalsIgnoreCase("heic") || pageImage.getExtension().equalsIgnoreCase("heif")) {
                    Bitmap bitmap = FileDownloader.decodeBitmap(pageImage.path, 4096);
                    if (bitmap != null) {
                        String src = pageImage.path;
                        String[] pathTokens = src.split("/");
                        String filename = pathTokens[pathTokens.length - 1];
                        String newFilename = replaceHeicExtension(UploadDialog.this, filename);
                        pageImage.path = String.format("%s/%s", StoragePaths.heicExtension, newFilename);

                        File uniqueFile = new File(pageImage.path);
                        if (uniqueFile.exists()) {
                            uniqueFile.delete();
                        }

                        FileDownloader.saveBitmap(bitmap, pageImage.path, Bitmap.CompressFormat.JPEG);
                        copyExifAttributes(src,pageImage.path);
                        bitmap.recycle();

                        file = new File(pageImage.path);
                    }
                }

                // The position is zero-padded to four digits. Index 7 with extension "JPG" gives
                // "pc_0007.jpg". From 10000 upward the number grows to five digits.
                String caption = "pc_" + String.format("%04d.", index) + pageImage.getExtension().toLowerCase(Locale.ENGLISH);

                PresignedInfo presignedInfo = PresignHelper.presign(statusMessage, caption);
                currentFile = presignedInfo.fileKey;
                if (presignedInfo.presignedUrl != null) {
                    String putUrl = MathHelper.resolveName(presignedInfo.presignedUrl.result);
                    DebugLog.i("doInBackground: +putUrl", putUrl, logTag);

                    if (putUrl == null || putUrl.isEmpty()) {
                        reportError(UploadDialog.this,cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, UploadDialog.this.response, currentFile);
                        resetUploadState();

                        return 1;
                    }
                    PutResponse putResponse = PresignHelper.createPutRequest(putUrl, file);
                    if (isCancelled()) {
                        return 1;
                    }
                    UploadDialog.this.response = PresignHelper.readBody(putResponse);

                    if (response.isEmpty()) {
                        reportError(UploadDialog.this, cartItem.type, "app_uepload_source2", userId, cartItem.basketNo, "Upload PUT Fail", currentFile);
                        resetUploadState();

                        return 1;
                    }
                    progress += 1;
                    publishProgress();
                } else {
                    reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);
                    dataSource.database.close();
                    resetUploadState();

                    return 1;
                }

                // The index advances only after a successful upload, and failures return, so the
                // names run without gaps from pc_0000.
                ++index;
            }
            return 2;
        }

        /**
         * Uploads the single image under the fixed name papp_0001 plus its extension. If the item
         * already has an uploaded file, nothing is sent, but progress still grows by one so the
         * total stays consistent.
         */
        public final int uploadSingleFile(UploadSession dataSource, CartItem2 cartItem) throws IOException {
            if (cartItem.uploadedCount == 0) {
                app.book.model.ImageItem imageItem = dataSource.loadPhoto(cartItem.idx);
                // The local path is kept only until the presigned info arrives. After that it is
                // replaced by the storage key.
                currentFile = imageItem.path;
                File file = new File(imageItem.path);
                if (imageItem.getExtension().equalsIgnoreCase("heic") || imageItem.getExtension().equalsIgnoreCase("heif")) {
                    Bitmap bitmap = FileDownloader.decodeBitmap(imageItem.path, 4096);
                    if (bitmap != null) {
                        String src = imageItem.path;
                        String[] pathTokens = src.split("/");
                        String filename = pathTokens[pathTokens.length - 1];

                        String newFilename = replaceHeicExtension(UploadDialog.this,filename);
                        imageItem.path = String.format("%s/%s", StoragePaths.heicExtension, newFilename);

                        File uniqueFile = new File(imageItem.path);
                        if (uniqueFile.exists()) {
                            uniqueFile.delete();
                        }

                        FileDownloader.saveBitmap(bitmap, imageItem.path, Bitmap.CompressFormat.JPEG);
                        copyExifAttributes(src,imageItem.path);
                        bitmap.recycle();

                        file = new File(imageItem.path);
                    }
                }

                String caption = "papp_0001." + imageItem.getExtension().toLowerCase(Locale.ENGLISH);

                PresignedInfo presignedInfo = PresignHelper.presign(statusMessage, caption);
                currentFile = presignedInfo.fileKey;
                if (presignedInfo.presignedUrl != null) {
                    String putUrl = MathHelper.resolveName(presignedInfo.presignedUrl.result);
                    DebugLog.i("doInBackground: +putUrl", putUrl, logTag);

                    if (putUrl == null || putUrl.isEmpty()) {
                        reportError(UploadDialog.this,cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, UploadDialog.this.response, currentFile);
                        resetUploadState();

                        return 1;
                    }

                    PutResponse putResponse = PresignHelper.createPutRequest(putUrl, file);
                    if (isCancelled()) {
                        return 1;
                    }
                    UploadDialog.this.response = PresignHelper.readBody(putResponse);

                    if (response.isEmpty()) {
                        reportError(UploadDialog.this, cartItem.type, "app_upload_source2", userId, cartItem.basketNo, "Upload PUT Fail", currentFile);
                        resetUploadState();

                        return 1;
                    }
                } else {
                    reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);
                    dataSource.database.close();
                    resetUploadState();

                    return 1;
                }
            }
            // This runs for both the skipped and the uploaded case, so a single-image item always
            // counts as exactly one step.
            progress += 1;
            publishProgress();

            return 2;
        }

        /**
         * Uploads each image of the item through its own presigned PUT URL. The list source
         * depends on the item type: 25 reads photos, 30 reads pages, and any other type reads
         * items. Returns 2 only if every entry was handled.
         */
        public final int uploadFiles(UploadSession session, CartItem2 cartItem)
                throws IOException {
            List<ImageItem> uploadImages;
            if (cartItem.type == 25) {
                uploadImages = cartItem.getPlan(session).images;
            } else if (cartItem.type == 30) {
                uploadImages = cartItem.getLongSticker(session).getPhotos();
            } else {
                uploadImages = cartItem.getPhotoCardSet(session).images;
            }

            for (int i = 0; i < uploadImages.size(); i++) {
                if (isCancelled()) {
                    session.database.close();
                    resetUploadState();
                    return 1;
                }

                ImageItem uploadImage = uploadImages.get(i);
                // A null entry still advances progress, so the progress count stays equal to the
                // list size.
                if (uploadImage == null) {
                    UploadDialog.this.progress++;
                    publishProgress(new Void[0]);
                    continue;
                }

                File fileToUpload = new File(uploadImage.path);
                Log.d("filepath:", uploadImage.path);
                String fileExt = uploadImage.getExtension();
                // HEIC/HEIF images are converted to JPEG before upload.
                if (fileExt.equalsIgnoreCase("heic") || fileExt.equalsIgnoreCase("heif")) {
                    // If decoding fails (null), the original HEIC file is uploaded unchanged.
                    Bitmap temp = FileDownloader.decodeBitmap(uploadImage.path, 4096);
                    if (temp != null) {
                        String oldPath = uploadImage.path;
                        String[] pathTokens = oldPath.split("/");
                        String oldName = pathTokens[pathTokens.length - 1];
                        String newName = UploadDialog.replaceHeicExtension(UploadDialog.this, oldName);

                        // The item's path now points at the converted copy, so the name built
                        // below and any later use of this item see the JPEG file.
                        uploadImage.path = String.format("%s/%s", StoragePaths.heicExtension,  newName);

                        File tempFile = new File(uploadImage.path);
                        // Any copy left from an earlier run is removed before the bitmap is
                        // written to that path.
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        FileDownloader.saveBitmap(temp, uploadImage.path, Bitmap.CompressFormat.JPEG);
                        // Writing a Bitmap keeps no metadata, so EXIF is copied from the original
                        // file after the JPEG exists.
                        UploadDialog.this.copyExifAttributes(oldPath, uploadImage.path);
                        temp.recycle();
                        fileToUpload = new File(uploadImage.path);
                    }
                }

                // Locale.ENGLISH keeps lowercasing independent of the device locale; in a Turkish
                // locale, for example, "I" would lowercase to a dotless i.
                String userFileName = uploadImage.label + "." + uploadImage.getExtension().toLowerCase(Locale.ENGLISH);
                PresignedInfo presigned = PresignHelper.presign(statusMessage, userFileName);
                // The presigned key is kept so that error reports name the file that failed.
                currentFile = presigned.fileKey;
                if (presigned.presignedUrl == null) {
                    UploadDialog.reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);
                    session.database.close();
                    resetUploadState();
                    return 1;
                }

                String tUrl = MathHelper.resolveName(presigned.presignedUrl.result);
                DebugLog.i("doInBackground: +putUrl", tUrl, logTag);

                if (tUrl == null || tUrl.isEmpty()) {
                    UploadDialog.reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, response, currentFile);
                    resetUploadState();
                    return 1;
                }

                PutResponse putResp = PresignHelper.createPutRequest(tUrl, fileToUpload);

                // Cancellation is checked again after the PUT returns and before its body is read.
                if (isCancelled()) {
                    return 1;
                }
                response = PresignHelper.readBody(putResp);
                // An empty response body counts as a failed PUT.
                if (response.isEmpty()) {
                    UploadDialog.reportError(UploadDialog.this, cartItem.type, "app_upload_source2", userId, cartItem.basketNo, "Upload PUT Fail", currentFile);
                    resetUploadState();
                    return 1;
                }

                // Progress advances once for each completed file.
                UploadDialog.this.progress++;
                publishProgress(new Void[0]);
            }

            return 2;
        }

        /**
         * Same flow as uploadFiles, but the files come from the book info's image list. If
         * loadBookInfo returns null, nothing is uploaded and the result is still 2.
         */
        public final int uploadCartFiles (UploadSession session, CartItem2 cartItemLocal)
                throws IOException {
            product.PhotoFrameProduct bookInfo = cartItemLocal.getPhotoFrame(session);
            if (bookInfo != null) {
                String tName;
                for (int i = 0; i < bookInfo.images.size(); i++) {
                    if (isCancelled()) {
                        session.database.close();
                        resetUploadState();
                        return 1;
                    }

                    ImageItem image = bookInfo.images.get(i);
                    File tFile = new File(image.path);
                    // HEIC/HEIF images are converted to JPEG before upload.
                    if (image.getExtension().equalsIgnoreCase("heic") || image.getExtension().equalsIgnoreCase("heif")) {
                        Bitmap temp = FileDownloader.decodeBitmap(image.path, 4096);
                        if (temp != null) {
                            String oldPath = image.path;
                            String[] pathTokens = oldPath.split("/");
                            String oldName = pathTokens[pathTokens.length - 1];
                            String newName = UploadDialog.replaceHeicExtension(UploadDialog.this, oldName);

                            image.path = String.format("%s/%s", StoragePaths.heicExtension, newName);

                            File tempFile = new File(image.path);
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                            FileDownloader.saveBitmap(temp, image.path, Bitmap.CompressFormat.JPEG);
                            UploadDialog.this.copyExifAttributes(oldPath, image.path);
                            temp.recycle();
                            tFile = new File(image.path);
                        }
                    }

                    // The name is built after any HEIC rewrite of the path.
                    tName = image.label + "." + image.getExtension().toLowerCase(Locale.ENGLISH);
                    PresignedInfo presigned = PresignHelper.presign(statusMessage, tName);
                    currentFile = presigned.fileKey;
                    if (presigned.presignedUrl == null) {
                        UploadDialog.reportError(UploadDialog.this, cartItemLocal.type, "UploadCartPresignedURL", userId, cartItemLocal.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);
                        session.database.close();
                        resetUploadState();
                        return 1;
                    } else {
                        String tUrl = MathHelper.resolveName(presigned.presignedUrl.result);
                        DebugLog.i("doInBackground: +putUrl", tUrl, logTag);
                        if (tUrl == null || tUrl.isEmpty()) {
                            UploadDialog.reportError(UploadDialog.this, cartItemLocal.type, "UploadCartPresignedURL", userId, cartItemLocal.basketNo, response, currentFile);
                            resetUploadState();
                            return 1;
                        }
                        PutResponse putResp = PresignHelper.createPutRequest(tUrl, tFile);

                        if (isCancelled()) {
                            return 1;
                        }
                        response = PresignHelper.readBody(putResp);
                        if (response.isEmpty()) {
                            UploadDialog.reportError(UploadDialog.this, cartItemLocal.type, "app_upload_source2", userId, cartItemLocal.basketNo, "Upload PUT Fail", currentFile);
                            resetUploadState();
                            return 1;
                        }
                        UploadDialog.this.progress++;
                        publishProgress(new Void[0]);
                    }
                }
            }
            return 2;
        }

        // Obtains a basket number if needed and registers the upload start with the server.
        public final int prepareUpload(UploadSession session, CartItem2 cartItem, String query)
                throws IOException, JSONException {
            // A basket number is requested only when the item has none, so a retry reuses the
            // number from an earlier attempt.
            if (cartItem.basketNo == null || cartItem.basketNo.equals("")) {
                Context context = UploadDialog.this.context;
                FileDownloader.setContext(context);
                StringBuilder builder = UrlBuilder.concat("https://app100.printorder.example//api/order.no.class.asp?mode=app_basket_no",
                        "&book_type=");
                String bookType;
                // Book type source depends on the item type. Type 13 maps the product code from
                // the book info. Types 35 and 36 take the fourth '^'-separated field of
                // productInfo. Any other type asks the item itself.
                if (cartItem.type == 13) {
                    product.PhotoFrameProduct info = cartItem.getPhotoFrame(session);
                    bookType = ProductCodes.bookType(info.productCode);
                } else if (cartItem.type == 35 || cartItem.type == 36) {
                    // '^' is a regex metacharacter and must be escaped for split. For example,
                    // "a^B12^S3^77" gives book type "77". A productInfo value with fewer than four
                    // fields throws ArrayIndexOutOfBoundsException.
                    String[] parts = cartItem.optionInfo.split("\\^");
                    bookType = parts[3];
                } else {
                    bookType = cartItem.getBookType(context);
                }
                response = FileDownloader.fetchString(context, builder.append(bookType).toString());
                JSONObject object = new JSONObject(response);
                // getString throws JSONException if "result" is missing. That exception propagates
                // out of this method.
                if (!object.getString("result").equals("success")) {
                    UploadDialog.reportError(UploadDialog.this, cartItem.type, "app_basket_no", userId, "", response,
                            "\uc7a5\ubc14\uad6c\ub2c8\ubc88\ud638\ub97c \ubc1b\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.");
                    resetUploadState();
                    return 1;
                }
                UploadDialog.this.progress++;
                publishProgress(new Void[0]);
                cartItem.basketNo = object.getString("basket_no");
                cartItem.serverNo = object.getString("server_no");
                // Type 36 replaces the server's basket and server numbers with fields 1 and 2 of
                // productInfo. With "a^B12^S3^77" these are "B12" and "S3".
                if (cartItem.type == 36) {
                    String[] parts = cartItem.optionInfo.split("\\^");
                    cartItem.basketNo = parts[1];
                    cartItem.serverNo = parts[2];
                }
                // The basket number is stored in the static field before the file uploads, which
                // need it for presigned requests.
                statusMessage = cartItem.basketNo;
                UploadDialog.this.basketNo = statusMessage;
                cartItem.urlPath = object.getString("url_path");
            }
            // Cancellation here returns 3 before anything is registered with the server or saved
            // to the session.
            if (isCancelled()) {
                session.database.close();
                return 3;
            }
            // Type 36 skips the upload-start call entirely, but it still gets the progress step
            // and session save below.
            if (cartItem.type != 36) {
                Context context = UploadDialog.this.context;
                FileDownloader.setContext(context);
                String startUrl = MathHelper.concat(UrlBuilder.concat(UrlBuilder.concat("https://app100.printorder.example//api/upload.class.asp?mode=app_upload_start&user_id="
                        + userId, "&basket_no=").append(cartItem.basketNo).toString(), "&server_no=").append(cartItem.serverNo).toString(), query);
                String requestUrl;
                if (cartItem.type == 13) {
                    product.PhotoFrameProduct info = cartItem.getPhotoFrame(session);
                    requestUrl = UrlBuilder.concat(startUrl, "&book_type=").append(ProductCodes.bookType(info.productCode)).toString();
                } else if (cartItem.type == 35 || cartItem.type == 36) {
                    String[] parts = cartItem.optionInfo.split("\\^");
                    requestUrl = UrlBuilder.concat(startUrl, "&book_type=").append(parts[3]).toString();
                } else {
                    // Here the builder already ends with "&book_type=", and BookTypeQuery appends
                    // the value.
                    requestUrl = SqlHelper.appendRecordInfo(cartItem, context, UrlBuilder.concat(startUrl, "&book_type="));
                }
                response = FileDownloader.fetchString(context, requestUrl);
                uploadMode = "app_upload_start";
                if (!new JSONObject(response).getString("result").equals("success")) {
                    UploadDialog.reportError(UploadDialog.this, cartItem.type, "app_upload_start", userId, cartItem.basketNo, response,
                            "\uc5c5\ub85c\ub4dc\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4.");
                    resetUploadState();
                    return 1;
                }
            }
            // This progress step always runs, whether or not a basket number had to be fetched.
            UploadDialog.this.progress++;
            publishProgress(new Void[0]);
            // The session record and uploadState 1 are written only after the server accepted the
            // upload start (or start was skipped for type 36).
            session.saveUpload(cartItem, settings, userId);
            cartItem.uploadStatus = 1;
            session.updateCartItem(cartItem);
            return 2;
        }

        // Renders and uploads the sticker preview images, then the delegate images.
        public boolean uploadStickerPreviews(CartItem2 cartItem, UploadSession session, String query, String filePrefix) {
            try {
                uploadMode = "app_upload_preview_img";
                itemType = cartItem.type;
                StickerItem2 stickerSet = cartItem.getSticker(session);
                // Kind 13 sets are built from pages; all other kinds are built from stickers.
                Vector<StickerItem> stickers = stickerSet.loadGalleryPages(context);
                StringBuilder builder = UrlBuilder.concat(UploadUrl.begin(context,
                        "https://app100.printorder.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
                        .append(cartItem.serverNo).toString(), "&book_type=");
                String url = MathHelper.concat(SqlHelper.appendRecordInfo(cartItem, context, builder), query);
                WebClient client = FileDownloader.createHttpClient();
                HttpRequest2 request = new HttpRequest2(url);
                MultipartRequest entity = new UploadRequestBody(2, request, true, new LayoutHelper(this, session));
                int index;
                try {
                    if (false) {
                        throw (UnsupportedEncodingException) null;
                    }
                    // user_id and basket_no go into the multipart entity first, so basketNo must
                    // already be set by prepareUpload.
                    entity.addPart("user_id", new StringPart(userId));
                    entity.addPart("basket_no", new StringPart(cartItem.basketNo));
                    index = 0;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return false;
                }
                for (; index < stickers.size(); index++) {
                    if (isCancelled()) {
                        session.database.close();
                        break;
                    }
                    StickerItem sticker = stickers.get(index);
                    // Each preview gets a two-digit index. For example, prefix "/p/s_" with index
                    // 3 gives "/p/s_03_preview.jpg".
                    String previewPath = String.format("%s%02d_preview.jpg", filePrefix, Integer.valueOf(index));
                    currentFile = previewPath;
                    int kind = stickerSet.productType;
                    boolean saved;
                    // Kind 13 renders with the set's base image and the first layer's overlay;
                    // other kinds render from the sticker alone.
                    if (kind == 13) {
                        String basePath = stickerSet.basePath;
                        String overlayPath = stickerSet.layers.get(0).overlayPath;
                        try {
                            Bitmap bitmap = ImageUtils.renderStickerWithMask(context, sticker, 1.0F, basePath, overlayPath);
                            if (bitmap != null) {
                                FileOutputStream stream = new FileOutputStream(new File(previewPath));
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                stream.flush();
                                stream.close();
                                bitmap.recycle();
                                saved = true;
                            } else {
                                saved = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            saved = false;
                        }
                    } else {
                        try {
                            Bitmap bitmap = ImageUtils.renderSticker(context, sticker, 1.0F, kind);
                            if (bitmap != null) {
                                FileOutputStream stream = new FileOutputStream(new File(previewPath));
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                stream.flush();
                                stream.close();
                                bitmap.recycle();
                                saved = true;
                            } else {
                                saved = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            saved = false;
                        }
                    }
                    if (!saved) {
                        UploadDialog.reportError(UploadDialog.this, cartItem.type, "app_upload_preview_img", userId, cartItem.basketNo, "saveStickerBitmap Error.", currentFile);
                        session.database.close();
                        resetUploadState();
                        return false;
                    }
                    try {
                        if (false) {
                            throw (JSONException) null;
                        }
                        int partKind = stickerSet.productType;
                        // Except for kinds 9, 10 and 11, previews are only collected here and sent
                        // together in one request after the loop. Kinds 9, 10 and 11 write each
                        // sticker to the index-00 path and send it immediately, so that file is
                        // overwritten for every sticker.
                        if (partKind != 9 && partKind != 10 && partKind != 11) {
                            entity.addPart("preview", new FilePart(new File(previewPath)));
                        } else {
                            String firstPath = String.format("%s%02d_preview.jpg", filePrefix, Integer.valueOf(0));
                            currentFile = firstPath;
                            if (!saveBitmap(sticker, firstPath, stickerSet.productType, stickerSet.layers.get(0).fontName, stickerSet.layers.get(0).layout)) {
                                UploadDialog.reportError(UploadDialog.this, cartItem.type, "app_upload_preview_img", userId, cartItem.basketNo, "saveStickerBitmap Error.",
                                        currentFile);
                                session.database.close();
                                resetUploadState();
                                return false;
                            }
                            if (!uploadPreviewOnly(cartItem, query, firstPath)) {
                                UploadDialog.reportError(UploadDialog.this, cartItem.type, "app_upload_preview_img", userId, cartItem.basketNo, "saveStickerBitmap Error.",
                                        currentFile);
                                session.database.close();
                                resetUploadState();
                                return false;
                            }
                        }
                    } catch (JSONException e) {
                        return false;
                    }
                }
                int previewKind = stickerSet.productType;
                // The batched request is sent only for the kinds that collected previews in the
                // loop.
                if (previewKind != 9 && previewKind != 10 && previewKind != 11) {
                    request.body = entity;
                    HttpResponse webResponse = client.execute(request).getResponse();
                    if (webResponse == null) {
                        session.database.close();
                        resetUploadState();
                        return false;
                    }
                    try {
                        // The server response is decoded as EUC-KR before JSON parsing.
                        String body = FileDownloader.decode(webResponse.getContent(), "euc-kr");
                        response = body;
                        if (!new JSONObject(body).getString("result").equals("success")) {
                            UploadDialog.reportError(UploadDialog.this, cartItem.type, "app_upload_preview_img", userId, cartItem.basketNo, body, currentFile);
                            resetUploadState();
                            return false;
                        }
                    } catch (JSONException e) {
                        return false;
                    }
                    // Progress advances by the whole batch at once, because the previews were sent
                    // in one request.
                    UploadDialog.this.progress += (float) stickers.size();
                    publishProgress(new Void[0]);
                }
                int delegateKind = stickerSet.productType;
                // The "new" delegate image is built only for kinds 9, 10, 11, 13 (from a mask
                // image) and kind 12 (from the thumbnail). Other kinds skip it.
                if (delegateKind != 9 && delegateKind != 10 && delegateKind != 13 && delegateKind != 11) {
                    if (delegateKind == 12) {
                        // Kind 12 reads the cached thumbnail with 119 as the size argument. When
                        // no cached file is found, it renders the first sticker instead.
                        Bitmap bitmap = FileDownloader.decodeBitmap(String.format("%s%s.png", StoragePaths.thumbnailDir, String.valueOf(stickerSet.id)), 119);
                        if (bitmap == null) {
                            bitmap = ImageUtils.renderSticker(context, stickers.get(0), 1.0F, stickerSet.productType);
                        }
                        if (bitmap != null) {
                            File file = new File(String.format("%snew_delegate_img.jpg", filePrefix));
                            boolean uploaded;
                            try {
                                if (false) {
                                    throw (JSONException) null;
                                }
                                FileOutputStream stream = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                stream.flush();
                                stream.close();
                                bitmap.recycle();
                                uploaded = uploadDelegateImage(cartItem, query, file);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                return false;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return false;
                            } catch (IOException e) {
                                e.printStackTrace();
                                return false;
                            }
                            if (!uploaded) {
                                return false;
                            }
                        }
                    }
                } else {
                    // For kinds 9, 10, 11 and 13, the cached thumbnail is used as the base, and a
                    // fresh render is made only when it is missing.
                    Bitmap bitmap = FileDownloader.decodeBitmap(String.format("%s%s.png", StoragePaths.thumbnailDir, String.valueOf(stickerSet.id)), 512);
                    if (bitmap == null) {
                        if (stickerSet.productType == 13) {
                            bitmap = ImageUtils.renderStickerBase(context, stickers.get(0), 5.0F, stickerSet.basePath);
                        } else {
                            bitmap = ImageUtils.renderSticker(context, stickers.get(0), 1.0F, stickerSet.productType);
                        }
                    }
                    // The masked delegate comes from the sticker cache directory. Kind 13 renders
                    // it again at scale 5. The other kinds compose it from the base bitmap and the
                    // first layer's layout and font.
                    Bitmap maskBitmap = FileDownloader.decodeBitmap(String.format("%s%s.png", StoragePaths.stickerRootDir, String.valueOf(stickerSet.id)), 512);
                    if (maskBitmap == null) {
                        if (stickerSet.productType == 13) {
                            maskBitmap = ImageUtils.renderStickerWithMask(context, stickers.get(0), 5.0F, stickerSet.basePath, stickerSet.layers.get(0).overlayPath);
                        } else {
                            StickerItem firstSticker = stickers.get(0);
                            maskBitmap = ImageUtils.applySticker(context, bitmap, stickerSet.layers.get(0).layout, stickerSet.productType, stickerSet.layers.get(0).fontName);
                        }
                    }
                    // If no mask image can be produced, the new delegate is skipped and the plain
                    // delegate below is still sent.
                    if (maskBitmap != null) {
                        File file = new File(String.format("%snew_delegate_img.jpg", filePrefix));
                        boolean uploaded;
                        try {
                            if (false) {
                                throw (JSONException) null;
                            }
                            FileOutputStream stream = new FileOutputStream(file);
                            maskBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            stream.flush();
                            stream.close();
                            maskBitmap.recycle();
                            uploaded = uploadDelegateImage(cartItem, query, file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return false;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }
                        if (!uploaded) {
                            return false;
                        }
                    }
                }
                // The plain delegate image is uploaded for every kind, after any new delegate
                // image.
                Bitmap bitmap = FileDownloader.decodeBitmap(String.format("%s%s.png", StoragePaths.thumbnailDir, String.valueOf(stickerSet.id)), 512);
                if (bitmap == null) {
                    bitmap = ImageUtils.renderSticker(context, stickers.get(0), 1.0F, stickerSet.productType);
                }
                // If neither the cache nor rendering yields a bitmap, the method still returns
                // true without uploading the delegate.
                if (bitmap != null) {
                    File file = new File(String.format("%sdelegate_img.jpg", filePrefix));
                    boolean uploaded;
                    try {
                        if (false) {
                            throw (JSONException) null;
                        }
                        FileOutputStream stream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.flush();
                        stream.close();
                        bitmap.recycle();
                        uploaded = uploadDelegateImage(cartItem, query, file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                    if (!uploaded) {
                        return false;
                    }
                }
                return true;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }
        /**
         * Edits the loaded pages' DOM in place: frame shifts, spine widening and cover renaming.
         * It returns true after writing the package, and returns false with the database closed on
         * the first invalid page.
         */
        public Boolean uploadPages(UploadSession dbsession, CartItem2 item, String path) {
            DicaBookData ddata = item.getDicaBookData(dbsession);
            Vector<BookPage> pages = ddata.getPages(context, false);

            PackageWriter writer = new PackageWriter(context);
            for (int i = 0; i < pages.size(); i++) {
                BookPage page = pages.get(i);
                // One invalid page aborts the whole upload before anything is written.
                if (page.valid == false) {
                    errorMessage = ddata.title + " ";
                    errorMessage += ImageUtils.getTypeName(ddata.productCode);
                    if (ImageUtils.isDelegateType((ddata.productCode))) {
                        errorMessage += " 심플북 업로드에 실패 하였습니다.";
                    }
                    else if (ImageUtils.isIxritraType((ddata.productCode))) {
                        errorMessage += " 프로포토북 업로드에 실패 하였습니다.";
                    }
                    else {
                        errorMessage += " 인화포토북 업로드에 실패 하였습니다.";
                    }
                    basketNo2 = " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
                    // The session database is closed on every failure return, so the caller must
                    // not reuse it after a false result.
                    dbsession.database.close();
                    // count -1 marks the failed upload. errorMessage and basketNo2 carry the text
                    // to show.
                    count = -1;
                    return false;
                }

                // 15 mm and 20 mm expressed in points
                float heightOffset;
                // Only the "10x8^H" size gets the 15 mm vertical offset. Every other size uses 20
                // mm, while the horizontal shift is always 15 mm.
                if (ImageUtils.getPageSizeCode(page.pageCode).equals("10x8^H")) {
                    heightOffset = 42.51969F;
                }
                else {
                    heightOffset = 56.69291F;
                }

                // Only for bookType 2 cover pages with layout "H": every frame moves 15 mm right
                // and heightOffset down. The model field and the DOM attribute are both updated so
                // they stay in sync. This runs before page.prepare.
                if(ddata.bookType.equals("2") &&  page.type == 1 ) {
                    if (ImageUtils.getLayoutCode(page.pageCode).equals("H")) {

                        for (int b = 0; b < page.textFrames.size(); b++) {

                            page.textFrames.get(b).posX = page.textFrames.get(b).posX + 42.51969F;
                            page.textFrames.get(b).posY = page.textFrames.get(b).posY + heightOffset;
                            page.textFrames.get(b).node.getAttributes().getNamedItem("x").setNodeValue(String.valueOf(page.textFrames.get(b).posX));
                            page.textFrames.get(b).node.getAttributes().getNamedItem("y").setNodeValue(String.valueOf(page.textFrames.get(b).posY));
                        }

                        for (int j = 0; j < page.imageFrames.size(); j++) {

                            page.imageFrames.get(j).posX = page.imageFrames.get(j).posX + 42.51969F;
                            page.imageFrames.get(j).posY = page.imageFrames.get(j).posY + heightOffset;
                            page.imageFrames.get(j).node.getAttributes().getNamedItem("x").setNodeValue(String.valueOf(page.imageFrames.get(j).posX));
                            page.imageFrames.get(j).node.getAttributes().getNamedItem("y").setNodeValue(String.valueOf(page.imageFrames.get(j).posY));
                        }

                        for (int m = 0; m < page.stickerFrames.size(); m++) {

                            page.stickerFrames.get(m).posX = page.stickerFrames.get(m).posX + 42.51969F;
                            page.stickerFrames.get(m).posY = page.stickerFrames.get(m).posY + heightOffset;
                            page.stickerFrames.get(m).node.getAttributes().getNamedItem("x").setNodeValue(String.valueOf(page.stickerFrames.get(m).posX));
                            page.stickerFrames.get(m).node.getAttributes().getNamedItem("y").setNodeValue(String.valueOf(page.stickerFrames.get(m).posY));
                        }
                        for (int m = 0; m < page.maskFrames.size(); m++) {

                            page.maskFrames.get(m).posX = page.maskFrames.get(m).posX + 42.51969F;
                            page.maskFrames.get(m).posY = page.maskFrames.get(m).posY + heightOffset;
                            page.maskFrames.get(m).node.getAttributes().getNamedItem("x").setNodeValue(String.valueOf(page.maskFrames.get(m).posX));
                            page.maskFrames.get(m).node.getAttributes().getNamedItem("y").setNodeValue(String.valueOf(page.maskFrames.get(m).posY));
                        }
                    }
                }


                page.prepare(ddata.productCode, context);
                // Spine widening runs only for page type 1 and a positive spineWidth. A zero or
                // negative spine leaves the page as it is.
                if (page.type == 1 && ddata.spineWidth > 0) {


                    // The midpoint is taken before the width attribute is widened at 114.
                    float midPageWidth = page.getWidth() / 2;
                    float pageWidth = Float.parseFloat(page.pageNode.getAttributes().getNamedItem("width").getNodeValue());
                    float newWidth = pageWidth + ddata.spineWidth;
                    page.pageNode.getAttributes().getNamedItem("width").setNodeValue(String.valueOf(newWidth));
                    for (int k = 0; k < page.pageNode.getChildNodes().getLength(); k++) {
                        Node n = page.pageNode.getChildNodes().item(k);

                        if (n.getNodeName().equals("image") && NodeUtil.hasAttributeValue(n, "src", "res:background")) {
                            String filename = n.getAttributes().getNamedItem("filename").getNodeValue();
                            String suffix = "";
                            // The rebuilt name keeps the leading underscore-separated parts and
                            // replaces the last segment with ddata.suffix. The extension is taken
                            // from tFile2[1]. A last segment with no "." makes tFile2[1] throw.
                            String[] tFile = filename.split("_");
                            String[] tFile2 = tFile[tFile.length - 1].split("\\.");

                            for (int d = 0; d < tFile.length - 1; d++) {
                                suffix = PathJoiner.join(TextBuilder.startingWith(suffix), tFile[d], "_");
                            }
                            String newFilename = TextBuilder.startingWith(suffix).append(ddata.suffix).append(".").append(tFile2[1]).toString();

                            page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("filename").setNodeValue(newFilename);
                            float imageWidth = Float.parseFloat(n.getAttributes().getNamedItem("width").getNodeValue());
                            float newImageWidth = imageWidth + ddata.spineWidth;
                            page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("width").setNodeValue(String.valueOf(newImageWidth));

                        }
                        else if((n.getNodeName().equals("image") && NodeUtil.hasAttributeValue(n, "src", "res:icon")) || n.getNodeName().equals("imageFrame") || n.getNodeName().equals("textFrame"))
                        {
                            float x = Float.parseFloat(n.getAttributes().getNamedItem("x").getNodeValue());
                            int angle = (int)ImageHelper.getFloatAttribute(n, "angle");
                            // A rotated text frame moves by half the spine, so spine 10 moves it
                            // 5. The angle is truncated to int first, so an angle of 0.5 counts as
                            // unrotated.
                            if (n.getNodeName().equals("textFrame") && angle != 0) {
                                float newX = x + (ddata.spineWidth / 2);
                                page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(newX));

                            }
                            else if (x > midPageWidth) {

                                float newX = x + ddata.spineWidth;
                                page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(newX));

                                // Images inside a shifted frame get the same spine shift, so the
                                // content keeps its place in the frame.
                                for (int y = 0; y < n.getChildNodes().getLength(); y++) {
                                    Node frame = n.getChildNodes().item(y);

                                    if (frame.getNodeName().equals("image")) {
                                        if (frame.getAttributes() != null && frame.getAttributes().getNamedItem("x") != null) {
                                            float fx = Float.parseFloat(frame.getAttributes().getNamedItem("x").getNodeValue());
                                            float newfx = fx + ddata.spineWidth;
                                            frame.getAttributes().getNamedItem("x").setNodeValue(String.valueOf(newfx));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if(ddata.bookType.equals("2") &&  page.type == 1 ) {
                    if (ImageUtils.getLayoutCode(page.pageCode).equals("H")) {

                        for (int k = 0; k < page.pageNode.getChildNodes().getLength(); k++) {
                            Node n = page.pageNode.getChildNodes().item(k);

                            if (n.getNodeName().equals("imageFrame")) {
                                for (int y = 0; y < n.getChildNodes().getLength(); y++) {
                                    Node frame = n.getChildNodes().item(y);

                                    if (frame.getNodeName().equals("image") ) {
                                        if (frame.getAttributes() != null && frame.getAttributes().getNamedItem("x") != null) {
                                            float fx = Float.parseFloat(frame.getAttributes().getNamedItem("x").getNodeValue());
                                            float fy = Float.parseFloat(frame.getAttributes().getNamedItem("y").getNodeValue());
                                            float newfx = fx + 42.51969F;
                                            float newfy = fy + heightOffset;
                                            frame.getAttributes().getNamedItem("x").setNodeValue(String.valueOf(newfx));
                                            frame.getAttributes().getNamedItem("y").setNodeValue(String.valueOf(newfy));



                                        }
                                    }
                                }
                            }
                        }

                    }
                }
                // Ixritra covers swap the background for a leather cover image named from the
                // type and the cover theme.
                if (ImageUtils.isIxritraType(ddata.productCode) && page.type == 1)
                {
                    for (int k = 0; k < page.pageNode.getChildNodes().getLength(); k++) {
                        Node n = page.pageNode.getChildNodes().item(k);

                        if (n.getNodeName().equals("image") && NodeUtil.hasAttributeValue(n, "src", "res:background"))
                        {
                            n.getAttributes().getNamedItem("filename").getNodeValue();
                            String newFilename = PathJoiner.join(new StringBuilder().append("leather_cover_").append(ImageUtils.getTypeName(ddata.productCode)).append("_"), ddata.coverTheme, ".jpg");
                            page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("filename").setNodeValue(newFilename);
                        }
                        if (n.getNodeName().equals("image") && NodeUtil.hasAttributeValue(n, "src", "res:icon"))
                        {
                            // coverType is parsed as an int and reprinted, so "03" becomes "3". A
                            // non-numeric coverType throws here, outside the try below.
                            String newFilename = PathJoiner.join(TextBuilder.startingWith("coverfrom_").append(String.format("%d", ddata.coverType)).append("_"), ddata.iconName , ".png");

                            page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("filename").setNodeValue(newFilename);

                            Float.parseFloat(n.getAttributes().getNamedItem("x").getNodeValue());
                            Float.parseFloat(n.getAttributes().getNamedItem("y").getNodeValue());
                            float imageWidth = Float.parseFloat(n.getAttributes().getNamedItem("width").getNodeValue());
                            float imageHeight = Float.parseFloat(n.getAttributes().getNamedItem("height").getNodeValue());

                            // Any parse or null failure is printed and skipped. The attributes are
                            // set only after every value is computed, so an early failure leaves
                            // the icon unchanged.
                            try{
                                // The first icon's size is stored in ddata, so later pages scale
                                // against that same original size.
                                if (ddata.originalWidth == null || ddata.originalHeight == null || ddata.originalWidth.equals("") || ddata.originalHeight.equals("")) {
                                    ddata.originalHeight = String.format("%f", imageHeight);
                                    ddata.originalWidth = String.format("%f", imageWidth);
                                }

                                float newImgX;
                                float newImgY;

                                // Layout "2" anchors the icon to the bottom-right corner.
                                if (ddata.layoutType.equals("2")) {
                                    newImgX = page.getWidth() - imageWidth;
                                    newImgY = page.getHeight() - imageHeight;
                                }
                                else {
                                    // The icon is centred in the right half, with its height
                                    // rescaled to the original aspect ratio. For example, page
                                    // 600x400, icon width 100 and original 200x100 give x = 300 +
                                    // (300 - 100) / 2 = 400, height = 50 and y = (400 - 50) / 2 =
                                    // 175.
                                    float centerLeft = (page.getWidth() / 2);
                                    newImgX = centerLeft + (((page.getWidth() / 2) - imageWidth) / 2);

                                    float widthRatio = imageWidth / Float.parseFloat(ddata.originalWidth);
                                    imageHeight = Float.parseFloat(ddata.originalHeight) * widthRatio;

                                    newImgY = (page.getHeight() - imageHeight) / 2;
                                }

                                n.getAttributes().getNamedItem("x").setNodeValue(String.valueOf(newImgX));
                                n.getAttributes().getNamedItem("y").setNodeValue(String.valueOf(newImgY));
                                n.getAttributes().getNamedItem("width").setNodeValue(String.valueOf(imageWidth));
                                n.getAttributes().getNamedItem("height").setNodeValue(String.valueOf(imageHeight));
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // The page is checked only after all edits to its node, so validation sees the
                // shifted, widened and renamed version.
                if (writer.addPage(page.pageNode) == false) {
                    errorMessage = ddata.title + " ";
                    errorMessage += ImageUtils.getTypeName(ddata.productCode);
                    if (ImageUtils.isDelegateType((ddata.productCode))) {
                        errorMessage += " 심플북 업로드에 실패 하였습니다.";
                    }
                    else if (ImageUtils.isIxritraType((ddata.productCode))) {
                        errorMessage += " 프로포토북 업로드에 실패 하였습니다.";
                    }
                    else {
                        errorMessage += " 인화포토북 업로드에 실패 하였습니다.";
                    }
                    basketNo2 = " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
                    dbsession.database.close();
                    count = -1;
                    return false;
                }
            }
            // The file is written only after every page passes. path is concatenated directly, so
            // it must end with a separator.
            writer.save(path + "belrarel.xml");
            return true;
        }

        /**
         * Builds the design XML for the item's type in its temp folder, attaches it as "exml" with
         * a SHA-256 hex "hash", posts it and returns a status: 1 on failure, 2 on success, 3 when
         * cancelled. A missing design file is thrown as ExportException rather than returned.
         */
        public final int uploadPreview(UploadSession dataSource, CartItem2 item, String urlTail) throws IOException, NoSuchAlgorithmException,
                ParserConfigurationException, TransformerException, ExportException, JSONException {
            Context context = UploadDialog.this.getContext();
            String sUrl;

            try {
                // statusMessage must begin with eight digits split 4/2/2 into path folders. An id
                // starting "12345678" gives ".../AppStorage/1234/56/78/<statusMessage>/images/".
                String sYear = statusMessage.substring(0, 4);
                String sMonth = statusMessage.substring(4, 6);
                String sDay = statusMessage.substring(6, 8);
                FileDownloader.setContext(context);
                sUrl = "https://app100.upload.example/AppStorage/" + sYear + '/' + sMonth + '/' + sDay + '/' + statusMessage + "/images/";
            } catch (Exception e) {
                sUrl = "";
                Log.d("UploadUtil", "getPartUrlUploadWithoutSource: " + e.getMessage());
            }

            Context appContext = UploadDialog.this.context;
            FileDownloader.setContext(appContext);
            String url = "https://app100.upload.example//api/upload.class.asp?mode=app_upload_preview_xml" + "&server_no=" + item.serverNo;

            url = MathHelper.concat(url, urlTail);
            // book_type comes from the stored book info for type 13. For types 35 and 36 it is the
            // fourth '^'-separated field of options, so options needs at least four fields or the
            // split index throws.
            if (item.type == 13) {
                product.PhotoFrameProduct bookInfo = item.getPhotoFrame(dataSource);
                url += "&book_type=" + ProductCodes.bookType(bookInfo.productCode);
            } else if (item.type == 35)
                url += "&book_type=" + item.optionInfo.split("\\^")[3];
            else if (item.type == 36)
                url += "&book_type=" + item.optionInfo.split("\\^")[3];
            else url += "&book_type=" + item.getBookType(appContext);

            HttpRequest2 request = new HttpRequest2(url);

            // The callback closes the data source only when the task has been cancelled. Other
            // paths close it themselves or leave it open.
            UploadRequestBody httpRequest = new UploadRequestBody(
                    2,
                    request,
                    true,
                    // closes the data source once the task has been cancelled
                    () -> {
                        if (isCancelled())
                            dataSource.database.close();
                    });

            httpRequest.addPart("user_id", new StringPart(userId));
            httpRequest.addPart("basket_no", new StringPart(item.basketNo));

            String workPath = StoragePaths.uploadTempDir + item.idx;
            File workDir = new File(workPath);
            if (!workDir.isDirectory())
                FileUtils.createDirectory(StoragePaths.uploadTempDir + item.idx);

            // Re-adds the folder path with a trailing slash so file names can be appended
            // directly.
            workPath = StoragePaths.uploadTempDir + item.idx + "/";

            // Type 0 builds one document from the first page and moves every later page into it.
            // Page p (0-based) is named with p + 1: p = 11 gives "papp_0012.<ext>" and
            // "12_preview.jpg". Extensions are lowercased with Locale.ENGLISH so the result does
            // not depend on the device language.
            if (item.type == 0) {
                if (item.photos.size() > 0) {
                    MediaFile firstFile = item.photos.get(0);
                    XmlPageBuilder previewPage = new XmlPageBuilder(appContext);
                    previewPage.addPage(firstFile, sUrl, "papp_0001." + firstFile.getExtension().toLowerCase(Locale.ENGLISH), "01_preview." + "jpg");

                    for (int p = 1; p < item.photos.size(); ++p) {
                        MediaFile mediaFile = item.photos.get(p);
                        XmlPageBuilder page = new XmlPageBuilder(appContext);
                        page.addPage(mediaFile, sUrl, String.format("papp_%04d.%s", (p + 1), mediaFile.getExtension().toLowerCase(Locale.ENGLISH)), String.format("%02d_preview.%s", (p + 1), "jpg"));

                        // move the page into the preview document and update its image count
                        Node pageNode = previewPage.document.adoptNode(page.pageNode);
                        // adoptNode was needed first, because a node created by another Document
                        // cannot be appended here.
                        previewPage.bookNode.appendChild(pageNode);
                        // The count grows by each later page's sampleRate. The attribute is
                        // replaced on every pass, so the last value written covers all pages.
                        previewPage.imageCount += mediaFile.sampleRate;
                        Node countAttribute = previewPage.document.createAttribute("imagecount");
                        countAttribute.setTextContent("" + previewPage.imageCount);
                        previewPage.bookNode.getAttributes().setNamedItem(countAttribute);
                    }

                    String savePath = MathHelper.concat(workPath, "print.xml");

                    // Write errors here are only printed. A print.xml that was never written is
                    // caught by the existence check after the type branches.
                    try {
                        // write xml
                        File pageFile = new File(savePath);
                        if (!FileUtils.exists(pageFile))
                            pageFile.createNewFile();

                        FileOutputStream outs = new FileOutputStream(pageFile);

                        // create transformer factory
                        TransformerFactory transformerFactory = TransformerFactory.newInstance();

                        // creating transformer
                        Transformer transformer = transformerFactory.newTransformer();

                        // tranforming into xml file
                        DOMSource source = new DOMSource(previewPage.document);

                        StreamResult result = new StreamResult(outs);

                        transformer.transform(source, result);

                        outs.close();
                    } catch (TransformerConfigurationException tce) {
                        tce.printStackTrace();
                    } catch (TransformerException te) {
                        te.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (item.type == 12) {
                // A failed print export marks count as -1 and returns failure before any request
                // is sent.
                if (!uploadPages2(dataSource, item, workPath)) {
                    count = -1;
                    return 1;
                }
            } else if (item.type == 9) {
                CalendarProduct calendar = item.loadCalendar(dataSource);
                Vector<CalendarPage> pages = calendar.buildPages(appContext, false);
                BelrarelWriter pdl = new BelrarelWriter(appContext);
                // Every calendar page must be prepared and then accepted by the writer. The first
                // page that fails records which design files are missing, closes the connection,
                // sets count to -1 and returns 1. belrarel.xml is written only after every page
                // passes.
                for (int p = 0; p < pages.size(); ++p) {
                    CalendarPage page = pages.get(p);
                    String detail;

                    if (!page.prepared) {
                        errorText = calendar.title + " " + ImageUtils.formatDate(calendar.getStartDate()) + " 달력 업로드에 실패 하였습니다.";
                        detail = "배경:" + page.background.backgroundFile + "그리드:" + page.background.gridFile + "레이아웃:" + page.background.layoutFile;
                        if (page.backgroundFile == null)
                            detail = MathHelper.concat(detail, " 배경 오류 ");
                        if (page.layoutFile == null)
                            detail = MathHelper.concat(detail, " 레이아웃 오류 ");
                        if (page.stickerFile == null)
                            detail = MathHelper.concat(detail, " 그리드 오류 ");
                        if (page.pageFile == null)
                            detail = MathHelper.concat(detail, " 페이지 오류 ");
                        if (page.icons.size() == 0 || page.icons == null)
                            detail = MathHelper.concat(detail, " 그리드 이미지오류 ");
                        errorMessage = PathJoiner.join(new StringBuilder(), "포토달력 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.", detail);
                        dataSource.database.close();
                        count = -1;
                        return 1;
                    }
                    page.prepare(item.sizeCode, appContext);
                    // Only pages the writer reports as written continue; anything else is treated
                    // as a failure below.
                    if (pdl.isWritten(page.pageFile))
                        continue;
                    errorText = calendar.title + " " + ImageUtils.formatDate(calendar.getStartDate()) + " 달력 업로드에 실패 하였습니다.";
                    detail = "배경 :" + page.background.backgroundFile + "그리드 :" + page.background.gridFile + "레이아웃 :" + page.background.layoutFile;
                    if (pdl.rootNode == null)
                        detail = MathHelper.concat(detail, " 노드 오류 ");
                    if (page.pageFile == null)
                        detail = MathHelper.concat(detail, " 페이지 오류 ");
                    if (page.backgroundFile == null)
                        detail = MathHelper.concat(detail, " 배경 오류 ");
                    if (page.layoutFile == null)
                        detail = MathHelper.concat(detail, " 레이아웃 오류 ");
                    if (page.stickerFile == null)
                        detail = MathHelper.concat(detail, " 그리드 오류 ");
                    if (page.icons.size() == 0 || page.icons == null)
                        detail = MathHelper.concat(detail, " 그리드 이미지오류 ");
                    errorMessage = PathJoiner.join(new StringBuilder(), "포토달력 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.", detail);
                    dataSource.database.close();
                    count = -1;
                    return 1;
                }
                pdl.save(workPath + "belrarel.xml");
            } else if (item.type == 10) {
                // Types 10 and 18 return failure without changing count.
                if (!uploadPages(dataSource, item, workPath)) return 1;
            } else if (item.type == 18) {
                if (!buildBelrarelXml(dataSource, item, workPath)) return 1;
            } else if (item.type == 21) {
                // These types attach their own built file as an "exml" part here.
                File f = BelrarelExporter.buildStickerFile(appContext, dataSource, item, workPath);
                httpRequest.addPart("exml", new FilePart(f));
            } else if (item.type == 25) {
                File f = BelrarelExporter.buildBelrarelFile(appContext, dataSource, item, workPath);
                httpRequest.addPart("exml", new FilePart(f));
            } else if (item.type == 26) {
                File f = BelrarelExporter.buildPhotoCardXml(appContext, dataSource, item, workPath);
                httpRequest.addPart("exml", new FilePart(f));
            } else if (item.type == 30) {
                File f = BelrarelExporter.buildLongStickerBelrarel(appContext, dataSource, item, workPath);
                httpRequest.addPart("exml", new FilePart(f));
            } else if (item.type == 27) {
                NameStickerItem stickerItem = item.getNameSticker(dataSource);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document document = db.newDocument();

                // Type 27 builds a single-page name-sticker belrarel in points. 396.850403 x
                // 566.929138 pt is 140 x 200 mm, which matches the background file name.
                Element rootElement = document.createElement("belrarel");
                rootElement.setAttribute("version", "3.5");
                rootElement.setAttribute("unit", "point");
                document.appendChild(rootElement);
                Element tempAttribute1 = document.createElement("creator");
                tempAttribute1.setTextContent("bleed convertor(belrarel generator)");
                rootElement.appendChild(tempAttribute1);
                Element tempAttribute2 = document.createElement("lastupdate");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                tempAttribute2.setTextContent(dateFormat.format(new Date()));
                rootElement.appendChild(tempAttribute2);
                Element bookNode = document.createElement("book");
                bookNode.setAttribute("count", "1");
                rootElement.appendChild(bookNode);

                Element pageNode = document.createElement("page");
                pageNode.setAttribute("width", "396.850403");
                pageNode.setAttribute("height", "566.929138");
                pageNode.setAttribute("color", "rgb(255,255,255)");
                bookNode.appendChild(pageNode);

                Element infoNode = document.createElement("info");
                infoNode.setAttribute("image-frame-count", String.valueOf(stickerItem.getCount()));
                pageNode.appendChild(infoNode);
                Element marginNode = document.createElement("margin");
                marginNode.setAttribute("bleed", "0.000000 0.000000 0.000000 0.000000");
                marginNode.setAttribute("text-cut", "0.000000 0.000000 0.000000 0.000000");
                pageNode.appendChild(marginNode);

                String w = String.valueOf(stickerItem.getFrameWidth());
                String h = String.valueOf(stickerItem.getFrameHeight());
                // Text frame width: 56.692913 pt is 20 mm for layoutType 0, and 73.70079 pt is 26
                // mm otherwise.
                String tw = String.valueOf(stickerItem.layoutType == 0 ? 56.692913f : 73.70079f);

                // Frame i is mapped to a sticker by subtracting each sticker's lineCount until the
                // index goes negative. With lineCounts 3 and 2, frames 0–2 use sticker 0 and
                // frames 3–4 use sticker 1.
                for (int i = 0; i < stickerItem.getCount(); i++) {
                    int index = i;
                    StickerText sticker = null;
                    int stickerCount = stickerItem.getStickerCount();
                    for (int j = 0; j < stickerCount; j++) {
                        index -= stickerItem.stickers.get(j).lineCount;
                        if (index < 0) {
                            sticker = stickerItem.stickers.get(j);
                            break;
                        }
                    }

                    Element imageFrame = document.createElement("image");
                    imageFrame.setAttribute("id", "");
                    imageFrame.setAttribute("type", "picture");
                    imageFrame.setAttribute("filename", sticker.fileName);
                    imageFrame.setAttribute("src", "res:background");
                    NameStickerItem.StickerPosition pos = stickerItem.getPosition(i);
                    // Coordinates are stored as strings at once, so shifting pos for the text
                    // frames later does not change the image frame.
                    imageFrame.setAttribute("x", String.valueOf(pos.posX));
                    imageFrame.setAttribute("y", String.valueOf(pos.posY));
                    imageFrame.setAttribute("width", w);
                    imageFrame.setAttribute("height", h);
                    imageFrame.setAttribute("angle", "0.000000");
                    pageNode.appendChild(imageFrame);

                    Element textFrame = document.createElement("textFrame");
                    textFrame.setAttribute("id", "");
                    textFrame.setAttribute("publogapp_option", "");
                    pos = stickerItem.getPosition(i);
                    // Text sits to the right of the image frame: 31.181103 pt for layoutType 0,
                    // 40.535435 pt otherwise. The vertical offset depends on the sticker kind and
                    // the text length.
                    pos.posX += stickerItem.layoutType == 0 ? 31.181103f : 40.535435f;
                    textFrame.setAttribute("x", String.valueOf(pos.posX));
                    pos.posY += stickerItem.lineOffset(sticker.kind, true, sticker.text.length());
                    textFrame.setAttribute("y", String.valueOf(pos.posY));
                    textFrame.setAttribute("width", tw);
                    textFrame.setAttribute("height", String.valueOf(stickerItem.lineHeight(sticker.kind, true)));
                    textFrame.setAttribute("angle", "0.000000");
                    pageNode.appendChild(textFrame);

                    Element rect = document.createElement("rect");
                    rect.setAttribute("radius", "0");
                    rect.setAttribute("style", "fill:none;fill-opacity:1;stroke:none;stroke-width:0.1;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;");
                    textFrame.appendChild(rect);

                    Element text = document.createElement("text");
                    // The last flag of fontSizeFor is false for the first line and true for the
                    // second line below.
                    text.setAttribute("style", "font-family:'" + sticker.fontName() + "';font-size:" + StickerText.fontSizeFor(stickerItem.layoutType, sticker.kind, sticker.sizeCode, sticker.text.length(), false) + ";text-align:center;vertical-align:top;text-orientation:horizontal;color:rgb(0,0,0);text-tab:50.000000;");
                    textFrame.appendChild(text);

                    // The text goes in as CDATA, so markup characters in it are kept as written
                    // instead of becoming entities.
                    text.appendChild(document.createCDATASection(sticker.text));

                    // Kind 1 stickers get a second text frame for secondText, placed by the
                    // non-first-line offset and height.
                    if (sticker.kind == 1) {
                        textFrame = document.createElement("textFrame");
                        textFrame.setAttribute("id", "");
                        textFrame.setAttribute("publogapp_option", "");
                        pos = stickerItem.getPosition(i);
                        pos.posX += stickerItem.layoutType == 0 ? 31.181103f : 40.535435f;
                        textFrame.setAttribute("x", String.valueOf(pos.posX));
                        pos.posY += stickerItem.lineOffset(sticker.kind, false, 0);
                        textFrame.setAttribute("y", String.valueOf(pos.posY));
                        textFrame.setAttribute("width", tw);
                        textFrame.setAttribute("height", String.valueOf(stickerItem.lineHeight(sticker.kind, false)));
                        textFrame.setAttribute("angle", "0.000000");
                        pageNode.appendChild(textFrame);

                        rect = document.createElement("rect");
                        rect.setAttribute("radius", "0");
                        rect.setAttribute("style", "fill:none;fill-opacity:1;stroke:none;stroke-width:0.1;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;");
                        textFrame.appendChild(rect);

                        text = document.createElement("text");
                        text.setAttribute("style", "font-family:'" + sticker.fontName() + "';font-size:" + StickerText.fontSizeFor(stickerItem.layoutType, sticker.kind, sticker.sizeCode, sticker.text.length(), true) + ";text-align:center;vertical-align:top;text-orientation:horizontal;color:rgb(0,0,0);text-tab:50.000000;");
                        textFrame.appendChild(text);

                        text.appendChild(document.createCDATASection(sticker.secondText));
                    }
                }

                Element layersElement = document.createElement("layers");
                pageNode.appendChild(layersElement);
                Element layerNode = document.createElement("layer");
                layerNode.setAttribute("name","bottom");
                layerNode.setAttribute("ctrl","noprint lock ");
                layersElement.appendChild(layerNode);
                Element imageNode = document.createElement("image");
                imageNode.setAttribute("id","");
                imageNode.setAttribute("type","background");
                imageNode.setAttribute("filename","140x200_sticker_index.png");
                imageNode.setAttribute("src","res:background");
                imageNode.setAttribute("x","0.000000");
                imageNode.setAttribute("y","0.000000");
                imageNode.setAttribute("width","396.850403");
                imageNode.setAttribute("height","566.929138");
                imageNode.setAttribute("angle","0.000000");
                layerNode.appendChild(imageNode);
                Element topLayerNode = document.createElement("layer");
                topLayerNode.setAttribute("name","top");
                topLayerNode.setAttribute("ctrl","noprint lock ");
                layersElement.appendChild(topLayerNode);
                imageNode = document.createElement("image");
                imageNode.setAttribute("id","");
                imageNode.setAttribute("type","icon");
                imageNode.setAttribute("filename", stickerItem.baseName() + "_namesticker_print.png");
                imageNode.setAttribute("src","res:icon");
                imageNode.setAttribute("x","0.000000");
                imageNode.setAttribute("y","0.000000");
                imageNode.setAttribute("width","396.850403");
                imageNode.setAttribute("height","566.929138");
                imageNode.setAttribute("angle","0.000000");
                layerNode.appendChild(imageNode);

                String savePath = PathJoiner.join(new StringBuilder(), workPath, "belrarel.xml");

                // write xml
                File pageFile = new File(savePath);
                if (!FileUtils.exists(pageFile))
                    pageFile.createNewFile();

                FileOutputStream outs = new FileOutputStream(pageFile);

                // create transformer factory
                TransformerFactory transformerFactory = TransformerFactory.newInstance();

                // creating transformer
                Transformer transformer = transformerFactory.newTransformer();

                // tranforming into xml file
                DOMSource source = new DOMSource(document);

                StreamResult result = new StreamResult(outs);

                transformer.transform(source, result);

                outs.close();

                // After serializing, every escaped &lt; and &gt; in the file is turned back into a
                // literal angle bracket, attribute values included.
                File tempFile = new File(savePath);
                String text = FileDownloader.readText(tempFile);
                text = text.replaceAll("&lt;", "<");
                text = text.replaceAll("&gt;", ">");
                FileDownloader.writeText(tempFile, text);

                // The finished file is registered on the request under the "exml" part name.
                FileRegistry.addFileEntry(new File(savePath), httpRequest, "exml");
            } else if (item.type == 11) {
                BelrarelExporter.widenPageLayout(appContext, dataSource, item, workPath);
            } else if (item.type == 8) {
                BelrarelExporter.exportBook(appContext, dataSource, item, workPath);
            } else if (item.type == 2) {
                BelrarelExporter.writePhotoXml(appContext, dataSource, item, "https://media-storage.example/AppStorage/", statusMessage, workPath);
            } else if (item.type == 13) {
                BelrarelExporter.buildPhotoFrameXml(appContext, dataSource, item, workPath);
            } else if (item.type == 20) {
                BelrarelExporter.exportCanvas(appContext, dataSource, item, workPath);
            } else if (item.type == 23) {
                BelrarelExporter.exportBigPrint(appContext, dataSource, item, workPath);
            } else if (item.type == 24) {
                BelrarelExporter.exportAluminum(appContext, dataSource, item, workPath);
            } else if (item.type == 29) {
                BelrarelExporter.buildMaskBelrarel(appContext, dataSource, item, workPath);
            } else if (item.type == 28) {
                BelrarelExporter.writeDiagonalBelrarel(appContext, dataSource, item, workPath);
            } else if (item.type == 3) {
                BelrarelExporter.exportImageFrames(appContext, dataSource, item, workPath);
            } else if (item.type == 5) {
                BelrarelExporter.writeBelrarelFile(dataSource, item, sUrl, workPath);
            } else if (item.type == 6) {
                BelrarelExporter.exportBelrarel(dataSource, item, sUrl, workPath);
            } else if (item.type == 7 || item.type == 17) {
                BelrarelExporter.exportPhotoPack(appContext, dataSource, item, sUrl, workPath);
            } else if (item.type == 14) {
                BelrarelExporter.writeBelrarelXml(dataSource, item, sUrl, workPath);
            } else if (item.type == 19) {
                BelrarelExporter.writeBelrarelFile(appContext, dataSource, item, sUrl, workPath);
            } else if (item.type == 16) {
                BelrarelExporter.exportBelrarelWithContext(appContext, dataSource, item, sUrl, workPath);
            } else if (item.type == 22) {
                BelrarelExporter.writeBelrarelFile2(appContext, dataSource, item, sUrl, workPath);
            } else if (item.type == 15) {
                BelrarelExporter.exportPreviewFrames(appContext, dataSource, item, sUrl, workPath);
            }

            // The name must match what the branch above wrote: print.xml for type 0, photo.xml for
            // type 2, belrarel.xml for every other type.
            String fullPath;
            if (item.type == 0)
                fullPath = workPath + "print.xml";
            else if (item.type == 2)
                fullPath = workPath + "photo.xml";
            else fullPath = workPath + "belrarel.xml";

            File file = new File(fullPath);
            if (!file.exists()) {
                String failText = item.getDisplayName(appContext) + " 업로드에 실패 하였습니다.";
                throw new ExportException(failText, "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
            String text = FileDownloader.readText(file);
            // Every .heic/.heif reference, in any letter case, is rewritten to .jpg before upload.
            text = text.replaceAll("(?i).heic", ".jpg");
            text = text.replaceAll("(?i).heif", ".jpg");
            FileDownloader.writeText(file, text);

            File checkedFile = new File(fullPath);
            // The existence check runs again after the file is rewritten, before it is attached.
            if (!checkedFile.exists()) {
                String failText = item.getDisplayName(appContext) + " 업로드에 실패 하였습니다.";
                throw new ExportException(failText, "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
            httpRequest.addPart("exml", new FilePart(checkedFile));

            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fullPath));

            byte[] data = new byte[bis.available()];
            bis.read(data);
            bis.close();

            MessageDigest sh = MessageDigest.getInstance("SHA-256");
            sh.update(data);
            byte byteData[] = sh.digest();

            // convert the digest to hex format
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < byteData.length; i++) {
                // Each byte is masked to 0–255 and 0x100 is added so there are always three hex
                // digits, then the first is dropped. 0x0a becomes "10a" and then "0a", giving 64
                // characters for SHA-256.
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }

            String hash = sb.toString();
            httpRequest.addPart("hash", new StringPart(hash));

            // A cancel before sending closes the connection and returns 3 without any network
            // call.
            if (isCancelled()) {
                dataSource.database.close();
                return 3;
            }

            request.body = httpRequest;

            WebClient client = FileDownloader.createHttpClient();
            HttpResponse2 response2 = executeRequest(client, request);

            // After a cancel during the request, 3 is returned here with no explicit close; the
            // request callback closes the data source when cancelled.
            if (isCancelled()) {
                return 3;
            }

            HttpResponse response = response2.getResponse();
            // uploadMode and itemType are set before the result checks, so failUpload and
            // reportError see this upload's values.
            uploadMode = "app_upload_preview_xml";
            itemType = item.type;

            if (response == null) {
                resetUploadState();
                return 1;
            }

            InputStream bytes = response.getContent();
            // The body is decoded as EUC-KR before parsing. A response without a "result" key
            // makes getString throw JSONException, which leaves this method.
            UploadDialog.this.response = FileDownloader.decode(bytes, "euc-kr");
            JSONObject jsonObject = new JSONObject(UploadDialog.this.response);
            String result = jsonObject.getString("result");

            // Any result other than "success" is reported with the raw response and counted as a
            // failure.
            if (!result.equals("success")) {
                UploadDialog.reportError(UploadDialog.this, item.type, "app_upload_preview_xml", userId, item.basketNo, UploadDialog.this.response, "미리보기 파일 업로드에 실패했습니다.");
                resetUploadState();
                return 1;
            }

            // On success, progress moves up by one and is published, and the item is stored as
            // uploadStatus 2 through markUploaded.
            ++progress;
            publishProgress();
            item.uploadStatus = 2;
            dataSource.updateCartItem(item);
            return 2;
        }

        /**
         * Builds belrarel.xml in targetDir from the book's layout pages. Each page gets its images,
         * frame styling and icon layers merged into its base page. Returns false only when a page
         * has not loaded or the writer rejects it; both close the database and set count to -1.
         */
        public Boolean buildBelrarelXml(UploadSession helper, CartItem2 cartItem, String targetDir) {
            ActionItem action = cartItem.getActionItem(helper);

			// obtain the model object of the books layout page
			Vector<BookPageModel> pages = action.getPages(context, false);

			PackageWriter writer = new PackageWriter(context);

			for (int i = 0; i < pages.size(); ++i) {
				BookPageModel page = pages.get(i);
				if (!page.loaded) {
					errorMessage = ImageUtils.formatTitle(action.sizeCode) + " ";
					errorMessage += ImageUtils.formatOptions(action.sizeCode);
					errorMessage += " 업로드에 실패 하였습니다.";
					errorText = " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
					// The database is closed on this failure path. The method returns right after.
					helper.dbHelper.close();
					count = -1;
					return false;
				}

				Context svgContext = context;

				Node imageNode;
				List<Node> clonedImages = new ArrayList<Node>();
				List<Node> overlayIcons = new ArrayList<Node>();
				List<Node> stampIcons = new ArrayList<Node>();

				Element basePageNode = (Element)page.basePage;

				Attr attr = page.mainDocument.createAttribute("type");
				Node node1 = page.basePage.getAttributes().setNamedItem(attr);

				// append the image nodes of this page
				for (int k = 0; k < page.frames.size(); ++k) {
					BookPageModel.ImageFrame frame = page.frames.get(k);
					ImageItem imageItem = page.imageItems.get(k);
					if (imageItem != null) {
						try {
							if (imageItem.edited) {
								float x, y, width, height;

								// A framed image (frameIndex above -1) is inset by 4.55 on every
								// side, so width and height shrink by 9.1. For example, left 100
								// and width 200 become x 104.55 and width 190.9.
								if (imageItem.colorIndex > -1) {
									x = frame.left + 4.55f;
									y = frame.top + 4.55f;
									width = frame.width - 9.1f;
									height = frame.height - 9.1f;
								}
								else {
									x = frame.left;
									y = frame.top;
									width = frame.width;
									height = frame.height;
								}
								// These four attributes resize the frame node itself in
								// pageDocument. The image element below gets its own box in
								// mainDocument.
								Node node2 = frame.owner.overlayDocument.createAttribute("x");
								node2.setTextContent(x + "");
								Node node3 = frame.node.getAttributes().setNamedItem(node2);

                                Node node4 = frame.owner.overlayDocument.createAttribute("y");
								node4.setTextContent(y + "");
								node3 = frame.node.getAttributes().setNamedItem(node4);

                                Node node5 = frame.owner.overlayDocument.createAttribute("width");
								node5.setTextContent(width + "");
								node3 = frame.node.getAttributes().setNamedItem(node5);

                                Node node6 = frame.owner.overlayDocument.createAttribute("height");
								node6.setTextContent(height + "");
								node3 = frame.node.getAttributes().setNamedItem(node6);
							}

							// The element is created in mainDocument but appended under a
							// pageDocument node. It is adopted at the end of the try block first,
							// because DOM appendChild rejects a node owned by another document.
							imageNode = frame.owner.mainDocument.createElement("image");

                            if (imageItem.edited) {
								float x, y, width, height;

								// This is the same 4.55 inset as above, taken from the image's own
								// edges. For example, left 10 and right 310 give x 14.55 and width
								// 290.9.
								if (imageItem.colorIndex > -1) {
									x = imageItem.left + 4.55f;
									y = imageItem.top + 4.55f;
									width = imageItem.right - imageItem.left - 9.1f;
									height = imageItem.bottom - imageItem.top - 9.1f;
								}
								else {
									x = imageItem.left;
									y = imageItem.top;
									width = imageItem.right - imageItem.left;
									height = imageItem.bottom - imageItem.top;
								}
								Node node7 = frame.owner.mainDocument.createAttribute("x");
								node7.setTextContent(x + "");
								Node node8 = imageNode.getAttributes().setNamedItem(node7);

                                Node node9 = frame.owner.mainDocument.createAttribute("y");
								node9.setTextContent(y + "");
								node8 = imageNode.getAttributes().setNamedItem(node9);

                                Node node10 = frame.owner.mainDocument.createAttribute("width");
								node10.setTextContent(width + "");
								node10 = imageNode.getAttributes().setNamedItem(node10);

                                Node node11 = frame.owner.mainDocument.createAttribute("height");
								node11.setTextContent(height + "");
								node10 = imageNode.getAttributes().setNamedItem(node11);
							}

                            Node node12 = frame.owner.mainDocument.createAttribute("filename");
                            node12.setTextContent(imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                            Node node13 = imageNode.getAttributes().setNamedItem(node12);

                            Node node14 = frame.owner.mainDocument.createAttribute("src");
                            node14.setTextContent(UrlBuilder.concat("https://storage.bookstore.example/BookStorage/", statusMessage) + imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                            Node node15 = imageNode.getAttributes().setNamedItem(node14);

                            // inJustDecodeBounds reads only the header, so no bitmap is allocated.
                            // If the file cannot be decoded, outWidth and outHeight stay at -1 and
                            // that -1 is written out.
                            BitmapFactory.Options srcOpt = new BitmapFactory.Options();
							srcOpt.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(imageItem.path, srcOpt);

							int srcWidth = srcOpt.outWidth;
							int srcHeight = srcOpt.outHeight;

                            Node node16 = frame.owner.mainDocument.createAttribute("src-width");
                            node16.setTextContent(srcWidth + "");
                            Node node17 = imageNode.getAttributes().setNamedItem(node16);

                            Node node18 = frame.owner.mainDocument.createAttribute("src-height");
                            node18.setTextContent(srcHeight + "");
                            Node node19 = imageNode.getAttributes().setNamedItem(node18);

                            Node node20 = frame.owner.mainDocument.createAttribute("filter");
							node20.setTextContent("color:none");
							Node node21 = imageNode.getAttributes().setNamedItem(node20);

							Node alignAttr = frame.owner.mainDocument.createAttribute("align");
							String alignValue = imageItem.edited ? "stretch" : "outer";
                            alignAttr.setTextContent(alignValue);
                            Node alignNode = imageNode.getAttributes().setNamedItem(alignAttr);

                            Node node22 = frame.owner.mainDocument.createAttribute("rotate-flip");
                            String flipValue = null;

                            if (imageItem.rotation == 0)
								flipValue = "none";
							else if (imageItem.rotation == 90)
								flipValue = "rotate90";
							else if (imageItem.rotation == 180)
								flipValue = "rotate180";
							else if (imageItem.rotation == 270)
								flipValue = "rotate270";

							// other angles leave the attribute empty
							if (flipValue != null)
								node22.setTextContent(flipValue);
							Node node23 = imageNode.getAttributes().setNamedItem(node22);

							// Adoption must come before appendChild; see the note where the
							// element is created.
							frame.owner.overlayDocument.adoptNode(imageNode);
							frame.node.appendChild(imageNode);
						} catch (Exception ex) {
							// A failure on one image is only logged. The frame below is still
							// styled and cloned, so the page keeps the frame without a complete
							// image.
							LogHelper.logError("Error =", ex, "Error");
						}

						// frameIndex must be a valid index into IxritraColors.colors. This
						// lookup sits outside the try, so an out-of-range value leaves the method
						// as an exception.
						if (imageItem.colorIndex > -1) {
							NodeList childNodes = frame.node.getChildNodes();
							for (int m = 0; m < childNodes.getLength(); m++) {
								Node node = childNodes.item(m);
								// Only the first rect child of the frame is styled, because of the
								// break below.
								if ((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().equals("rect"))) {
									String colorName = IxritraColors.colorCodes[imageItem.colorIndex];
									String style = MathHelper.concat("fill:", colorName);
									style = MathHelper.concat(style, ";fill-opacity:1; stroke:");
									style = MathHelper.concat(style, colorName);
									style = MathHelper.concat(style, ";stroke-width:7;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;");
									ServiceLoaderHelper.setAttributeText(node, "style", style);

									Attr tagTargetAttr = frame.owner.overlayDocument.createAttribute("target");
									MiscHelper.setAttrTextAndReplace(tagTargetAttr, "auto", node, tagTargetAttr);
									break;
								}
							}
						}

						// The clone is taken after the image was appended and the rect styled, so
						// it carries both. Items that are null contribute nothing.
						clonedImages.add(frame.node.cloneNode(true));
					}
				}

				// append the overlay icons nodes
				if (page.overlayIcons.size() > 0)
				for (BookPageModel.PageIcon icon : page.overlayIcons)
					overlayIcons.add(icon.node.cloneNode(true));

				// append the stamp icons nodes
				if (page.savedIcons.size() > 0)
				for (BookPageModel.PageIcon icon : page.savedIcons)
					stampIcons.add(icon.node.cloneNode(true));

				// 이미지 아래 레이어
				for (int k = 0; k < overlayIcons.size(); k++) {
					// Layers are appended in paint order: icons whose id contains "low", then the
					// images, then icons whose id contains "high". Later children draw on top. An
					// icon whose id contains neither word is never appended.
					if (((Element)overlayIcons.get(k)).getAttribute("id").contains("low")) {
						page.mainDocument.adoptNode(overlayIcons.get(k));
						basePageNode.appendChild(overlayIcons.get(k));
					}
				}
				for (int k = 0; k < stampIcons.size(); k++) {
					if (((Element)stampIcons.get(k)).getAttribute("id").contains("low")) {
						page.mainDocument.adoptNode(stampIcons.get(k));
						basePageNode.appendChild(stampIcons.get(k));
					}
				}
				// 이미지 레이어
				for (int k = 0; k < clonedImages.size(); k++) {
					// The clones still belong to the document they were cloned from. They are
					// adopted into mainDocument before being appended under the base page.
					page.mainDocument.adoptNode(clonedImages.get(k));
					basePageNode.appendChild(clonedImages.get(k));
				}
				// 이미지 위 레이어
				for (int k = 0; k < overlayIcons.size(); k++) {
					if (((Element)overlayIcons.get(k)).getAttribute("id").contains("high")) {
						page.mainDocument.adoptNode(overlayIcons.get(k));
						basePageNode.appendChild(overlayIcons.get(k));
					}
				}
				for (int k = 0; k < stampIcons.size(); k++) {
					if (((Element)stampIcons.get(k)).getAttribute("id").contains("high")) {
						page.mainDocument.adoptNode(stampIcons.get(k));
						basePageNode.appendChild(stampIcons.get(k));
					}
				}

				if (!writer.addPage(page.basePage)) {
					errorMessage = ImageUtils.formatTitle(action.sizeCode) + " ";
					errorMessage += ImageUtils.formatOptions(action.sizeCode);
					errorMessage += " 출력 업로드에 실패 하였습니다.";
					errorText = "출력 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
					helper.dbHelper.close();
					count = -1;
					return false;
				}
			}

			// targetDir is joined with no separator, so it must already end with one.
			writer.save(targetDir + "belrarel.xml");

			return true;
		}


		// returns 3 when cancelled, otherwise 2
		public final int resetBasket(Context context, UploadSession helper, CartItem2 cartItem, String fileName, String outputFile) throws IOException, JSONException {
            // check whether the file of this basket is still valid on the server
            String filePath = FileDownloader.getFilePath(context, fileName, outputFile);
            // This network check runs before the cancel test. A cancellation during the check
            // therefore returns 3 without touching the database.
            boolean isValid = FileDownloader.isFileValid(context, cartItem.basketNo, filePath);

            if (isCancelled()) {
                return 3;
            }
            if (isValid)
                return 2;

            // The server copy is no longer valid. The basket and server numbers are cleared both
            // in memory and in the CART_INFO row, and the item state and status are reset, so the
            // item goes through upload again.
            cartItem.uploadStatus = 0;
            cartItem.serverNo = "";
            cartItem.basketNo = "";
            ContentValues values = new ContentValues();
            values.put("basket_no", "");
            values.put("server_no", "");
            helper.database.update("CART_INFO", values, TextBuilder.startingWith("idx=").append(cartItem.idx).toString(), null);
            helper.resetItemState(cartItem);
            count = -1;
            cartItem.status = 0;
            helper.updateCartItem(cartItem);
            return 2;
        }

        /**
         * Sends the preview image, then the delegate image, in two requests. Both take their file
         * from ImageUtils.getImagePath(cartItem.idx). The second request is sent only if the first
         * returned "success".
         */
        public boolean uploadPreview2(UploadSession helper, CartItem2 cartItem, String decodedRequest) throws IOException {
			try {
				if (isCancelled()) {
					helper.dbHelper.close();
					return false;
				}

				// Set before the request so that an exception in the catch blocks is reported
				// under this step.
				uploadMode = "app_upload_preview_img";
				itemType = cartItem.type;

				String fileName = String.format("%s01_preview.jpg", decodedRequest);
				FileDownloader.setContext(context);

				String mode = "&server_no=" + cartItem.serverNo;

                String url = "https://app.bookstore.example/" + "/api/upload.class.asp?mode=app_upload_preview_img" + mode;
                String finalUrl = url + "&book_type=" + cartItem.getBookType(context);

                WebClient httpClient = FileDownloader.createHttpClient();
                HttpRequest2 httpRequest = new HttpRequest2(finalUrl);
                MultipartRequest request = new UploadRequestBody(2, httpRequest, true, new LayoutHelper(this, helper));

                StringPart part1 = new StringPart(userId);
                request.addPart("user_id", part1);

                StringPart part2 = new StringPart(cartItem.basketNo);
                request.addPart("basket_no", part2);

                File imgFile = new File(ImageUtils.getImagePath(cartItem.idx));
                FilePart filePart = new FilePart(imgFile);
                request.addPart("preview", filePart);
				httpRequest.body = request;

                HttpResponse httpResponse = httpClient.execute(httpRequest).getResponse();

				if (httpResponse == null) {
					helper.dbHelper.close();
					resetUploadState();
					return false;
				}

                // parse the result to JSONObject
				String result2 = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
				// The raw body is kept in response so that a later JSON failure can include it in
				// the report.
				response = result2;
				JSONObject jsonResult = new JSONObject(result2);

				// getString throws JSONException when "result" is absent. That case ends in the
				// JSONException handler, not in this branch.
				if (!jsonResult.getString("result").equals("success")) {
					reportError(UploadDialog.this, cartItem.type, "app_upload_preview_img", userId, cartItem.basketNo, response, currentFile);
					resetUploadState();
					return false;
				}
				progress += 1.0f;
                publishProgress(new Void[0]);

                // Switch the reported step before the second request.
                uploadMode = "app_upload_delegate_img";
                itemType = cartItem.type;

                FileDownloader.setContext(context);

				mode = "&server_no=" + cartItem.serverNo;

                String url2 = "https://app.bookstore.example/" + "/api/upload.class.asp?mode=app_upload_delegate_img" + mode;

                finalUrl = url2 + "&book_type=" + cartItem.getBookType(context);

                httpClient = FileDownloader.createHttpClient();
                httpRequest = new HttpRequest2(finalUrl);
                request = new UploadRequestBody(2, httpRequest, true, new LayoutHelper(this, helper));

                part1 = new StringPart(userId);
                request.addPart("user_id", part1);

                part2 = new StringPart(cartItem.basketNo);
                request.addPart("basket_no", part2);

                imgFile = new File(ImageUtils.getImagePath(cartItem.idx));
                filePart = new FilePart(imgFile, MediaTypes.IMAGE_JPEG, "delegate_img.jpg");
                request.addPart("delegate", filePart);
				httpRequest.body = request;

				// execute the upload task
                httpResponse = httpClient.execute(httpRequest).getResponse();

				if (httpResponse == null) {
					reportError(UploadDialog.this, cartItem.type, "app_upload_delegate_img", userId, cartItem.basketNo, "resEntity is null.", "");
					resetUploadState();
					return false;
				}

				// parse the result to JSONObject
				result2 = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
				response = result2;
				jsonResult = new JSONObject(result2);

				if (!jsonResult.getString("result").equals("success")) {
					reportError(UploadDialog.this, cartItem.type, "app_upload_delegate_img", userId, cartItem.basketNo, response, "");
					resetUploadState();
					return false;
				}
				progress += 1.0f;
                publishProgress(new Void[0]);

				return true;
			} catch (IOException ie) {
				// After cancellation, errors are dropped without a report.
				if (isCancelled())
					return false;

				// ServerException and SocketTimeoutException propagate to the caller unreported.
				// Every other IOException is reported and returns false with count set to -1.
				if (ie instanceof ServerException || ie instanceof SocketTimeoutException)
					throw ie;

				reportError(UploadDialog.this, itemType, uploadMode, userId, statusMessage, ie.toString() + "\n\n" + response, currentFile);
				ie.printStackTrace();
				count = -1;
				return false;
			} catch (JSONException je) {
				// Any malformed or unexpected body from either request ends here.
				if (isCancelled())
					return false;

				reportError(UploadDialog.this, itemType, uploadMode, userId, statusMessage, je.toString() + "\n\n" + response, currentFile);
				je.printStackTrace();
				count = -1;
				return false;
			}
		}

		/**
		 * Sends one delegate image file. query is appended after the book_type parameter. Returns
		 * false on an empty response or a non-"success" result, and adds 1 to progress on success.
		 */
		public final boolean uploadDelegateImage(CartItem2 cartItem, String query, File file) {
			try {
				// Stored so the dialog keeps the basket number of the last attempted item.
				basketNo = cartItem.basketNo;
				uploadMode = "app_upload_delegate_img";
				itemType = cartItem.type;

				StringBuilder builder = UrlBuilder.concat(UploadUrl.begin(context,
						"https://app.bookstore.example//api/upload.class.asp?mode=app_upload_delegate_img", "&server_no=")
						.append(cartItem.serverNo).toString(), "&book_type=");
				String finalUrl = MathHelper.concat(SqlHelper.appendRecordInfo(cartItem, context, builder), query);

				WebClient httpClient = new WebClient();
				HttpRequest2 httpRequest = new HttpRequest2(finalUrl);
				MultipartRequest request = new UploadRequestBody(2, httpRequest, true, new ResultCallback(this));
				request.addPart("user_id", new StringPart(userId));
				request.addPart("basket_no", new StringPart(cartItem.basketNo));
				request.addPart("delegate", new FilePart(file));
				httpRequest.body = request;

				HttpResponse httpResponse = httpClient.execute(httpRequest).getResponse();
				if (httpResponse == null) {
					resetUploadState();
					return false;
				}

				// parse the result to JSONObject
				String result = FileDownloader.decode(httpResponse.getContent(), "euc-kr");
				response = result;
				if (!new JSONObject(result).getString("result").equals("success")) {
					reportError(UploadDialog.this, cartItem.type, "app_upload_delegate_img", userId, cartItem.basketNo, result, "");
					resetUploadState();
					return false;
				}
				progress += 1.0f;
				publishProgress(new Void[0]);
				return true;
			} catch (Throwable thrown) {
				// pass checked exceptions on unchanged
				throw sneakyThrow(thrown);
			}
		}


		// ==========================================================================
		// 업로드 관련
		// --------------------------------------------------------------------------
		// 장바구니 내 이미지 업로드 (HEIC/HEIF는 JPEG로 변환 후 업로드)
		public boolean uploadCartImages(UploadSession db, CartItem2 currentItem) throws IOException {
			// Returns false when cancelled or on failure. Early returns leave count unchanged;
			// only the catch below sets it to -1. A null basket uploads nothing and returns true.
			try {
				BasketInfo lstBasket = currentItem.getBasketInfo(db);

				if (lstBasket != null) {
					for (int index = 0; index < lstBasket.images.size(); index++) {
						if (isCancelled()) {
							db.database.close();
							resetUploadState();
							return false;
						}

						ImageItem cartItem = lstBasket.images.get(index);
						File imageFile = new File(cartItem.path);

						// HEIC/HEIF is re-encoded as JPEG before upload. If decoding returns null,
						// the original file is sent unchanged.
						if (cartItem.getExtension().equalsIgnoreCase("heic") || cartItem.getExtension().equalsIgnoreCase("heif")) {
							Bitmap tmpBitmap = FileDownloader.decodeBitmap(cartItem.path, 4096);
							if (tmpBitmap != null) {
								String oldPath      = cartItem.path;
								// Keeps the last path segment, so "/x/y/IMG_1.heic" gives
								// "IMG_1.heic" before its extension is replaced.
								String[] oldPaths   = oldPath.split("/");
								String heicName     = oldPaths[(oldPaths.length - 1)];
								heicName            = replaceHeicExtension(UploadDialog.this, heicName);
								// This overwrites the item's path, so later steps and the item
								// itself point to the converted copy.
								cartItem.path = String.format("%s/%s", StoragePaths.heicExtension, heicName);

								File chkFile = new File(cartItem.path);
								// Removes a leftover copy from an earlier run before the new JPEG
								// is written.
								if (chkFile.exists()) {
									chkFile.delete();
								}

								FileDownloader.saveBitmap(tmpBitmap, cartItem.path, Bitmap.CompressFormat.JPEG);
								// Must follow saveBitmap, because the target file has to exist
								// before EXIF can be copied into it.
								copyExifAttributes(oldPath, cartItem.path);
								tmpBitmap.recycle();

								imageFile = new File(cartItem.path);
							}
						}

						// For example, imageNo 17 with extension "JPG" gives "17.jpg".
						// Locale.ENGLISH keeps the lowercasing the same in any device locale, such
						// as Turkish with its dotted i.
						String fillname = cartItem.label + "." + cartItem.getExtension().toLowerCase(Locale.ENGLISH);

						PresignedInfo info = PresignHelper.presign(statusMessage, fillname);
						// Set before the null check so the error report names the file that
						// failed.
						currentFile = info.fileKey;
						if (info.presignedUrl == null) {
							reportError(UploadDialog.this, currentItem.type, "UploadCartPresignedURL", userId, currentItem.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);
							db.database.close();
							resetUploadState();
							return false;
						}

						PresignedUrl presignedUrl = info.presignedUrl;
						// A null anywhere in this chain throws, and the catch below reports it as
						// a generic failure with count -1.
						String url = MathHelper.resolveName(presignedUrl.result);
						if (url == null || url.isEmpty()) {
							reportError(UploadDialog.this, currentItem.type, "UploadCartPresignedURL", userId, currentItem.basketNo, response, currentFile);
							resetUploadState();
							return false;
						}

						PutResponse putResponse = rollbackCart(PresignHelper.createPutRequest(url, imageFile));
						// Checked after the PUT so a run cancelled mid-upload returns quietly and
						// reports no failure.
						if (isCancelled()) return false;

						response = PresignHelper.readBody(putResponse);
						// An empty PUT response body counts as a failed upload.
						if (response.isEmpty()) {
							currentFile = cartItem.path;
							reportError(UploadDialog.this, currentItem.type, "app_upload_source2", userId, currentItem.basketNo, "Upload PUT Fail", currentFile);
							resetUploadState();
							return false;
						}

						progress = progress + 1;
						publishProgress();
					}
				}

			} catch (Exception e) {
				// Exceptions caused by cancelling are not reported.
				if (isCancelled()) return false;

				// These two are rethrown to the caller; every other exception is reported here and
				// returns false.
				if (e instanceof ServerException || e instanceof SocketTimeoutException) {
					throw e;
				}

				reportError(UploadDialog.this, itemType, uploadMode, userId, statusMessage, e.toString() + "\n\n" + response, currentFile);
				e.printStackTrace();
				count	= -1;
				return false;
			}

			return true;
		}

		// 미리보기와 대표 이미지 업로드
		public boolean uploadPreviewAndDelegate(UploadSession db, CartItem2 currentItem, String fileName) throws IOException {
			try {
				if (this.isCancelled()) {
					db.database.close();
					return false;
				}

				// ----------------------------------------------------
				// 3-1) 미리보기 이미지 업로드
				uploadMode = "app_upload_preview_img";
				itemType = currentItem.type;

				fileName = String.format("%s01_preview.jpg", fileName);

				FileDownloader.setContext(context);
				String url = "https://app100.ixritra.example//api/upload.class.asp?mode=" + uploadMode + "&server_no=" + currentItem.serverNo;
				url += "&book_type=" + currentItem.getBookType(context);

				WebClient client = FileDownloader.createHttpClient();

				HttpRequest2 post = new HttpRequest2(url);

				UploadRequestBody mpr = new UploadRequestBody(2, post, true, new LayoutHelper(this, db));

				mpr.addPart("user_id", new StringPart(userId));				//데이터 설정부분
				mpr.addPart("basket_no", new StringPart(currentItem.basketNo));	//데이터 설정부분
				File uploadedImage	= new File(ImageUtils.getCartImagePath(currentItem.productIdx));
				mpr.addPart("preview", new FilePart(uploadedImage));		//이미지 설정부분 .
				post.body	= mpr;

				HttpResponse resEntity = client.execute(post).getResponse();
				if (resEntity == null) {
					db.database.close();
					resetUploadState();
					return false;
				}
				// The server response is decoded as EUC-KR.
				response    = FileDownloader.decode(resEntity.getContent(),"euc-kr");

				JSONObject resultJson = new JSONObject(response);

				// Only a "result" equal to "success" passes. A missing key throws JSONException,
				// which is handled below.
				if (!resultJson.getString("result").equals("success")) {
					reportError(UploadDialog.this, currentItem.type, "app_upload_preview_img", userId, currentItem.basketNo, response, currentFile);
					resetUploadState();
					return false;
				}

				progress = progress + 1;
				publishProgress();

				// ----------------------------------------------------
				// 3-2) 대표 이미지 업로드
				uploadMode = "app_upload_delegate_img";
				itemType = currentItem.type;

				FileDownloader.setContext(context);
				url = "https://app100.ixritra.example//api/upload.class.asp?mode=" + uploadMode + "&server_no=" + currentItem.serverNo;
				url += "&book_type=" + currentItem.getBookType(context);

				client = FileDownloader.createHttpClient();

				post = new HttpRequest2(url);

				mpr = new UploadRequestBody(2, post, true, new LayoutHelper(this, db));

				mpr.addPart("user_id", new StringPart(userId));				//데이터 설정부분
				mpr.addPart("basket_no", new StringPart(currentItem.basketNo));	//데이터 설정부분
				uploadedImage	= new File(ImageUtils.getCartImagePath(currentItem.productIdx));
				// The delegate part always goes out under the name "delegate_img.jpg", whatever
				// the cover file is called.
				mpr.addPart("delegate", new FilePart(uploadedImage, MediaTypes.IMAGE_JPEG, "delegate_img.jpg"));		//이미지 설정부분 .
				post.body	= mpr;

				resEntity	= client.execute(post).getResponse();
				if (resEntity == null) {
					reportError(UploadDialog.this, currentItem.type, "app_upload_delegate_img", userId, currentItem.basketNo, "resEntity is null.", "");
					resetUploadState();
					return false;
				}
				response	= FileDownloader.decode(resEntity.getContent(),"euc-kr");

				resultJson	= new JSONObject(response);

				if (!resultJson.getString("result").equals("success")) {
					reportError(UploadDialog.this, currentItem.type, "app_upload_delegate_img", userId, currentItem.basketNo, response, "");
					resetUploadState();
					return false;
				}

				progress = progress + 1;
				publishProgress();

			} catch (IOException ex) {
				if (this.isCancelled()) return false;

				if (ex instanceof ServerException || ex instanceof SocketTimeoutException) {
					throw ex;
				}

				reportError(UploadDialog.this, itemType, uploadMode, userId, statusMessage, ex.toString() + "\n\n" + response, currentFile);
				ex.printStackTrace();
				count	= -1;
				return false;
			} catch (JSONException ex) {
				if (this.isCancelled()) return false;

				reportError(UploadDialog.this, itemType, uploadMode, userId, statusMessage, ex.toString() + "\n\n" + response, currentFile);
				ex.printStackTrace();
				count	= -1;
				return false;
			}
			return true;
		}

		// 마스크 이미지 업로드
		public boolean uploadMaskImages(UploadSession db, CartItem2 currentItem) throws IOException {
			try {

				MaskInfo lstMask = db.getMask(currentItem.productIdx);
				for (int index = 0; index < lstMask.imageItems.size(); index++) {
					if (isCancelled()) {
						db.database.close();
						resetUploadState();
						return false;
					}

					ImageItem maskItem = lstMask.imageItems.get(index);
					File imageFile = new File(maskItem.path);

					if (maskItem.getExtension().equalsIgnoreCase("heic") || maskItem.getExtension().equalsIgnoreCase("heif")) {
						Bitmap tmpBitmap = FileDownloader.decodeBitmap(maskItem.path, 4096);
						if (tmpBitmap != null) {
							String oldPath      = maskItem.path;
							String[] oldPaths   = oldPath.split("/");
							String heicName     = oldPaths[(oldPaths.length - 1)];
							heicName            = replaceHeicExtension(UploadDialog.this, heicName);
							maskItem.path = String.format("%s/%s", StoragePaths.heicExtension, heicName);

							File chkFile = new File(maskItem.path);
							if (chkFile.exists()) {
								chkFile.delete();
							}

							FileDownloader.saveBitmap(tmpBitmap, maskItem.path, Bitmap.CompressFormat.JPEG);
							copyExifAttributes(oldPath, maskItem.path);
							tmpBitmap.recycle();

							imageFile = new File(maskItem.path);
						}
					}

					String fillname = maskItem.label + "." + maskItem.getExtension().toLowerCase(Locale.ENGLISH);

					PresignedInfo info = PresignHelper.presign(statusMessage, fillname);
					currentFile = info.fileKey;
					if (info.presignedUrl == null) {
						reportError(UploadDialog.this, currentItem.type, "UploadCartPresignedURL", userId, currentItem.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);
						db.database.close();
						resetUploadState();
						return false;
					}

					PresignedUrl presignedUrl = info.presignedUrl;
					String url = MathHelper.resolveName(presignedUrl.result);
					if (url == null || url.isEmpty()) {
						reportError(UploadDialog.this, currentItem.type, "UploadCartPresignedURL", userId, currentItem.basketNo, response, currentFile);
						resetUploadState();
						return false;
					}

					PutResponse putResponse = rollbackCart(PresignHelper.createPutRequest(url, imageFile));
					if (isCancelled()) return false;

					response = PresignHelper.readBody(putResponse);
					if (response.isEmpty()) {
						currentFile = maskItem.path;
						reportError(UploadDialog.this, currentItem.type, "app_upload_source2", userId, currentItem.basketNo, "Upload PUT Fail", currentFile);
						resetUploadState();
						return false;
					}

					progress = progress + 1;
					publishProgress();

				}

			} catch (Exception e) {
				if (isCancelled()) return false;

				if (e instanceof ServerException || e instanceof SocketTimeoutException) {
					throw e;
				}
				reportError(UploadDialog.this, itemType, uploadMode, userId, statusMessage, e.toString() + "\n\n" + response, currentFile);
				e.printStackTrace();
				count	= -1;
				return false;
			}
			return true;
		}


		// ==========================================================================
		// 업로드 관련
		// --------------------------------------------------------------------------
		// 미리보기와 대표 이미지 업로드 (프로젝트 쪽 이미지 경로 사용)
		public boolean uploadPreviewAndDelegateByPath(UploadSession db, CartItem2 currentItem, String fileName) throws IOException {
			try {
				if (this.isCancelled()) {
					db.database.close();
					return false;
				}

				// ----------------------------------------------------
				// 3-1) 미리보기 이미지 업로드
				uploadMode = "app_upload_preview_img";
				itemType = currentItem.type;

				fileName = String.format("%s01_preview.jpg", fileName);

				FileDownloader.setContext(context);
				String url = "https://app100.ixritra.example//api/upload.class.asp?mode=" + uploadMode + "&server_no=" + currentItem.serverNo;
				url += "&book_type=" + currentItem.getBookType(context);

				WebClient client = FileDownloader.createHttpClient();

				HttpRequest2 post = new HttpRequest2(url);

				UploadRequestBody mpr = new UploadRequestBody(2, post, true, new LayoutHelper(this, db));

				mpr.addPart("user_id", new StringPart(userId));				//데이터 설정부분
				mpr.addPart("basket_no", new StringPart(currentItem.basketNo));	//데이터 설정부분
				File uploadedImage	= new File(ImageUtils.getMaskPath(currentItem.productIdx));
				mpr.addPart("preview", new FilePart(uploadedImage));		//이미지 설정부분 .
				post.body	= mpr;

				HttpResponse resEntity = client.execute(post).getResponse();
				if (resEntity == null) {
					db.database.close();
					resetUploadState();
					return false;
				}
				response    = FileDownloader.decode(resEntity.getContent(),"euc-kr");

				JSONObject resultJson = new JSONObject(response);

				if (!resultJson.getString("result").equals("success")) {
					reportError(UploadDialog.this, currentItem.type, "app_upload_preview_img", userId, currentItem.basketNo, response, currentFile);
					resetUploadState();
					return false;
				}

				progress = progress + 1;
				publishProgress();

				// ----------------------------------------------------
				// 3-2) 대표 이미지 업로드
				uploadMode = "app_upload_delegate_img";
				itemType = currentItem.type;

				FileDownloader.setContext(context);
				url = "https://app100.ixritra.example//api/upload.class.asp?mode=" + uploadMode + "&server_no=" + currentItem.serverNo;
				url += "&book_type=" + currentItem.getBookType(context);

				client = FileDownloader.createHttpClient();

				post = new HttpRequest2(url);

				mpr = new UploadRequestBody(2, post, true, new LayoutHelper(this, db));

				mpr.addPart("user_id", new StringPart(userId));				//데이터 설정부분
				mpr.addPart("basket_no", new StringPart(currentItem.basketNo));	//데이터 설정부분
				uploadedImage	= new File(ImageUtils.getMaskPath(currentItem.productIdx));
				mpr.addPart("delegate", new FilePart(uploadedImage, MediaTypes.IMAGE_JPEG, "delegate_img.jpg"));		//이미지 설정부분 .
				post.body	= mpr;

				resEntity	= client.execute(post).getResponse();
				if (resEntity == null) {
					reportError(UploadDialog.this, currentItem.type, "app_upload_delegate_img", userId, currentItem.basketNo, "resEntity is null.", "");
					resetUploadState();
					return false;
				}
				response	= FileDownloader.decode(resEntity.getContent(),"euc-kr");

				resultJson	= new JSONObject(response);

				if (!resultJson.getString("result").equals("success")) {
					reportError(UploadDialog.this, currentItem.type, "app_upload_delegate_img", userId, currentItem.basketNo, response, "");
					resetUploadState();
					return false;
				}

				progress = progress + 1;
				publishProgress();

			} catch (IOException ex) {
				if (this.isCancelled()) return false;

				if (ex instanceof ServerException || ex instanceof SocketTimeoutException) {
					throw ex;
				}

				reportError(UploadDialog.this, itemType, uploadMode, userId, statusMessage, ex.toString() + "\n\n" + response, currentFile);
				ex.printStackTrace();
				count	= -1;
				return false;
			} catch (JSONException ex) {
				if (this.isCancelled()) return false;

				reportError(UploadDialog.this, itemType, uploadMode, userId, statusMessage, ex.toString() + "\n\n" + response, currentFile);
				ex.printStackTrace();
				count	= -1;
				return false;
			}
			return true;
		}

		@Override
		public void onPostExecute(Void result) {
			if (this.isCancelled()) return;
			if (count == -1) {
				if (hasError) {
					if (callback != null) {
						callback.onFailure();
					}
				} else {
					// 업로드 실패 다이얼로그
					if (backgroundStore == null || !backgroundStore.isShowing()) {
						// Basket number, error message and second basket number, one per line.
						String info = basketNo + "\n" + errorMessage + "\n" + basketNo2;
						backgroundStore = new ConfirmDialog(context, info);

						backgroundStore.show();
						backgroundStore.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								if (callback != null) {
									callback.onFailure();
								}
							}
						});
					}
				}

			} else if (count == 3) {
				((TextView) findViewById(R.id.txtTitle)).setText("업로드가 완료 되었습니다.");
				findViewById(R.id.btnConfirm).setVisibility(View.VISIBLE);
				findViewById(R.id.btnConfirm).setVisibility(View.VISIBLE);
				findViewById(R.id.btnCancel).setVisibility(View.GONE);
				
				return;
			}
		}



		@Override
		public void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// The first call, before any upload, only sets the maximum.
			if (progress == 0)
				progressBar.setMax((int) maxProgress);
			else {
				if(progress > maxProgress) {
					progress = maxProgress;
				}
				progressBar.setProgress((int) progress);
				// For example, progress 3 of 4 gives 75%. If maxProgress is 0, progress is clamped
				// to 0 and 0/0 gives NaN, which the int cast turns into 0%.
				float percent	= progress / maxProgress * 100;
				
				((TextView)findViewById(R.id.txtPercentValue)).setText(new StringBuilder().append((int)percent).append("%"));
			}
		}
		
		/**
		 * Builds the page package for one cart item and saves it under resDir. It returns false on
		 * cancel or on any page failure.
		 */
		public boolean uploadPages2(UploadSession session, CartItem2 item, String resDir) {
			try {
				if (this.isCancelled ()) {
					session.database.close();
					return false;
				}
				IxriTraProject project = item.getIxriTra(session);

				Vector<IxriTraPage>pages;
				
				if (!project.hasCover) 
					pages = project.createPagesIndexed(context,false); 
				else {
					// register a background entry for every page in the page list
					int index = 1;
					// Only type 0 entries take a page number. For cover, page, page, epilog, the
					// pages get "1" and "2". Types other than 0 to 3 add no background.
					for (int j=0; j<project.pageList.size(); j++) {		

						app.ixritra.ui.IxriTraPage projectPage = project.pageList.get(j);
						BookItem.BackgroundItem item1 = new BookItem.BackgroundItem();	

						if (projectPage.templateId == 1) {
							item1.type = "cover";
							item1.backgroundFile = projectPage.title;
							item1.left = projectPage.left;
							item1.top = projectPage.top;
							item1.productName = ImageUtils.toProductName(project.productCode);

							project.coverDesign.backgroundItems.add(item1);
						}
						else if (projectPage.templateId == 2) {
							item1.type = "prolog";

							item1.backgroundFile = projectPage.title;
							item1.left = projectPage.left;
							item1.top = projectPage.top 	;

							project.coverDesign.backgroundItems.add(item1);

						}
						else if (projectPage.templateId == 3) {

							item1.type = "epilog";
							item1.backgroundFile = projectPage.title;
							item1.left = projectPage.left;
							item1.top = projectPage.top;

							project.coverDesign.backgroundItems.add(item1);

						}
						else if (projectPage.templateId == 0) {
							item1.type = "page";
							item1.backgroundFile = projectPage.title;
							item1.left = projectPage.left;
							item1.top = projectPage.top;
							item1.pageNumber = String.valueOf(index);
							project.coverDesign.backgroundItems.add(item1);
							index++;

						}

					}
					
					pages = project.createPages(context,false); 
				}


				boolean p1ok=true;
				
				PackageWriter writer = new PackageWriter(context); 	
				int count = pages.size();
				int k;
				
				for (k=0; k<count; k++) {
					
					IxriTraPage doc = pages.get(k);
					if (! doc.loaded) {
						errorMessage					 =project.title+ " ";
						errorMessage = errorMessage + ImageUtils.toDisplayName(project.productCode);
						
						
						// k is zero-based, so the first page is reported as 0.
						errorMessage += "("+k+"페이지_로딩실패)";
						errorMessage += " 포토북 업로드에 실패 하였습니다.";
						errorText =
						 "포토북 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
				
						session.database.close();
						// A count of -1 marks the upload as failed for the dialog.
						UploadDialog.this.count = -1;
						return false;
					}

					doc.buildPageXml( project.productCode,context);
					
					// widen the cover by the extra width and shift the elements on its right half
					if((doc.templateId ==  1 && project.coverExtraWidth >0)||((ImageUtils.getCoverType(project.productCode, project.option).toLowerCase()).equals("lf")&&(doc.templateId ==  1))){ 

						// Half the page width is taken before widening, so it splits the cover at
						// its original middle. With width 600 and extra width 20, a frame at x 350
						// moves to 370 and one at x 250 stays.
						float width = doc.getPageWidth()/2.0F;
						String newPageWidth = Float.parseFloat(doc.pageNode.getAttributes().getNamedItem("width").getNodeValue()) + project.coverExtraWidth + "";
						doc.pageNode.getAttributes().getNamedItem("width").setNodeValue(newPageWidth);
						for(int i=0; i<doc.pageNode.getChildNodes().getLength(); i++){				
							String filePath = "";
							String fileName = "";
							Node node = doc.pageNode.getChildNodes().item(i);
							if((node.getNodeName()).equals("image")&&node.getAttributes().getNamedItem("src").getTextContent().equals("res:background")){
								filePath = node.getAttributes().getNamedItem("filename").getNodeValue();
								// The part after the last underscore is replaced by
								// backgroundSuffix, keeping the text after its first dot as the
								// extension. "cover_a_01.jpg" becomes "cover_a_" plus the suffix
								// plus ".jpg".
								String [] filepatharr = filePath.split("_");
								String [] fileNameArr= (filepatharr[filepatharr.length-1]).split("\\.");						
								for(int j=0;j<filepatharr.length-1;j++){
									fileName = fileName+filepatharr[j] + "_";
								}
								fileName = fileName + project.backgroundSuffix+"."+fileNameArr[1];
								doc.pageNode.getChildNodes().item(i).getAttributes().getNamedItem("filename").setNodeValue(fileName);
								float newWidth =Float.parseFloat(node.getAttributes().getNamedItem("width").getNodeValue()) + project.coverExtraWidth;
								doc.pageNode.getChildNodes().item(i).getAttributes().getNamedItem("width").setNodeValue(newWidth + "");
							}
							else if((node.getNodeName()).equals("image")&&node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")|| node.getNodeName().equals("imageFrame")	|| node.getNodeName().equals("textFrame")){

								float x = Float.parseFloat(node.getAttributes().getNamedItem("x").getNodeValue());//이미지  x 좌표	
								int angle =(int)Float.parseFloat(node.getAttributes().getNamedItem("angle").getTextContent());

								if((node.getNodeName()).equals("textFrame") &&  angle !=0){
									// Rotated text frames move by half the extra width whatever
									// side they are on.
									float newX2 = x + project.coverExtraWidth/2;//회전된 텍스트 이미지 위치 좌우반반 
									doc.pageNode.getChildNodes().item(i).getAttributes().getNamedItem("x").setNodeValue(newX2 + "");
								}
								else{
									if(x>width){
										float newX = x + project.coverExtraWidth;
										doc.pageNode.getChildNodes().item(i).getAttributes().getNamedItem("x").setNodeValue(newX + "");								

										// Child images with an x attribute move too, so they stay
										// aligned with their frame.
										for(int j=0; j<node.getChildNodes().getLength(); j++){
											//하위 image Element 의 x 값 수정 
											Node subNode = node.getChildNodes().item(j);
											if((subNode.getNodeName()).equals("image") && (subNode.getAttributes()!=null) && (subNode.getAttributes().getNamedItem("x")!=null)) {
												float x2 = Float.parseFloat(subNode.getAttributes().getNamedItem("x").getNodeValue()) + project.coverExtraWidth;
												subNode.getAttributes().getNamedItem("x").setNodeValue(x2 + "");
											}		
										}
									}
								}
							
							}
						}			
					}	
					// The page is added after the cover edits, so the package holds the widened
					// coordinates.
					p1ok = writer.addPage(doc.pageNode);
					
					
					if (! p1ok) {
						
						errorMessage					 =project.title+ " ";
						errorMessage = errorMessage + ImageUtils.toDisplayName(project.productCode);
						
						
						errorMessage += "("+k+"페이지_보관실패)";
						errorMessage += " 포토북 업로드에 실패 하였습니다.";
						errorText =
							 "포토북 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
				 
						session.database.close();
						UploadDialog.this.count = -1;
						return false;
					}
				}
				// The file is written only after every page has been added. resDir is joined with
				// no separator, so it must end with one.
				writer.save(resDir + "belrarel.xml");
				return true;
			} catch (Exception e) { 
				// After a cancel, the exception is dropped without a report and count is left as
				// it was.
				if (this.isCancelled ()) 
					return false;
				
				UploadDialog.reportError(UploadDialog.this, itemType, uploadMode, userId, statusMessage, e.toString() + "\n\n" + response, currentFile);			
				e.printStackTrace();
				UploadDialog.this.count = -1;
				return false;
			}
		}

		// Returns 1 on error, 2 on success and 3 when the task was canceled.
		public final int uploadItem(UploadSession dbManager, CartItem2 item, String uploadTask) throws IOException, JsonTimeoutException, JSONException {
			// Each item gets its own working folder under uploadTempDir, named after
			// item.folderName. Rendered previews are written into it.
			String uploadDir = StoragePaths.uploadTempDir + item.idx;

			if (!(new File(uploadDir)).isDirectory()) {
				FileUtils.createDirectory(StoragePaths.uploadTempDir + item.idx);
			}

			// Ends with a slash because the format strings below append file names directly, e.g.
			// "01_preview.jpg".
			uploadDir = StoragePaths.uploadTempDir + item.idx + "/";
			if (item.type == 0) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				String myuploadUrl = FilePathHelper.getPreviewUploadUrl(context, item, uploadTask);
				WebClient hTTpClient = FileDownloader.createHttpClient();
				HttpRequest2 postRequest = new HttpRequest2(myuploadUrl);
				UploadRequestBody multipartPost = new UploadRequestBody(2, postRequest, true, new LayoutHelper(this, dbManager));
				multipartPost.addPart("user_id", new StringPart(userId));
				multipartPost.addPart("basket_no", new StringPart(item.basketNo));

				// All previews go into one multipart request. Nothing is sent until every image
				// has been added or the loop stops.
				for (int i = 0; i < item.photos.size(); i++) {
					// On cancel the loop ends but the request below is still executed. The cancel
					// check after executeRequest then returns 3.
					if (isCancelled()) {
						dbManager.database.close();
						break;
					}

					// Resume support: images below uploadedCount were accepted in an earlier run.
					// They are not attached again, but they still advance progress so the bar
					// stays aligned with the image count.
					if (i < item.uploadedCount) {
						progress++;
						publishProgress();
						continue;
					}

					String outputPath = String.format("%s%d/%02d_preview.jpg", StoragePaths.printPhotoPreviewDir, item.idx, i + 1);

					// A preview already stored under printPhotoPreviewDir is sent as is. Only when
					// it is absent is a preview rendered into the working folder.
					if (!ItemGrouper.exists(outputPath)) {
						String tempPath = String.format("%s%02d_preview.jpg", uploadDir, i + 1);

						try {
							Bitmap previewImage = PreviewRenderer.render(context, item.photos.get(i), false);
							if (previewImage == null) {
								// fall back to the empty image, then report the failure
								FileInputStream myInput = new FileInputStream(StoragePaths.emptyImagePath);
								FileOutputStream myOutput = new FileOutputStream(tempPath);
								FileChannel src = myInput.getChannel();
								FileChannel dest = myOutput.getChannel();
								src.transferTo(0, src.size(), dest);

								myInput.close();
								myOutput.close();
								// The tab and image id are appended so the exception identifies
								// which image failed.
								outputPath = outputPath + "\t" + item.photos.get(i).id;
								throw new JsonTimeoutException(item, outputPath, "Preview Image Make Error");
							}

							FileDownloader.saveBitmap(previewImage, tempPath, Bitmap.CompressFormat.JPEG);
							if (!previewImage.isRecycled()) {
								previewImage.recycle();
							}
							// Switches to the freshly rendered file, so that is the one attached
							// below.
							outputPath = tempPath;
						} catch (OutOfMemoryError e) {
							// Rendering large bitmaps can run out of memory. The error is
							// converted into a checked exception that carries the item and path,
							// instead of crashing the task.
							throw new JsonTimeoutException(item, outputPath, "OutOfMemoryError.");
						}
					}

					File file = new File(outputPath);
					// A missing file is replaced by the empty image, so every index still
					// contributes one "preview" part.
					if (!file.exists()) {
						file = new File(StoragePaths.emptyImagePath);
					}

					FilePart fb = new FilePart(file);

					if (isCancelled()) {
						dbManager.database.close();
						resetUploadState();

						return 1;
					}

					multipartPost.addPart("preview", fb);

					currentFile = fb.file.getPath();
				}

				postRequest.body = multipartPost;

				HttpResponse2 response2 = UploadDialog.this.executeRequest(hTTpClient, postRequest);

				// The server may already have accepted the upload here, but on cancel the count is
				// not saved. A later retry sends these images again.
				if (isCancelled()) {
					return 3;
				}

				HttpResponse response = response2.getResponse();
				if (response != null) {
					InputStream respData = response.getContent();

					// The server reply is EUC-KR text holding JSON. A missing "result" key throws
					// JSONException, which propagates out of this method.
					UploadDialog.this.response = FileDownloader.decode(respData, "euc-kr");
					JSONObject jObject = new JSONObject(UploadDialog.this.response);
					String isSuccess = jObject.getString("result");
					if (isSuccess.equals("success")) {
						publishProgress();
						progress += item.photos.size();

						// save uploaded count
						item.uploadedCount = item.photos.size();
						// Persisted immediately, so if the task is interrupted before completion,
						// a retry skips the images already accepted.
						dbManager.updateCartItem(item);

						if (isCancelled()) {
							dbManager.database.close();
							return 3;
						}
					} else {
						// A server rejection is reported with the raw response and the last
						// attached file, then the item fails with 1.
						UploadDialog.reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, UploadDialog.this.response, currentFile);

						resetUploadState();
						return 1;
					}
				} else {
					dbManager.database.close();

					resetUploadState();
					return 1;
				}
			} else if (item.type == 12) {  // new ixritra
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				IxriTraProject project = item.getIxriTra(dbManager);

				Vector<IxriTraPage> previewPageList = null;

				// Without a cover the pages are built directly. With a cover, one background entry
				// per page is first appended to coverDesign.backgrounds and the pages are built
				// from those.
				if (project.hasCover == false) {
					previewPageList = project.createPagesIndexed(context, false);
				} else {
					int pageNo = 1;
					for (int i = 0; i < project.pageList.size(); i++) {
						app.ixritra.ui.IxriTraPage pbPage = project.pageList.get(i);
						BookItem.BackgroundItem bgItem = new BookItem.BackgroundItem();
						String backgroundFile = "";

						// Template ids: 1 is the cover, 2 prolog, 3 epilog, 0 a content page. Any
						// other template gets no background entry.
						int templateId = pbPage.templateId;
						if (templateId == 1) {
							bgItem.type = "cover";
							bgItem.title = pbPage.title;
							bgItem.author = pbPage.author;
							bgItem.note = pbPage.note;
							// Only the cover takes a background file, chosen from
							// project.pageSpacing.
							backgroundFile = ImageUtils.resolveBackground(project.pageSpacing);
							bgItem.backgroundFile = backgroundFile;
						} else {
							if (templateId == 2) {
								bgItem.type = "prolog";
							} else if (templateId == 3) {
								bgItem.type = "epilog";
							} else {
								if (templateId == 0) {
									bgItem.type = "page";

									bgItem.title = pbPage.title;
									bgItem.author = pbPage.author;
									bgItem.note = pbPage.note;
									// Only content pages are numbered. Cover, prolog, three pages,
									// epilog gives the content pages indexes "1", "2", "3".
									bgItem.index = String.valueOf(pageNo);
									pageNo++;
									project.coverDesign.backgroundItems.add(bgItem);
									continue;
								} else
									continue;
							}

							bgItem.title = pbPage.title;
							bgItem.author = pbPage.author;
							bgItem.note = pbPage.note;
						}

						project.coverDesign.backgroundItems.add(bgItem);
					}

					previewPageList = project.createPages(context, false);
				}

				String myuploadUrl = FilePathHelper.getPreviewUploadUrl(context, item, uploadTask);

				WebClient hTTpClient = FileDownloader.createHttpClient();
				HttpRequest2 postRequest = new HttpRequest2(myuploadUrl);
				UploadRequestBody multipartPost = new UploadRequestBody(2, postRequest, true, new LayoutHelper(this, dbManager));
				multipartPost.addPart("user_id", new StringPart(userId));
				multipartPost.addPart("basket_no", new StringPart(item.basketNo));

				for (int i = 0; i < previewPageList.size(); i++) {
					if (isCancelled()) {
						dbManager.database.close();
						break;
					}

					if (i < item.uploadedCount) {
						progress++;
						publishProgress();
						continue;
					}

					IxriTraPage page = previewPageList.get(i);

					String outputFile = String.format("%s%02d_preview.jpg", uploadDir, (i + 1));

					currentFile = outputFile;

					// Every page is rendered together with the first page, which the renderer
					// receives for each call.
					IxriTraPage firstPage = previewPageList.get(0);

					boolean renderable = false;
					try {
						Bitmap pageBitmap = fenralix.app.newphotobook.PageRenderer.renderPage(context, project, page, firstPage, 2.0f);
						if (pageBitmap != null) {
							File file = new File(outputFile);

							FileOutputStream fos = new FileOutputStream(file);

							pageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.flush();
							fos.close();
							pageBitmap.recycle();

							renderable = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Unlike type 0, there is no empty-image fallback here. Any page that fails to
					// render, whether it returns null or throws, fails the whole item with 1.
					if (!renderable) {
						UploadDialog.reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, "saveNewIxriTraBitmap Error.", currentFile);
						dbManager.database.close();
						resetUploadState();
						return 1;
					}

					if (isCancelled()) {
						dbManager.database.close();
						resetUploadState();

						return 3;
					}

					FileRegistry.addFileEntry(new File(outputFile), multipartPost, "preview");
				}

				postRequest.body = multipartPost;
				HttpResponse2 response2 = UploadDialog.this.executeRequest(hTTpClient, postRequest);

				if (isCancelled()) {
					return 3;
				}

				HttpResponse response = response2.getResponse();
				if (response != null) {
					InputStream respData = response.getContent();
					UploadDialog.this.response = FileDownloader.decode(respData, "euc-kr");
					JSONObject jObject = new JSONObject(UploadDialog.this.response);
					String isSuccess = jObject.getString("result");
					if (isSuccess.equals("success")) {
						progress += previewPageList.size();
						publishProgress();

						// save uploaded count
						item.uploadedCount = previewPageList.size();
						dbManager.updateCartItem(item);

						// add delegate img upload
						if (isCancelled()) {
							dbManager.database.close();
							return 3;
						}

						// The delegate image is taken from a stored PNG named after
						// project.createdTime and loaded at 512. Only when none exists is it
						// rendered from the first page.
						Bitmap delegate = FileDownloader.decodeBitmap(String.format("%s%s.png", StoragePaths.ixritraPrefixDir, String.valueOf(project.createdTime)), 512);

						// save delegate
						if (delegate == null) {
							delegate = fenralix.app.newphotobook.PageRenderer.renderPage(context, project, previewPageList.get(0), 2.0f);
						}

						if (delegate != null) {
							String layType = ImageUtils.getLayoutType(project.pageSpacing);

							// Only the "H" layout gets an overlay, and which one depends on
							// whether the layout has a back side.
							if (layType.equals("H")) {
								if (ImageUtils.hasBackSide(project.pageSpacing)) {
									delegate = ImageUtils.applyOverlay(context, delegate, "");
								} else {
									delegate = ImageUtils.applyOverlayAlt(context, delegate, "");
								}
							}

							String delegatePath = String.format("%sdelegate_img.jpg", uploadDir);
							File file = new File(delegatePath);
							FileOutputStream fos = new FileOutputStream(file);

							delegate.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.flush();
							fos.close();
							delegate.recycle();

							if (isCancelled()) {
								dbManager.database.close();
								return 3;
							}

							// The preview count was already saved above. A delegate failure
							// returns 1, and a retry then re-sends only the delegate.
							if (!uploadDelegateImage(item, uploadTask, file)) {
								return 1;
							}
						}
					} else {
						UploadDialog.reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, UploadDialog.this.response, currentFile);

						resetUploadState();
						return 1;
					}
				} else {
					dbManager.database.close();

					resetUploadState();
					return 1;
				}
			} else if (item.type == 9) {  // new calendar
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				CalendarProduct calendar = item.loadCalendar(dbManager);

				Vector<CalendarPage> previewPageList = calendar.buildPages(context, false);

				String myuploadUrl = FilePathHelper.getPreviewUploadUrl(context, item, uploadTask);

				WebClient hTTpClient = FileDownloader.createHttpClient();
				HttpRequest2 postRequest = new HttpRequest2(myuploadUrl);
				UploadRequestBody multipartPost = new UploadRequestBody(2, postRequest, true, new LayoutHelper(this, dbManager));
				multipartPost.addPart("user_id", new StringPart(userId));
				multipartPost.addPart("basket_no", new StringPart(item.basketNo));

				for (int i = 0; i < previewPageList.size(); i++) {
					if (isCancelled()) {
						dbManager.database.close();
						break;
					}

					if (i < item.uploadedCount) {
						progress++;
						publishProgress();
						continue;
					}

					CalendarPage page = previewPageList.get(i);

					String outputFile = String.format("%s%02d_preview.jpg", uploadDir, (i + 1));

					currentFile = outputFile;

					boolean renderable = false;
					try {
						Bitmap pageBitmap = null;

						// Page type 33 is scaled relative to a width of 519. A page 1038 wide
						// gives a ratio of 2.0, the same as other pages; a page 519 wide gives
						// 1.0.
						if (page.pageType == 33) {
							float pageRatio = 519.0f;
							pageRatio = page.getWidth() / pageRatio;

							pageBitmap = ImageUtils.renderCalendarPage(context, calendar, page, pageRatio);
						} else {
							pageBitmap = ImageUtils.renderCalendarPage(context, calendar, page, 2.0f);
						}

						if (pageBitmap != null) {
							File file = new File(outputFile);
							FileOutputStream fos = new FileOutputStream(file);

							pageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.flush();
							fos.close();
							pageBitmap.recycle();

							renderable = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (!renderable) {
						UploadDialog.reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, "saveNewCalendarBitmap Error.", currentFile);

						dbManager.database.close();
						resetUploadState();
						return 1;
					}

					if (isCancelled()) {
						dbManager.database.close();
						resetUploadState();

						return 3;
					}

					FileRegistry.addFileEntry(new File(outputFile), multipartPost, "preview");
				}

				postRequest.body = multipartPost;
				HttpResponse2 response2 = UploadDialog.this.executeRequest(hTTpClient, postRequest);

				if (isCancelled()) {
					return 3;
				}

				HttpResponse response = response2.getResponse();
				if (response != null) {
					InputStream respData = response.getContent();

					UploadDialog.this.response = FileDownloader.decode(respData, "euc-kr");
					JSONObject jObject = new JSONObject(UploadDialog.this.response);

					String isSuccess = jObject.getString("result");
					if (isSuccess.equals("success")) {
						progress += previewPageList.size();
						publishProgress();

						// save uploaded count
						item.uploadedCount = previewPageList.size();
						dbManager.updateCartItem(item);

						// add delegate img upload
						if (isCancelled()) {
							dbManager.database.close();
							return 3;
						}

						// The calendar delegate is looked up in ixritraPrefixDir by
						// calendar.productId. Otherwise it is rendered from the first page with
						// the same width-based ratio as type 33.
						Bitmap delegate = FileDownloader.decodeBitmap(String.format("%s%s.png", StoragePaths.ixritraPrefixDir, String.valueOf(calendar.productId)), 512);

						// save delegate
						if (delegate == null) {
							float pageRatio = 519.0f;

							pageRatio = previewPageList.get(0).getWidth() / pageRatio;

							delegate = ImageUtils.renderCalendarPage(context, calendar, previewPageList.get(0), pageRatio);
						}

						if (delegate != null) {
							String delegatePath = String.format("%sdelegate_img.jpg", uploadDir);
							File file = new File(delegatePath);
							FileOutputStream fos = new FileOutputStream(file);

							delegate.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.flush();
							fos.close();
							delegate.recycle();

							if (isCancelled()) {
								dbManager.database.close();
								return 3;
							}

							if (!uploadDelegateImage(item, uploadTask, file)) {
								return 1;
							}
						}
					} else {
						UploadDialog.reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, UploadDialog.this.response, currentFile);

						resetUploadState();
						return 1;
					}
				} else {
					dbManager.database.close();

					resetUploadState();
					return 1;
				}
			} else if (item.type == 10) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				// Helpers in these branches follow the same return codes. Anything other than 2 is
				// passed straight back, and 2 falls through to the completion step at the end.
				int result = uploadPageImages(dbManager, item, uploadTask, uploadDir);

				if (result != 2)
					return result;
			} else if (item.type == 18) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadOutputPages(dbManager, item, uploadTask, uploadDir);

				if (result != 2) {
					return result;
				}
			} else if (item.type == 21) {
				// This helper reports success as a boolean, so the error report and state reset
				// are done here instead.
				if (uploadStickerPreviews(item, dbManager, uploadTask, uploadDir) == false) {
					UploadDialog.reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, UploadDialog.this.response, currentFile);

					dbManager.database.close();

					resetUploadState();

					return 1;
				}

				if (isCancelled()) {
					dbManager.database.close();

					return 3;
				}
			} else if (item.type == 25) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadPreviewImages(dbManager, item, uploadTask, uploadDir);

				if (result != 2)
					return result;
			} else if (item.type == 32) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				String myuploadUrl = FilePathHelper.getPreviewUploadUrl(context, item, uploadTask);
				WebClient hTTpClient = FileDownloader.createHttpClient();
				HttpRequest2 postRequest = new HttpRequest2(myuploadUrl);
				UploadRequestBody multipartPost = new UploadRequestBody(2, postRequest, true, new LayoutHelper(this, dbManager));
				multipartPost.addPart("user_id", new StringPart(userId));
				multipartPost.addPart("basket_no", new StringPart(item.basketNo));

				// The card sleeve PNG is expected to exist already; nothing is rendered for it
				// here. The same file is loaded again below as the delegate.
				String outputFile = String.format("%s%s.png", StoragePaths.cardSleevePrefixDir, String.valueOf(item.productIdx));
				currentFile = outputFile;

				if (isCancelled()) {
					dbManager.database.close();

					resetUploadState();

					return 3;
				}

				FileRegistry.addFileEntry(new File(outputFile), multipartPost, "preview");

				postRequest.body = multipartPost;
				HttpResponse2 response2 = UploadDialog.this.executeRequest(hTTpClient, postRequest);

				if (isCancelled()) {
					return 3;
				}

				HttpResponse response = response2.getResponse();

				if (response == null) {
					dbManager.database.close();

					resetUploadState();

					return 1;
				}

				InputStream respData = response.getContent();
				UploadDialog.this.response = FileDownloader.decode(respData, "euc-kr");
				JSONObject jObject = new JSONObject(UploadDialog.this.response);

				String isSuccess = jObject.getString("result");
				if (isSuccess.equals("success")) {
					progress += 1;
					publishProgress();
				} else {
					UploadDialog.reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, UploadDialog.this.response, currentFile);

					resetUploadState();

					return 1;
				}

				if (isCancelled()) {
					dbManager.database.close();

					return 3;
				}

				Bitmap delegate = FileDownloader.decodeBitmap(String.format("%s%s.png", StoragePaths.cardSleevePrefixDir, String.valueOf(item.productIdx)), 512);

				// save delegate
				if (delegate != null) {
					String delegatePath = String.format("%sdelegate_img.jpg", uploadDir);
					File file = new File(delegatePath);

					FileOutputStream fos = new FileOutputStream(file);

					delegate.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
					delegate.recycle();

					if (isCancelled()) {
						dbManager.database.close();

						return 3;
					}

					if (!uploadDelegateImage(item, uploadTask, file)) {
						return 1;
					}
				}
			} else if (item.type == 35) {
				// Nothing is uploaded for this type. The item only advances progress and is then
				// marked complete.
				progress++;
				publishProgress();
			} else if (item.type == 36) {
				progress++;
				publishProgress();
			} else if (item.type == 26) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadPhotocards(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 30) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadLongSticker(dbManager, item, uploadTask, uploadDir);

				if (result != 2) {
					return result;
				}
			} else if (item.type == 27) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadStickerImages(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 11) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadKidsBook(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 8) {
				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadInstaBook(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 13) { // upload delegate img only
				// Cancellation is checked before any work starts, so a cancelled task leaves the
				// item untouched.
				if (isCancelled()) {
					dbManager.database.close();
					return 3;
				}

				itemType = item.type;
				// This type sends only a delegate image, so its mode differs from the preview
				// branches.
				uploadMode = "app_upload_delegate_img";

				int result = uploadDelegateOnly(dbManager, item, uploadTask);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 20) {
				if (isCancelled()) {
					dbManager.database.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int previewResult = uploadCardImages(dbManager, item, uploadTask);
				if (previewResult != 2) {
					return previewResult;
				}
			} else if (item.type == 23) {
				if (isCancelled()) {
					dbManager.database.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadPosterImages(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 24) {
				// A false result stops the item before it is marked complete.
				if (uploadPreview2(dbManager, item, uploadDir) == false)
					return 1;
			} else if (item.type == 29) {
				if (uploadPreviewAndDelegateByPath(dbManager, item, uploadDir) == false)
					return 1;
			} else if (item.type == 28) {
				// A false result returns 1 without an error report or resetUploadState, unlike the
				// other failure paths.
				if (uploadPreviewAndDelegate(dbManager, item, uploadDir) == false)
					return 1;
			} else if (item.type == 2) { // upload delegate img only
				if (isCancelled()) {
					dbManager.database.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_delegate_img";

				int result = uploadPrintFrame(item, uploadTask);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 3) {
				if (isCancelled()) {
					dbManager.database.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadImages2(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 5) {
				if (isCancelled()) {
					dbManager.database.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadBitmapList(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 6) {
				if (isCancelled()) {
					dbManager.database.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadImages(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 14) {
				if (isCancelled()) {
					dbManager.database.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadAllPreviews(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 19) {
				if (isCancelled()) {
					dbManager.database.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadFourcutPreview(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 16) {
				if (isCancelled()) {
					dbManager.database.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadPreviewAndDelegate(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 22) {
				if (isCancelled()) {
					dbManager.database.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadFirstPreviewAndDelegate(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 15) {
				if (isCancelled()) {
					dbManager.database.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadBitmaps(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			} else if (item.type == 7 || item.type == 17) {
				if (isCancelled()) {
					dbManager.database.close();

					return 3;
				}

				itemType = item.type;
				uploadMode = "app_upload_preview_img";

				int result = uploadAllPhotos(dbManager, item, uploadTask, uploadDir);
				if (result != 2) {
					return result;
				}
			}

			// Every branch that does not return early reaches this point, including types not
			// listed above. State 4 is stored first.
			item.uploadStatus = 4;
			dbManager.updateCartItem(item);

			// Cleared after completion so a later upload of the same item starts from its first
			// image instead of skipping any.
			item.uploadedCount = 0;

			dbManager.updateCartItem(item);

			return 2;
		}
		
		/**
		 * Two requests in order: the poster image as "preview", then the same file as "delegate".
		 * The second runs only after the first returns "success". Returns 2 when both succeed,
		 * otherwise 1, including on cancellation.
		 */
		public final int uploadPosterImages(final UploadSession conn, CartItem2 entry, String uploadUrl, String filePath) throws IOException, JSONException {
			HttpResponse2 httpResp;
			HttpResponse resEntity;
			String.format("%s01_preview.jpg", filePath);
			StringBuilder urlBuilder = UrlBuilder.concat(UploadUrl.begin(context,
					"https://api.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
					.append(entry.serverNo).toString(), "&book_type=");
			String deliveryImgUrl = SqlHelper.appendRecordInfo(entry, context, urlBuilder);

			WebClient client = FileDownloader.createHttpClient();
			HttpRequest2 httpReq = new HttpRequest2( deliveryImgUrl );
			UploadRequestBody multipart = new UploadRequestBody(2, httpReq, true, new LayoutHelper( this, conn));
			multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
			multipart.addPart("basket_no", new StringPart(entry.basketNo));
			FileRegistry.addFileEntry(new File(ImageUtils.getPosterImagePath(entry.idx)), multipart, "preview");

			httpReq.body = multipart;
			httpResp = UploadDialog.this.executeRequest( client, httpReq);

			// The request has already run to completion; when cancelled its response is ignored
			// and the step counts as failed.
			if (isCancelled()) { return 1; }
			if ((resEntity = httpResp.getResponse()) == null) {
				conn.database.close();
				resetUploadState();
				return 1;
			}

			// The server reply is decoded as EUC-KR and must be JSON with "result" equal to
			// "success". A missing "result" key throws JSONException out of this method.
			UploadDialog.this.response	= FileDownloader.decode(resEntity.getContent(), "euc-kr");

			if (!new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
				reportError(UploadDialog.this, entry.type, "app_upload_preview_img", UploadDialog.this.userId, entry.basketNo, UploadDialog.this.response, uploadUrl );
			} else {
				// One progress step per accepted request, so a full poster upload adds 2.
				UploadDialog.this.progress += 1;
				publishProgress();

				// The dialog fields are switched to the delegate step before it is sent, so they
				// describe the request in flight.
				UploadDialog.this.uploadMode	= "app_upload_delegate_img";
				UploadDialog.this.itemType	= entry.type;
				FileDownloader.setContext(UploadDialog.this.getContext());

				StringBuilder urlBuilder2 = UrlBuilder.concat("https://api.example//api/upload.class.asp?mode=app_upload_delegate_img&server_no="
						+ entry.serverNo, "&book_type=");
				String delegateUrl = SqlHelper.appendRecordInfo(entry, context, urlBuilder2);
				WebClient client2 = new WebClient();
				HttpRequest2 httpReq2 = new HttpRequest2(delegateUrl);
				UploadRequestBody multipart2 = new UploadRequestBody(2, httpReq2, true, new LayoutHelper( this, conn));
				multipart2.addPart("user_id", new StringPart(UploadDialog.this.userId));
				multipart2.addPart("basket_no", new StringPart(entry.basketNo));
				File f = new File(ImageUtils.getPosterImagePath(entry.idx));
				multipart2.addPart("delegate", new FilePart(f, MediaTypes.IMAGE_JPEG, "delegate_img.jpg"));

				httpReq2.body = multipart2;
				HttpResponse2 httpResp2 = UploadDialog.this.executeRequest( client2, httpReq2);

				if (isCancelled()) { return 1; }
				HttpResponse resEntity2 = httpResp2.getResponse();
				if (resEntity2 == null) {
					reportError(UploadDialog.this, entry.type, "app_upload_delegate_img", UploadDialog.this.userId, entry.basketNo, "resEntity is null.", "delegate이미지 업로드에 실패했습니다.");
				} else {
					UploadDialog.this.response	= FileDownloader.decode(resEntity2.getContent(), "euc-kr");
					if (new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
						UploadDialog.this.progress += 1;
						publishProgress();
						return 2;
					}
					reportError(UploadDialog.this, entry.type, "app_upload_delegate_img", UploadDialog.this.userId, entry.basketNo, UploadDialog.this.response, "");
				}
			}
			resetUploadState();
			return 1;
		}   // uploadPosterImages


		/**
		 * Same two-request sequence as uploadPosterImages, using the card image file for both
		 * parts.
		 */
		public final int uploadCardImages(final UploadSession conn, CartItem2 entry, String uploadUrl) throws IOException, JSONException {
			HttpResponse2 httpResp;
			HttpResponse resEntity;
			String.format("%s01_preview.jpg", uploadUrl);
			StringBuilder urlBuilder = UrlBuilder.concat(UploadUrl.begin(context,
					"https://api.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
					.append(entry.serverNo).toString(), "&book_type=");
			String deliveryImgUrl = SqlHelper.appendRecordInfo(entry, context, urlBuilder);

			WebClient client = FileDownloader.createHttpClient();
			HttpRequest2 httpReq = new HttpRequest2( deliveryImgUrl );
			UploadRequestBody multipart = new UploadRequestBody(2, httpReq, true, new LayoutHelper( this, conn));
			multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
			multipart.addPart("basket_no", new StringPart(entry.basketNo));
			FileRegistry.addFileEntry(new File(ImageUtils.getCardImagePath(entry.idx)), multipart, "preview");

			httpReq.body = multipart;
			httpResp = UploadDialog.this.executeRequest( client, httpReq);

			if (isCancelled()) { return 1; }
			if ((resEntity = httpResp.getResponse()) == null) {
				conn.database.close();
				resetUploadState();
				return 1;
			}

			UploadDialog.this.response	= FileDownloader.decode(resEntity.getContent(), "euc-kr");

			if (!new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
				reportError(UploadDialog.this, entry.type, "app_upload_preview_img", UploadDialog.this.userId, entry.basketNo, UploadDialog.this.response, currentFile );
			} else {
				UploadDialog.this.progress += 1;
				publishProgress();

				UploadDialog.this.uploadMode	= "app_upload_delegate_img";
				UploadDialog.this.itemType	= entry.type;
				FileDownloader.setContext(UploadDialog.this.getContext());

				StringBuilder urlBuilder2 = UrlBuilder.concat("https://api.example//api/upload.class.asp?mode=app_upload_delegate_img&server_no="
						+ entry.serverNo, "&book_type=");
				String delegateUrl = SqlHelper.appendRecordInfo(entry, context, urlBuilder2);
				WebClient client2 = new WebClient();
				HttpRequest2 httpReq2 = new HttpRequest2(delegateUrl);
				UploadRequestBody multipart2 = new UploadRequestBody(2, httpReq2, true, new LayoutHelper( this, conn));
				multipart2.addPart("user_id", new StringPart(UploadDialog.this.userId));
				multipart2.addPart("basket_no", new StringPart(entry.basketNo));
				File f = new File(ImageUtils.getCardImagePath(entry.idx));
				multipart2.addPart("delegate", new FilePart(f, MediaTypes.IMAGE_JPEG, "delegate_img.jpg"));

				httpReq2.body = multipart2;
				HttpResponse2 httpResp2 = UploadDialog.this.executeRequest( client2, httpReq2);

				if (isCancelled()) { return 1; }
				HttpResponse resEntity2 = httpResp2.getResponse();
				if (resEntity2 == null) {
					reportError(UploadDialog.this, entry.type, "app_upload_delegate_img", UploadDialog.this.userId, entry.basketNo, "resEntity is null.",
							"delegate이미지 업로드에 실패했습니다.");
				} else {
					UploadDialog.this.response	= FileDownloader.decode(resEntity2.getContent(), "euc-kr");
					if (new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
						UploadDialog.this.progress += 1;
						publishProgress();
						return 2;
					}
					reportError(UploadDialog.this, entry.type, "app_upload_delegate_img", UploadDialog.this.userId, entry.basketNo, UploadDialog.this.response,
							"delegate이미지 업로드에 실패했습니다.");
				}
			}
			resetUploadState();
			return 1;
		}   // uploadCardImages


		/**
		 * Renders each page to a numbered preview file, sends them all in one multipart request,
		 * then sends a delegate (cover) image. Returns 2 on success, 1 on failure and 3 on
		 * cancellation.
		 */
		public final int uploadPageImages(final UploadSession conn, CartItem2 entry, String uploadUrl, String filePath) throws IOException, JSONException {
			HttpResponse2 httpResp;
			HttpResponse resEntity;
			DicaBookData data = entry.getDicaBookData(conn);
			Vector<BookPage> items = data.getPages(context, false);
			String deliveryImgUrl = FilePathHelper.getPreviewUploadUrl(context, entry, uploadUrl);
			
			WebClient client = FileDownloader.createHttpClient();
			
			HttpRequest2 httpReq = new HttpRequest2(deliveryImgUrl);
			UploadRequestBody multipart = new UploadRequestBody(2, httpReq, true, new LayoutHelper(this, conn));
			multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
			multipart.addPart("basket_no", new StringPart(entry.basketNo));


			for (int i=0; i < items.size(); i++) {
				// Breaking out still falls through to the request below with the parts added so
				// far; the cancel check after it then returns 3.
				if (isCancelled()) {
					conn.database.close();
					break;
				}
				// Pages below entry.uploadedPages were accepted by the server in an earlier run,
				// so they are neither rendered nor attached again; each still adds one step to
				// progress.
				if (i < entry.uploadedCount) {
					progress += 1;
					publishProgress();
					continue;
				}

				BookPage item = items.get(i);
				// Page numbers are 1-based and two digits wide: i = 0 gives filePath +
				// "01_preview.jpg", i = 11 gives "12_preview.jpg".
				String previewPath = String.format("%s%02d_preview.jpg", filePath, i+1);
				currentFile = previewPath;
				boolean saveResult = false;
				// The first page is passed along with every page being rendered, not only for page
				// 0.
				BookPage wrappedItem = items.get(0);
				try {
					Bitmap deliveryImg;
					// Default scale is 2. For high-resolution book types it follows the page width
					// instead: a width of 1600 gives 2.0, a width of 400 gives 0.5.
					float scale = 2f;
					boolean useHiRes = ImageUtils.isHighResolution( data.bookType ).booleanValue();
					if (useHiRes) {
						scale =  item.getWidth() / 800.0F;
					}
					deliveryImg = ImageUtils.renderPage(context, data, item, wrappedItem, scale);
					if (deliveryImg != null) {
						File f = new File(previewPath);
						FileOutputStream fos = new FileOutputStream(f);
						deliveryImg.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
						fos.close();
						deliveryImg.recycle();
						saveResult	= true;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// A null bitmap and a thrown exception both end here, so one unrenderable page
				// aborts the whole batch before anything is sent.
				if (! saveResult) {
					reportError(UploadDialog.this, entry.type, "app_upload_preview_img", UploadDialog.this.userId, entry.basketNo, "saveDicaBookBitmap Error.", currentFile);
					conn.database.close();

					resetUploadState();
					return 1;
				}
				if (isCancelled()) {
					conn.database.close();
					resetUploadState();
					return 3;
				}
				File f = new File(previewPath);
				FileRegistry.addFileEntry(f, multipart, "preview");
			} // for
			httpReq.body = multipart;
			httpResp = UploadDialog.this.executeRequest( client, httpReq);

			if (isCancelled()) {
				return 3;
			}
			if ((resEntity = httpResp.getResponse()) == null) {
				conn.database.close();

				resetUploadState();
				return 1;
			}

			UploadDialog.this.response	= FileDownloader.decode(resEntity.getContent(), "euc-kr");

			if (!new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
				reportError(UploadDialog.this, entry.type, "app_upload_preview_img", UploadDialog.this.userId, entry.basketNo, UploadDialog.this.response, currentFile );
				resetUploadState();
				return 1;
			}
			UploadDialog.this.progress += items.size();
			publishProgress();
			// Recorded and persisted only after the server reports success, so a later run resumes
			// from here; a failed batch leaves the old count and all pages are re-rendered next
			// time.
			entry.uploadedCount = items.size();
			conn.updateCartItem( entry );

			if (isCancelled()) {
				conn.database.close();
				return 3;
			}

			// delegate 대표이미지 전송
			Bitmap deliveryImg;
			// A cover already saved under ixritraPrefixDir with the book id is preferred; only
			// when it cannot be loaded is the first page rendered as the cover, and that needs at
			// least one page in items.
			deliveryImg	= FileDownloader.decodeBitmap(String.format("%s%s.png", StoragePaths.ixritraPrefixDir, String.valueOf(data.id)), 512);
			if ( deliveryImg == null ) {
				deliveryImg = ImageUtils.renderCover(context, data, items.get(0), 2f );
			}

			if (deliveryImg != null) {
				File f = new File(String.format("%sdelegate_img.jpg", filePath));
				FileOutputStream fos = new FileOutputStream(f);
				deliveryImg.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				deliveryImg.recycle();

				if (isCancelled()) {
					conn.database.close();
					return 3;
				}

				// A delegate failure returns 1 even though the page previews were already accepted
				// and counted.
				if ( ! uploadDelegateImage( entry, uploadUrl, f) ) {
					return 1;
				}
			} // if


			return 2;	// 성공
		}   // uploadPageImages ///////////////////////////////////////////////////////////////////////////////////


		/**
		 * Renders the four-cut layout to a preview file and uploads it, then uploads the stored
		 * four-cut image as the delegate. Returns 2 when both succeed, 1 otherwise.
		 */
		public final int uploadFourcutPreview(final UploadSession conn, CartItem2 entry, String uploadUrl, String filePath) throws IOException, JSONException {
			HttpResponse2 httpResp;
			HttpResponse resEntity;

			filePath = String.format("%s01_preview.jpg", filePath);
			StringBuilder urlBuilder = UrlBuilder.concat(UploadUrl.begin(context,
					"https://api.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
					.append(entry.serverNo).toString(), "&book_type=");
			String deliveryImgUrl = MathHelper.concat( SqlHelper.appendRecordInfo(entry, context, urlBuilder), uploadUrl );
			
			WebClient client = FileDownloader.createHttpClient();
			HttpRequest2 httpReq = new HttpRequest2( deliveryImgUrl );
			UploadRequestBody multipart = new UploadRequestBody(2, httpReq, true, new LayoutHelper( this, conn));
			multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
			multipart.addPart("basket_no", new StringPart(entry.basketNo));
		      
			FourCutItem fourcut = conn.loadFourCut( entry.idx, context );

			try {
				float wx = fourcut.widthPx;
				float wy = fourcut.heightPx;
				// Scales so the longer side becomes 800 px: 600 x 1200 gives 800 / 1200 = 0.667,
				// 1600 x 900 gives 800 / 1600 = 0.5. Both dimensions are floats, so this is not
				// integer division.
				float scale = 800/wy;
				if ( wx > wy ) {
					scale = 800/wx;
				}
				Context context = UploadDialog.this.context;
				Bitmap deliveryImg = fenralix.app.fourcut.FourCutPhotoSettingActivity.renderStrip(fourcut.photos, (int) (fourcut.widthPx * scale));
				if ( deliveryImg != null) {
					File f = new File(filePath);
					FileOutputStream fos = new FileOutputStream(f);
					deliveryImg.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
					deliveryImg.recycle();
				} 
			} catch (Exception ex) {
				ex.printStackTrace();
			}
				
			File f = new File(filePath);
			FileRegistry.addFileEntry(f, multipart, "preview");

			httpReq.body = multipart;
			httpResp = UploadDialog.this.executeRequest( client, httpReq);

			if (isCancelled()) { return 1; }
			if ((resEntity = httpResp.getResponse()) == null) {
				conn.database.close();
				resetUploadState();
				return 1;
			}

			UploadDialog.this.response	= FileDownloader.decode(resEntity.getContent(), "euc-kr");

			if (!new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
				reportError(UploadDialog.this, entry.type, "app_upload_preview_img", UploadDialog.this.userId, entry.basketNo, UploadDialog.this.response, currentFile );
				resetUploadState();
				return 1;
			}

			UploadDialog.this.progress += 1;
			publishProgress();


			// upload delegate image
			UploadDialog.this.uploadMode	= "app_upload_delegate_img";
			UploadDialog.this.itemType	= entry.type;

			StringBuilder urlBuilder2 = UrlBuilder.concat(UploadUrl.begin(UploadDialog.this.context,
					"https://api.example//api/upload.class.asp?mode=app_upload_delegate_img", "&server_no=")
					.append(entry.serverNo).toString(), "&book_type=");
			deliveryImgUrl = MathHelper.concat( SqlHelper.appendRecordInfo(entry, context, urlBuilder2), uploadUrl );
			
			client = FileDownloader.createHttpClient();
			httpReq = new HttpRequest2(deliveryImgUrl);
			multipart = new UploadRequestBody(2, httpReq, true, new LayoutHelper( this, conn));
			multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
			multipart.addPart("basket_no", new StringPart(entry.basketNo));

			// The delegate uses the four-cut image file for the item, not the preview just
			// rendered; currentFile is updated so an error report names it.
			f = new File(String.format("%s", ImageUtils.getFourcutImagePath( entry.idx ) ) );		
			filePath = String.format("%s", ImageUtils.getFourcutImagePath( entry.idx ) ) ;
			currentFile = filePath;
			multipart.addPart("delegate", new FilePart(f, MediaTypes.IMAGE_JPEG, "delegate_img.jpg"));

			httpReq.body = multipart;
			httpResp = UploadDialog.this.executeRequest( client, httpReq);

			if (isCancelled()) { return 1; }
			if ((resEntity = httpResp.getResponse()) == null) {
				reportError( UploadDialog.this, entry.type, "app_upload_delegate_img", UploadDialog.this.userId, entry.basketNo, "원본파일을 찾을수 없습니다. 수정건을 눌러 재 편집후 이용 바랍니다.", "대표이미지 업로드에 실패하였습니다." );
				resetUploadState();
				return 1;
			}

			UploadDialog.this.response	= FileDownloader.decode(resEntity.getContent(), "euc-kr");
			if (!new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
				reportError(UploadDialog.this, entry.type, "app_upload_delegate_img", UploadDialog.this.userId, entry.basketNo, UploadDialog.this.response, filePath );
				resetUploadState();
				return 1;
			}	// delegate


			UploadDialog.this.progress += 1;
			publishProgress();
	
			return 2;
		}   // uploadFourcutPreview ///////////////////////////////////////////////////////////////////////////////////

		
		/**
		 * Single request: sends the saved print frame image for the item as the delegate part.
		 * Returns 2 on success, 1 on failure or cancellation.
		 */
		public final int uploadPrintFrame( CartItem2 entry, String uploadUrl) throws IOException, JSONException {
			HttpResponse2 httpResp;
			HttpResponse resEntity;

			StringBuilder urlBuilder = UrlBuilder.concat(UploadUrl.begin(context,
					"https://api.example//api/upload.class.asp?mode=app_upload_delegate_img", "&server_no=")
					.append(entry.serverNo).toString(), "&book_type=");
			String deliveryImgUrl = MathHelper.concat( SqlHelper.appendRecordInfo(entry, context, urlBuilder), uploadUrl );
			
			WebClient client = FileDownloader.createHttpClient();
			HttpRequest2 httpReq = new HttpRequest2( deliveryImgUrl );
			UploadRequestBody multipart = new UploadRequestBody(2, httpReq, true, new ResultCallback(this));

			multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
			multipart.addPart("basket_no", new StringPart(entry.basketNo));
			
			// The file lives under ixritraPrefixDir, named from the item id with a .png
			// extension.
			File f = new File( String.format("%s%s.png", StoragePaths.ixritraPrefixDir,
					TextBuilder.startingWith("printframe_").append(entry.idx).toString()) );
			multipart.addPart("delegate", new FilePart(f, MediaTypes.IMAGE_JPEG, "delegate_img.jpg"));
			httpReq.body = multipart;
			httpResp = UploadDialog.this.executeRequest( client, httpReq);
			if (isCancelled()) { return 1; }
			if ((resEntity = httpResp.getResponse()) == null) {
				reportError(UploadDialog.this, entry.type, "app_upload_delegate_img", UploadDialog.this.userId, entry.basketNo, "resEntity is null.", "");
				resetUploadState();
				return 1;
			}
			UploadDialog.this.response	= FileDownloader.decode(resEntity.getContent(), "euc-kr");

			if (!new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
				reportError(UploadDialog.this, entry.type, "app_upload_delegate_img", UploadDialog.this.userId, entry.basketNo, UploadDialog.this.response, "" );
				resetUploadState();
				return 1;
			}

			UploadDialog.this.progress += 1;
			publishProgress();
	
			return 2;
		} // uploadPrintFrame


		/**
		 * Sends one preview image at imagePath. Unlike the other uploads it calls client.execute
		 * directly and reports no error; it returns false only when the server answers with a
		 * "result" other than "success".
		 */
		public final boolean uploadPreviewOnly( CartItem2 entry, String uploadUrl, String imagePath) {
			try {
				UploadDialog.this.basketNo	= entry.basketNo;
				UploadDialog.this.uploadMode	= "app_upload_preview_img";
				UploadDialog.this.itemType	= entry.type;
				StringBuilder urlBuilder = UrlBuilder.concat(UploadUrl.begin(UploadDialog.this.context,
						"https://api.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
						.append(entry.serverNo).toString(), "&book_type=");
				String deliveryImgUrl = MathHelper.concat( SqlHelper.appendRecordInfo(entry, context, urlBuilder), uploadUrl );

				WebClient client = FileDownloader.createHttpClient();
				HttpRequest2 httpReq = new HttpRequest2( deliveryImgUrl );
				UploadRequestBody multipart = new UploadRequestBody(2, httpReq, true, new ResultCallback(this));
				multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
				multipart.addPart("basket_no", new StringPart(entry.basketNo));
				FileRegistry.addFileEntry(new File(imagePath), multipart, "preview");
				httpReq.body = multipart;

				HttpResponse resEntity = client.execute(httpReq).getResponse();
				// A null response entity is treated as success and returns true.
				if (resEntity != null) {
					String result = FileDownloader.decode(resEntity.getContent(), "euc-kr");
					UploadDialog.this.response = result;
					if (!new JSONObject(result).getString("result").equals("success")) {
						resetUploadState();
						return false;
					}
				}
				return true;
			} catch (Throwable ex) {
				throw sneakyThrow(ex);
			}
		}

        /**
         * Renders every Instagram book page to a local preview file and sends them all in one
         * multipart request. It then uploads a delegate image. A missing "result" key in the reply
         * throws JSONException to the caller.
         */
        public final int uploadInstaBook(UploadSession mSession, CartItem2 aItem, String aStoragePath, String aStorageFilePiece) throws IOException, JSONException {

            MivaVexModel instaItem = aItem.getMivaVex(mSession);
            Context context = UploadDialog.this.context;
            int instaStyle = instaItem.style;
            Vector pages = instaItem.buildPages(context, false, false);
            final String url = FilePathHelper.getPreviewUploadUrl(context, aItem, aStoragePath);
            WebClient client = FileDownloader.createHttpClient();
            HttpRequest2 request = new HttpRequest2(url);
            UploadRequestBody request_server = new UploadRequestBody(2, request, true, new LayoutHelper(this, mSession));

            request_server.addPart("user_id", new StringPart(userId));
            request_server.addPart("basket_no", new StringPart(aItem.basketNo));

            //Create preview image, numbered from 01
            int resume = 0;
            while (resume < pages.size()) {

                if (isCancelled()) {
                    mSession.database.close();
                    break;
                }

                final fenralix.app.mivavex.BookPage page = (fenralix.app.mivavex.BookPage) pages.get(resume);
                resume++;
                // The counter is incremented before formatting, so the first page is written as
                // "<piece>01_preview.jpg".
                currentFile = String.format("%s%02d_preview.jpg", aStorageFilePiece, resume);

                Bitmap bmp;
                boolean imageSaved;

                try {
                    // A cover page (pageType 1) whose cover is not enabled yields no bitmap. That
                    // counts as a failed save, so the method returns 1.
                    if (page.type == 1) {
                        if (page.coverEnabled == 1) {
                            bmp = ImageUtils.renderInstaPage(context, instaItem, page, 1.65f);
                        } else {
                            bmp = null;
                        }
                    } else
                        bmp = ImageUtils.renderInstaPage(context, instaItem, page, 2.0f);
                    if (bmp != null) {
                        final File f = new File(currentFile);
                        final FileOutputStream fos = new FileOutputStream(f);
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                        // Frees the pixel memory before the next page is rendered. The bitmap is
                        // not used again.
                        bmp.recycle();
                        imageSaved = true;
                    } else {
                        imageSaved = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    imageSaved = false;
                }
                if (!imageSaved) {
                    String errorMsg = "saveInstaBookBitmap Error.";
                    reportError(UploadDialog.this, aItem.type, "app_upload_preview_img", userId, aItem.basketNo, errorMsg, currentFile);
                    mSession.database.close();
                    resetUploadState();
                    return 1;
                }

                // Checked after the file is written, so a cancel during rendering returns 3
                // instead of adding the file to the request.
                if (isCancelled()) {
                    mSession.database.close();
                    resetUploadState();
                    return 3;
                }

                // Files are only collected here. Nothing is sent until the request executes after
                // the loop.
                FileRegistry.addFileEntry(new File(currentFile), request_server, "preview");
            }

            request.body = request_server;

            final HttpResponse2 response_server = executeRequest(client, request);

            if (isCancelled())
                return 1;

            final HttpResponse resp = response_server.getResponse();
            if (resp != null) {
                // The reply is decoded as EUC-KR and must be JSON whose "result" equals "success".
                response = FileDownloader.decode(resp.getContent(), "euc-kr");
                if (new JSONObject(response).getString("result").equals("success")) {
                    // Each page counts as one progress unit. The units are added only after the
                    // server accepts the batch.
                    progress += (float) pages.size();
                    publishProgress();
                } else {
                    String errorMsg = response;
                    reportError(UploadDialog.this, aItem.type, "app_upload_preview_img", userId, aItem.basketNo, errorMsg, currentFile);
                    resetUploadState();
                    return 1;
                }
            } else {
                mSession.database.close();
                resetUploadState();
                return 1;
            }

            if (isCancelled()) {
                mSession.database.close();
                return 3;
            }

            //////////////////////////// UPLOAD DELEGATE IMAGE ////////////////////////////////
            Bitmap bitmap = FileDownloader.decodeBitmap(String.format("%s%s.png", StoragePaths.bookPrefixDir,
                    String.valueOf(instaItem.createdAt)), 512);
            // Prefers the stored image named after createdAt. If it is missing, the cover is
            // rendered from the first page.
            if (bitmap == null)
                bitmap = ImageUtils.renderInstaPage(context, instaItem, (fenralix.app.mivavex.BookPage) pages.get(0), 1.65f);
            // With no delegate image available, the upload still counts as successful.
            if (bitmap == null)
                return 2;
            // Theme 1 gets the book title drawn onto the cover.
            if (instaItem.theme == 1)
                bitmap = ImageUtils.addCoverTitle(context, bitmap, instaItem.title);
            final String imgTitlePng = String.format("%sdelegate_img.jpg", aStorageFilePiece);
            final File imgFileTitlePng = new File(imgTitlePng);
            final FileOutputStream fos = new FileOutputStream(imgFileTitlePng);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            bitmap.recycle();
            if (isCancelled()) {
                mSession.database.close();
                return 3;
            }
            if (!uploadDelegateImage(aItem, aStoragePath, imgFileTitlePng)) {
                return 1;
            }
            return 2;
        }

        /**
         * Same flow as uploadInstaBook for a kids book. There is no cover-page special case, and a
         * missing delegate image is skipped rather than returned early.
         */
        public final int uploadKidsBook(UploadSession uploadSession, CartItem2 item, final String serverSubpath, String baseFile) throws IOException, JSONException {

            KidsGomItem kidsItem = item.getKidsBook(uploadSession);
            Vector<BookPageBuilder> kidsPages = kidsItem.buildPages(context);

            final String url;
            url = FilePathHelper.getPreviewUploadUrl(context, item, serverSubpath);
            WebClient client = FileDownloader.createHttpClient();
            HttpRequest2 request = new HttpRequest2(url);
            UploadRequestBody request_server = new UploadRequestBody(2, request, true, new LayoutHelper(this, uploadSession));

            request_server.addPart("user_id", new StringPart(userId));
            request_server.addPart("basket_no", new StringPart(item.basketNo));

            //Create preview image, numbered from 01
            int resume = 0;
            while (resume < kidsPages.size()) {

                if (isCancelled()) {
                    uploadSession.database.close();
                    break;
                }

                final BookPageBuilder page = kidsPages.get(resume);
                resume++;
                currentFile = String.format("%s%02d_preview.jpg", baseFile, resume);

                // Every page is rendered with the first page passed along as the cover.
                final BookPageBuilder coverPage = kidsPages.get(0);

                boolean imageSaved;
                try {
                    Bitmap bitmap = ImageUtils.renderKidsPage(context, kidsItem, page, coverPage, 2.0f);
                    if (bitmap != null) {
                        final File imageFile = new File(currentFile);
                        final FileOutputStream fos = new FileOutputStream(imageFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                        bitmap.recycle();
                        imageSaved = true;
                    } else {
                        imageSaved = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    imageSaved = false;
                }
                if (!imageSaved) {
                    String errorMsg = "saveKidsBookBitmap Error.";
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, errorMsg, currentFile);
                    uploadSession.database.close();
                    resetUploadState();
                    return 1;
                }

                if (isCancelled()) {
                    uploadSession.database.close();
                    resetUploadState();
                    return 3;
                }

                FileRegistry.addFileEntry(new File(currentFile), request_server, "preview");
            }

            request.body = request_server;

            final HttpResponse2 response_server = executeRequest(client, request);

            if (isCancelled())
                return 3;

            final HttpResponse resp = response_server.getResponse();
            if (resp != null) {
                response = FileDownloader.decode(resp.getContent(), "euc-kr");
                if (new JSONObject(response).getString("result").equals("success")) {
                    progress += (float) kidsPages.size();
                    publishProgress();
                } else {
                    String errorMsg = response;
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, errorMsg, currentFile);
                    resetUploadState();
                    return 1;
                }
            } else {
                uploadSession.database.close();
                resetUploadState();
                return 1;
            }

            if (isCancelled()) {
                uploadSession.database.close();
                return 3;
            }

            //////////////////////////// UPLOAD DELEGATE IMAGE ////////////////////////////////
            Bitmap bitmap = FileDownloader.decodeBitmap(String.format("%s%s.png", StoragePaths.bookPrefixDir,
                    String.valueOf(kidsItem.id)), 512);
            if (bitmap == null)
                bitmap = ImageUtils.renderKidsPage(context, kidsItem, kidsPages.get(0), kidsPages.get(0), 2.0f);
            // If neither the stored image nor the rendered cover exists, the method falls through
            // to success.
            if (bitmap != null) {
                final String imgTitlePng = String.format("%sdelegate_img.jpg", baseFile);
                final File imgFileTitlePng = new File(imgTitlePng);
                final FileOutputStream fos = new FileOutputStream(imgFileTitlePng);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                bitmap.recycle();
                if (isCancelled()) {
                    uploadSession.database.close();
                    return 3;
                }
                if (!uploadDelegateImage(item, serverSubpath, imgFileTitlePng)) {
                    return 1;
                }
            }
            return 2;
        }

        /**
         * Like the book uploads, but each sticker page may have several faces. Each face becomes
         * its own preview part.
         */
        public final int uploadLongSticker(UploadSession uploadSession, CartItem2 item, final String serverSubpath, String baseFile) throws IOException, JSONException {

            LongStickerData data = item.getLongSticker(uploadSession);
            Vector<LongStickerPage> bookPages = data.getPages(context);
            final String url;
            StringBuilder builder = UrlBuilder.concat(UploadUrl.begin(context,
                    "https://app100.printshop.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
                    .append(item.serverNo).toString(), "&book_type=");
            // The server subpath is appended last, after the book type.
            url = MathHelper.concat(SqlHelper.appendRecordInfo(item, context, builder), serverSubpath);
            WebClient client = FileDownloader.createHttpClient();
            HttpRequest2 request = new HttpRequest2(url);
            MultipartRequest request_server = new UploadRequestBody(2, request, true, new LayoutHelper(this, uploadSession));

            request_server.addPart("user_id", new StringPart(userId));
            request_server.addPart("basket_no", new StringPart(item.basketNo));
            int resume = 0;
            for (int i = 0; i < bookPages.size(); i++) {

                final LongStickerPage page = bookPages.get(i);
                //Multiple face per card
                for (int j = 0; j < bookPages.get(i).count; j++) {

                    if (isCancelled()) {
                        uploadSession.database.close();
                        break;
                    }

                    // This counter starts at 0 and runs across all pages. With two pages of two
                    // faces each, the files are 00, 01, 02 and 03.
                    currentFile = String.format("%s%02d_preview.jpg", baseFile, Integer.valueOf(resume));
                    boolean imageSaved;
                    try {
                        // Every face of a page is rendered from the same page object.
                        Bitmap bitmap = ImageUtils.renderLongSticker(context, page, 2.0f, true);
                        if (bitmap != null) {
                            final File imageFile = new File(currentFile);
                            final FileOutputStream fos = new FileOutputStream(imageFile);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();
                            bitmap.recycle();
                            imageSaved = true;
                        } else {
                            imageSaved = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        imageSaved = false;
                    }
                    if (!imageSaved) {
                        String errorMsg = "saveLongStickerBitmap Error.";
                        reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, errorMsg, currentFile);
                        uploadSession.database.close();
                        resetUploadState();
                        return 1;
                    }

                    if (isCancelled()) {
                        uploadSession.database.close();
                        resetUploadState();
                        return 3;
                    }

                    final File file = new File(currentFile);
                    // Added straight to the multipart body under the part name "preview".
                    request_server.addPart("preview", new FilePart(file));
                    resume++;
                }

                // Each page adds 2 progress units whatever its face count, so 3 pages add 6. The
                // units are added before the server replies.
                progress += 2.0f;
            }

            request.body = request_server;

            final HttpResponse2 response_server = executeRequest(client, request);

            if (isCancelled())
                return 3;

            final HttpResponse resp = response_server.getResponse();
            if (resp != null) {
                response = FileDownloader.decode(resp.getContent(), "euc-kr");
                if (new JSONObject(response).getString("result").equals("success")) {
                    // No progress is added here, because the sticker units were already counted in
                    // the loop.
                    publishProgress();
                } else {
                    String errorMsg = response;
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, errorMsg, currentFile);
                    resetUploadState();
                    return 1;
                }
            } else {
                uploadSession.database.close();
                resetUploadState();
                return 1;
            }

            if (isCancelled()) {
                uploadSession.database.close();
                return 3;
            }

            //////////////////////////// UPLOAD DELEGATE IMAGE ////////////////////////////////
            //try to load the stored image
            Bitmap bitmap = FileDownloader.decodeBitmap(String.format("%s%s.png", StoragePaths.longStickerPrefixDir,
                    String.valueOf(data.id)), 512);

            // Falls back to rendering the first page when no stored image exists for data.id.
            if (bitmap == null) {
                //or generate from the first page
                bitmap = ImageUtils.renderLongSticker(context, bookPages.get(0), 2.0f, true);
            }

            if (bitmap == null) {
                return 2;
            }

            final String imgTitlePng = String.format("%sdelegate_img.jpg", baseFile);
            final File imgFileTitlePng = new File(imgTitlePng);
            final FileOutputStream fos = new FileOutputStream(imgFileTitlePng);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            bitmap.recycle();
            if (isCancelled()) {
                uploadSession.database.close();
                return 3;
            }
            if (!uploadDelegateImage(item, serverSubpath, imgFileTitlePng))
                return 1;
            return 2;
        }

        /**
         * Uploads each source image of the photo cart in order, passing its zero-based position.
         * An empty response counts as failure and stops the loop, leaving the remaining images
         * unsent.
         */
        public final int uploadSource(UploadSession session, CartItem2 ixritra) throws IOException {
            int seq = 0;
            for (ImageItem csi : session.loadFourCut(ixritra.idx, context).photos) {
                response = PresignHelper.readBody(convertAndUploadImage(csi, ixritra, seq));
                if (response.isEmpty()) {
                    reportError(UploadDialog.this, ixritra.type, "app_upload_source", userId, ixritra.basketNo, "Upload PUT Fail", currentFile);
                    resetUploadState();
                    return 1;
                }
                // One progress unit per image. publishProgress() lets the UI thread update the
                // display.
                progress++;
                publishProgress();
                seq++;
            }

            return 2;
        }

        /**
         * Same as uploadSource, but iterates the image cart's items.
         */
        public final int uploadSourceImages(UploadSession session, CartItem2 ixritra) throws IOException {
            int seq = 0;
            for (ImageItem csi : session.getMugCup(ixritra.idx, context).elements) {
                response = PresignHelper.readBody(convertAndUploadImage(csi, ixritra, seq));
                if (response.isEmpty()) {
                    reportError(UploadDialog.this, ixritra.type, "app_upload_source", userId, ixritra.basketNo, "Upload PUT Fail", currentFile);
                    resetUploadState();
                    return 1;
                }
                progress++;
                publishProgress();
                seq++;
            }

            return 2;
        }

        /**
         * Same as uploadSource, but iterates the media cart's items.
         */
        public final int uploadSourceMedia(UploadSession uploadSession, CartItem2 item) throws IOException {
            int resume = 0;
            for (ImageItem grandItem : uploadSession.getPhotoButton(item.idx, context).overlays) {
                response = PresignHelper.readBody(convertAndUploadImage(grandItem, item, resume));
                if (response.isEmpty()) {
                    reportError(UploadDialog.this, item.type, "app_upload_source", userId, item.basketNo, "Upload PUT Fail", currentFile);
                    resetUploadState();
                    return 1;
                }
                progress++;
                publishProgress();
                resume++;
            }

            return 2;
        }

        /**
         * Called on failure paths. It only marks count as -1 and leaves progress untouched.
         */
        public void resetUploadState() {
            count = -1;
        }

        /**
         * Resumable upload. Images before ixritra.uploadedCount are treated as already sent. For
         * example, with uploadedCount 3 and 5 images, only positions 3 and 4 are uploaded.
         */
        public final int uploadResumedSource(UploadSession session, CartItem2 ixritra) throws IOException {
            int resume = 0;
            for (ImageItem csi : session.getPhotoPack(ixritra.idx).photos) {
                // Skip files already uploaded in an earlier attempt
                if (resume < ixritra.uploadedCount) {
                    // Skipped images still advance progress, so the total reaches the image count.
                    progress++;
                    publishProgress();
                    resume++;
                    continue;
                }
                response = PresignHelper.readBody(convertAndUploadImage(csi, ixritra, resume));
                if (response.isEmpty()) {
                    reportError(UploadDialog.this, ixritra.type, "app_upload_source", userId, ixritra.basketNo, "Upload PUT Fail", currentFile);
                    resetUploadState();
                    return 1;
                }
                progress++;
                publishProgress();
                resume++;
                // Saved after every successful image, so an interrupted run resumes from the next
                // position. In the example, uploadedCount becomes 4, then 5.
                ixritra.uploadedCount = resume;
                session.updateCartItem(ixritra);
            }

            return 2;
        }

        @Override
        public Void doInBackground(Void... voidParams) {
            upload();
            return null;
        }

        public Void upload() {
            BookData2 bookData2;
            IxriTraLayout ixriTra;
            TumblerLayout tumbler;
            CouponBook couponBook;
            PrintSettings printSettings;
            BookData bookData;
            ArrayList<PageImage> pageImages;
            CartItem2 item;
            FourCutItem fourCut;
            BookState bookState;
            MivaVexModel iBook;

            UploadSession session = new UploadSession(context);
            session.open();
            String deviceId = DeviceUtils.getDeviceId(context);
            errorMessage = "\uc5c5\ub85c\ub4dc\uc5d0 \uc2e4\ud328 \ud558\uc600\uc2b5\ub2c8\ub2e4.";
            basketNo2 = "";
            // A selectedIndex below 1 means the session has not been set up yet, so init runs
            // once. Setting it to 1 makes a later run of upload() on the same dialog skip init.
            if (selectedIndex < 1) {
                session.init(settings, userId);
                selectedIndex = 1;
            }

            if (isCancelled()) {
                session.close();
                return null;
            }
            setMaxProgress(UploadDialog.this, 0.0f);
            try {
                if (!processUploadItems(UploadDialog.this, session)) {
                    reportError(UploadDialog.this, currentItem.type, "app_resource_check", userId, currentItem.basketNo, basketNo2, errorMessage);
                    resetUploadState();
                    return null;
                }
                setProgress(UploadDialog.this, 0.0f);
                sendStartMessage();
                publishProgress();
                int index = 0;
                while (index < settings.items.size()) {
                    // Leaving this block before the item is finished closes the session and ends the loop
                    processItem:
                    {
                        if (isCancelled()) {
                            break processItem;
                        }

                        item = settings.items.get(index);
                        // The assignment in the condition runs on every item, even when userId is
                        // empty. The basketNo field therefore always holds the current item's
                        // basket number.
                        if (isNotBlank(UploadDialog.this, basketNo = item.basketNo) && isNotBlank(UploadDialog.this, userId)) {
                            // Upload state 3 stops the whole run with the network error prompt.
                            // State 2 clears the item's local files and the item carries on.
                            if (ImageUtils.checkUploadState(context, userId, item.basketNo) == 3) {
                                showNetworkError();
                                return null;
                            }
                            if (ImageUtils.checkUploadState(context, userId, item.basketNo) == 2) {
                                item.clearLocalFiles();
                            }
                        }

                        // An item with no owner, or one owned by another user, restarts from step
                        // 0. This holds even when userId is also empty.
                        if (item.ownerId == null || item.ownerId.equals("") || !item.ownerId.equals(userId)) {
                            item.uploadStatus = 0;
                        }

                        if (!(item.basketNo == null || item.basketNo.isEmpty())) {
                            // When the basket's file is missing, the item restarts from step 0
                            // with no basket number. Because basketNo is now empty, the step 6
                            // check below is skipped.
                            if (ImageUtils.isMissingFile(item.basketNo)) {
                                item.uploadStatus = 0;
                                item.basketNo = "";
                            } else {
                                // statusMessage is static and holds the basket being processed.
                                // The catch blocks pass it to reportError, so a failure is tagged
                                // with this basket.
                                statusMessage = item.basketNo;
                                if (item.uploadStatus == 6) {
                                    int result = resetBasket(context, session, item, userId, deviceId);
                                    // resetBasket result codes: 1 closes the session and ends the
                                    // run, 3 ends the item loop as a normal finish, and any other
                                    // value continues with this item.
                                    if (result == 1) {
                                        session.close();
                                        return null;
                                    } else if (result == 3) {
                                        break;
                                    }
                                }
                            }
                        }

                        // Each stage that is already done still adds a fixed amount of progress.
                        // For a type 0 item with 4 pages already at step 6, the skipped stages add
                        // 2 + 1 + 4 + 4 = 11.
                        if (item.uploadStatus < 1 && !item.isLoaded()) {
                            int result = prepareUpload(session, item, deviceId);
                            if (result == 3) {
                                break;
                            } else if (result == 1) {
                                return null;
                            }
                        } else {
                            setProgress(UploadDialog.this, getProgress(UploadDialog.this) + 2.0f);
                            publishProgress();
                        }

                        if (isCancelled()) {
                            break processItem;
                        }
                        // Type 36 is forced to step 6 before the preview test. As a result it
                        // skips the preview, item and file stages.
                        if (item.type == 36) {
                            item.uploadStatus = 6;
                        }
                        // The && binds tighter than ||, so this reads as (step >= 2 and not (step
                        // 6 with type 2)) or type 32, 35 or 36. A type 2 item at step 6 therefore
                        // uploads its preview again.
                        if (item.uploadStatus >= 2 && (item.uploadStatus != 6 || item.type != 2) || item.type == 32 || item.type == 35 || item.type == 36) {
                            setProgress(UploadDialog.this, getProgress(UploadDialog.this) + 1.0f);
                            publishProgress();
                        } else {
                            int result = uploadPreview(session, item, deviceId);
                            if (result == 3) {
                                break;
                            } else if (result == 1) {
                                return null;
                            }
                        }

                        if (isCancelled()) {
                            break processItem;
                        }
                        // Steps below 3 run uploadItem. The same result codes apply: 3 ends the
                        // loop and 1 returns at once.
                        if (item.uploadStatus < 3) {
                            int result = uploadItem(session, item, deviceId);
                            if (result == 3) {
                                break;
                            } else if (result == 1) {
                                return null;
                            }
                        } else {
                            if (item.type == 0) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.photos.size());
                                publishProgress();
                            } else if (item.type == 12) {
                                item.processType12(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.photos.size() + 1));
                                publishProgress();
                            } else if (item.type == 9) {
                                item.processType9(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.photos.size() + 1));
                                publishProgress();
                            } else if (item.type == 10) {
                                item.processType10(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.photos.size() + 1));
                                publishProgress();
                            } else if (item.type == 18) {
                                item.processType18(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.photos.size() + 1));
                                publishProgress();
                            } else if (item.type == 21) {
                                item.processType21(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.photos.size() + 1));
                                publishProgress();
                            } else if (item.type == 25) {
                                item.processType25(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.photos.size() + 1));
                                publishProgress();
                            } else if (item.type == 26) {
                                item.processType26(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.photos.size() + 1));
                                publishProgress();
                            } else if (item.type == 30) {
                                item.processType30(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.photos.size() + 1));
                                publishProgress();
                            } else if (item.type == 27) {
                                item.processType27(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.photos.size() + 1));
                                publishProgress();
                            } else if (item.type == 11) {
                                item.processType11(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.photos.size() + 1));
                                publishProgress();
                            } else if (item.type == 8) {
                                // Type 8 rebuilds its Instagram book pages even though its item
                                // stage is skipped.
                                iBook = item.getMivaVex(session);
                                int pageCount = iBook.pageCount;
                                iBook.buildPages(context, false, false);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.photos.size() + 1));
                                publishProgress();
                            } else if (item.type != 13 && item.type != 20 && item.type != 23
                                    && item.type != 24 && item.type != 29 && item.type != 28
                                    && item.type != 2) {

                                if (item.type == 3) {
                                    pageImages = session.loadPhotoPages(item.productIdx);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (pageImages.size() + 1));
                                    publishProgress();
                                } else if (item.type == 5) {
                                    printSettings = session.getPrintSettings(item.productIdx);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (printSettings.elements.size() + 1));
                                    publishProgress();
                                    if (isCancelled()) {
                                        break processItem;
                                    }
                                } else if (item.type == 6) {
                                    bookState = session.getMetalFrame(item.productIdx);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (bookState.photos.size() + 1));
                                    publishProgress();
                                    if (isCancelled()) {
                                        break processItem;
                                    }
                                } else if (item.type == 14) {
                                    couponBook = session.getXbanner(item.productIdx);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (couponBook.images.size() + 1));
                                    publishProgress();
                                    if (isCancelled()) {
                                        break processItem;
                                    }
                                } else if (item.type == 19) {
                                    fourCut = session.loadFourCut(item.productIdx, context);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (fourCut.photos.size() + 1));
                                    publishProgress();
                                    if (isCancelled()) {
                                        break processItem;
                                    }
                                } else if (item.type == 16) {
                                    bookData = session.getMugCup(item.productIdx, context);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (bookData.elements.size() + 1));
                                    publishProgress();
                                    if (isCancelled()) {
                                        break processItem;
                                    }
                                } else if (item.type == 22) {
                                    tumbler = session.getTumbler(item.productIdx, context);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (tumbler.overlays.size() + 1));
                                    publishProgress();
                                    if (isCancelled()) {
                                        break processItem;
                                    }
                                } else if (item.type == 15) {
                                    ixriTra = session.getPhotoButton(item.productIdx, context);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (ixriTra.overlays.size() + 1));
                                    publishProgress();
                                    if (isCancelled()) {
                                        break processItem;
                                    }
                                } else if (item.type == 7 || item.type == 17) {
                                    bookData2 = session.getPhotoPack(item.productIdx);
                                    // Types 7 and 17 count each page twice here plus 1, and once
                                    // more in the file stage. For 10 pages that is 21 here and 10
                                    // later.
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (bookData2.photos.size() * 2 + 1));
                                    publishProgress();
                                    if (isCancelled()) {
                                        break processItem;
                                    }
                                }
                            } else {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + 1.0f);
                                publishProgress();
                            }
                        }

                        if (isCancelled()) {
                            break processItem;
                        }
                        // Types 32, 35 and 36 are set to step 6 after the item stage. This means
                        // they never run uploadFiles.
                        if (item.type == 32 || item.type == 35 || item.type == 36) {
                            item.uploadStatus = 6;
                        }

                        // Steps below 5 still need their files. Step 5 and above only advance
                        // progress by the same per-type counts.
                        if (item.uploadStatus < 5) {
                            int result = uploadFiles(session, item, deviceId);
                            if (result == 3) {
                                break;
                            } else if (result == 1) {
                                return null;
                            }
                        } else {
                            if (item.type == 0) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.photos.size());
                                publishProgress();
                            } else if (item.type == 12) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.photos.size());
                                publishProgress();
                            } else if (item.type == 9) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.photos.size());
                                publishProgress();
                            } else if (item.type == 10) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.photos.size());
                                publishProgress();
                            } else if (item.type == 18) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.photos.size());
                                publishProgress();
                            } else if (item.type == 21) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.photos.size());
                                publishProgress();
                            } else if (item.type == 25) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.photos.size());
                                publishProgress();
                            } else if (item.type == 26) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.photos.size());
                                publishProgress();
                            } else if (item.type == 30) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.photos.size());
                                publishProgress();
                            } else if (item.type == 27) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.photos.size());
                                publishProgress();
                            } else if (item.type == 11) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.photos.size());
                                publishProgress();
                            } else if (item.type == 8) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.photos.size());
                                publishProgress();
                            } else if (item.type != 13 && item.type != 20 && item.type != 23
                                    && item.type != 24 && item.type != 28 && item.type != 29
                                    && item.type != 2) {

                                if (item.type == 3) {
                                    pageImages = session.loadPhotoPages(item.productIdx);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + pageImages.size());
                                    publishProgress();
                                } else if (item.type == 14) {
                                    couponBook = session.getXbanner(item.productIdx);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + couponBook.images.size());
                                    publishProgress();
                                } else if (item.type == 19) {
                                    fourCut = session.loadFourCut(item.productIdx, context);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + fourCut.photos.size());
                                    publishProgress();
                                } else if (item.type == 16) {
                                    bookData = session.getMugCup(item.productIdx, context);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + bookData.elements.size());
                                    publishProgress();
                                } else if (item.type == 22) {
                                    tumbler = session.getTumbler(item.productIdx, context);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + tumbler.overlays.size());
                                    publishProgress();
                                } else if (item.type == 15) {
                                    ixriTra = session.getPhotoButton(item.productIdx, context);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + ixriTra.overlays.size());
                                    publishProgress();
                                } else if (item.type == 5) {
                                    printSettings = session.getPrintSettings(item.productIdx);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + printSettings.elements.size());
                                    publishProgress();
                                } else if (item.type == 6) {
                                    bookState = session.getMetalFrame(item.productIdx);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + bookState.photos.size());
                                    publishProgress();
                                } else if (item.type == 7 || item.type == 17) {
                                    bookData2 = session.getPhotoPack(item.productIdx);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + bookData2.photos.size());
                                    publishProgress();
                                }
                            } else {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + 1.0f);
                                publishProgress();
                            }

                            if (isCancelled()) {
                                break processItem;
                            }
                        }

                        // A cancel at this point resets the upload state and returns. It does not
                        // break out and run the close and finish steps below.
                        if (isCancelled()) {
                            resetUploadState();
                            return null;
                        }
                        // Mode and category are set before uploadOrder. A failure inside it is
                        // therefore reported through getMode and getCategory under this item's
                        // type.
                        setMode(UploadDialog.this, "app_upload_complete_201510");
                        setCategory(UploadDialog.this, item.type);
                        uploadOrder(session, item, deviceId);
                        // The index only advances after uploadOrder returns. Every exit before
                        // that leaves the remaining items unprocessed.
                        index++;
                        continue;
                    }
                    session.close();
                    break;
                }

                session.close();
                // Progress is forced to the max on a normal finish, whatever the per-stage counts
                // added up to. count 3 marks this finish, and the reporting catch blocks set -1.
                setProgress(UploadDialog.this, getMaxProgress(UploadDialog.this));
                publishProgress();
                count = 3;
                return null;
            } catch (IOException e) {
                if (isCancelled()) {
                    return null;
                }
                // Server errors and socket timeouts show the retry prompt instead of being
                // reported.
                if ((e instanceof ServerException) || (e instanceof SocketTimeoutException)) {
                    e.getMessage();
                    showNetworkError();
                    session.close();
                    return null;
                }
                // Any IOException other than a SocketException is reported with the current mode,
                // category and basket. It then returns with count -1.
                if (!(e instanceof SocketException)) {
                    reportError(UploadDialog.this, getCategory(UploadDialog.this), getMode(UploadDialog.this), userId, statusMessage, e.toString(), currentFile);
                    e.printStackTrace();
                    count = -1;
                    return null;
                }
                // A SocketException sends message 2 to the handler and falls through to the close
                // at the end.
                if (getMessageHandler(UploadDialog.this) != null) {
                    getMessageHandler(UploadDialog.this).sendEmptyMessage(2);
                }
            } catch (JSONException e) {
                if (isCancelled()) {
                    return null;
                }
                // JSON failures also attach the ticket, after a blank line, to the report.
                reportError(UploadDialog.this, getCategory(UploadDialog.this), getMode(UploadDialog.this), userId, statusMessage,
                        e.toString() + "\n\n" + getTicket(UploadDialog.this), currentFile);
                e.printStackTrace();
                count = -1;
                return null;
            } catch (ExportException e) {
                // An ExportException supplies its own error text and basket number. The session is
                // closed and nothing is reported.
                errorMessage = e.getErrorMessage();
                basketNo2 = e.getBasketNo();
                session.close();
                count = -1;
                return null;
            } catch (JsonTimeoutException e) {
                // The item comes from the exception, not the loop variable. The report therefore
                // names the item whose preview timed out.
                item = e.getItem();
                reportError(UploadDialog.this, item.type, "app_upload_preview_img", userId, item.basketNo, e.getMessage(), e.getDetail());
                resetUploadState();
                return null;
            } catch (Exception e) {
                if (isCancelled()) {
                    return null;
                }
                // Other failures are reported and set count to -1. Only server errors and socket
                // timeouts fall through to the prompt and the close below.
                if (!(e instanceof ServerException) && !(e instanceof SocketTimeoutException)) {
                    reportError(UploadDialog.this, getCategory(UploadDialog.this), getMode(UploadDialog.this), userId, statusMessage, e.toString(), currentFile);
                    e.printStackTrace();
                    count = -1;
                    return null;
                }
                e.getMessage();
                showNetworkError();
            }
            session.close();
            return null;
        }

        /**
         * Uploads one preview per tumbler posY image, adding 1 progress per image. It returns 1
         * after reporting and resetting on the first empty response, and 2 when all images are
         * done.
         */
        public final int uploadParts(UploadSession session, CartItem2 item) throws IOException {
            TumblerLayout tumbler = session.getTumbler(item.productIdx, context);
            int index = 0;
            for (ImageItem img : tumbler.overlays) {
                // response keeps the last built URL. An empty value is treated as a failed PUT.
                response = PresignHelper.readBody(convertAndUploadImage(img, item, index));
                if (response.isEmpty()) {
                    reportError(UploadDialog.this, item.type, "app_upload_source", userId, item.basketNo, "Upload PUT Fail", currentFile);
                    resetUploadState();
                    return 1;
                } else {
                    progress += 1.0f;
                    publishProgress();
                    index++;
                }
            }
            return 2;
        }

        /**
         * Renders the sticker at scale 1.0 and the given width, applies the resource and font, and
         * writes the result as a PNG to outputPath. It returns false if the result is null or
         * anything throws.
         */
        public final boolean saveBitmap(StickerItem overlay, String outputPath, int width, String fontPath, String resourceId) {
            try {
                Bitmap stickerBitmap = ImageUtils.renderSticker(context, overlay, 1.0f, width);
                Bitmap result = ImageUtils.applySticker(context, stickerBitmap, resourceId, width, fontPath);
                
                if (result == null) {
                    return false;
                }
                
                File file = new File(outputPath);
                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                result.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                // Both bitmaps are recycled once the file is written to release their pixel
                // memory. Neither may be used after this.
                result.recycle();
                
                if (stickerBitmap != null) {
                    stickerBitmap.recycle();
                }
                return true;
            } catch(Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        public void sendStartMessage() {
            // Message 1 signals the start of the item uploads. The SocketException path sends
            // message 2.
            handler.sendEmptyMessage(1);
        }

        public final void showNetworkError() {
            // The reset runs first, then the prompt texts and hasError are set for this task.
            resetUploadState();
            errorMessage = "\ub124\ud2b8\uc6cc\ud06c\uc0c1\ud0dc\uac00 \uc6d0\ud560\ud558\uc9c0 \ubabb\ud569\ub2c8\ub2e4";
            basketNo2 = "\uacc4\uc18d \uc5c5\ub85c\ub4dc \ud560\uae4c\uc694?";
            hasError = true;
        }

        /**
         * Builds the order form for one cart item according to its productType, posts it and
         * parses the JSON reply. It returns 2 only when "result" is "success", and in that case
         * the item is first marked uploadState 6 and saved. It returns 1 after reporting a
         * rejected reply or an empty body. A reply that is not JSON, or has no "result", throws
         * JSONException out of this method before either branch runs. A productType with no case
         * below sends only user_id, basket_no and ver_info.
         */
        public final int uploadOrder(UploadSession session, CartItem2 cartItem, String no) throws PackageManager.NameNotFoundException, JSONException, IOException {
            // The mode must be set before the URL is built, because buildUploadUrl reads it back
            // through getMode. The failure reports below still pass the literal
            // "app_upload_complete".
            UploadDialog.setMode(UploadDialog.this, "app_upload_complete_201510");

            UploadDialog.setCategory(UploadDialog.this, cartItem.type);

            String basketUrl = UploadCodes.uploadUrl(session, context, cartItem, no, UploadDialog.getMode(UploadDialog.this));

            WebClient client = FileDownloader.createHttpClient();
            HttpRequest2 request = new HttpRequest2(basketUrl);

            List<ApiParam> params = new ArrayList();

            params.add(new ApiParam("user_id", userId));
            params.add(new ApiParam("basket_no", cartItem.basketNo));

            // getPackageInfo declares NameNotFoundException even though it looks up this app's own
            // package, which is why this method declares it.
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            params.add(new ApiParam("ver_info", versionName));

            switch (cartItem.type) {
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
                        String sPoint = UploadCodes.optionFlags(mediaFile);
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
                    BookData2 bookDesign2 = session.getPhotoPack(cartItem.idx);

                    // The adapter is opened only for this one lookup and closed right after,
                    // before the codes are built.
                    PhotoPackThemeDbAdapter bookAdapter = new PhotoPackThemeDbAdapter(context);
                    bookAdapter.open();
                    BookItem book = bookAdapter.loadItem(bookDesign2.themeId);
                    bookAdapter.close();

                    String productInfo = UploadCodes.photoPackCode(book, bookDesign2);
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
                    String productInfo = UploadCodes.mivaVexCode(instagramModel);
                    productInfo += "0,0,";
                    productInfo += cartItem.quantity;

                    params.add(new ApiParam("product_info", productInfo));
                    // paperTypeCodes is indexed directly by paperType; a value outside the array
                    // throws ArrayIndexOutOfBoundsException. The same holds wherever this array is
                    // indexed below.
                    ApiParam paperInfo = new ApiParam("paper_info", StoragePaths.paperTypeCodes[instagramModel.paperIndex]);
                    params.add(paperInfo);
                }
                break;

                case 9: {
                    CalendarProduct calendarProduct = cartItem.loadCalendar(session);
                    String productInfo = UploadCodes.calendarCode(calendarProduct, cartItem);
                    String contentInfo = calendarProduct.designId + ",";

                    String size = calendarProduct.calendarType;
                    // The null check comes first, so a calendar without a size goes on to the
                    // material test.
                    if(size!=null && size.equals("S8")) {
                        // start and end month of the calendar
                        int pageCount = ImageUtils.getPagesPerSheet(calendarProduct.productCode);
                        // Worked example with 2 pages per sheet, 26 total pages and startMonth 5.
                        // spreadCount is (26 - 2) / 2 = 12 and lastMonthIndex is 5 + 12 - 2 = 15.
                        // That gives month 15 % 12 + 1 = 4 and year startYear + 1, so the range
                        // runs from May to April of the next year. startMonth is treated as
                        // 1-based, and the extra -1 makes it zero-based before the % 12 and / 12.
                        // A pageCount of 0 throws ArithmeticException.
                        int spreadCount = (calendarProduct.pageCount - 2) / pageCount;
                        int lastMonthIndex = calendarProduct.startMonth + spreadCount - 1 - 1;
                        int month = lastMonthIndex % 12 + 1;
                        int startYear = calendarProduct.startYear;
                        int year = lastMonthIndex / 12 + startYear;
                        contentInfo = contentInfo + String.format("%d-%02d-01^%d-%02d-01", startYear,
                                calendarProduct.startMonth, year, month);
                    }
                    else if(ImageUtils.getCalendarMaterial(calendarProduct.productCode).equals("wood"))
                        contentInfo += "wood";

                    ApiParam p_info = new ApiParam("product_info", productInfo);
                    ApiParam c_info = new ApiParam("content_info", contentInfo);
                    ApiParam pt_info = new ApiParam("paper_info", StoragePaths.paperTypeCodes[calendarProduct.paperIndex]);


                    params.add(p_info);
                    params.add(c_info);
                    params.add(pt_info);

                    boolean onetouch = false;
                    // break leaves only the inner loop, and the check below stops the outer one.
                    // Null slots and slots without a photo are skipped. One photo with oneTouch is
                    // enough to send "1".
                    for(int i=0;i<calendarProduct.pages.size();i++) {
                        for (int j = 0; j < calendarProduct.pages.get(i).size(); j++) {
                            CalendarImage item = calendarProduct.pages.get(i).get(j);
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
                    DicaBookData album = cartItem.getDicaBookData(session);
                    String productInfo;
                    if (album.coverType == 1)
                        productInfo = "HA,";
                    else
                        productInfo = "HB,";
                    // These checks run after the cover-type choice and override it, so HC and SS
                    // products never carry HA or HB.
                    if (ImageUtils.isHcProduct(album.productCode))
                        productInfo = "HC,";
                    else if (ImageUtils.isSsProduct(album.productCode))
                        productInfo = "SS,";

                    if (ImageUtils.getBindingType(album.productCode).equals("H")) {
                        productInfo = productInfo + ImageUtils.getAlbumSize(album.productCode) + ",H," + album.pageCount
                                + "," + album.copies + ",0,";
                    } else if (!ImageUtils.getBindingType(album.productCode).equals("S")) {
                        productInfo = productInfo + ImageUtils.getAlbumSize(album.productCode) + ",L," + album.pageCount
                                + "," + album.copies + ",0,";
                        // Only this non-H, non-S binding sends content_info; the H and S branches
                        // add none.
                        if (ImageUtils.isSsProduct(album.productCode)) {
                            // colorCode must parse as a decimal integer, or parseInt throws.
                            // Reformatting it drops leading zeros, so "07" is sent as "7".
                            String contentInfo = "00_" + album.seriesCode + "_"
                                    + String.format("%d", Integer.parseInt(album.episode))
                                    + "_" + album.volume + "_" + album.edition;
                            params.add(new ApiParam("content_info", contentInfo));
                        } else {
                            params.add(new ApiParam("content_info", album.designId));
                        }
                    } else {
                        productInfo = productInfo + ImageUtils.getAlbumSize(album.productCode) + ",S," + album.pageCount
                                + "," + album.copies + ",0,";
                    }
                    productInfo += cartItem.quantity;

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("paper_info", StoragePaths.paperTypeCodes[album.paperIndex]));

                    boolean onetouch = false;
                    // Same scan as the calendar case, over the album pages.
                    for(int i=0;i<album.pageImages.size();i++) {
                        for (int j = 0; j < album.pageImages.get(i).size(); j++) {
                            ImageItem item = album.pageImages.get(i).get(j);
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
                    KidsGomItem kidsGomItem = cartItem.getKidsBook(session);
                    String info = UploadCodes.kidsGomCode(kidsGomItem);
                    info += cartItem.quantity;

                    params.add(new ApiParam("product_info", info));
                    ApiParam paperInfo = new ApiParam("paper_info", StoragePaths.paperTypeCodes[kidsGomItem.paper]);
                    params.add(paperInfo);
                    break;
                }

                case 12: {
                    IxriTraProject project = cartItem.getIxriTra(session);
                    String productInfo = "H,";
                    productInfo += ImageUtils.getBookTypeCode(project.productCode);
                    productInfo += ",";
                    productInfo += ImageUtils.getBookSizeCode(project.productCode);
                    productInfo += ",";
                    productInfo += project.pageCount;
                    productInfo += ",";
                    productInfo += project.copies;
                    productInfo += ",0,";
                    productInfo += cartItem.quantity;

                    params.add(new ApiParam("product_info", productInfo));

                    // without a paper name the stored paper type is inverted
                    if(project.paperCode == null) {
                        // This assigns the field on the project object itself, so anything else
                        // reading the same object afterwards sees the inverted value. Passing the
                        // same object through here again flips it back.
                        if (project.paperIndex == 0)
                            project.paperIndex = 1;
                        else
                            project.paperIndex = 0;
                    }
                    String paperInfo = StoragePaths.paperTypeCodes[project.paperIndex];
                    // The paper code is lower-cased before sending, unlike the upper-case codes
                    // used by other products.
                    params.add(new ApiParam("paper_info", paperInfo.toLowerCase()));

                    boolean onetouch = false;
                    // Same scan as the calendar case, over the photo book pages.
                    for(int i=0;i<project.pages.size();i++) {
                        for (int j = 0; j < project.pages.get(i).size(); j++) {
                            model.BookPhoto item = project.pages.get(i).get(j);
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
                    if(project.airoEnabled) {
                        if(project.airoPremium)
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
                    productInfo += mapFiles.baseName;
                    productInfo += ",";
                    productInfo += mapFiles.baseName;
                    productInfo += "_i";
                    productInfo += mapFiles.index;
                    productInfo += ",0,0,0,";
                    productInfo += cartItem.quantity;

                    // The extra count is appended only when positive, so product_info has either 7
                    // or 8 comma-separated fields.
                    if(cartItem.paperType > 0) {
                        productInfo += ",";
                        productInfo += cartItem.paperType;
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
                    CouponBook petBook = session.getXbanner(cartItem.idx);

                    String productInfo = UploadCodes.couponBookCode(petBook);
                    productInfo += cartItem.quantity;

                    String contentInfo = petBook.config.code + ",";
                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));
                    params.add(new ApiParam("paper_info", "pet,"));
                    break;
                }
                case 19: {
                    FourCutItem fcItem = session.loadFourCut(cartItem.idx, context);

                    String productInfo = UploadCodes.fourCutCode(fcItem);
                    productInfo += cartItem.quantity;

                    String contentInfo = fcItem.product.code + ",";

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));
                    break;
                }
                case 21: {
                    StickerItem2 stItem = cartItem.getSticker(session);

                    String productInfo = UploadCodes.stickerCode(stItem);
                    productInfo += cartItem.quantity;

                    // Only the first design code is sent. Sticker types 9, 10 and 11 also append
                    // the first page's code after the comma.
                    String contentInfo = stItem.designCodes.get(0) + ",";
                    int stickerType = stItem.productType;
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
                    TumblerLayout layoutData = session.getTumbler(cartItem.idx, context);

                    String productInfo = UploadCodes.tumblerCode(layoutData);
                    productInfo += cartItem.quantity;

                    String contentInfo = layoutData.bookState.code + ",";
                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));
                    break;
                }

                case 5: {
                    PrintSettings printSettings = session.getPrintSettings(cartItem.idx);
                    String key = UploadCodes.productCode(printSettings);
                    String groupCode = UploadCodes.generalCode(printSettings, key);

                    String productInfo = groupCode;
                    productInfo += cartItem.quantity;

                    String headerCode = UploadCodes.frameCode(printSettings);
                    String contentInfo = headerCode;

                    ApiParam p_info = new ApiParam("product_info", productInfo);
                    ApiParam c_info = new ApiParam("content_info", contentInfo);

                    params.add(p_info);
                    params.add(c_info);
                    break;
                }

                case 6: {
                    BookState bookSummary = session.getMetalFrame(cartItem.idx);

                    String summeryCode = UploadCodes.bookStateCode(bookSummary);
                    String productInfo = summeryCode;
                    productInfo += cartItem.quantity;

                    String contentInfo = bookSummary.design.code + ",";
                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));
                    break;
                }

                case 15: {
                    IxriTraLayout ixriTraLayout = session.getPhotoButton(cartItem.idx, context);

                    String productInfo = UploadCodes.ixriTraCode(ixriTraLayout);
                    productInfo += cartItem.quantity;
                    String contentInfo = ixriTraLayout.bookState.code + ",";
                    // finishCodes is indexed directly by finishType, so it carries the same range
                    // rule as paperTypeCodes.
                    contentInfo += StoragePaths.finishCodes[ixriTraLayout.option];

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));

                    // paper_info is always sent, and always empty, for this product.
                    String paperInfo = "";
                    ApiParam p_info = new ApiParam("paper_info", paperInfo);
                    params.add(p_info);
                    break;
                }

                case 16: {
                    BookData bookDesign = session.getMugCup(cartItem.idx, context);

                    String designCode = UploadCodes.bookDataCode(bookDesign);
                    String productInfo = designCode;
                    productInfo += cartItem.quantity;

                    String contentInfo = bookDesign.config.code + ",";

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));
                    break;
                }
                case 18: {
                    ActionItem aItem = cartItem.getActionItem(session);

                    String aCodeStr = UploadCodes.buildActionCode(aItem, cartItem);
                    String productInfo = aCodeStr;
                    productInfo += cartItem.quantity;

                    String contentInfo = aItem.designId + ",";

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));
                    break;
                }
                case 20: {
                    AnimalBookInfo animalBook = cartItem.getAnimalBook(session);

                    String productInfo = cartItem.getBookType(context);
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

                    String productInfo = cartItem.getBookType(context);
                    productInfo += ",";
                    productInfo += ImageUtils.getSizeCode(designData.sizeCode);
                    productInfo += ",S,1,0,0,";
                    productInfo += cartItem.quantity;

                    String contentInfo = designData.designId + ",";
                    contentInfo += ImageUtils.getDesignCode(designData.productOption);

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));

                    ApiParam paperInfo = new ApiParam("paper_info", "MP");
                    params.add(paperInfo);
                    break;
                }
                case 24: {
                    common.AluminumFrame selection = cartItem.getAluminum(session);

                    String productInfo = cartItem.getBookType(context);
                    productInfo += ",";
                    productInfo += selection.pageCount;
                    productInfo += ",S,1,0,0,";
                    productInfo += cartItem.quantity;

                    String contentInfo = selection.code + ",";
                    contentInfo += selection.extraCode;

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));

                    ApiParam paperInfo = new ApiParam("paper_info", "MP");
                    params.add(paperInfo);
                    break;
                }
                case 25: {
                    UploadPlan uploadPlan = session.getTransparentCard(cartItem.idx);

                    // A sheetCount of 0 falls back to 17; any other value is sent unchanged.
                    int paperCode = uploadPlan.sheetCount;
                    if(paperCode == 0)
                        paperCode = 17;

                    String productInfo = "ND,3x5,S," + paperCode + ",0,0," + cartItem.quantity;
                    String contentInfo = "trans01,";

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));

                    ApiParam paperInfo = new ApiParam("paper_info", "GP");
                    if(uploadPlan.paperType.equals("1"))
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
                    if(cardSet.glossType == 0) //MP
                        paperInfo = new ApiParam("paper_info", "MP");
                    else if(cardSet.glossType == 1) //GP
                        paperInfo = new ApiParam("paper_info", "GP");
                    else if(cardSet.glossType == 2) //SP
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

                    String productInfo = cartItem.getBookType(context);
                    productInfo += ",";
                    productInfo += basketInfo.sizeName;
                    productInfo += ",S,1,0,0,";
                    productInfo += cartItem.quantity;

                    String contentInfo = "nwd,";
                    contentInfo += basketInfo.code;

                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));

                    ApiParam paperInfo = new ApiParam("paper_info", "MP");
                    params.add(paperInfo);
                    break;
                }
                case 29: {
                    MaskInfo maskInfo = session.getMask(cartItem.idx);

                    String productInfo = cartItem.getBookType(context);
                    productInfo += ",";
                    productInfo += maskInfo.sizeCode;
                    productInfo += ",S,1,0,0,";
                    productInfo += cartItem.quantity;

                    // content_info takes the form "<theme>,<color>^<pattern>", with a caret rather
                    // than a comma between color and pattern.
                    String contentInfo = maskInfo.designId;
                    contentInfo += ",";
                    contentInfo += maskInfo.colorName;
                    contentInfo += "^";
                    contentInfo += maskInfo.option;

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
                    String contentInfo = longStickerData.designId + ",";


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

                    String dicaCodeStr = UploadCodes.dicaBookCode(item);
                    String productInfo = dicaCodeStr;
                    productInfo += cartItem.quantity;

                    String contentInfo = item.code + ",";
                    params.add(new ApiParam("product_info", productInfo));
                    params.add(new ApiParam("content_info", contentInfo));

                    break;
                }
                case 35: {
                    String productInfo = "";
                    // split takes a regex, so "^" is escaped to split on a literal caret. Field 4
                    // is a comma list and field 5 is the content_info. At least six fields are
                    // needed, or fileNames[5] throws outside the try and out of this method.
                    String[] fileNames = cartItem.optionInfo.split("\\^");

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
                    String[] fileNames = cartItem.optionInfo.split("\\^");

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
            request.body = new EucKrRequest(params, "euc-kr");

            String resEntity;
            HttpResponse response = client.execute(request).getResponse();

            if (response != null) {
                resEntity = FileDownloader.decode(response.getContent(), "euc-kr");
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
                    cartItem.uploadStatus = 6;
                    session.updateCartItem(cartItem);
                    return 2;
                } else {
                    UploadDialog.reportError(UploadDialog.this, cartItem.type, "app_upload_complete", userId, cartItem.basketNo, UploadDialog.getTicket(UploadDialog.this), "");
                    resetUploadState();
                }
            } else {
                UploadDialog.reportError(UploadDialog.this, cartItem.type, "app_upload_complete", userId, cartItem.basketNo, "resEntity is null.", "");
                resetUploadState();
            }

            // Both the rejected-reply path and the empty-body path end here with 1.
            return 1;
        }


        @Override
        public void onPreExecute() {
            // Resets the shared dialog state so a reused dialog does not start with the previous
            // run's result.
            failed = false;
            finished = false;
            maxProgress = 0.0f;
        }


        public class UploadRequestBody extends MultipartRequest {


            public Timer timeoutTimer;
            public HttpRequest2 transferState;
            public TransferRequest request;

            public UploadRequestBody(int boundaryLength, HttpRequest2 transferState, boolean isLibrary, TransferRequest request) {
                super(boundaryLength);
                this.request = request;
                this.transferState = transferState;
                this.timeoutTimer = new Timer();
            }


            /**
             * 요청 본문을 진행률 스트림을 통해 기록한다. The stall watchdog ends with the body, so it
             * cannot stop a later request of the same task.
             */
            @Override
            public void writeBody(java.io.OutputStream outputStream) throws IOException {
                ProgressOutputStream stream = new ProgressOutputStream(outputStream, new UploadProgressListener(this));
                try {
                    super.writeBody(stream);
                } finally {
                    if (stream.timeoutTask != null) {
                        stream.timeoutTask.cancel();
                    }
                }

            }


            /**
             *  이 부분에서 타임아웃을 찾도록해본다
             */
            public class ProgressOutputStream extends java.io.FilterOutputStream {

                public ProgressListener listener;
                public long bytesSent;
                public long bytesWritten = 0;
                public long lastBytesWritten = -1;

                public TimerTask timeoutTask;


                public ProgressOutputStream(java.io.OutputStream outputStream, ProgressListener listener) {
                    super(outputStream);
                    this.listener = listener;
                    bytesSent = 0;
                }

                @Override
                public void write(byte[] buffer, int offset, int length) throws IOException {


                    // The count before this chunk is kept so the figure from the previous write
                    // stays available alongside the running total.
                    lastBytesWritten = bytesWritten;
                    // Each write re-arms the watchdog: the previous task is cancelled and a new
                    // one is due 10000 ms later, so only the deadline from the most recent write
                    // stays pending.
                    if (timeoutTask != null) {
                        timeoutTask.cancel();
                    }
                    timeoutTask = new TimeoutTask(this);
                    timeoutTimer.schedule(timeoutTask, 10000);



                    // Checked before the bytes go out, so once the flag is set no further chunk
                    // reaches the underlying stream.
                    if(hasError) {
                        // SocketTimeoutException is an IOException, so it leaves through
                        // writeBody's declared throws.
                        throw new SocketTimeoutException("업로드가 중지 되었습니다. 계속 업로드 할까요?");

                    }

                    super.write(buffer, offset, length);
                    // Both counters grow by the same length; bytesSent starts at 0 in the
                    // constructor and bytesWritten at its declaration.
                    bytesSent += length;
                    bytesWritten += length;

                    // Cancellation is only noticed after a chunk has been written, so one chunk
                    // may still be sent after cancel is requested.
                    if (UploadTask.this.isCancelled()) {
                        // 진행 중인 전송을 한 번만 취소한다
                        HttpRequest2 handle = transferState;
                        // The flag is read without the lock and written under it; clearing call
                        // lets a later pass skip the cancel.
                        if (!handle.cancelled) {
                            handle.lock.lock();
                            try {
                                handle.cancelled = true;
                                if (handle.call != null) {
                                    handle.call.cancel();
                                    handle.call = null;
                                }
                            } finally {
                                handle.lock.unlock();
                            }
                        }
                    }
                }


            }


        }


        /**
         * Upload watchdog: it runs when no bytes were written for the delay it was scheduled
         * with, and tells the stream's listener that the transfer stalled.
         */
        public class TimeoutTask extends TimerTask {
            public UploadRequestBody.ProgressOutputStream stream;

            public TimeoutTask(UploadRequestBody.ProgressOutputStream stream) {
                this.stream = stream;
            }

            @Override
            public void run() {
                stream.listener.onFailure();
            }
        }

        /**
         * Listener of the upload body's stream: a stalled transfer sets hasError, so the next
         * write stops the upload with a SocketTimeoutException.
         */
        public class UploadProgressListener implements ProgressListener {

            public UploadRequestBody body;

            public UploadProgressListener(UploadRequestBody body) {
                this.body = body;
            }

            @Override
            public void onFailure() {
                hasError = true;
            }
        }


        /**
         * The unchecked cast lets a checked Throwable escape without a throws clause; the
         * RuntimeException return type allows writing "throw sneakyThrow(t)".
         */
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            throw (T) t;
        }
    }




    /**
     * 편집에 필요한 리소스 파일을 내려받은 뒤 다음 화면을 연다
     * Prepares the local folders and downloads the design files of a cart item,
     * then builds the intent that opens the matching editor.
     */
    public class AssetSyncTask extends AsyncTask<Void, Void, Object> {

		public Intent intent = null;
		public String itemNo;

        public AssetSyncTask(String basketNO, String cartkey) {
            this.itemNo = cartkey;
        }


        /**
         * Opening a stream is only a presence probe: each file is downloaded only when missing,
         * and existing copies are never refreshed here.
         */
        public final void checkAndFetchFiles() {
            try {
                new FileInputStream(CydaVanUpdater.getCaseListPath(context));
            } catch(FileNotFoundException e) {
                FileDownloader.setContext(context);
                FileDownloader.download("https://files.pelredor.example//download/mobilecover/mobilecover1.1.xml", CydaVanUpdater.getCaseListPath(context));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            try {
                new FileInputStream(CydaVanUpdater.getImageListPath(context));
            } catch(FileNotFoundException e) {
                FileDownloader.setContext(context);
                FileDownloader.download("https://files.pelredor.example//download/mobilecover/mobilecover_img.xml", CydaVanUpdater.getImageListPath(context));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            try {
                new FileInputStream(CaseDataLoader.getCaseListPath(context));
            } catch(FileNotFoundException e) {
                FileDownloader.setContext(context);
                FileDownloader.download("https://files.pelredor.example//download/mobilecover_s2/mobilecover.asp", CaseDataLoader.getCaseListPath(context));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            try {
                new FileInputStream(CaseDataLoader.getImageListPath(context));
            } catch(FileNotFoundException e) {
                FileDownloader.setContext(context);
                FileDownloader.download("https://files.pelredor.example//download/mobilecover_s2/mobilecover_img.asp", CaseDataLoader.getImageListPath(context));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            /*증명사진*/
            FileDownloader.setContext(context);
            try {
                new FileInputStream(CachePathResolver.getIdPhotoPath("https://files.pelredor.example//download/idphoto/idphoto.asp"));
            } catch(FileNotFoundException e) {
                FileDownloader.download("https://files.pelredor.example//download/idphoto/idphoto.asp",CachePathResolver.getIdPhotoPath("https://files.pelredor.example//download/idphoto/idphoto.asp"));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            /*월렛*/
            FileDownloader.setContext(context);
            try {
                new FileInputStream(PageExporter.localPath("https://files.pelredor.example//download/wallet/wallet.xml"));
            } catch(FileNotFoundException e) {
                FileDownloader.download("https://files.pelredor.example//download/wallet/wallet.xml",PageExporter.localPath("https://files.pelredor.example//download/wallet/wallet.xml"));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            /*폴라로이드*/
            FileDownloader.setContext(context);
            try {
                new FileInputStream(CachePathResolver.getPolaroidPath("https://files.pelredor.example//download/polaroid/polaroid.xml"));
            } catch(FileNotFoundException e) {
                FileDownloader.download("https://files.pelredor.example//download/polaroid/polaroid.xml",CachePathResolver.getPolaroidPath("https://files.pelredor.example//download/polaroid/polaroid.xml"));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            /*정사각*/
            FileDownloader.setContext(context);
            try {
                new FileInputStream(PhotoDataUtil.getSquarePath("https://files.pelredor.example//download/square/square.xml"));
            } catch(FileNotFoundException e) {
                FileDownloader.download("https://files.pelredor.example//download/square/square.xml",PhotoDataUtil.getSquarePath("https://files.pelredor.example//download/square/square.xml"));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            /*파티션*/
            FileDownloader.setContext(context);
            try {
                new FileInputStream(FileHelper.getPartitionPath("https://files.pelredor.example//download/partition/partition.xml"));
            } catch(FileNotFoundException e) {
                FileDownloader.download("https://files.pelredor.example//download/partition/partition.xml",FileHelper.getPartitionPath("https://files.pelredor.example//download/partition/partition.xml"));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

        }



        public final void downloadAssets() {
            ImageUtils.ensureDirectory(StoragePaths.textDir);
            File textXmlFile = new File(StoragePaths.textXmlPath);

            // The text box XML and the photo frame files are fetched on every call, without a
            // presence check.
            FileDownloader.setContext(context);
            FileDownloader.download("https://files.pelredor.example//download/textbox/horizontal_11pt.xml", StoragePaths.textXmlPath);

            FileDownloader.downloadInto(StorageHelper.newBuilderAfterCheck(context), StoragePaths.printFrameDir, "photoframe2.xml",
                    "https://files.pelredor.example//download/photoframe/photoframe2.xml");
            FileDownloader.downloadInto(StorageHelper.newBuilderAfterCheck(context), StoragePaths.printFrameDir, "library.category.xml",
                    "https://files.pelredor.example//download/photoframe_library/library.category.xml");
            String photoFramePath = StorageHelper.newBuilderAfterCheck(context).append(StoragePaths.printFrameDir).append("library.xml").toString();
            FileDownloader.download("https://files.pelredor.example//download/photoframe_library/library.xml", photoFramePath);



            String fileUri = "";
            String saveTo = "";
            File file = null;

            ArrayList<PrintOptions> fonts = new ArrayList<>();

            //추가된항목
            ArrayList<PrintOptions> lmoRemote = new ServerFontCatalog(context).fonts;
            CardDatabase db = new CardDatabase(context);
            db.open();
            ArrayList<PrintOptions> lmo = db.loadFonts();
            db.database.close();

            boolean found = false;

            // Despite the names, the outer loop walks the database list and the inner one walks
            // the server catalog.
            for(PrintOptions remote : lmo) {

                PrintOptions cf = remote;

                for(PrintOptions local : lmoRemote) {
                    //type매칭
                    if(remote.type == local.type) {

                        //카운터가 변경 되었을때
                        if(remote.count < local.count) {
                            //다운로드 해야하므로 플래그 변경
                            local.discount = 1;
                            cf = local;
                        }

                        break;
                    }
                }

                fonts.add(cf);

            }


            // Server types missing from the merged list are appended with quality 2 and discount
            // 3. Because each append is visible to later passes, a repeated server type is added
            // once.
            for(PrintOptions cf : lmoRemote) {

                found = false;

                for(PrintOptions pt : fonts) {
                    if(pt.type == cf.type) {
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    cf.quality  = 2;
                    cf.discount = 3;
                    fonts.add(cf);
                }
            }

            for(PrintOptions cf : fonts) {

                // Stored entries whose discount is already nonzero are downloaded again as well.
                if(cf.quality == 2  ||
                        cf.discount != 0) {

                    // Each selected font yields two files named by url in fontDir: a .ttf and a
                    // .png preview.
                    fileUri = String.format("https://files.pelredor.example//download/font/ttf/%s.ttf", cf.url);
                    saveTo = String.format("%s/%s.ttf", StoragePaths.fontDir, cf.url);
                    file = new File(saveTo);
                    FileDownloader.download(fileUri, saveTo);

                    fileUri = String.format("https://files.pelredor.example//download/font/image/%s.png", cf.url);
                    saveTo = String.format("%s/%s.png", StoragePaths.fontDir, cf.url);
                    file = new File(saveTo);
                    FileDownloader.download(fileUri, saveTo);


                }
            }
        }

        @Override
        public void onPostExecute(Object value) {
            // The loading dialog is closed before the next screen starts, and this dialog is
            // closed last.
            callback.dismiss();
            if (intent != null) context.startActivity(intent);
            UploadDialog.this.dismiss();
        }

		/**
		 * The loading dialog is shown only if a callback was set.
		 */
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (callback != null)
				callback.show();
		}

		/**
		 * This runs off the main thread, and all file clearing and downloads happen inside it.
		 */
		@Override
		public Void doInBackground(Void... params) {
			loadCartProduct();
			return null;
		}

		/**
		 * The folders are prepared first, then the shared files are fetched, then the cart item is
		 * loaded and its type decides the downloads and the editor. The editor intent is left in
		 * the field intent, and the method always returns null. context and itemNo must be set
		 * before the task runs.
		 */
		public Void loadCartProduct() {
			SharedPreferences SP = context.getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);

			// The calendar grid folder is emptied once per install, gated by the
			// "photocalendar_grid_download" flag. The flag is written only when the folder exists,
			// so a missing folder keeps the check active on later opens.
			if (!SP.getBoolean("photocalendar_grid_download", false)) {
				File fileCheck = new File(StoragePaths.calendarGridDir);
				if(fileCheck.isDirectory()) {
					String[] childrenPath = fileCheck.list();
					for(int i = 0; i < childrenPath.length; i++){
						File modelFile = new File(fileCheck, childrenPath[i]);
						modelFile.delete();
					}
					// The flag is committed after the deletions. A wipe interrupted before this
					// point runs again on the next open.
					SharedPreferences.Editor SPEditor = SP.edit();
					SPEditor.putBoolean("photocalendar_grid_download", true);
					SPEditor.commit();
				}
			}

			// Every open empties all product scratch folders, whatever the item type. Files from
			// an earlier project are gone before this item's files are fetched.
			CoverUtils.clearDirectory(StoragePaths.workDir);
			CoverUtils.clearDirectory(StoragePaths.workCacheDir);

			CoverUtils.clearDirectory(StoragePaths.bookWorkDir);
			CoverUtils.clearDirectory(StoragePaths.bookTempDir);
			CoverUtils.clearDirectory(StoragePaths.bookCacheDir);
			CoverUtils.clearDirectory(StoragePaths.bookExtraDir);
			CoverUtils.clearDirectory(StoragePaths.bookSpareDir);
			CoverUtils.clearDirectory(StoragePaths.bookScratchDir);
			CoverUtils.clearDirectory(StoragePaths.bookStagingDir);

			CoverUtils.clearDirectory(StoragePaths.printWorkDir);
			CoverUtils.clearDirectory(StoragePaths.printTempDir);
			CoverUtils.clearDirectory(StoragePaths.printCacheDir);
			CoverUtils.clearDirectory(StoragePaths.printExtraDir);
			CoverUtils.clearDirectory(StoragePaths.printSpareDir);

			CoverUtils.clearDirectory(StoragePaths.canvasXmlDir);
			CoverUtils.clearDirectory(StoragePaths.canvasBackgroundDir);
			CoverUtils.clearDirectory(StoragePaths.canvasWorkDir);
			CoverUtils.clearDirectory(StoragePaths.canvasTempDir);

			CoverUtils.clearDirectory(StoragePaths.stickerWorkDir);
			CoverUtils.clearDirectory(StoragePaths.stickerTempDir);
			CoverUtils.clearDirectory(StoragePaths.stickerPIconDir);
			CoverUtils.clearDirectory(StoragePaths.stickerPDownloadDir);
			CoverUtils.clearDirectory(StoragePaths.stickerPXmlDir);

			CoverUtils.clearDirectory(StoragePaths.editWorkDir);
			CoverUtils.clearDirectory(StoragePaths.editTempDir);
			CoverUtils.clearDirectory(StoragePaths.editCacheDir);

			CoverUtils.clearDirectory(StoragePaths.frameWorkDir);
			CoverUtils.clearDirectory(StoragePaths.frameTempDir);
			CoverUtils.clearDirectory(StoragePaths.frameCacheDir);
			CoverUtils.clearDirectory(StoragePaths.frameExtraDir);
			CoverUtils.clearDirectory(StoragePaths.frameSpareDir);

			CoverUtils.clearDirectory(StoragePaths.imageWorkDir);
			CoverUtils.clearDirectory(StoragePaths.imageTempDir);
			CoverUtils.clearDirectory(StoragePaths.imageCacheDir);
			CoverUtils.clearDirectory(StoragePaths.imageExtraDir);
			CoverUtils.clearDirectory(StoragePaths.imageSpareDir);

			CoverUtils.clearDirectory(StoragePaths.photoFrameDir);
			CoverUtils.clearDirectory(StoragePaths.photoFrameWorkDir);
			CoverUtils.clearDirectory(StoragePaths.photoFrameTempDir);
			CoverUtils.clearDirectory(StoragePaths.photoFrameAssetDir);
			CoverUtils.clearDirectory(StoragePaths.photoFrameAssetDir + "/background");
			CoverUtils.clearDirectory(StoragePaths.photoFrameAssetDir + "/shadow");

			CoverUtils.clearDirectory(StoragePaths.frameImageDir);
			CoverUtils.clearDirectory(StoragePaths.frameImageWorkDir);
			CoverUtils.clearDirectory(StoragePaths.frameImageTempDir);
			CoverUtils.clearDirectory(StoragePaths.frameImageCacheDir);
			CoverUtils.clearDirectory(StoragePaths.frameImageExtraDir);

			// these folders are emptied only once; the flag is kept under the folder path
			for (int i = 1; i < 5; i++) {
				// Only indices 1 to 4 of resetOnceDirs are visited and index 0 is never touched,
				// so the array must hold at least five entries. A missing folder is only created
				// here and its flag stays unset. On the next open the folder exists with the flag
				// still false, so it is emptied once and only then flagged.
				File shareFile = new File(StoragePaths.sharePlatformDirs[i]);
				if (!shareFile.isDirectory()) {
					shareFile.mkdir();
				} else {
					if (!SP.getBoolean(StoragePaths.sharePlatformDirs[i], false)) {
						String[] childrenPath = shareFile.list();
						for (int j = 0; j < childrenPath.length; j++) {
							File delTarget = new File(shareFile, childrenPath[j]);
							if (delTarget.exists())
								delTarget.delete();
						}
						SharedPreferences.Editor SPEditor = SP.edit();
						SPEditor.putBoolean(StoragePaths.sharePlatformDirs[i], true);
						SPEditor.commit();
					}
				}
			}

			CoverUtils.clearDirectory(StoragePaths.snsWorkDir);

			CoverUtils.clearDirectory(StoragePaths.snsTempDir);
			CoverUtils.clearDirectory(StoragePaths.instagramDir);

			CoverUtils.clearDirectory(StoragePaths.snsCacheDir);

			CoverUtils.clearDirectory(StoragePaths.albumWorkDir);
			CoverUtils.clearDirectory(StoragePaths.albumTempDir);
			CoverUtils.clearDirectory(StoragePaths.albumCacheDir);

			CoverUtils.clearDirectory(StoragePaths.designWorkDir);
			CoverUtils.clearDirectory(StoragePaths.designTempDir);
			CoverUtils.clearDirectory(StoragePaths.designCacheDir);
			CoverUtils.clearDirectory(StoragePaths.designExtraDir);
			CoverUtils.clearDirectory(StoragePaths.designSpareDir);

			// These two folders are only created, never emptied, so their contents persist across
			// opens. mkdir creates one level only, so the parent folder must already exist.
			File qFile = new File(StoragePaths.persistentWorkDir);
			if(!qFile.isDirectory()) {
				qFile.mkdir();
			}
			File rFile = new File(StoragePaths.persistentTempDir);
			if(!rFile.isDirectory()) {
				rFile.mkdir();
			}

			CoverUtils.clearDirectory(StoragePaths.bigPrintWorkDir);
			CoverUtils.clearDirectory(StoragePaths.bigPrintBackgroundDir);
			CoverUtils.clearDirectory(StoragePaths.bigPrintIconDir);
			CoverUtils.clearDirectory(StoragePaths.bigPrintTempDir);
			CoverUtils.clearDirectory(StoragePaths.bigPrintLayoutDir);
			CoverUtils.clearDirectory(StoragePaths.bigPrintCacheDir);
			CoverUtils.clearDirectory(StoragePaths.bigPrintFrameDir);

			CoverUtils.clearDirectory(StoragePaths.aluminumWorkDir);
			CoverUtils.clearDirectory(StoragePaths.aluminumBackgroundDir);
			CoverUtils.clearDirectory(StoragePaths.aluminumTempDir);
			CoverUtils.clearDirectory(StoragePaths.aluminumCacheDir);
			CoverUtils.clearDirectory(StoragePaths.aluminumExtraDir);
			CoverUtils.clearDirectory(StoragePaths.aluminumFrameDir);
			CoverUtils.clearDirectory(StoragePaths.aluminumLayoutDir);

			CoverUtils.clearDirectory(StoragePaths.maskWorkDir);
			CoverUtils.clearDirectory(StoragePaths.maskLayoutDir);

			CoverUtils.clearDirectory(StoragePaths.diagonalWorkDir);
			CoverUtils.clearDirectory(StoragePaths.diagonalBackgroundDir);
			CoverUtils.clearDirectory(StoragePaths.diagonalTempDir);
			CoverUtils.clearDirectory(StoragePaths.diagonalCacheDir);
			CoverUtils.clearDirectory(StoragePaths.diagonalExtraDir);
			CoverUtils.clearDirectory(StoragePaths.diagonalFrameDir);
			CoverUtils.clearDirectory(StoragePaths.diagonalLayoutDir);

			CoverUtils.clearDirectory(StoragePaths.printFrameDir);

			CoverUtils.clearDirectory(StoragePaths.cardWorkDir);
			CoverUtils.clearDirectory(StoragePaths.transPhotocardXmlDir);
			CoverUtils.clearDirectory(StoragePaths.cardTempDir);
			CoverUtils.clearDirectory(StoragePaths.transPhotocardBackgroundDir);
			CoverUtils.clearDirectory(StoragePaths.transPhotocardIconDir);
			CoverUtils.clearDirectory(StoragePaths.photoCardWorkDir);
			CoverUtils.clearDirectory(StoragePaths.photocardXmlDir);
			CoverUtils.clearDirectory(StoragePaths.photocardPreviewDir);
			CoverUtils.clearDirectory(StoragePaths.photocardBackgroundDir);
			CoverUtils.clearDirectory(StoragePaths.photocardIconDir);
			CoverUtils.clearDirectory(StoragePaths.photoCardTempDir);
			CoverUtils.clearDirectory(StoragePaths.photoCardCacheDir);
			CoverUtils.clearDirectory(StoragePaths.photoCardExtraDir);
			CoverUtils.clearDirectory(StoragePaths.photoCardSpareDir);
			CoverUtils.clearDirectory(StoragePaths.photoCardScratchDir);

			// The bundled empty image is copied over emptyImagePath on every open. A failure is
			// only logged and loading goes on without it.
			AssetManager manager = context.getAssets();
			InputStream fileStream;
			try {
				fileStream = manager.open("utils/empty_image.png");

				// The path is used as a format string, so it must not contain a '%' sign.
				File outputFile = new File(String.format(StoragePaths.emptyImagePath));
				FileOutputStream outputStream = new FileOutputStream(outputFile);

				byte[] buffer = new byte[1024];
				int readCnt;
				while ((readCnt = fileStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, readCnt);
				}

				fileStream.close();
				outputStream.flush();
				outputStream.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

			// These run after the folders are cleared, so what they write survives this open. They
			// also run before the database is opened.
			checkAndFetchFiles();
			downloadAssets();
			UploadSession database = new UploadSession(context);
			database.open();

			// itemNo must name an existing cart row. The type of the loaded item is read at once.
			CartItem2 item = database.loadCartItem(itemNo);
			// The value of item.type chooses the editor. Types 0, 2, 3, 5 to 30 are handled, with
			// 7 and 17 sharing one branch. Any other type leaves intent null, so no from-cart
			// extras are added. Some branches load by item.dataKey and others by item.cartIdx, so
			// a change of loader must keep the matching key.
			if (item.type == 0)// photo print
			{
				intent = new Intent(context, PrintSettingActivity.class);
				// The cart item is handed to the editor through the static pendingItem rather than
				// as an extra.
				PrintSettingActivity.pendingItem = item;

				PhotoStore.selectedIds.clear();
				// Only photos whose file still passes isValidFile are selected again. Photos
				// missing on disk are dropped without notice, and selectedIds is static, so the
				// previous selection is cleared first.
				for (MediaFile file : item.photos) {
					if (FileUtils.exists(new File(file.filePath))) {
						PhotoStore.selectedIds.add(Long.valueOf(file.id));
					}
				}
			} else if (item.type == 12)// photo book
			{
				// The page files of the book are fetched per page, and the cover design items
				// follow. Names in cover items that are null or empty are skipped. The layout file
				// is written to layoutPath plus the name, so layoutPath must end with a separator.
				IxriTraProject book = database.getIxriTra(item.productIdx);
				String backgroundPath = StoragePaths.ixritraBackgroundDir;
				String layoutPath = StoragePaths.ixritraLayoutDir;
				CoverUtils.clearDirectory(backgroundPath);
				CoverUtils.clearDirectory(backgroundPath);
				for (int i = 0; i < book.pageList.size(); i++) {
					String fileName = book.pageList.get(i).title;
					new File(MathHelper.concat(backgroundPath, fileName));
					StringBuilder URL = new StringBuilder();
					FileDownloader.download(backgroundPath, fileName,
							ThumbnailLoader.resolveUrl(context, URL,
									"https://app100.service.example/",
									"/download/ixritra_s8/background/",
									fileName));

					String layoutName = book.pageList.get(i).author;
					new File(MathHelper.concat(layoutPath, layoutName));
					StringBuilder layoutURL = new StringBuilder();
					FileDownloader.download(
							ThumbnailLoader.resolveUrl(context, layoutURL,
									"https://app100.service.example/",
									"/download/ixritra_s8/layout/",
									layoutName),
							layoutPath + (layoutName));
				}

				BookItem bookItem = book.coverDesign;
				for (int i = 0; i < bookItem.backgroundItems.size(); i++) {
					BookItem.BackgroundItem item2 = bookItem.backgroundItems.get(i);

					if (item2.backgroundFile != null && !item2.backgroundFile.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/ixritra_s8/background/");
						String sUrl = sBuilder.append(item2.backgroundFile).toString();
						FileDownloader.download(new StringBuilder().append(StoragePaths.ixritraBackgroundDir),
								item2.backgroundFile, sUrl);
					}

					if (item2.decoFile != null && !item2.decoFile.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/ixritra_s8/deco/");
						String sUrl = sBuilder.append(item2.decoFile).toString();
						FileDownloader.download(new StringBuilder().append(StoragePaths.ixritraDecoDir),
								item2.decoFile, sUrl);
					}

					if (item2.subBackground != null && !item2.subBackground.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/ixritra_s8/background/");
						String sUrl = sBuilder.append(item2.subBackground).toString();
						FileDownloader.download(new StringBuilder().append(StoragePaths.ixritraBackgroundDir),
								item2.subBackground, sUrl);
					}

					if (item2.layoutFile != null && !item2.layoutFile.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/ixritra_s8/layout/");
						String sUrl = sBuilder.append(item2.layoutFile).toString();
						FileDownloader.download(new StringBuilder().append(StoragePaths.ixritraLayoutDir),
								item2.layoutFile, sUrl);
					}
				}

				intent = new Intent(context, IxriTraMakeProductActivity.class);
				IxriTraMakeProductActivity.product = book;
			} else if (item.type == 9)// calendar
			{
				// Calendar pages and design pages both feed the same three local folders. The
				// calendar is passed to the editor as the "Calendar" extra.
				CalendarProduct book = database.getCalendar(item.productIdx);

				String backgroundPath = StoragePaths.calendarBackgroundDir;
				String layoutPath = StoragePaths.calendarLayoutDir;
				String gridPath = StoragePaths.calendarGridDir;
				for (int i = 0; i < book.backgrounds.size(); i++) {
					{
						String fileName = book.backgrounds.get(i).backgroundFile;
						new File(MathHelper.concat(backgroundPath, fileName));
						StringBuilder URL = new StringBuilder();
						FileDownloader.download(backgroundPath, fileName,
								ThumbnailLoader.resolveUrl(context, URL,
										"https://app100.service.example/",
										"download/2018_carlendar_s2/background/",
										fileName));
					}
					{
						String fileName = book.backgrounds.get(i).layoutFile;
						new File(MathHelper.concat(layoutPath, fileName));
						StringBuilder URL = new StringBuilder();
						FileDownloader.download(layoutPath, fileName,
								ThumbnailLoader.resolveUrl(context, URL,
										"https://app100.service.example/",
										"download/2018_carlendar_s2/layout/",
										fileName));
					}
					{
						String fileName = book.backgrounds.get(i).gridFile;
						// A page with an empty grid name gets no grid file. The name must still be
						// non-null, since isEmpty is called on it.
						if(!fileName.isEmpty()) {
							new File(MathHelper.concat(gridPath, fileName));
							StringBuilder URL = new StringBuilder();
							FileDownloader.download(gridPath, fileName,
									ThumbnailLoader.resolveUrl(context, URL,
											"https://app100.service.example/",
											"download/2018_carlendar_s2/grid/",
											fileName));
						}
					}
				}
				CalendarDesign bookItem = book.design;
				for (int i = 0; i < bookItem.pages.size(); i++) {
					CalendarDesign.Page item2 = bookItem.pages.get(i);

					if (item2.backgroundFile != null && !item2.backgroundFile.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"download/2018_carlendar_s2/background/");
						String sUrl = sBuilder.append(item2.backgroundFile).toString();
						FileDownloader.download(new StringBuilder().append(StoragePaths.calendarBackgroundDir),
								item2.backgroundFile, sUrl);
					}

					if (item2.gridFile != null && !item2.gridFile.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"download/2018_carlendar_s2/grid/");
						String sUrl = sBuilder.append(item2.gridFile).toString();
						FileDownloader.download(new StringBuilder().append(StoragePaths.calendarGridDir),
								item2.gridFile, sUrl);
					}

					if (item2.layoutFile != null && !item2.layoutFile.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"download/2018_carlendar_s2/layout/");
						String sUrl = sBuilder.append(item2.layoutFile).toString();
						FileDownloader.download(new StringBuilder().append(StoragePaths.calendarLayoutDir),
								item2.layoutFile, sUrl);
					}
				}
				intent = new Intent(context, CalendarDesignUpdateActivity.class);
				intent.putExtra("Calendar", book);
			} else if (item.type == 10)// dica book
			{
				DicaBookData book = database.getDicaBook(item.productIdx);
				String backgroundPath = StoragePaths.dicaBookBackgroundDir;
				String layoutPath = StoragePaths.dicaBookLayoutDir;
				for (int i = 0; i < book.bookItem.backgroundItems.size(); i++) {
					{
						String fileName = book.bookItem.backgroundItems.get(i).backgroundFile;
						new File(MathHelper.concat(backgroundPath, fileName));

						String fileURL;
						// The page files of the book use the same three-way product-code split as
						// the cover items below. The background and layout of one page therefore
						// always come from the same product folder.
						if (ImageUtils.isSimpleBook(book.productCode)) {
							fileURL = ThumbnailLoader.resolveUrl(context, new StringBuilder(),
									"https://app100.service.example/",
									"download/simplebook_v2/background/", fileName);
						} else if (ImageUtils.isProBook(book.productCode)) {
							fileURL = ThumbnailLoader.resolveUrl(context, new StringBuilder(),
									"https://app100.service.example/",
									"download/probook_v2/background/", fileName);
						} else {
							fileURL = ThumbnailLoader.resolveUrl(context, new StringBuilder(),
									"https://app100.service.example/",
									"download/dicabook_v2/background/", fileName);
						}
						FileDownloader.downloadInto(new StringBuilder(), backgroundPath, fileName, fileURL);
					}
					{
						String fileName = book.bookItem.backgroundItems.get(i).layoutFile;
						new File(MathHelper.concat(layoutPath, fileName));

						String fileURL;
						if (ImageUtils.isSimpleBook(book.productCode)) {
							fileURL = ThumbnailLoader.resolveUrl(context, new StringBuilder(),
									"https://app100.service.example/",
									"download/simplebook_v2/layout/", fileName);
						} else if (ImageUtils.isProBook(book.productCode)) {
							fileURL = ThumbnailLoader.resolveUrl(context, new StringBuilder(),
									"https://app100.service.example/",
									"download/probook_v2/layout/", fileName);
						} else {
							fileURL = ThumbnailLoader.resolveUrl(context, new StringBuilder(),
									"https://app100.service.example/",
									"download/dicabook_v2/layout/", fileName);
						}
						FileDownloader.downloadInto(new StringBuilder(), layoutPath, fileName, fileURL);
					}
				}

				BookItem bookItem = book.bookItem;
				for (int i = 0; i < bookItem.backgroundItems.size(); i++) {
					BookItem.BackgroundItem item2 = bookItem.backgroundItems.get(i);
					// The product code chooses the server folders: simple books, pro books, and
					// the rest. For the rest, backgrounds come from the dica book folder, but
					// deco, sub-background and layout files come from the photo book folders.
					if (!ImageUtils.isSimpleBook(book.productCode)) {

						if (ImageUtils.isProBook(book.productCode)) {
							if (item2.backgroundFile != null && !item2.backgroundFile.equals("")) {
								StringBuilder sBuilder3 = new StringBuilder();
								HttpUtil.appendBaseUrl(context, sBuilder3,
										"https://app100.service.example/",
										"download/probook_v2/background/");
								String sUrl = sBuilder3.append(item2.backgroundFile).toString();
								FileDownloader.download(new StringBuilder().append(StoragePaths.dicaBookBackgroundDir),
										item2.backgroundFile, sUrl);
							}
							if (item2.decoFile != null && !item2.decoFile.equals("")) {
								StringBuilder sBuilder3 = new StringBuilder();
								HttpUtil.appendBaseUrl(context, sBuilder3,
										"https://app100.service.example/",
										"download/probook_v2/deco/");
								String sUrl = sBuilder3.append(item2.decoFile).toString();
								FileDownloader.download(new StringBuilder().append(StoragePaths.dicaBookDecoDir),
										item2.decoFile, sUrl);
							}
							if (item2.subBackground != null && !item2.subBackground.equals("")) {
								StringBuilder sBuilder3 = new StringBuilder();
								HttpUtil.appendBaseUrl(context, sBuilder3,
										"https://app100.service.example/",
										"download/probook_v2/background/");
								String sUrl = sBuilder3.append(item2.subBackground).toString();
								FileDownloader.download(new StringBuilder().append(StoragePaths.dicaBookBackgroundDir),
										item2.subBackground, sUrl);
							}
							if (item2.layoutFile != null && !item2.layoutFile.equals("")) {
								StringBuilder sBuilder3 = new StringBuilder();
								HttpUtil.appendBaseUrl(context, sBuilder3,
										"https://app100.service.example/",
										"download/probook_v2/layout/");
								String sUrl = sBuilder3.append(item2.layoutFile).toString();
								FileDownloader.download(new StringBuilder().append(StoragePaths.dicaBookLayoutDir),
										item2.layoutFile, sUrl);
							}
						} else {
							if (item2.backgroundFile != null && !item2.backgroundFile.equals("")) {
								StringBuilder sBuilder3 = new StringBuilder();
								HttpUtil.appendBaseUrl(context, sBuilder3,
										"https://app100.service.example/",
										"download/dicabook_v2/background/");
								String sUrl = sBuilder3.append(item2.backgroundFile).toString();
								FileDownloader.download(new StringBuilder().append(StoragePaths.dicaBookBackgroundDir),
										item2.backgroundFile, sUrl);
							}
							if (item2.decoFile != null && !item2.decoFile.equals("")) {
								StringBuilder sBuilder3 = new StringBuilder();
								HttpUtil.appendBaseUrl(context, sBuilder3,
										"https://app100.service.example/",
										"/download/ixritra_s8/deco/");
								String sUrl = sBuilder3.append(item2.decoFile).toString();
								FileDownloader.download(new StringBuilder().append(StoragePaths.dicaBookDecoDir),
										item2.decoFile, sUrl);
							}
							if (item2.subBackground != null && !item2.subBackground.equals("")) {
								StringBuilder sBuilder3 = new StringBuilder();
								HttpUtil.appendBaseUrl(context, sBuilder3,
										"https://app100.service.example/",
										"/download/ixritra_s8/background/");
								String sUrl = sBuilder3.append(item2.subBackground).toString();
								FileDownloader.download(new StringBuilder().append(StoragePaths.dicaBookBackgroundDir),
										item2.subBackground, sUrl);
							}
							if (item2.layoutFile != null && !item2.layoutFile.equals("")) {
								StringBuilder sBuilder3 = new StringBuilder();
								HttpUtil.appendBaseUrl(context, sBuilder3,
										"https://app100.service.example/",
										"/download/ixritra_s8/layout/");
								String sUrl = sBuilder3.append(item2.layoutFile).toString();
								FileDownloader.download(new StringBuilder().append(StoragePaths.dicaBookLayoutDir),
										item2.layoutFile, sUrl);
							}
						}

					} else {
						if (item2.backgroundFile != null && !item2.backgroundFile.equals("")) {
							StringBuilder sBuilder3 = new StringBuilder();
							HttpUtil.appendBaseUrl(context, sBuilder3,
									"https://app100.service.example/",
									"download/simplebook_v2/background/");
							String sUrl = sBuilder3.append(item2.backgroundFile).toString();
							FileDownloader.download(new StringBuilder().append(StoragePaths.dicaBookBackgroundDir),
									item2.backgroundFile, sUrl);
						}
						if (item2.decoFile != null && !item2.decoFile.equals("")) {
							StringBuilder sBuilder3 = new StringBuilder();
							HttpUtil.appendBaseUrl(context, sBuilder3,
									"https://app100.service.example/",
									"download/simplebook_v2/deco/");
							String sUrl = sBuilder3.append(item2.decoFile).toString();
							FileDownloader.download(new StringBuilder().append(StoragePaths.dicaBookDecoDir),
									item2.decoFile, sUrl);
						}
						if (item2.subBackground != null && !item2.subBackground.equals("")) {
							StringBuilder sBuilder3 = new StringBuilder();
							HttpUtil.appendBaseUrl(context, sBuilder3,
									"https://app100.service.example/",
									"download/simplebook_v2/background/");
							String sUrl = sBuilder3.append(item2.subBackground).toString();
							FileDownloader.download(new StringBuilder().append(StoragePaths.dicaBookBackgroundDir),
									item2.subBackground, sUrl);
						}
						if (item2.layoutFile != null && !item2.layoutFile.equals("")) {
							StringBuilder sBuilder = new StringBuilder();
							HttpUtil.appendBaseUrl(context, sBuilder,
									"https://app100.service.example/",
									"download/simplebook_v2/layout/");
							String sUrl = sBuilder.append(item2.layoutFile).toString();
							FileDownloader.download(new StringBuilder().append(StoragePaths.dicaBookLayoutDir),
									item2.layoutFile, sUrl);
						}
					}
				}
				// Editor choice follows the same order as the folder choice: simple, then pro,
				// then bookType 1, then the default editor. The two product-code checks return
				// Boolean and are unboxed here, so neither may return null.
				if (ImageUtils.isSimpleBook(book.productCode)) {
					intent = new Intent(context, DicaBookMakeProductActivity.class);
				} else if (ImageUtils.isProBook(book.productCode)) {
					intent = new Intent(context, fenralix.app.dicabook.probook.DicaBookMakeProductActivity.class);
				} else if (book.bookType.equals("1")) {
					intent = new Intent(context, fenralix.app.olddicabook.DicaBookMakeProductActivity.class);
				} else {
					intent = new Intent(context, fenralix.app.dicabook.DicaBookMakeProductActivity.class);
				}
				intent.putExtra("DicaBook", book);
			}

			else if (item.type == 11)// kids book
			{
				// Each cover item may name a background, sub-background, deco and layout. Only the
				// names that are non-null and non-empty are queued.
				KidsGomItem book = database.getKidsBook(item.productIdx);

				BookItem bookItem = book.bookItem;
				for (int i = 0; i < bookItem.backgroundItems.size(); i++) {
					BookItem.BackgroundItem item2 = bookItem.backgroundItems.get(i);
					if (item2.backgroundFile != null && !item2.backgroundFile.equals("")) {
						StringBuilder sBuilder2 = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder2,
								"https://app100.service.example/",
								"/download/kidsbook/background/");
						String sUrl = sBuilder2.append(item2.backgroundFile).toString();
						FileDownloader.download(new StringBuilder().append(StoragePaths.kidsBookBackgroundDir),
								item2.backgroundFile, sUrl);
					}
					if (item2.subBackground != null && !item2.subBackground.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/kidsbook/background/");
						String sUrl = sBuilder.append(item2.subBackground).toString();
						FileDownloader.download(new StringBuilder().append(StoragePaths.kidsBookBackgroundDir),
								item2.subBackground, sUrl);
					}
					if (item2.decoFile != null && !item2.decoFile.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/kidsbook/deco/");
						String sUrl = sBuilder.append(item2.decoFile).toString();
						FileDownloader.download(new StringBuilder().append(StoragePaths.kidsBookDecoDir),
								item2.decoFile, sUrl);
					}
					if (item2.layoutFile != null && !item2.layoutFile.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/kidsbook/layout/");
						String sUrl = sBuilder.append(item2.layoutFile).toString();
						FileDownloader.download(new StringBuilder().append(StoragePaths.kidsBookLayoutDir),
								item2.layoutFile, sUrl);
					}
				}
				intent = new Intent(context, KidsBookMakeProductActivity.class);
				intent.putExtra("KIDSBOOK", book);
			}

			else if (item.type == 13)// photo frame
			{
				product.PhotoFrameProduct book = database.getPhotoFrame(item.idx);
				BookItem bookItem = book.selectedItem;
				int frameType = book.frameType;
				String backgroundUrl;
				StringBuilder aBuilder;
				String xmlFolder;

				// The frame type chooses between two folder sets. Both the background folder and
				// the xml folder come from the same branch.
				if (ImageUtils.usesBackgroundImage(frameType)) {
					StringBuilder URL = new StringBuilder();
					backgroundUrl = LayoutLoadTaskToken.resolveUrl(context,
							URL, "https://app100.service.example/",
							"/download/cpframe_s1/background/");
					aBuilder = new StringBuilder();
					FileDownloader.setContext(context);
					aBuilder.append("https://app100.service.example/");
					xmlFolder = "/download/cpframe_s1/xml/";
				} else {
					StringBuilder URL = new StringBuilder();
					backgroundUrl = LayoutLoadTaskToken.resolveUrl(context,
							URL, "https://app100.service.example/",
							"/download/lineframe_s1/background/");
					aBuilder = new StringBuilder();
					FileDownloader.setContext(context);
					aBuilder.append("https://app100.service.example/");
					xmlFolder = "/download/lineframe_s1/xml/";
				}
				String xmlFolderUrl = aBuilder.append(xmlFolder).toString();
				String xmlPath = StoragePaths.photoFrameDir;
				// The frame xml is fetched before PhotoFrameData is built from frameType and that
				// name. The backgroundName it yields decides the next download.
				String fileName = book.xmlName;
				FileDownloader.download(MathHelper.concat(xmlFolderUrl, fileName),
						xmlPath + fileName);
				PhotoFrameData f = new PhotoFrameData(context, frameType, fileName);

				fileName = f.backgroundFileName;
				new File(MathHelper.concat(xmlPath, fileName));
				FileDownloader.download(xmlPath, fileName,
						MathHelper.concat(backgroundUrl, fileName));

				// Cover items of the frame use the kids book server folders and local folders.
				// Names that are null or empty are skipped.
				for (int i = 0; i < bookItem.backgroundItems.size(); i++) {
					BookItem.BackgroundItem item2 = bookItem.backgroundItems.get(i);
					if (item2.backgroundFile != null && !item2.backgroundFile.equals("")) {
						StringBuilder URL2 = new StringBuilder();
						HttpUtil.appendBaseUrl(context, URL2,
								"https://app100.service.example/",
								"/download/kidsbook/background/");
						String URL3 = URL2.append(item2.backgroundFile).toString();
						FileDownloader.download(new StringBuilder().append(StoragePaths.kidsBookBackgroundDir),
								item2.backgroundFile, URL3);
					}
					if (item2.subBackground != null && !item2.subBackground.equals("")) {
						StringBuilder URL2 = new StringBuilder();
						HttpUtil.appendBaseUrl(context, URL2,
								"https://app100.service.example/",
								"/download/kidsbook/background/");
						String URL3 = URL2.append(item2.subBackground).toString();
						FileDownloader.download(new StringBuilder().append(StoragePaths.kidsBookBackgroundDir),
								item2.subBackground, URL3);
					}
					if (item2.decoFile != null && !item2.decoFile.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/kidsbook/deco/");
						String sUrl = sBuilder.append(item2.decoFile).toString();
						FileDownloader.download(new StringBuilder().append(StoragePaths.kidsBookDecoDir),
								item2.decoFile, sUrl);
					}
					if (item2.layoutFile != null && !item2.layoutFile.equals("")) {
						StringBuilder sBuilder = new StringBuilder();
						HttpUtil.appendBaseUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/kidsbook/layout/");
						String sUrl = sBuilder.append(item2.layoutFile).toString();
						FileDownloader.download(new StringBuilder().append(StoragePaths.kidsBookLayoutDir),
								item2.layoutFile, sUrl);
					}
				}
				intent = new Intent(context, PhotoFrameMakeProductActivity.class);
				intent.putExtra("PhotoFrame", book);
			} else if (item.type == 20)// canvas frame
			{
				AnimalBookInfo book = database.getCanvasFrame(item.idx);
				int frameType = book.frameType;
				String xmlName = book.xmlName;

				// The canvas xml is fetched first, and CanvasProject is then built from the frame
				// type and that xml name. Its backgroundName names the only background fetched
				// into the freshly emptied background folder.
				StringBuilder URL2 = new StringBuilder();
				String templateUrl = ThumbnailLoader.resolveUrl(context, URL2,
						"https://app100.service.example/",
						"/download/canvas/xml/", xmlName);
				FileDownloader.downloadInto(new StringBuilder(), StoragePaths.canvasXmlDir, xmlName, templateUrl);

				String cachePath = StoragePaths.canvasBackgroundDir;
				CoverUtils.clearDirectory(cachePath);

				String backgroundName = new CanvasProject(context, frameType, xmlName).backgroundName;
				new File(MathHelper.concat(cachePath, backgroundName));
				StringBuilder URL = new StringBuilder();
				FileDownloader.download(ThumbnailLoader.resolveUrl(context, URL,
								"https://app100.service.example/",
								"/download/canvas/background/",
								backgroundName),
						cachePath + backgroundName);

				intent = new Intent(context, CanvasFrameMakeProductActivity.class);
				intent.putExtra("CanvasFrame", book);
			} else if (item.type == 21)// sticker
			{
				StickerItem2 book = database.getSticker(item.productIdx);
				book.designs.clear();
				// selectedDesigns is rebuilt in catalog order, not in the order of designCodes. A
				// code listed twice in designCodes adds the same catalog item twice. Codes with no
				// catalog match are dropped.
				ArrayList<BookItem> catalogItems = new StickerCatalog(book.productType, context).designs;
				for (int j = 0; j < catalogItems.size(); j++) {
					for (int k = 0; k < book.designCodes.size(); k++) {
						if (catalogItems.get(j).code.equals(book.designCodes.get(k))) {
							BookItem itemX = catalogItems.get(j);
							book.designs.add(itemX);
						}
					}
				}

				String xmlUrl;
				StringBuilder sBuilder3;
				String downloadFolder;
				int stickerType = book.productType;
				// The sticker type picks the server folders: 5 and 8 share the custom sticker
				// folders, 6, 7 and 12 each have their own, and 9 to 11 share one. Every other
				// value falls back to the first sticker folders. The xml address and the download
				// folder are always chosen as a pair.
				if (stickerType == 5) {
					xmlUrl = LayoutLoadTaskToken.resolveUrl(context, new StringBuilder(),
							"https://app100.service.example/",
							"/download/custom_sticker_s1/xml/");
					sBuilder3 = new StringBuilder();
					FileDownloader.setContext(context);
					sBuilder3.append("https://app100.service.example/");
					downloadFolder = "/download/custom_sticker_s1/download/";
				} else if (stickerType == 6) {
					xmlUrl = LayoutLoadTaskToken.resolveUrl(context, new StringBuilder(),
							"https://app100.service.example/",
							"/download/sticker_s2/xml/");
					sBuilder3 = new StringBuilder();
					FileDownloader.setContext(context);
					sBuilder3.append("https://app100.service.example/");
					downloadFolder = "/download/sticker_s2/download/";
				} else if (stickerType == 8) {
					xmlUrl = LayoutLoadTaskToken.resolveUrl(context, new StringBuilder(),
							"https://app100.service.example/",
							"/download/custom_sticker_s1/xml/");
					sBuilder3 = new StringBuilder();
					FileDownloader.setContext(context);
					sBuilder3.append("https://app100.service.example/");
					downloadFolder = "/download/custom_sticker_s1/download/";
				} else if (stickerType == 7) {
					xmlUrl = LayoutLoadTaskToken.resolveUrl(context, new StringBuilder(),
							"https://app100.service.example/",
							"/download/tattoo_sticker_s1/xml/");
					sBuilder3 = new StringBuilder();
					FileDownloader.setContext(context);
					sBuilder3.append("https://app100.service.example/");
					downloadFolder = "/download/tattoo_sticker_s1/download/";
				} else if (stickerType == 9 || stickerType == 10 || stickerType == 11) {
					xmlUrl = LayoutLoadTaskToken.resolveUrl(context, new StringBuilder(),
							"https://app100.service.example/",
							"/download/tincase_s1/xml/");
					sBuilder3 = new StringBuilder();
					FileDownloader.setContext(context);
					sBuilder3.append("https://app100.service.example/");
					downloadFolder = "/download/tincase_s1/download/";
				} else if (stickerType == 12) {
					xmlUrl = LayoutLoadTaskToken.resolveUrl(context, new StringBuilder(),
							"https://app100.service.example/",
							"/download/smarttok_s1/xml/");
					sBuilder3 = new StringBuilder();
					FileDownloader.setContext(context);
					sBuilder3.append("https://app100.service.example/");
					downloadFolder = "/download/smarttok_s1/download/";
				} else {
					xmlUrl = LayoutLoadTaskToken.resolveUrl(context, new StringBuilder(),
							"https://app100.service.example/",
							"/download/sticker_s1/xml/");
					sBuilder3 = new StringBuilder();
					FileDownloader.setContext(context);
					sBuilder3.append("https://app100.service.example/");
					downloadFolder = "/download/sticker_s1/download/";
				}
				String URL = sBuilder3.append(downloadFolder).toString();

				String backgroundPath = StoragePaths.stickerPXmlDir;
				CoverUtils.clearDirectory(backgroundPath);
				for (int i = 0; i < book.designs.size(); i++) {
					BookItem bookItem = book.designs.get(i);
					// Only the layout of the first background item of each selected design is
					// fetched. Designs with no background items are skipped.
					if (bookItem.backgroundItems.size() != 0) {
						String backgroundItem = bookItem.backgroundItems.get(0).layoutFile;
						String folderUrl = MathHelper.concat(xmlUrl, backgroundItem);
						// Only spaces are encoded, as %20. Any other character in a file name
						// passes into the address unchanged.
						if (folderUrl.contains(" ")) {
							folderUrl = folderUrl.replaceAll(" ", "%20");
						}
						FileDownloader.download(backgroundPath, backgroundItem, folderUrl);
					}
				}

				Vector stickerItems = book.loadGalleryPages(context);
				// Types 5, 7 and 8 empty the icon folder and fetch the first icon of the first
				// sticker, always from the custom sticker icon folder. Types 9 to 11 only empty
				// the icon folder. Other types leave it as the clear step above left it.
				if (book.productType != 5
						&& book.productType != 7
						&& book.productType != 8) {
					if (book.productType == 9
							|| book.productType == 10
							|| book.productType == 11) {
						CoverUtils.clearDirectory(StoragePaths.stickerPIconDir);
					}
				} else {
					String backgroundPath2 = StoragePaths.stickerPIconDir;
					CoverUtils.clearDirectory(backgroundPath2);
					if (stickerItems.size() > 0
							&& ((StickerItem) stickerItems.get(0)).objects.size() > 0) {
						String file = ((StickerItem) stickerItems.get(0)).objects.get(0).fileName;

						StringBuilder oaURL = new StringBuilder();
						String values = ThumbnailLoader.resolveUrl(context, oaURL,
								"https://app100.service.example/",
								"/download/custom_sticker_s1/icon/",
								file);
						FileDownloader.download(backgroundPath2, file,
								values.contains(" ") ? values.replaceAll(" ", "%20") : values);
					}
				}

				// The design package files go into the download folder, which is emptied first.
				DesignPackage data = new DesignPackageLoader(book.productType, context).designPackage;

				String backgroundPath3 = StoragePaths.stickerPDownloadDir;
				CoverUtils.clearDirectory(backgroundPath3);
				for (int i = 0; i < data.items.size(); i++) {
					String backgroundItem = data.items.get(i).fileName;
					// A name counts as an index file when "index" appears anywhere in it. For
					// example, both "index.xml" and "myindex_a.png" match. For types 5 and 8 that
					// file goes to stickerIndexFile, for type 7 to tattooIndexFile. Every other
					// file, and every file of other sticker types, goes into the download folder
					// under its own name.
					if (book.productType == 5
							&& backgroundItem.contains("index")) {
						String utilURL = MathHelper.concat(URL, backgroundItem);
						if (utilURL.contains(" ")) {
							utilURL = utilURL.replaceAll(" ", "%20");
						}
						FileDownloader.download(utilURL, StoragePaths.customStickerIndexPath);
					} else if (book.productType == 8
							&& backgroundItem.contains("index")) {
						String utilURL = MathHelper.concat(URL, backgroundItem);
						if (utilURL.contains(" ")) {
							utilURL = utilURL.replaceAll(" ", "%20");
						}
						FileDownloader.download(utilURL, StoragePaths.customStickerIndexPath);
					} else if (book.productType == 7 && backgroundItem.contains("index")) {
						String utilURL = MathHelper.concat(URL, backgroundItem);
						if (utilURL.contains(" ")) {
							utilURL = utilURL.replaceAll(" ", "%20");
						}
						FileDownloader.download(utilURL, StoragePaths.tattooStickerIndexPath);
					} else {
						new File(MathHelper.concat(backgroundPath3, backgroundItem));
						String utilURL = MathHelper.concat(URL, backgroundItem);
						if (utilURL.contains(" ")) {
							utilURL = utilURL.replaceAll(" ", "%20");
						}
						FileDownloader.download(backgroundPath3, backgroundItem, utilURL);
					}
				}

				intent = new Intent(context, StickerMakeProductActivity.class);
				intent.putExtra("Sticker", book);
				// The sticker is handed over twice, as the "Sticker" extra and through the static
				// pendingSticker.
				StickerMakeProductActivity.sticker = book;

			} else if (item.type == 2)// photo frame selection
			{
				Long cartIdx = item.idx;
				int frameid = item.printSize;
				int flid = item.paperType;

				// Both loaders are built before their static lookups and lists are read below. The
				// instances themselves are not kept.
				new PhotoFrameLoader(context);
				new ImageUrls(context);

				app.book.model.ItemRecord frameItem = ImageUrls.findItem(flid);
				// When no record exists for the frame list id, no frame image is fetched, but the
				// height files and the editor intent still follow.
				if (frameItem != null) {
					String fileURL = ImageUrls.baseUrl + frameItem.title;
					FileDownloader.download(new StringBuilder().append(StoragePaths.frameImageDir),
							frameItem.title, fileURL);
				}
				// Fancy frames come from the frame-list folder and normal frames from the mat-list
				// folder. Both write png and xml height files into frameHeightDir, so a file name
				// shared by both lists keeps whichever was fetched last.
				for (HeightMapFiles who : PhotoFrameLoader.fancyFrames) {
					String fileName = PathJoiner.join(
							new StringBuilder().append(who.baseName).append("_"), who.variant, "_height");
					String localPath = ItemGrouper.buildPath(
							new StringBuilder(), StoragePaths.printFrameDir,
							fileName, ".png");
					String localPath2 = ItemGrouper.buildPath(
							new StringBuilder(), StoragePaths.printFrameDir,
							fileName, ".xml");
					StringBuilder URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"/download/photoframe/framelist/");
					String URL3 = DownloadHelper.buildPath(URL2, who.baseName,
							"/background/", fileName, ".png");
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"/download/photoframe/framelist/");
					String URL_4 = DownloadHelper.buildPath(URL2, who.baseName,
							"/xml/", fileName, ".xml");

					FileDownloader.download(URL3, localPath);
					FileDownloader.download(URL_4, localPath2);
				}
				for (HeightMapFiles who : PhotoFrameLoader.normalFrames) {
					String fileName = PathJoiner.join(
							new StringBuilder().append(who.baseName).append("_"), who.variant, "_height");
					String localPath = ItemGrouper.buildPath(
							new StringBuilder(), StoragePaths.printFrameDir,
							fileName, ".png");
					String localPath2 = ItemGrouper.buildPath(
							new StringBuilder(), StoragePaths.printFrameDir,
							fileName, ".xml");
					StringBuilder URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"/download/photoframe/matlist/");
					String URL3 = DownloadHelper.buildPath(URL2, who.baseName,
							"/background/", fileName, ".png");
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"/download/photoframe/matlist/");
					String URL_4 = DownloadHelper.buildPath(URL2, who.baseName,
							"/xml/", fileName, ".xml");

					FileDownloader.download(URL3, localPath);
					FileDownloader.download(URL_4, localPath2);
				}

				intent = new Intent(context, PhotoFrameSelectActivity.class);
				intent.putExtra("cartidx", cartIdx);
				intent.putExtra("flid", flid);
				intent.putExtra("frameid", frameid);
			} else if (item.type == 3)// phone case
			{
				// The two catalog xml files are fetched before loadModels and loadCaseTypes run.
				// The model and case-type loops below cover every pair from those lists.
				StringBuilder sBuilder = new StringBuilder();
				FileDownloader.download(LayoutLoadTaskToken.resolveUrl(context, sBuilder,
						"https://app100.service.example/",
						"/download/mobilecover/mobilecover1.1.xml"), CydaVanUpdater.getCaseListPath(context));
				StringBuilder sBuilder2 = new StringBuilder();
				FileDownloader.download(LayoutLoadTaskToken.resolveUrl(context, sBuilder2,
						"https://app100.service.example/",
						"/download/mobilecover/mobilecover_img.xml"), CydaVanUpdater.getImageListPath(context));
				// Every model is paired with every case type, and each pair fetches its own layout
				// xml before it is parsed.
				ArrayList models = new ArrayList<>(CydaVanUpdater.loadModels(context, 1));
				ArrayList caseTypes = new ArrayList<>(CydaVanUpdater.loadCaseTypes(context, 1));
				ArrayList<String> downloaded = new ArrayList<>();
				for (Object model : models) {
					PhoneModel phoneModel = (PhoneModel) model;
					for (CaseType caseType : (ArrayList<CaseType>) caseTypes) {
						StringBuilder URL2 = new StringBuilder();
						// Seven %s parts are joined in order: the folder base, model folder,
						// "/xml/", case code, "_", model code, ".xml". For example, folder "f",
						// case "c1" and model "m2" give the base followed by "f/xml/c1_m2.xml".
						String xmlUrl = String.format("%s%s%s%s%s%s%s",
								LayoutLoadTaskToken.resolveUrl(context, URL2,
										"https://app100.service.example/",
										"/download/mobilecover_s2/"),
								phoneModel.folder, "/xml/", caseType.code, "_", phoneModel.code, ".xml");
						FileDownloader.download(xmlUrl, CydaVanUpdater.getCaseXmlPath(caseType.code, phoneModel.code));
						CaseDetail caseLayout = new CaseDetail(caseType.code, phoneModel.code);
						for (CaseDetail.Background background : caseLayout.backgrounds) {
							// The downloaded list of file names is shared by every model and case
							// type in this branch. A name fetched once is skipped for later models
							// even when it would come from a different model folder.
							if (containsString(downloaded, background.name)) {
								continue;
							}
							StringBuilder URL3 = ListHelper.addAndStartBuilder(downloaded, background.name);
							HttpUtil.appendBaseUrl(context, URL3,
									"https://app100.service.example/",
									"/download/mobilecover_s2/");
							FileDownloader.download(URL3.append(phoneModel.folder).append("/background/")
									.append(background.name).toString(), background.getFilePath());
						}
						for (CaseDetail.Asset cover : caseLayout.assets) {
							if (containsString(downloaded, cover.name)) {
								continue;
							}
							StringBuilder URL3 = ListHelper.addAndStartBuilder(downloaded, cover.name);
							HttpUtil.appendBaseUrl(context, URL3,
									"https://app100.service.example/",
									"/download/mobilecover_s2/");
							// Cover files are fetched from the model's background folder, the same
							// folder the background files above use.
							FileDownloader.download(URL3.append(phoneModel.folder).append("/background/")
									.append(cover.name).toString(), cover.getFilePath());
						}
					}
				}
				intent = new Intent(context, CydaVanPhotoSettingActivity.class);
				intent.putExtra("cartidx", item.idx);
				intent.putExtra("phoneSize", item.phoneSize);
				intent.putExtra("caseId", item.caseId);
				intent.putExtra("caseType", item.caseType);
			} else if (item.type == 5)// photo print with settings
			{
				PrintSettings printItem = database.getPrintSettings(item.idx);
				// The icon and partition of the stored print are copied field by field into new
				// objects. The editor receives these copies.
				IconInfo iconInfo = new IconInfo();
				iconInfo.setName(printItem.frameStyle.getName());
				iconInfo.setCode(printItem.frameStyle.getId());
				iconInfo.setSize(printItem.frameStyle.getCategoryNo());
				iconInfo.setUrl(printItem.frameStyle.imageUrl);
				iconInfo.setOption(printItem.frameStyle.bookType);
				BookInfo partitionInfo = new BookInfo();
				partitionInfo.setCoverName(printItem.textStyle.getCoverName());
				partitionInfo.setId(printItem.textStyle.getId());
				partitionInfo.setPath(printItem.textStyle.getPath());
				partitionInfo.setScore(printItem.textStyle.getScore());
				int printKind = printItem.startPage;
				Intent printIntent = null;
				if (printKind == 0) {
					// The icon list is loaded before icon.xml is fetched. Each listed icon and the
					// stored item's icon are then fetched to the local path derived from their own
					// address.
					ArrayList icons = new ArrayList<>(PhotoDataUtil.loadIdPhotoIcons(context));
					StringBuilder sBuilder = new StringBuilder();
					String iconXml = LayoutLoadTaskToken.resolveUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/idphoto/icon/icon.xml");
					FileDownloader.download(iconXml, PhotoDataUtil.idPhotoPath(iconXml));
					for (IconInfo icon : (ArrayList<IconInfo>) icons) {
						FileDownloader.download(icon.getUrl(), PhotoDataUtil.idPhotoPath(icon.getUrl()));
					}
					String localPath = PhotoDataUtil.idPhotoPath(iconInfo.getUrl());
					FileDownloader.download(iconInfo.getUrl(), localPath);
					printIntent = new Intent(context, PhotoSettingActivity.class);
				} else if (printKind == 1) {
					ArrayList icons = new ArrayList<>(PageExporter.loadIcons(context));
					StringBuilder sBuilder = new StringBuilder();
					String iconXml = LayoutLoadTaskToken.resolveUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/wallet/icon/icon.xml");
					FileDownloader.download(iconXml, PageExporter.localPath(iconXml));
					for (IconInfo icon : (ArrayList<IconInfo>) icons) {
						FileDownloader.download(icon.getUrl(), PageExporter.localPath(icon.getUrl()));
					}
					String localPath = PageExporter.localPath(iconInfo.getUrl());
					FileDownloader.download(iconInfo.getUrl(), localPath);
					printIntent = new Intent(context,
							fenralix.app.pelredor.wallet.PhotoSettingActivity.class);
				} else if (printKind == 2) {
					ArrayList icons = new ArrayList<>(PhotoDataUtil.loadPolaroidIcons(context));
					StringBuilder sBuilder = new StringBuilder();
					String iconXml = LayoutLoadTaskToken.resolveUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/polaroid/icon/icon.xml");
					FileDownloader.download(iconXml, PhotoDataUtil.polaroidPath(iconXml));
					for (IconInfo icon : (ArrayList<IconInfo>) icons) {
						FileDownloader.download(icon.getUrl(), PhotoDataUtil.polaroidPath(icon.getUrl()));
					}
					String localPath = PhotoDataUtil.polaroidPath(iconInfo.getUrl());
					FileDownloader.download(iconInfo.getUrl(), localPath);
					printIntent = new Intent(context,
							fenralix.app.pelredor.polaroid.PhotoSettingActivity.class);
				} else if (printKind == 3) {
					ArrayList icons = new ArrayList<>(CachePathResolver.loadSquareIcons(context));
					StringBuilder sBuilder = new StringBuilder();
					String iconXml = LayoutLoadTaskToken.resolveUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/square/icon/icon.xml");
					FileDownloader.download(iconXml, CachePathResolver.squarePath(iconXml));
					for (IconInfo icon : (ArrayList<IconInfo>) icons) {
						FileDownloader.download(icon.getUrl(), CachePathResolver.squarePath(icon.getUrl()));
					}
					String localPath = CachePathResolver.squarePath(iconInfo.getUrl());
					FileDownloader.download(iconInfo.getUrl(), localPath);
					printIntent = new Intent(context,
							fenralix.app.pelredor.square.PhotoSettingActivity.class);
				} else if (printKind == 4) {
					ArrayList icons = new ArrayList<>(FileHelper.loadIcons(context));
					StringBuilder sBuilder = new StringBuilder();
					String iconXml = LayoutLoadTaskToken.resolveUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/partition/icon/icon.xml");
					FileDownloader.download(iconXml, FileHelper.localPath(iconXml));
					for (IconInfo icon : (ArrayList<IconInfo>) icons) {
						FileDownloader.download(icon.getUrl(), FileHelper.localPath(icon.getUrl()));
					}
					String localPath = FileHelper.localPath(iconInfo.getUrl());
					FileDownloader.download(iconInfo.getUrl(), localPath);
					// Partition prints number their extras differently from the other print kinds.
					// param4 is a flag, param5 the partition info, and quantity and options move
					// to param6 and param7. The partition editor depends on this numbering.
					intent = new Intent(context,
							fenralix.app.pelredor.partition.PhotoSettingActivity.class);
					intent.putExtra("key_param1", item.idx);
					intent.putExtra("key_param2", printItem.endPage);
					intent.putExtra("key_param3", iconInfo);
					// The flag is true only when both the name and the layout of the stored
					// partition are non-empty. Both getters must return non-null, or the equals
					// calls throw.
					if (!printItem.textStyle.getId().equals("") && !printItem.textStyle.getPath().equals("")) {
						intent.putExtra("key_param4", true);
						intent.putExtra("key_param5", partitionInfo);
					} else {
						intent.putExtra("key_param4", false);
					}
					intent.putExtra("key_param6", printItem.copies);
					intent.putExtra("key_param7", printItem.pageScale);
				}
				// Print kinds 0 to 3 share one layout of extras: param1 cart index, param2 size
				// code, param3 icon, param4 quantity, param5 options. printIntent stays null for
				// kind 4 and for any kind outside 0 to 4. Kind 4 has already filled intent itself,
				// and other kinds leave it null.
				if (printIntent != null) {
					intent = printIntent;
					printIntent.putExtra("key_param1", item.idx);
					intent.putExtra("key_param2", printItem.endPage);
					intent.putExtra("key_param3", iconInfo);
					intent.putExtra("key_param4", printItem.copies);
					intent.putExtra("key_param5", printItem.pageScale);
				}
			} else if (item.type == 6)// metal frame
			{
				BookState frameItem = database.getMetalFrame(item.idx);
				// Only five fields of the saved design are copied. The copy is what the editor
				// receives as SEL_DESIGN.
				ContentItem design = new ContentItem();
				ContentItem savedDesign = frameItem.design;
				design.id = savedDesign.id;
				design.name = savedDesign.name;
				design.imageFile = savedDesign.imageFile;
				design.code = savedDesign.code;
				design.type = savedDesign.type;
				// The icon list is loaded before icon.xml is fetched. Every listed icon and the
				// saved design's icon are then fetched to paths derived from their addresses.
				ArrayList icons = new ArrayList<>(FileResolver.loadIcons(context));
				StringBuilder sBuilder = new StringBuilder();
				FileDownloader.setContext(context);
				String iconXmlPath = FileResolver.localPath(sBuilder.append("https://app100.service.example/")
						.append("/download/metalframe_s2/icon/icon.xml").toString());
				StringBuilder sBuilder2 = new StringBuilder();
				FileDownloader.setContext(context);
				FileDownloader.download(sBuilder2.append("https://app100.service.example/")
						.append("/download/metalframe_s2/icon/icon.xml").toString(), iconXmlPath);
				for (IconInfo icon : (ArrayList<IconInfo>) icons) {
					String iconUrl = icon.url;
					FileDownloader.download(iconUrl, FileResolver.localPath(iconUrl));
				}
				String localPath = FileResolver.localPath(design.imageFile);
				FileDownloader.download(design.imageFile, localPath);
				intent = new Intent(context, MetalFramePhotoSettingActivity.class);
				intent.putExtra("key_param1", item.idx);
				intent.putExtra("SEL_SIZE", design.type);
				intent.putExtra("SEL_DESIGN", design);
			} else if (item.type == 7 || item.type == 17)// photo pack
			{
				// Photo packs fetch nothing. The editor gets the cart index with the cover and
				// size of the stored pack.
				BookData2 pack = database.getPhotoPack(item.idx);
				intent = new Intent(context, PhotoPackPhotoSettingActivity.class);
				intent.putExtra("key_param1", item.idx);
				intent.putExtra("SEL_COVER", pack.cover);
				intent.putExtra("SEL_SIZE", pack.size);
			} else if (item.type == 8)// instagram book
			{
				// The book type decides the size name, the book code and the template catalog used
				// for the whole branch.
				MivaVexModel book = database.getMivaVex(item.productIdx);
				int bookType = book.coverType;
				// The cover xml, page xml and shadow addresses all build on the same instagram
				// base folder, while local files go under mivaVexDir.
				String sizeName = ImageUtils.coverKind(bookType);
				String bookCode = ImageUtils.pageSize(bookType);
				TemplateLoader loader = new TemplateLoader(context, bookType);
				new ArrayList<>();
				ArrayList list = new ArrayList<>();
				new ArrayList<>();
				ArrayList templates = new repository.ThemeLoader(context, bookType).themes;
				ArrayList pageSets = loader.load(context);
				ArrayList selected = new ArrayList<>();
				list.clear();
				MivaVexDbAdapter adapter = new MivaVexDbAdapter(context);
				adapter.open();
				ArrayList saved = adapter.loadThemesByType(bookCode);
				adapter.close();
				selected.clear();
				// Every template first gets status 3 and progress 0, including templates of other
				// book codes that the next check skips. Only templates of this book code go on to
				// have their stored state restored and their files fetched.
				for (Object o : templates) {
					BookItemSettings template = (BookItemSettings) o;
					template.lineCount = 3;
					template.offsetX = 0;
					if (!bookCode.equals(template.text)) {
						continue;
					}
					// keep the stored state; a newer version than the stored one is marked with status 1
					for (Object s : saved) {
						BookItemSettings stored = (BookItemSettings) s;
						if (template.index == stored.index && stored.text.equals(bookCode)) {
							template.offsetX = stored.offsetX;
							template.lineCount = stored.lineCount;
							if (template.width > stored.width) {
								template.lineCount = 1;
							}
							break;
						}
					}
					selected.add(template);
					String xmlDir = PathJoiner.join(new StringBuilder()
							.append(StoragePaths.instagramDir), template.title, "/xml/");
					String sampleDir = PathJoiner.join(new StringBuilder()
							.append(StoragePaths.instagramDir), template.title, "/sample/");
					// Each template's folder, with its xml and sample subfolders, is emptied
					// before that template's files are fetched. Nothing from an earlier open of
					// the same template survives.
					CoverUtils.clearDirectory(StoragePaths.instagramDir + template.title);
					CoverUtils.clearDirectory(xmlDir);
					CoverUtils.clearDirectory(sampleDir);
					StringBuilder sBuilder = new StringBuilder();
					String baseUrl = LayoutLoadTaskToken.resolveUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/snsbook/instagram/");
					// i runs from 2 to 4, so three cover xml files are fetched per template. Each
					// one keeps the same name locally in xmlDir.
					for (int i = 2; i <= 4; i++) {
						FileDownloader.download(NameFormatter.format(TextBuilder.startingWith(baseUrl)
										.append(template.title).append("/xml/")
										.append(ImageUtils.pageSize(bookType))
										.append("_insta_cover_"), template.title, "00",
										i, ".xml"),
								NameFormatter.format(TextBuilder.startingWith(xmlDir)
										.append(ImageUtils.pageSize(bookType))
										.append("_insta_cover_"), template.title, "00",
										i, ".xml"));
					}
					StringBuilder keyBuilder = new StringBuilder();
					TaskArgs.appendSegments(keyBuilder, template.text, "^", sizeName, "^");
					String key = keyBuilder.append(template.title).toString();
					BookContentHolder pageSet = null;
					for (int i = 0; i < pageSets.size(); i++) {
						if (key.equals(((BookContentHolder) pageSets.get(i)).title)) {
							pageSet = (BookContentHolder) pageSets.get(i);
							break;
						}
					}
					// pageSet stays null when no entry in pageSets carries this key, and this loop
					// then dereferences it. pageSets must therefore hold a key for every template
					// whose book code matches this book.
					for (BookItem page : pageSet.items) {
						FileDownloader.download(TextBuilder.startingWith(baseUrl)
										.append(template.title).append("/xml/")
										.append(page.xmlName).toString(),
								TextBuilder.startingWith(xmlDir)
										.append(page.xmlName).toString());
						// The page thumbnail is queued into the sample folder, while the page xml
						// is fetched into the xml folder.
						String thumbUrl = baseUrl + template.title + "/thumb/" + page.thumbName;
						FileDownloader.download(TextBuilder.startingWith(sampleDir),
								page.thumbName, thumbUrl);
					}
					StringBuilder shadowBuilder = new StringBuilder();
					String shadowUrl = LayoutLoadTaskToken.resolveUrl(context, shadowBuilder,
							"https://app100.service.example/",
							"/download/snsbook/instagram/shadow/");
					String shadowDir = StoragePaths.instagramDir + "shadow/";
					// The shared shadow folder is emptied on every template pass. After the loop
					// it holds only the shadow files of the last template handled.
					CoverUtils.clearDirectory(shadowDir);
					// Cancellation is checked only between the shadow downloads, and a cancelled
					// task returns with intent still null. The from-cart extras and
					// database.close() below are then not reached.
					if (isCancelled()) {
						return null;
					}
					String hardShadow = PathJoiner.join(TextBuilder.startingWith("big_hard_shadow"),
							template.title, ".png");
					FileDownloader.download(MathHelper.concat(shadowUrl, hardShadow), shadowDir + hardShadow);
					if (isCancelled()) {
						return null;
					}
					String softShadow = PathJoiner.join(TextBuilder.startingWith("big_soft_shadow"),
							template.title, ".png");
					FileDownloader.download(MathHelper.concat(shadowUrl, softShadow), shadowDir + softShadow);
					if (isCancelled()) {
						return null;
					}
					String paperShadow = PathJoiner.join(TextBuilder.withNumber("instabook_paper_",
							86, "_shadow_app"), template.title, ".png");
					FileDownloader.download(shadowDir, paperShadow, MathHelper.concat(shadowUrl, paperShadow));
				}
				intent = new Intent(context, MivaVexCoverActivity.class);
				intent.putExtra("mivavex", book);
			}

			else if (item.type == 29)// mask
			{
				String fileURL;
				StringBuilder URL2;
				MaskInfo book = database.getMask(item.idx);

				// An empty layout name queues nothing. The name must be non-null, because equals
				// is called on it.
				if (!book.pageFile.equals("")) {
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"download/mask_s1/layout/");
					fileURL = URL2.append(book.pageFile).toString();
					FileDownloader.download(new StringBuilder().append(StoragePaths.maskLayoutDir),
							book.pageFile, fileURL);
				}
				intent = new Intent(context, MaskEditActivity.class);
				intent.putExtra("maskinfo", book);

			}

			else if (item.type == 28)// diagonal frame
			{
				String fileURL;
				StringBuilder URL2;
				BasketInfo book = database.getDiagonal(item.idx);

				// The diagonal frame is keyed by cart index.
				BookItem bookItem = book.bookItem;
				DiagonalCatalog.init(context, true);
				// Both catalog setup calls run before getDesigns and frameFileMap are read below.
				DiagonalCatalog.initFrames(context, true);
				// Every catalog design with at least one background item has its first background
				// fetched and its first layout queued. Designs without background items are
				// skipped.
				for (BookItem item2 : DiagonalCatalog.getDesigns(context, true)) {
					if (item2.backgroundItems.size() == 0) {
						continue;
					}
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"download/diagonal_s1/background/");
					String URL3 = URL2.append(item2.backgroundItems.get(0).backgroundFile).toString();
					FileDownloader.download(URL3,
							StoragePaths.diagonalBackgroundDir + item2.backgroundItems.get(0).backgroundFile);
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"download/diagonal_s1/layout/");
					URL3 = URL2.append(item2.backgroundItems.get(0).layoutFile).toString();
					FileDownloader.download(new StringBuilder().append(StoragePaths.diagonalLayoutDir),
							item2.backgroundItems.get(0).layoutFile, URL3);
				}

				for (String key : DiagonalCatalog.frameFileMap.keySet()) {
					String value = DiagonalCatalog.frameFileMap.get(key);
					URL2 = new StringBuilder();
					String URL3 = ThumbnailLoader.resolveUrl(context, URL2,
							"https://app100.service.example/",
							"download/diagonal_s1/frame/",
							value);
					FileDownloader.downloadInto(new StringBuilder(), StoragePaths.diagonalFrameDir, value, URL3);
				}

				// The saved design's own first background and layout are fetched again directly. A
				// design with no background items skips this step, but the background from
				// getBackground below is still fetched.
				if (bookItem.backgroundItems.size() > 0) {
					fileURL = StoragePaths.diagonalBackgroundDir + bookItem.backgroundItems.get(0).backgroundFile;
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"download/diagonal_s1/background/");
					FileDownloader.download(URL2.append(bookItem.backgroundItems.get(0).backgroundFile).toString(),
							fileURL);
					fileURL = StoragePaths.diagonalLayoutDir + bookItem.backgroundItems.get(0).layoutFile;
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"download/diagonal_s1/layout/");
					FileDownloader.download(URL2.append(bookItem.backgroundItems.get(0).layoutFile).toString(),
							fileURL);
				}

				// The background from getBackground is fetched last, into the same background
				// folder as the catalog files.
				String diagonalName = book.createDocument(context).backgroundFileName;
				URL2 = new StringBuilder();
				FileDownloader.download(ThumbnailLoader.resolveUrl(context, URL2,
								"https://app100.service.example/",
								"download/diagonal_s1/background/",
								diagonalName),
						StoragePaths.diagonalBackgroundDir + diagonalName);
				intent = new Intent(context, DiagonalEditActivity.class);
				intent.putExtra("DiagonalFrame", book);
			} else if (item.type == 25)// transparent card
			{
				StringBuilder sBuilder;
				UploadPlan book = database.getTransparentCard(item.productIdx);

				// Template xml files come from two lists, xmlNames and templates, and both write
				// into cardXmlDir. loadPages runs only after both lists are fetched.
				ArrayList xmlList = book.xmlNames;
				for (int i = 0; i < xmlList.size(); i++) {
					FileDownloader.setContext(context);
					FileDownloader.download("https://app100.service.example//download/transparency_card_s1/xml/"
									+ (String) xmlList.get(i),
							StoragePaths.transPhotocardXmlDir + (String) xmlList.get(i));
				}
				for (int i = 0; i < book.templates.size(); i++) {
					sBuilder = new StringBuilder();
					HttpUtil.appendBaseUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/transparency_card_s1/xml/");
					String URL = sBuilder.append(book.templates.get(i).xmlFileName).toString();
					FileDownloader.download(URL,
							StoragePaths.transPhotocardXmlDir + book.templates.get(i).xmlFileName);
				}
				// The card pages are loaded only after every template xml is on disk.
				Vector<PageLayoutParser> pageLayoutParser = book.loadPages(context);

				for (int i = 0; i < pageLayoutParser.size(); i++) {
					PageLayoutParser parser = pageLayoutParser.get(i);
					StringBuilder URL = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL,
							"https://app100.service.example/",
							"/download/transparency_card_s1/background/");
					String fileURL = URL.append(parser.backgroundFileName).toString();
					FileDownloader.download(new StringBuilder().append(StoragePaths.transPhotocardBackgroundDir),
							parser.backgroundFileName, fileURL);
					for (int j = 0; j < parser.icons.size(); j++) {
						URL = new StringBuilder();
						HttpUtil.appendBaseUrl(context, URL,
								"https://app100.service.example/",
								"/download/transparency_card_s1/icon/");
						String URL_2 = URL.append(parser.icons.get(j).fileName).toString();
						FileDownloader.download(URL_2,
								StoragePaths.transPhotocardIconDir + parser.icons.get(j).fileName);
					}
				}
				intent = new Intent(context, CardMakeProductActivity.class);
				intent.putExtra("card", book);
			} else if (item.type == 26)// photo card
			{
				final PhotoCardSet book = database.getPhotoCard(item.productIdx);

				// As with transparent cards, xml files from xmlNames and from templates are all
				// fetched before loadCards runs.
				ArrayList xmlList = book.xmlNames;
				for (int i = 0; i < xmlList.size(); i++) {
					FileDownloader.setContext(context);
					FileDownloader.download("https://app100.service.example//download/photocard_s2/xml/"
									+ (String) xmlList.get(i),
							StoragePaths.photocardXmlDir + (String) xmlList.get(i));
				}

				for (int i = 0; i < book.templates.size(); i++) {
					StringBuilder sBuilder = new StringBuilder();
					HttpUtil.appendBaseUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/photocard_s2/xml/");
					String URL = sBuilder.append(book.templates.get(i).xmlFileName).toString();
					FileDownloader.download(URL,
							StoragePaths.photocardXmlDir + book.templates.get(i).xmlFileName);
				}

				// The cards are loaded only after every template xml is on disk.
				Vector<PhotoCard> photoCard = book.loadCards(context);
				for (int i = 0; i < photoCard.size(); i++) {
					PhotoCard fs = photoCard.get(i);
					StringBuilder URL = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL,
							"https://app100.service.example/",
							"/download/photocard_s2/background/");
					String URL_2 = URL.append(fs.backgroundFileName).toString();
					FileDownloader.download(new StringBuilder().append(StoragePaths.photocardBackgroundDir),
							fs.backgroundFileName, URL_2);
					for (int j = 0; j < fs.overlays.size(); j++) {
						URL = new StringBuilder();
						HttpUtil.appendBaseUrl(context, URL,
								"https://app100.service.example/",
								"/download/photocard_s2/icon/");
						URL_2 = URL.append(fs.overlays.get(j).iconName).toString();
						FileDownloader.download(URL_2,
								StoragePaths.photocardIconDir + fs.overlays.get(j).iconName);
					}
				}

				try {
					// Each card is rendered at scale 2.0 and written as PNG under its imageName.
					// The quality value 100 has no effect for PNG. An IOException ends the loop,
					// so later cards get no image, and the exception is only logged.
					for (final PhotoCard card : photoCard) {
						final Bitmap cardBmp = ImageUtils.renderPhotoCard(context, card, 2.0f, false);
						File outFile = new File(String.format(
								"%s%s", StoragePaths.photocardPreviewDir, card.imageName));
						FileOutputStream out = new FileOutputStream(outFile);
						cardBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
						cardBmp.recycle();
						out.flush();
						out.close();
						cardBmp.recycle();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				intent = new Intent(context, PhotoCardMakeProductActivity.class);
				intent.putExtra("card", book);
			}

			else if (item.type == 23)// big print
			{
				StringBuilder sBuilder;
				StringBuilder URL2;
				// The big print is keyed by cart index.
				DesignData book = database.getBigPrint(item.idx);

				// The background, layout, icon and frame folders are each emptied just before
				// their file is fetched. The getBackground file is added to the background folder
				// after the main background.
				String backgroundPath = StoragePaths.bigPrintBackgroundDir;
				CoverUtils.clearDirectory(backgroundPath);
				String bigPrintFile = book.backgroundFile;
				URL2 = new StringBuilder();
				FileDownloader.download(backgroundPath, bigPrintFile,
						ThumbnailLoader.resolveUrl(context, URL2,
								"https://app100.service.example/",
								"/download/bigprint_s2/background/",
								bigPrintFile));

				String layoutPath = StoragePaths.bigPrintLayoutDir;
				CoverUtils.clearDirectory(layoutPath);
				bigPrintFile = book.layoutFile;
				URL2 = new StringBuilder();
				FileDownloader.download(layoutPath, bigPrintFile,
						ThumbnailLoader.resolveUrl(context, URL2,
								"https://app100.service.example/",
								"/download/bigprint_s2/layout/",
								bigPrintFile));

				String iconPath = StoragePaths.bigPrintIconDir;
				CoverUtils.clearDirectory(iconPath);
				bigPrintFile = book.overlayFile;
				URL2 = new StringBuilder();
				FileDownloader.download(iconPath, bigPrintFile,
						ThumbnailLoader.resolveUrl(context, URL2,
								"https://app100.service.example/",
								"/download/bigprint_s2/icon/",
								bigPrintFile));

				// The shadow file from getBackground is written into the background folder next to
				// the main background.
				String shadow = book.loadBigPrintLayout(context).getBackgroundFileName();
				new File(MathHelper.concat(backgroundPath, shadow));

				URL2 = new StringBuilder();
				FileDownloader.download(backgroundPath, shadow,
						ThumbnailLoader.resolveUrl(context, URL2,
								"https://app100.service.example/",
								"/download/bigprint_s2/background/",
								shadow));

				String shadowPath = StoragePaths.bigPrintFrameDir;
				CoverUtils.clearDirectory(shadowPath);
				// The frame file name is derived from the size key, frame type key, product code
				// and frame name. Its folder is emptied first, so this is the only frame file
				// present.
				final String shadowFile = DesignCatalog.frameFileName(
						ImageUtils.getFrameSizeCode(book.sizeCode),
						ImageUtils.primaryCodeOf(book.frameName),
						book.product, book.frameName, context);
				new File(MathHelper.concat(shadowPath, shadowFile));
				sBuilder = new StringBuilder();
				FileDownloader.download(
						ThumbnailLoader.resolveUrl(context, sBuilder,
								"https://app100.service.example/",
								"/download/bigprint_s2/frame/",
								shadowFile), shadowPath + shadowFile);

				intent = new Intent(context, BigPrintMakeProductActivity.class);
				intent.putExtra("BigPrint", book);
			}

			else if (item.type == 24)// aluminum frame
			{
				StringBuilder sBuilder;
				StringBuilder URL2;

				// The aluminum frame is keyed by cart index.
				common.AluminumFrame book = database.getAluminum(item.idx);

				BookItem bookItem = book.bookInfo;

				// The catalog designs, then the frame map, then the saved design and finally its
				// getBackground file are fetched, in the same order as the diagonal frame branch.
				CatalogXmlParser.loadCategories(context, true);
				CatalogXmlParser.loadFrames(context, true);
				for (BookItem item2 : CatalogXmlParser.loadBookProducts(context, true)) {
					if (item2.backgroundItems.size() == 0) {
						continue;
					}
					sBuilder = new StringBuilder();
					HttpUtil.appendBaseUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/aluminum_s1/background/");
					FileDownloader.download(sBuilder.append(item2.backgroundItems.get(0).backgroundFile).toString(),
							StoragePaths.aluminumBackgroundDir + item2.backgroundItems.get(0).backgroundFile);
					sBuilder = new StringBuilder();
					HttpUtil.appendBaseUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/aluminum_s1/layout/");
					String URL_2 = sBuilder.append(item2.backgroundItems.get(0).layoutFile).toString();
					FileDownloader.download(new StringBuilder().append(StoragePaths.aluminumLayoutDir),
							item2.backgroundItems.get(0).layoutFile, URL_2);
				}

				for (String key : CatalogXmlParser.codes.keySet()) {
					String value = CatalogXmlParser.codes.get(key);
					URL2 = new StringBuilder();
					String URL_2 = ThumbnailLoader.resolveUrl(context, URL2,
							"https://app100.service.example/",
							"/download/aluminum_s1/frame/",
							value);
					FileDownloader.downloadInto(new StringBuilder(), StoragePaths.aluminumFrameDir, value, URL_2);
				}

				if (bookItem.backgroundItems.size() > 0) {
					String fileURL = StoragePaths.aluminumBackgroundDir + bookItem.backgroundItems.get(0).backgroundFile;
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"/download/aluminum_s1/background/");
					FileDownloader.download(URL2.append(bookItem.backgroundItems.get(0).backgroundFile).toString(),
							fileURL);
					fileURL = StoragePaths.aluminumLayoutDir + bookItem.backgroundItems.get(0).layoutFile;
					URL2 = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL2,
							"https://app100.service.example/",
							"/download/aluminum_s1/layout/");
					FileDownloader.download(URL2.append(bookItem.backgroundItems.get(0).layoutFile).toString(),
							fileURL);
				}

				// The background from getBackground is fetched last, into the same background
				// folder as the catalog files.
				String aluminumName = book.getBackground(context).getFileName();
				URL2 = new StringBuilder();
				FileDownloader.download(
						ThumbnailLoader.resolveUrl(context, URL2,
								"https://app100.service.example/",
								"/download/aluminum_s1/background/",
								aluminumName), StoragePaths.aluminumBackgroundDir
								+ aluminumName);

				intent = new Intent(context, AluminumEditActivity.class);
				intent.putExtra("AluminumFrame", book);
			}

			else if (item.type == 30)// long sticker
			{
				LongStickerData longStickerdata = database.getLongSticker(item.productIdx);
				ArrayList walle = longStickerdata.designs;

				for (int i = 0; i < walle.size(); i++) {
					// Only the layout (the xml the catalog names) of the first background item of each
					// design is used. Every design must have at least one background item, or get(0) throws.
					String XMLName = ((BookItem) walle.get(i)).backgroundItems.get(0).xml;
					StringBuilder URL2 = new StringBuilder();
					FileDownloader.download(ThumbnailLoader.resolveUrl(context, URL2,
									"https://app100.service.example/",
									"/download/longsticker_s1/xml/",
									XMLName),
							StoragePaths.longStickerXmlDir + XMLName);
				}
				for (int i = 0; i < longStickerdata.pages.size(); i++) {
					StringBuilder sBuilder = new StringBuilder();
					HttpUtil.appendBaseUrl(context, sBuilder,
							"https://app100.service.example/",
							"/download/longsticker_s1/xml/");
					String URL_2 = sBuilder.append(longStickerdata.pages.get(i)).toString();
					FileDownloader.download(URL_2,
							StoragePaths.longStickerXmlDir + longStickerdata.pages.get(i));
				}
				// The pages are loaded only after every template xml is on disk.
				Vector<LongStickerPage> fff = longStickerdata.getPages(context);

				for (int i = 0; i < fff.size(); i++) {
					LongStickerPage fs = fff.get(i);
					StringBuilder URL = new StringBuilder();
					HttpUtil.appendBaseUrl(context, URL,
							"https://app100.service.example/",
							"/download/longsticker_s1/background/");
					String fileURL = URL.append(fs.backgroundName).toString();
					FileDownloader.download(new StringBuilder().append(StoragePaths.longStickerBackgroundDir),
							fs.backgroundName, fileURL);

					for (int j = 0; j < fs.icons.size(); j++) {
						URL = new StringBuilder();
						HttpUtil.appendBaseUrl(context, URL,
								"https://app100.service.example/",
								"/download/longsticker_s1/icon/");
						fileURL = URL.append(fs.icons.get(j).iconName).toString();
						FileDownloader.download(fileURL,
								StoragePaths.longStickerIconDir + fs.icons.get(j).iconName);
					}
				}

				try {
					// Pages are rendered at scale 2.0 into PNG files named by imageName. An
					// IOException stops the remaining pages and is only logged.
					for (final LongStickerPage photo : fff) {
						final Bitmap photoBmp = ImageUtils.renderLongSticker(context, photo, 2.0f, false);
						File outFile = new File(String.format("%s%s",
								StoragePaths.longStickerImageDir, photo.imageName));
						FileOutputStream out = new FileOutputStream(outFile);
						photoBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
						photoBmp.recycle();
						out.flush();
						out.close();
						photoBmp.recycle();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				intent = new Intent(context, LongStickerMakeProductActivity.class);
				intent.putExtra("LongSticker", longStickerdata);
			}

			else if (item.type == 14)// x-banner
			{
				ArrayList<BookItem> catalogItems = XbannerLoader.loadDesigns(context);

				for (int i = 0; i < catalogItems.size(); i++) {
					BookItem bookItems = catalogItems.get(i);
					for (int j = 0; j < bookItems.backgroundItems.size(); j++) {
						// Here the layout field holds the full address of the file. Each file is
						// fetched, then parsed into an XbannerLayout that is not kept.
						String fileURL = bookItems.backgroundItems.get(j).layoutFile;
						String localPath = XbannerLoader.localPath(fileURL);

						FileDownloader.download(fileURL, localPath);
						new XbannerLayout(localPath, context);
					}
				}
				Serializable book = database.getXbanner(item.idx);
				intent = new Intent(context, XbannerEditActivity.class);
				// The x-banner is loaded only after all layouts are fetched, and it is passed with
				// its cart index.
				intent.putExtra("Xbanner", book);
				intent.putExtra("key_param1", item.idx);

			}

			else if (item.type == 19)// four cut
			{
				// The three four-cut folders are chosen here and emptied just below.
				String fourCutPath = StoragePaths.fourCutDir;
				String xmlPath = StoragePaths.fourCutXmlDir;
				String previewPath = StoragePaths.fourCutPreviewDir;
				// All three four-cut folders are emptied before the catalog is read. Only the
				// first background item's xml and preview are fetched for each design, and designs
				// without background items are skipped.
				CoverUtils.clearDirectory(fourCutPath);
				CoverUtils.clearDirectory(xmlPath);
				CoverUtils.clearDirectory(previewPath);
				for (BookItem bookItem : new ArrayList<>(FourCutCatalog.loadDesigns(context, false))) {
					String code = bookItem.code;
					if (bookItem.backgroundItems.size() == 0) {
						continue;
					}
					String xmlName = bookItem.backgroundItems.get(0).layoutFile;
					StringBuilder URL = new StringBuilder();
					FileDownloader.download(xmlPath, xmlName,
							ThumbnailLoader.resolveUrl(context, URL,
									"https://app100.service.example/",
									"/download/4cut_fancy/xml/", xmlName));
					String previewName = bookItem.backgroundItems.get(0).preview;
					StringBuilder URL2 = new StringBuilder();
					FileDownloader.download(previewPath, previewName,
							ThumbnailLoader.resolveUrl(context, URL2,
									"https://app100.service.example/",
									"/download/4cut_fancy/preview/", previewName));
				}
				// The stored four-cut item is loaded only after all catalog files are in place.
				Serializable book = database.loadFourCut(item.idx, context);
				intent = new Intent(context, FourCutPhotoSettingActivity.class);
				intent.putExtra("FourCut", book);
				intent.putExtra("key_param1", item.idx);
			}

			else if (item.type == 16)// mug cup
			{
				// Every design's layout entry is an address fetched to the path derived from it.
				// The layout object built afterwards is not kept.
				for (BookItem bookItem : PathResolver.loadDesigns(context)) {
					for (BookItem.BackgroundItem item2 : bookItem.backgroundItems) {
						String localPath = PathResolver.localPath(item2.layoutFile);
						FileDownloader.download(item2.layoutFile, localPath);
						new BookData(localPath, context);
					}
				}
				// The stored mug cup is loaded after every layout file is fetched and parsed.
				Serializable book = database.getMugCup(item.idx, context);
				intent = new Intent(context, MugCupEditActivity.class);
				intent.putExtra("MugCup", book);
				intent.putExtra("key_param1", item.idx);
			}

			else if (item.type == 15)// photo button
			{
				for (BookItem bookItem : PathUtil.loadDesigns(context)) {
					for (BookItem.BackgroundItem item2 : bookItem.backgroundItems) {
						String localPath = PathUtil.localPath(item2.layoutFile);
						FileDownloader.download(item2.layoutFile, localPath);
						new IxriTraLayout(localPath, context);
					}
				}
				// The stored photo button is loaded after every layout file is fetched and parsed.
				Serializable book = database.getPhotoButton(item.idx, context);
				intent = new Intent(context, PhotoBtnEditActivity.class);
				intent.putExtra("photoBtn", book);
				intent.putExtra("key_param1", item.idx);
			}

			else if (item.type == 22)// tumbler
			{
				for (BookItem bookItem : DesignStorage.loadDesigns(context)) {
					for (BookItem.BackgroundItem item2 : bookItem.backgroundItems) {
						String localPath = DesignStorage.getArchivePath(item2.layoutFile);
						FileDownloader.download(item2.layoutFile, localPath);
						new TumblerLayout(localPath, context);
					}
				}
				// The stored tumbler is loaded after every layout file is fetched and parsed.
				Serializable book = database.getTumbler(item.idx, context);
				intent = new Intent(context, TumblerEditActivity.class);
				intent.putExtra("tumbler", book);
				intent.putExtra("key_param1", item.idx);
			}

			else if (item.type == 27)// name sticker
			{
				// Name stickers fetch nothing before the editor opens.
				Serializable book = database.getNameSticker(item.productIdx);
				intent = new Intent(context, NameStickerEditActivity.class);
				intent.putExtra("namestickertemplate", book);
			}

			else if (item.type == 18)// stationery output
			{
				StringBuilder sBuilder3 = new StringBuilder();
				ActionItem book = database.getOutput(item.productIdx);
				// Product code 22 uses the design-id catalog and folders, and every other code
				// uses the paper catalog. In both cases the background and layout folders are
				// emptied before fetching. For each item, image and thumbnail go through
				// DirDownloader and the file through FileDownloader.
				if (book.productType == 22) {
					Boolean withDefaults = Boolean.TRUE;
					LayoutInfo background = LayoutCatalog.loadBackgrounds(context, withDefaults);
					LayoutInfo layout = LayoutCatalog.loadLayouts(context, withDefaults);

					String URL = LayoutLoadTaskToken.resolveUrl(context, sBuilder3,
							"https://app100.service.example/",
							"/download/designid/background/");
					StringBuilder oaURL = new StringBuilder();
					String layoutPath = LayoutLoadTaskToken.resolveUrl(context,
							oaURL, "https://app100.service.example/",
							"/download/designid/layout/");

					String backgroundPath = StoragePaths.designIdBackgroundDir;
					String oaLayoutPath = StoragePaths.designIdLayoutDir;

					CoverUtils.clearDirectory(backgroundPath);
					CoverUtils.clearDirectory(oaLayoutPath);

					for (int i = 0; i < background.groups.size(); i++) {
						for (int j = 0; j < background.groups.get(i).items.size(); j++) {
							// Images and thumbnails share the background folder with the full
							// files, so their names must not collide.
							String backgroundItem1 = background.groups.get(i).items.get(j).imageName;
							FileDownloader.download(backgroundPath,
									backgroundItem1, MathHelper.concat(URL, backgroundItem1));

							String backgroundItem2 = background.groups.get(i).items.get(j).thumbName;
							FileDownloader.download(backgroundPath,
									backgroundItem2, MathHelper.concat(URL, backgroundItem2));

							String backgroundItem3 = background.groups.get(i).items.get(j).fileName;
							FileDownloader.download(MathHelper.concat(URL, backgroundItem3),
									backgroundPath + backgroundItem3);
						}
					}

					for (int i = 0; i < layout.groups.size(); i++) {
						for (int j = 0; j < layout.groups.get(i).items.size(); j++) {
							// Layout images share the layout folder with the layout files, so
							// their names must not collide.
							String layoutItem1 = layout.groups.get(i).items.get(j).imageName;
							FileDownloader.download(oaLayoutPath,
									layoutItem1, MathHelper.concat(layoutPath, layoutItem1));

							String layoutItem2 = layout.groups.get(i).items.get(j).fileName;
							FileDownloader.download(MathHelper.concat(layoutPath, layoutItem2),
									oaLayoutPath + layoutItem2);
						}
					}
				} else {
					// For paper products, the catalog is built from the product code with a fixed
					// third argument.
					PaperCatalog paper = new PaperCatalog(context, book.productType, "111");

					LayoutInfo background2 = paper.backgrounds;
					LayoutInfo layout2 = paper.layouts;
					String URL = LayoutLoadTaskToken.resolveUrl(context, sBuilder3,
							"https://app100.service.example/",
							"/download/paper_fancy_s2/background/");
					StringBuilder oaURL = new StringBuilder();
					String layoutPath = LayoutLoadTaskToken.resolveUrl(context,
							oaURL, "https://app100.service.example/",
							"/download/paper_fancy_s2/layout/");

					String backgroundPath = StoragePaths.paperBackgroundDir;
					String oaLayoutPath = StoragePaths.paperLayoutDir;

					CoverUtils.clearDirectory(backgroundPath);
					CoverUtils.clearDirectory(oaLayoutPath);

					for (int i = 0; i < background2.groups.size(); i++) {
						for (int j = 0; j < background2.groups.get(i).items.size(); j++) {
							String backgroundItem1 = background2.groups.get(i).items.get(j).imageName;
							FileDownloader.download(backgroundPath,
									backgroundItem1, MathHelper.concat(URL, backgroundItem1));

							String backgroundItem2 = background2.groups.get(i).items.get(j).thumbName;
							FileDownloader.download(backgroundPath,
									backgroundItem2, MathHelper.concat(URL, backgroundItem2));

							String backgroundItem3 = background2.groups.get(i).items.get(j).fileName;
							FileDownloader.download(MathHelper.concat(URL, backgroundItem3),
									backgroundPath + backgroundItem3);
						}
					}

					for (int i = 0; i < layout2.groups.size(); i++) {
						for (int j = 0; j < layout2.groups.get(i).items.size(); j++) {
							String layoutItem1 = layout2.groups.get(i).items.get(j).imageName;
							FileDownloader.download(oaLayoutPath,
									layoutItem1, MathHelper.concat(layoutPath, layoutItem1));

							String layoutItem2 = layout2.groups.get(i).items.get(j).fileName;
							FileDownloader.download(MathHelper.concat(layoutPath, layoutItem2),
									oaLayoutPath + layoutItem2);
						}
					}
				}
				intent = new Intent(context, OutputMakeProductActivity.class);
				intent.putExtra("Output", book);

			}

			// The cart origin is set under three key spellings, so any editor reading one of them
			// sees it. Removing a spelling changes what the editor that reads that spelling
			// receives. These extras are added only when a branch produced an intent.
			if (intent != null) {
				intent.putExtra("fromcart", true);
				intent.putExtra("FromCart", true);
				intent.putExtra("From_Cart", true);
			}
			// The database is opened once for the whole load and closed here after the intent is
			// built.
			database.close();
			return null;

		}
    }
}
