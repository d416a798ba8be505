package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.widget.ProgressBar;
import album.AlbumPhoto;
import album.DicaBookData;
import calendar.CalendarPhoto;
import calendar.CalendarProduct;
import canvas.AnimalBookInfo;
import clearcard.UploadPlan;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.ProductSelection;
import app.aluminum.util.ThumbnailLoader;
import photo.db.PhotoPackThemeDbAdapter;
import photo.db.UploadSession;
import frame.BookInfo;
import goods.ActionItem;
import imaging.ImageLoader;
import imaging.ImageResult;
import instagram.InstagramPhoto;
import largeprint.EnvelopeData;
import lettering.StickerText;
import app.config.LongStickerData;
import media.ImageItem;
import app.book.model.BookData;
import app.book.model.BookData2;
import app.book.model.BookItem;
import app.book.model.BookState;
import app.book.model.CartItem2;
import app.book.model.CaseInfo;
import app.book.model.CouponBook;
import app.book.model.HeightMapFiles;
import app.book.model.MediaFile;
import app.book.model.PageImage;
import app.book.model.PageItem;
import app.book.model.IxriTraLayout;
import app.book.model.PhotoItem;
import model.PreferenceStore;
import app.book.model.PrintSettings;
import app.book.model.ProductOption;
import app.book.model.TumblerLayout;
import app.ixritra.ui.IxriTraProject;
import photocard.PhotoCardSet;
import fenralix.app.fourcut.FourCutItem;
import fenralix.app.mivavex.MivaVexModel;
import fenralix.app.kidsgom.KidsGomItem;
import fenralix.app.mask.MaskInfo;
import fenralix.app.namesticker.NameStickerItem;
import fenralix.app.sticker.StickerItem2;
import util.CoverUtils;
import app.storage.FileUtils;
import app.storage.StoragePaths;
import woodframe.BasketInfo;
import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Dialog that carries the state of one upload run. Its fields are public so static helpers such as
 * processUploadItems can write the progress total and the error texts straight into the instance.
 */
public class UploadDialog extends Dialog {
    public int selectedIndex = -1;
    public ProgressBar progressBar;
    public boolean finished = false;
    public PreferenceStore settings;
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
    public LayoutUploader callback;
    public String errorText = "";
    public String basketNo = "";
    public int count = 0;
    public String logTag = "UploadDlg";

    public BackgroundUploader backgroundUploader;
    public CardUploader backgroundStore;
    public CartItem2 currentItem;
    public String bookInfo = "";
    public UploadTask uploadTask;

    public String response = "";
    public String uploadMode = "";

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
        for (int i = 0; i < uploadDialog.settings.cartItems.size(); i++) {
            // Every cart item adds a flat 4 steps before its product-specific share, including
            // product types that no branch below matches.
            uploadDialog.maxProgress += 3.0f;
            uploadDialog.maxProgress += 1.0f;
            CartItem2 item = uploadDialog.settings.cartItems.get(i);
            // These are set before any check, so after a false return currentItem, basketNo and
            // bookInfo name the cart item that failed.
            uploadDialog.currentItem = item;
            uploadDialog.basketNo = item.basketNo;
            uploadDialog.bookInfo = String.valueOf(item.id);
            int type = item.productType;
            // Type 0 has no product loader; it is handled by the media-file branch at the end.
            if (type != 0) {
                if (type == 12) {
                    IxriTraProject project = item.loadIxriTra(session);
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
                            uploadDialog.errorMessage = CoverUtils.ixriTraName(project.pageSpacing);
                            uploadDialog.errorMessage += " 포토북 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            return false;
                        }
                    }
                    // Every page needs both its background file and its layout file on disk. A
                    // missing one fails the item without closing the session, unlike the photo
                    // check above.
                    String pictureDir = StoragePaths.ixriTraBackgroundDir;
                    String layoutDir = StoragePaths.ixriTraLayoutDir;
                    for (int pageIndex = 0; pageIndex < project.pageList.size(); pageIndex++) {
                        String join = MathHelper.concat(pictureDir, project.pageList.get(pageIndex).backgroundFile);
                        if (!new File(join).exists()) {
                            uploadDialog.errorMessage = CoverUtils.ixriTraName(project.pageSpacing);
                            uploadDialog.errorMessage += " 포토북 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "배경 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                            return false;
                        }
                        String layoutFile = MathHelper.concat(layoutDir, project.pageList.get(pageIndex).layoutFile);
                        if (!new File(layoutFile).exists()) {
                            uploadDialog.errorMessage = CoverUtils.ixriTraName(project.pageSpacing);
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
                    for (CalendarPhoto image : product.photos) {
                        if (image == null || image.isValid()) {
                            validCount++;
                        } else {
                            session.database.close();
                            uploadDialog.errorMessage = product.title + " ";
                            uploadDialog.errorMessage = CoverUtils.calendarName(product.productCode);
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
                    for (int pageIndex = 0; pageIndex < product.pages.size(); pageIndex++) {
                        String join2 = MathHelper.concat(pictureDir, product.pages.get(pageIndex).backgroundFile);
                        if (!new File(join2).exists()) {
                            uploadDialog.errorMessage = CoverUtils.calendarName(product.productCode);
                            uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "배경 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                            return false;
                        }
                        String join3 = MathHelper.concat(layoutDir2, product.pages.get(pageIndex).layoutFile);
                        if (!new File(join3).exists()) {
                            uploadDialog.errorMessage = CoverUtils.calendarName(product.productCode);
                            uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "레이아웃 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                            return false;
                        }
                        String bgFileName = product.pages.get(pageIndex).gridFile;
                        if (!bgFileName.isEmpty()) {
                            String join4 = MathHelper.concat(layoutDir3, bgFileName);
                            if (!new File(join4).exists()) {
                                // The grid image is missing locally; it is taken from the server
                                String productCode = product.modelCode;
                                String url;
                                // Only model code "S8" takes the second grid folder. A null or any
                                // other code uses the first one.
                                if (productCode == null || !productCode.equals("S8")) {
                                    url = ThumbnailLoader.buildDownloadUrl(uploadDialog.context, new StringBuilder(), "https://downloads.example/", "download/2018_carlendar_s2/grid/", bgFileName);
                                } else {
                                    url = ThumbnailLoader.buildDownloadUrl(uploadDialog.context, new StringBuilder(), "https://downloads.example/", "download/calendar_s9/grid/", bgFileName);
                                }
                                // The download is started here and its outcome is not checked
                                // before the loop goes on.
                                android.support.v4.media.a_2.c(new StringBuilder(), layoutDir3, bgFileName, url);
                            }
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) product.photos.size();
                } else if (type == 10) {
                    DicaBookData dica = item.loadAlbum(session);
                    int validCount = 0;
                    // Null entries count as valid, as with the other book types.
                    for (AlbumPhoto image2 : dica.photos) {
                        if (image2 == null || image2.isValid()) {
                            validCount++;
                        } else {
                            session.database.close();
                            uploadDialog.errorMessage = CoverUtils.albumName(dica.productCode);
                            // The failure title depends on the product code: simple book, pro
                            // photo book, or the print photo book label for every other code. Each
                            // of the three checks repeats this choice.
                            if (CoverUtils.isSimpleBook(dica.productCode)) {
                                uploadDialog.errorMessage += " 심플북 업로드에 실패 하였습니다.";
                                uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            } else if (CoverUtils.isProIxriTra(dica.productCode)) {
                                uploadDialog.errorMessage += " 프로포토북 업로드에 실패 하였습니다.";
                                uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            } else {
                                uploadDialog.errorMessage += " 인화포토북 업로드에 실패 하였습니다.";
                                uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            }
                            return false;
                        }
                    }
                    String pictureDir = StoragePaths.albumBackgroundDir;
                    String layoutDir4 = StoragePaths.albumLayoutDir;
                    for (int pageIndex = 0; pageIndex < dica.pages.size(); pageIndex++) {
                        String join5 = MathHelper.concat(pictureDir, dica.pages.get(pageIndex).backgroundFile);
                        if (!new File(join5).exists()) {
                            uploadDialog.errorMessage = CoverUtils.albumName(dica.productCode);
                            if (CoverUtils.isSimpleBook(dica.productCode)) {
                                uploadDialog.errorMessage += " 심플북 업로드에 실패 하였습니다.";
                                uploadDialog.basketNo2 = "배경 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                            } else if (CoverUtils.isProIxriTra(dica.productCode)) {
                                uploadDialog.errorMessage += " 프로포토북 업로드에 실패 하였습니다.";
                                uploadDialog.basketNo2 = "배경 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                            } else {
                                uploadDialog.errorMessage += " 인화포토북 업로드에 실패 하였습니다.";
                                uploadDialog.basketNo2 = "배경 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                            }
                            return false;
                        }
                        String join6 = dica.pages.get(pageIndex).layoutFile;
                        if (!new File(MathHelper.concat(layoutDir4, join6)).exists()) {
                            uploadDialog.errorMessage = CoverUtils.albumName(dica.productCode);
                            if (CoverUtils.isSimpleBook(dica.productCode)) {
                                uploadDialog.errorMessage += " 심플북 업로드에 실패 하였습니다.";
                                uploadDialog.basketNo2 = "레이아웃 파일을 찾을 수 없습니다.\n수정을 눌러 재 편집후 이용 바랍니다.";
                            } else if (CoverUtils.isProIxriTra(dica.productCode)) {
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
                    uploadDialog.maxProgress += dica.photos.size();
                } else if (type == 18) {
                    ActionItem item2 = item.loadGoods(session);
                    int validCount = 0;
                    // The same photo rule applies to goods, stickers, clear cards, photo cards and
                    // long stickers: a null entry counts as valid, and a failure closes
                    // session.database.
                    for (AlbumPhoto image3 : item2.photos) {
                        if (image3 == null || image3.isValid()) {
                            validCount++;
                        } else {
                            session.database.close();
                            uploadDialog.errorMessage = CoverUtils.goodsTitle(item2.productCode);
                            uploadDialog.errorMessage += CoverUtils.goodsSubtitle(item2.productCode);
                            uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) item2.photos.size();
                } else if (type == 21) {
                    StickerItem2 sticker = item.loadSticker(session);
                    int validCount = 0;
                    for (AlbumPhoto image4 : sticker.photos) {
                        if (image4 == null || image4.isValid()) {
                            validCount++;
                        } else {
                            session.database.close();
                            uploadDialog.errorMessage = CoverUtils.stickerTitle(sticker.productCode);
                            uploadDialog.errorMessage += CoverUtils.stickerSubtitle(sticker.productCode);
                            uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "사진이 삭제된 상품이 있습니다.\n수정을 눌러 편집 내용을 확인해 주세요.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) sticker.photos.size();
                } else if (type == 25) {
                    UploadPlan mask = item.loadClearCard(session);
                    int validCount = 0;
                    for (AlbumPhoto image5 : mask.photos) {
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
                    uploadDialog.maxProgress += (float) mask.photos.size();
                } else if (type == 26) {
                    PhotoCardSet setVo = item.loadPhotoCard(session);
                    int validCount = 0;
                    for (AlbumPhoto image6 : setVo.photos) {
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
                    uploadDialog.maxProgress += (float) setVo.photos.size();
                } else if (type == 30) {
                    LongStickerData data = item.loadLongSticker(session);
                    int validCount = 0;
                    for (AlbumPhoto image7 : data.photos) {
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
                    uploadDialog.maxProgress += (float) data.photos.size();
                } else if (type == 27) {
                    NameStickerItem sticker2 = item.loadNameSticker(session);
                    int validCount = 0;
                    // Name stickers are checked by their text entries, not by photos. Here the
                    // failure path calls session.close() rather than closing the database field.
                    for (StickerText text : sticker2.texts) {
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
                    uploadDialog.maxProgress += (float) sticker2.texts.size();
                } else if (type == 11) {
                    // Kids books report a fixed "8x8" size in the failure title, whatever the
                    // product.
                    KidsGomItem gom = item.loadKidsBook(session);
                    int validCount = 0;
                    for (PhotoItem coverPage : gom.photos) {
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
                    uploadDialog.maxProgress += (float) gom.photos.size();
                } else if (type == 8) {
                    MivaVexModel instaBook = item.loadMivaVex(session);
                    int validCount = 0;
                    // From this branch on, entries are not null-checked before isValid() is
                    // called.
                    for (InstagramPhoto image8 : instaBook.photos) {
                        if (image8.isValid()) {
                            validCount++;
                        } else {
                            session.close();
                            uploadDialog.errorMessage = instaBook.title + " ";
                            uploadDialog.errorMessage += CoverUtils.mivaVexName(instaBook.productCode);
                            // Cover type "H" selects the first cover label; every other code
                            // selects the second.
                            if (CoverUtils.instagramCoverType(instaBook.productCode).equals("H")) {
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
                    uploadDialog.maxProgress += (float) instaBook.photos.size();
                } else if (type == 2) {
                    // A simple frame is validated as a whole, so it always adds a fixed 2 steps (6
                    // with the flat 4), whatever its photo count.
                    if (session.loadSimpleFrame(item.id).isValid()) {
                        uploadDialog.maxProgress += 1;
                        uploadDialog.maxProgress += 1;
                    } else {
                        HeightMapFiles files = item.getFrameFiles();
                        // frameStyle 0 selects the first label; any other value selects the
                        // mat-frame label.
                        uploadDialog.errorMessage = item.frameStyle == 0 ? "일반액자" : "매트액자";
                        uploadDialog.errorMessage += " " + files.sizeName + " " + files.title;
                        uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                        uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n액자를 삭제하시고 새롭게 편집해주십시오.";
                        return false;
                    }
                } else if (type == 13) {
                    // The frame branches from here down do not close the session on failure.
                    BookInfo book = session.loadFrame(item.id);
                    int validCount = 0;
                    for (ImageItem image9 : book.photos) {
                        if (image9.isValid()) {
                            validCount++;
                        } else {
                            uploadDialog.errorMessage = CoverUtils.frameName(book.productCode) + " " + book.title;
                            uploadDialog.errorMessage += " 업로드에 실패 하였습니다.";
                            uploadDialog.basketNo2 = "원본 파일을 찾을 수 없습니다.\n액자를 삭제하시고 새롭게 편집해주십시오.";
                            return false;
                        }
                    }
                    uploadDialog.maxProgress += validCount;
                    uploadDialog.maxProgress += 1.0f;
                    uploadDialog.maxProgress += (float) book.photos.size();
                } else if (type == 20) {
                    AnimalBookInfo book2 = session.loadCanvas(item.id);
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
                    ArrayList<PageImage> list = session.loadCydaVanPages(item.id);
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
                    PrintSettings two = session.loadPrintSettings(item.id);
                    int validCount = 0;
                    for (ImageItem image11 : two.photos) {
                        if (image11.isValid()) {
                            validCount++;
                        } else {
                            String label = "";
                            String detail;
                            int printType = two.printType;
                            // printType picks the product label and the size detail. A value
                            // outside 0 to 4 leaves both empty, so the title starts with just the
                            // separator.
                            if (printType == 0) {
                                detail = two.photoSize.code;
                                label = "증명사진인화";
                            } else if (printType == 1) {
                                detail = two.photoSize.getLabel();
                                label = "지갑사진인화";
                            } else if (printType == 2) {
                                int sizeOption = two.sizeOption;
                                // An unmatched sizeOption keeps the label empty, so the detail
                                // starts with "/".
                                if (sizeOption == 0) {
                                    label = "오리지널";
                                } else if (sizeOption == 1) {
                                    label = "미디엄";
                                } else if (sizeOption == 2) {
                                    label = "와이드";
                                }
                                detail = label + "/" + two.photoSize.getLabel();
                                label = "폴라로이드사진인화";
                            } else if (printType == 3) {
                                int sizeOption = two.sizeOption;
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
                                detail = label + "/" + two.photoSize.getLabel();
                                label = "정사각형사진인화";
                            } else if (printType == 4) {
                                String sizeName = "오리지널";
                                int sizeOption = two.sizeOption;
                                // sizeOption 0 gives mini, 1 keeps the original default, 2 gives
                                // large, and any other value an empty size name.
                                if (sizeOption == 0) {
                                    sizeName = "미니";
                                } else if (sizeOption != 1) {
                                    sizeName = sizeOption == 2 ? "라지" : "";
                                }
                                detail = sizeName + "/" + two.photoSize.getLabel();
                                // The frame is appended only when both the frame code and the
                                // colour are non-empty. On this path item.price is raised by the
                                // frame price before the method returns false.
                                if (!two.frameOption.getFrameCode().equals("") && !two.frameOption.getFrameColor().equals("")) {
                                    double price = item.price;
                                    item.price = (int) (two.frameOption.getFramePrice() + price);
                                    detail = detail + "/" + two.frameOption.getFrameName() + "액자";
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
                    BookState moguChup = session.loadMetalFrame(item.id);
                    int validCount = 0;
                    for (ImageItem image12 : moguChup.photos) {
                        if (image12.isValid()) {
                            validCount++;
                        } else {
                            uploadDialog.errorMessage = ImageHelper.joinStrings("메탈액자", " > ", moguChup.product.name);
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
                    BookData2 data2 = session.loadPhotoPack(item.id);
                    // The theme adapter is opened and closed around a single lookup, so it is
                    // always closed before the layout is loaded.
                    PhotoPackThemeDbAdapter dbAdapter = new PhotoPackThemeDbAdapter(uploadDialog.context);
                    dbAdapter.open();
                    BookItem item3 = dbAdapter.getTheme(data2.themeId);
                    dbAdapter.close();
                    // The theme key is code, size and name joined with "^".
                    String str2 = item3.themeCode + "^" + item3.themeSize + "^" + item3.themeName;
                    ImageResult result = new ImageLoader(uploadDialog.context, data2.title).load(item3.layoutInfo, str2, uploadDialog.context);
                    new ArrayList<>();
                    ArrayList<PageItem> album = new ArrayList<>();
                    CoverUtils.buildPhotoPackPages(result, item3, album, uploadDialog.context);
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
                    CouponBook book3 = session.loadMiniBanner(item.id);
                    int validCount = 0;
                    for (ImageItem image13 : book3.photos) {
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
                    uploadDialog.maxProgress += (float) book3.photos.size();
                } else if (type == 19) {
                    // The four-cut, mug, tumbler and photo-button loaders also take the context;
                    // the others read from the session alone.
                    FourCutItem item4 = session.loadFourCut(item.id, uploadDialog.context);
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
                    BookData data3 = session.loadMug(item.id, uploadDialog.context);
                    int validCount = 0;
                    for (ImageItem image15 : data3.photos) {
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
                    uploadDialog.maxProgress += (float) data3.photos.size();
                } else if (type == 22) {
                    TumblerLayout tumblerLayout = session.loadTumbler(item.id, uploadDialog.context);
                    int validCount = 0;
                    for (ImageItem image16 : tumblerLayout.photos) {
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
                    uploadDialog.maxProgress += (float) tumblerLayout.photos.size();
                } else if (type == 15) {
                    IxriTraLayout layout2 = session.loadPhotoButton(item.id, uploadDialog.context);
                    int validCount = 0;
                    for (ImageItem image17 : layout2.photos) {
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
                    uploadDialog.maxProgress += (float) layout2.photos.size();
                } else if (type == 23) {
                    EnvelopeData data4 = session.loadLargePrint(item.id);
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
                    ProductSelection selection = session.loadAluminumFrame(item.id);
                    int validCount = 0;
                    for (ImageItem image19 : selection.photos) {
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
                    uploadDialog.maxProgress += (float) selection.photos.size();
                } else if (type == 29) {
                    MaskInfo maskInfo = session.loadMask(item.id);
                    int validCount = 0;
                    for (ImageItem image20 : maskInfo.photos) {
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
                    uploadDialog.maxProgress += (float) maskInfo.photos.size();
                } else if (type == 28) {
                    BasketInfo basketInfo = session.loadWoodFrame(item.id);
                    int validCount = 0;
                    for (ImageItem image21 : basketInfo.photos) {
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
                    uploadDialog.maxProgress += (float) basketInfo.photos.size();
                }
            } else {
                // Plain photo prints: each media file must pass FileUtils.isValidFile, and the
                // item adds 2 steps per file. Three files give 6, or 10 with the flat 4.
                int j = 0;
                for (MediaFile mediaFile : item.mediaFiles) {
                    if (FileUtils.isValidFile(new File(mediaFile.path))) {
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
}
