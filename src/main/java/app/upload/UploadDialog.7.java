package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import app.action.ActionItem;
import app.aluminum.util.MathHelper;
import app.book.info.BookInfo;
import app.book.model.CartItem2;
import app.book.model.MediaFile;
import app.book.model.PhotoItem;
import app.book.model.UploadListener;
import app.calendar.CalendarImage;
import app.calendar.CalendarProduct;
import app.config.UrlBuilder;
import app.dica.DicaBookData;
import app.dica.ImageItem;
import app.pages.PageImage;
import app.ixritra.ui.IxriTraProject;
import app.belrarel.PresignedInfo;
import app.belrarel.PresignedUrl;
import app.belrarel.ProgressListener;
import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StorageClient;
import app.storage.StoragePaths;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import logging.DebugLog;
import net.PutResponse;
import photo.db.UploadSession;
import fenralix.app.sticker.StickerItem2;

public class UploadDialog extends Dialog {
    public static String storagePrefix = "";
    public Context context;
    public LayoutUploader callback;
    public CartItem2 cartItem;
    public CardUploader backgroundStore;
    public UploadListener settings;
    public BackgroundUploader backgroundUploader;
    public boolean started = false;
    public boolean finished = false;
    public String userId = "";
    public int count = 0;
    public float progress;
    public float maxProgress;
    public int selectedIndex = -1;
    public Handler messageHandler;

    public int itemType;
    public String basketNo2 = "";
    public String errorMessage = "";
    public String basketNo = "";
    public String logTag = "UploadDlg";
    public String bookInfo = "";
    public String uploadMode = "";
    public UploadTask uploadTask;
    public String response = "";

    public class UploadTask extends AsyncTask<Void, Void, Void> {
        public ProgressListener callback;
        public boolean hasError = false;
        public String currentFile = "";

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
            String apiUrl = MathHelper.concat(androidx.appcompat.widget.e_2.e(context,
                    "https://app100.ixritra.example//api/upload.class.asp?mode=app_upload_source", "&server_no=")
                    .append(item.serverNo).toString(), urlCore);

            StringBuilder bookTypeUrl;
            String bookType;
            // The book type comes from a different place for each item type. Type 13 uses the code
            // from its BookInfo, types 35 and 36 use a field of the spec string, and every other
            // type asks the item itself.
            if (item.type == 13) {
                BookInfo bookInfo2 = item.getBookInfo(session);
                bookTypeUrl = UrlBuilder.appendParam(apiUrl, "&book_type=");
                bookType = ImageUtils.toBookCode(bookInfo2.code);
            } else if (item.type == 35 || item.type == 36) {
                // The "^" is escaped because String.split takes a regex. The spec must hold at
                // least four "^"-separated fields, or params[3] throws
                // ArrayIndexOutOfBoundsException.
                String[] params = item.spec.split("\\^");
                bookTypeUrl = UrlBuilder.appendParam(apiUrl, "&book_type=");
                bookType = params[3];
            } else {
                bookTypeUrl = UrlBuilder.appendParam(apiUrl, "&book_type=");
                bookType = item.getBookType(context);
            }
            bookTypeUrl.append(bookType);

            if (item.type == 0) {
                uploadMode = "app_upload_source2";
                itemType = item.type;

                FileDownloader.prepareDownload(context);

                item.getBookType(context);
                MediaFile imageFile = null;
                for (int i = 0; i < item.files.size(); i++) {
                    // A cancel seen at the top of the loop closes the session stream and resets
                    // state before returning 1. The files already sent stay recorded through
                    // resumeIndex.
                    if (isCancelled()) {
                        session.stream.close();
                        resetUploadState();
                        return 1;
                    }

                    // already uploaded in an earlier attempt
                    if (i < item.resumeIndex) {
                        // Skipped files still advance progress, so the bar counts every file and
                        // not only those sent in this attempt.
                        progress++;
                        publishProgress();
                        continue;
                    }
                    imageFile = item.files.get(i);
                    File source = new File(imageFile.filePath);
                    // currentFile is set before the existence check so the error report names the
                    // missing file. It is replaced by the storage key once a presigned URL is
                    // requested.
                    currentFile = imageFile.filePath;

                    if (!FileUtils.fileExists(source)) {
                        reportError(UploadDialog.this, item.type, "app_upload_source2", userId, item.basketNo,
                                android.support.v4.media.a_2.b("%s File is not exist.").append(imageFile.filePath).toString(),
                                currentFile);

                        session.stream.close();
                        resetUploadState();
                        return 1;
                    }

                    // HEIC/HEIF files are decoded and re-encoded as JPEG before upload. If
                    // decoding returns null, the original file is sent unchanged.
                    if (imageFile.getExtension().equalsIgnoreCase("heic") || imageFile.getExtension().equalsIgnoreCase("heif")) {
                        Bitmap decoded = FileDownloader.decodeSampled(imageFile.filePath, 4096);

                        if (decoded != null) {
                            String originalPath = imageFile.filePath;
                            String[] parts = originalPath.split("/");
                            String fname = parts[parts.length - 1];
                            // Only the last path segment is kept, so the JPEG lands in the shared
                            // heicCacheDir. Two sources with the same file name in different
                            // folders map to the same cache path.
                            fname = replaceHeicExtension(UploadDialog.this, fname);
                            String cachePath = String.format("%s/%s", StoragePaths.heicCacheDir, fname);
                            // The item's path is rewritten to the cached JPEG. Every later step of
                            // this attempt, and any later attempt, reads the converted file
                            // instead of the original.
                            imageFile.filePath = cachePath;

                            File file = new File(imageFile.filePath);
                            // Any earlier cached file with this name is removed so the bitmap is
                            // written into a fresh file.
                            if (file.exists())
                                file.delete();
                            FileDownloader.writeBitmap(decoded, imageFile.filePath, Bitmap.CompressFormat.JPEG);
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

                    PresignedInfo response3 = StorageClient.requestPresigned(storagePrefix, key);
                    currentFile = response3.key;
                    PresignedUrl url2 = response3.url;

                    // A null URL means no presigned target was issued for this key. The whole item
                    // stops here, and resumeIndex still points at this file.
                    if (url2 == null) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);

                        session.stream.close();
                        resetUploadState();
                        return 1;
                    }
                    String url3 = MathHelper.resolveName(url2.address);
                    if (url3 == null || url3.isEmpty()) {
                        // The report carries the body of the previous PUT held in the response
                        // field, or "" before the first successful PUT.
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, response, currentFile);

                        resetUploadState();
                        return 1;
                    }
                    PutResponse response4 = StorageClient.putFile(url3, source);
                    // A cancel seen after the PUT returns before the body is read. resumeIndex is
                    // not advanced, so this file is sent again on the next attempt.
                    if (isCancelled()) {
                        return 1;
                    }
                    response = StorageClient.readBody(response4);
                    // An empty body is treated as a failed PUT. Any non-empty body counts as
                    // success.
                    if (!response.isEmpty()) {
                        progress++;
                        publishProgress();

                        // resumeIndex is advanced and persisted after each confirmed file, so a
                        // later attempt resumes at the next index. It is only moved after success.
                        item.resumeIndex = i+1;
                        session.saveProgress(item);
                    } else {
                        reportError(UploadDialog.this, item.type, "app_upload_source2", userId, item.basketNo, "Upload PUT Fail", currentFile);

                        resetUploadState();
                        return 1;
                    }
                }
            } else if (item.type == 12) {
                IxriTraProject project = item.getIxriTra(session);
                // Cover pages follow the same loop as type 0 with resume support. The key is built
                // from the page's note instead of a sequence number.
                for (int i = 0; i < project.coverPages.size(); i++) {
                    if (isCancelled()) {
                        session.stream.close();
                        resetUploadState();
                        return 1;
                    }

                    // Same resume skip as for type 0: files below resumeIndex were sent in an
                    // earlier attempt.
                    if (i < item.resumeIndex) {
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
                        Bitmap decoded = FileDownloader.decodeSampled(item3.path, 4096);
                        if (decoded != null) {
                            String originalPath = item3.path;
                            String[] parts = originalPath.split("/");
                            String fname = parts[parts.length - 1];
                            fname = replaceHeicExtension(UploadDialog.this, fname);
                            String cachePath = String.format("%s/%s", StoragePaths.heicCacheDir, fname);
                            item3.path = cachePath;

                            File file = new File(item3.path);
                            if (file.exists())
                                file.delete();
                            FileDownloader.writeBitmap(decoded, item3.path, Bitmap.CompressFormat.JPEG);
                            copyExifAttributes(originalPath, item3.path);
                            decoded.recycle();

                            source = new File(item3.path);
                        }
                    }

                    // The note plus the lowercase extension forms the storage key. Two pages with
                    // the same note and extension would share a key.
                    PresignedInfo response3 = StorageClient.requestPresigned(storagePrefix, item3.note + "." + item3.getExtension().toLowerCase(Locale.ENGLISH));
                    currentFile = response3.key;
                    PresignedUrl url2 = response3.url;
                    if (url2 == null) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);

                        session.stream.close();
                        resetUploadState();
                        return 1;
                    }
                    String url3 = MathHelper.resolveName(url2.address);
                    DebugLog.i("doInBackground: +putUrl", url3, logTag);
                    if (url3 == null || url3.isEmpty()) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, response, currentFile);

                        resetUploadState();
                        return 1;
                    }

                    PutResponse response4 = StorageClient.putFile(url3, source);
                    // For this type the PUT response passes through rollbackCart before its body
                    // is checked.
                    response4 = rollbackCart(response4);
                    if (isCancelled()) {
                        return 1;
                    }
                    response = StorageClient.readBody(response4);
                    if (!response.isEmpty()) {
                        progress++;
                        publishProgress();

                        item.resumeIndex = i+1;
                        session.saveProgress(item);
                    } else {
                        reportError(UploadDialog.this, item.type, "app_upload_source2", userId, item.basketNo, "Upload PUT Fail", currentFile);

                        resetUploadState();
                        return 1;
                    }
                }
            } else if (item.type == 9) {
                CalendarProduct project = item.getCalendarProduct(session);
                // Calendar images use the same loop. The key is the image's index plus its
                // extension.
                for (int i = 0; i < project.items.size(); i++) {
                    if (isCancelled()) {
                        session.stream.close();
                        resetUploadState();
                        return 1;
                    }

                    if (i < item.resumeIndex) {
                        progress++;
                        publishProgress();
                        continue;
                    }
                    CalendarImage item3 = project.items.get(i);
                    if (item3 == null) {
                        progress++;
                        publishProgress();
                        continue;
                    }
                    File source = new File(item3.path);

                    if (item3.getExtension().equalsIgnoreCase("heic") || item3.getExtension().equalsIgnoreCase("heif")) {
                        Bitmap decoded = FileDownloader.decodeSampled(item3.path, 4096);
                        if (decoded != null) {
                            String originalPath = item3.path;
                            String[] parts = originalPath.split("/");
                            String fname = parts[parts.length - 1];
                            fname = replaceHeicExtension(UploadDialog.this, fname);
                            String cachePath = String.format("%s/%s", StoragePaths.heicCacheDir, fname);
                            item3.path = cachePath;

                            File file = new File(item3.path);
                            if (file.exists())
                                file.delete();
                            FileDownloader.writeBitmap(decoded, item3.path, Bitmap.CompressFormat.JPEG);
                            copyExifAttributes(originalPath, item3.path);
                            decoded.recycle();

                            source = new File(item3.path);
                        }
                    }

                    PresignedInfo response3 = StorageClient.requestPresigned(storagePrefix, item3.index + "." + item3.getExtension().toLowerCase(Locale.ENGLISH));
                    currentFile = response3.key;
                    PresignedUrl url2 = response3.url;
                    if (url2 == null) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);

                        session.stream.close();
                        resetUploadState();
                        return 1;
                    }
                    String url3 = MathHelper.resolveName(url2.address);
                    DebugLog.i("doInBackground: +putUrl", url3, logTag);
                    if (url3 == null || url3.isEmpty()) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, response, currentFile);

                        resetUploadState();
                        return 1;
                    }

                    PutResponse response4 = StorageClient.putFile(url3, source);
                    if (isCancelled()) {
                        return 1;
                    }
                    response = StorageClient.readBody(response4);
                    if (!response.isEmpty()) {
                        progress++;
                        publishProgress();

                        item.resumeIndex = i+1;
                        session.saveProgress(item);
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
                for (int i = 0; i < project.images.size(); i++) {
                    if (isCancelled()) {
                        session.stream.close();
                        resetUploadState();
                        return 1;
                    }

                    if (i < item.resumeIndex) {
                        progress++;
                        publishProgress();
                        continue;
                    }
                    ImageItem item3 = project.images.get(i);
                    if (item3 == null) {
                        progress++;
                        publishProgress();
                        continue;
                    }
                    File source = new File(item3.path);

                    if (item3.getExtension().equalsIgnoreCase("heic") || item3.getExtension().equalsIgnoreCase("heif")) {
                        Bitmap decoded = FileDownloader.decodeSampled(item3.path, 4096);
                        if (decoded != null) {
                            String originalPath = item3.path;
                            String[] parts = originalPath.split("/");
                            String fname = parts[parts.length - 1];
                            fname = replaceHeicExtension(UploadDialog.this, fname);
                            String cachePath = String.format("%s/%s", StoragePaths.heicCacheDir, fname);
                            item3.path = cachePath;

                            File file = new File(item3.path);
                            if (file.exists())
                                file.delete();
                            FileDownloader.writeBitmap(decoded, item3.path, Bitmap.CompressFormat.JPEG);
                            copyExifAttributes(originalPath, item3.path);
                            decoded.recycle();

                            source = new File(item3.path);
                        }
                    }

                    PresignedInfo response3 = StorageClient.requestPresigned(storagePrefix, item3.index + "." + item3.getExtension().toLowerCase(Locale.ENGLISH));
                    currentFile = response3.key;
                    PresignedUrl url2 = response3.url;
                    if (url2 == null) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);

                        session.stream.close();
                        resetUploadState();
                        return 1;
                    }
                    String url3 = MathHelper.resolveName(url2.address);
                    DebugLog.i("doInBackground: +putUrl", url3, logTag);
                    if (url3 == null || url3.isEmpty()) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, response, currentFile);

                        resetUploadState();
                        return 1;
                    }

                    PutResponse response4 = StorageClient.putFile(url3, source);
                    response4 = rollbackCart(response4);
                    if (isCancelled()) {
                        return 1;
                    }
                    response = StorageClient.readBody(response4);
                    if (!response.isEmpty()) {
                        progress++;
                        publishProgress();

                        item.resumeIndex = i+1;
                        session.saveProgress(item);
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
                for (int i = 0; i < action.items.size(); i++) {
                    if (isCancelled()) {
                        session.stream.close();
                        resetUploadState();
                        return 1;
                    }

                    ImageItem item3 = action.items.get(i);
                    if (item3 == null) {
                        progress++;
                        publishProgress();
                        continue;
                    }
                    File source = new File(item3.path);

                    if (item3.getExtension().equalsIgnoreCase("heic") || item3.getExtension().equalsIgnoreCase("heif")) {
                        Bitmap decoded = FileDownloader.decodeSampled(item3.path, 4096);
                        if (decoded != null) {
                            String originalPath = item3.path;
                            String[] parts = originalPath.split("/");
                            String fname = parts[parts.length - 1];
                            fname = replaceHeicExtension(UploadDialog.this, fname);
                            String cachePath = String.format("%s/%s", StoragePaths.heicCacheDir, fname);
                            item3.path = cachePath;

                            File file = new File(item3.path);
                            if (file.exists())
                                file.delete();
                            FileDownloader.writeBitmap(decoded, item3.path, Bitmap.CompressFormat.JPEG);
                            copyExifAttributes(originalPath, item3.path);
                            decoded.recycle();

                            source = new File(item3.path);
                        }
                    }

                    PresignedInfo response3 = StorageClient.requestPresigned(storagePrefix, item3.index + "." + item3.getExtension().toLowerCase(Locale.ENGLISH));
                    currentFile = response3.key;
                    PresignedUrl url2 = response3.url;
                    if (url2 == null) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);

                        session.stream.close();
                        resetUploadState();
                        return 1;
                    }
                    String url3 = MathHelper.resolveName(url2.address);
                    DebugLog.i("doInBackground: +putUrl", url3, logTag);
                    if (url3 == null || url3.isEmpty()) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, response, currentFile);

                        resetUploadState();
                        return 1;
                    }

                    PutResponse response4 = StorageClient.putFile(url3, source);
                    response4 = rollbackCart(response4);
                    if (isCancelled()) {
                        return 1;
                    }
                    response = StorageClient.readBody(response4);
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
                StickerItem2 sticker = item.getStickerItem2(session);
                // Stickers follow the type 18 loop: no resume skip, no progress saved, and the
                // response goes through rollbackCart.
                for (int i = 0; i < sticker.items.size(); i++) {
                    if (isCancelled()) {
                        session.stream.close();
                        resetUploadState();
                        return 1;
                    }

                    ImageItem item3 = sticker.items.get(i);
                    if (item3 == null) {
                        progress++;
                        publishProgress();
                        continue;
                    }
                    File source = new File(item3.path);

                    if (item3.getExtension().equalsIgnoreCase("heic") || item3.getExtension().equalsIgnoreCase("heif")) {
                        Bitmap decoded = FileDownloader.decodeSampled(item3.path, 4096);
                        if (decoded != null) {
                            String originalPath = item3.path;
                            String[] parts = originalPath.split("/");
                            String fname = parts[parts.length - 1];
                            fname = replaceHeicExtension(UploadDialog.this, fname);
                            String cachePath = String.format("%s/%s", StoragePaths.heicCacheDir, fname);
                            item3.path = cachePath;

                            File file = new File(item3.path);
                            if (file.exists())
                                file.delete();
                            FileDownloader.writeBitmap(decoded, item3.path, Bitmap.CompressFormat.JPEG);
                            copyExifAttributes(originalPath, item3.path);
                            decoded.recycle();

                            source = new File(item3.path);
                        }
                    }

                    PresignedInfo response3 = StorageClient.requestPresigned(storagePrefix, item3.index + "." + item3.getExtension().toLowerCase(Locale.ENGLISH));
                    currentFile = response3.key;
                    PresignedUrl url2 = response3.url;
                    if (url2 == null) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);

                        session.stream.close();
                        resetUploadState();
                        return 1;
                    }
                    String url3 = MathHelper.resolveName(url2.address);
                    DebugLog.i("doInBackground: +putUrl", url3, logTag);
                    if (url3 == null || url3.isEmpty()) {
                        reportError(UploadDialog.this, item.type, "UploadCartPresignedURL", userId, item.basketNo, response, currentFile);

                        resetUploadState();
                        return 1;
                    }

                    PutResponse response4 = StorageClient.putFile(url3, source);
                    response4 = rollbackCart(response4);
                    if (isCancelled()) {
                        return 1;
                    }
                    response = StorageClient.readBody(response4);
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
                int result = uploadSinglePageItems(session, item);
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
                int result = uploadExtras(session, item);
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
                for (PageImage pageItem : session.findPages(item.cartKey).items) {
                    response = StorageClient.readBody(convertAndUploadImage(pageItem, item, index));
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
                for (PageImage sourceItem : session.findSourceItems(item.cartKey).items) {
                    response = StorageClient.readBody(convertAndUploadImage(sourceItem, item, index));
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
                for (PageImage pageItem : session.findPhotos(item.cartKey).items) {
                    response = StorageClient.readBody(convertAndUploadImage(pageItem, item, index));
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
                int result = uploadSourceFiles(session, item);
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
            item.uploadState = 5;
            session.saveState(item);

            return 2;
        }
    }
}
