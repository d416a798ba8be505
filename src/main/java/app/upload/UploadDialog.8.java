package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import app.aluminum.util.MathHelper;
import app.aluminum.util.ProductSelection;
import app.animalbook.AnimalBookInfo;
import app.book.model.CartItem2;
import app.book.model.PageImage;
import app.book.model.PhotoItem;
import app.book.model.ProductInfo;
import app.book.model.SingleImage;
import app.design.DesignData;
import app.image.ImageItem;
import app.log.DebugLog;
import app.net.UploadResponse;
import app.belrarel.PresignedInfo;
import app.belrarel.ProgressListener;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import app.storage.UrlBuilder;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import photo.db.DataSource;
import fenralix.app.mivavex.MivaVexModel;
import fenralix.app.kidsgom.KidsGomItem;

public class UploadDialog extends Dialog {

    /**
     * This is shared by all dialogs because it is static. It is passed as the first argument to
     * every presigned-URL request.
     */
    public static String          statusMessage = "";

    public UploadTask             uploadTask;
    public float                  progress;
    public UploadListener         uploadListener;
    public UploadObserver         uploadObserver;
    public UploadHost             uploadHost;
    public ProductInfo            productInfo;
    public boolean                finished      = false;
    public boolean                dismissed     = false;
    public String                 userId        = "";
    public int                    uploadCount   = 0;
    public String                 cartId        = "";
    public String                 cartName      = "";
    public String                 productCode   = "";
    public String                 productName   = "";
    public String                 logTag        = "UploadDlg";
    public String                 message       = "";
    public String                 response      = "";
    public Handler                handler;
    public Context                context;

    /**
     * Background upload task. The upload methods run on the worker thread and write the dialog's
     * response and progress fields. Return codes: 2 means all files were sent, 1 means stopped,
     * and in some methods 3 means cancelled right after a PUT.
     */
    public class UploadTask extends AsyncTask<Void, Void, Integer> {
        public String currentFile = "";
        public boolean isError = false;
        public ProgressListener callback;

        /**
         * Uploads each image of the animal book in order. It returns 2 when every image was sent,
         * or when the item has no animal book info. It returns 1 on cancel or on any failure,
         * after resetting the upload state. Progress grows by one for each uploaded image.
         */
        public final int uploadAnimalItems(DataSource dataSource, CartItem2 cartItem) throws IOException {
            AnimalBookInfo animalBookInfo = cartItem.getAnimalBookInfo(dataSource);
            int i = 0;
            if (animalBookInfo != null) {
                while (i < animalBookInfo.images.size()) {
                    if (this.isCancelled()) {
                        dataSource.db.close();
                        resetUploadState();
                        return 1;
                    }

                    ImageItem imageItem = animalBookInfo.images.get(i);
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
                    String caption = imageItem.name + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH);

                    PresignedInfo presignedInfo = UrlBuilder.getPresignedInfo(statusMessage, caption);
                    // This is set before the URL checks so every error report below names the
                    // storage key of this file.
                    currentFile = presignedInfo.fileKey;
                    if (presignedInfo.presignedUrl != null) {
                        String putUrl = MathHelper.resolveName(presignedInfo.presignedUrl.value);
                        DebugLog.i("doInBackground: +putUrl", putUrl, logTag);

                        if (putUrl == null || putUrl.isEmpty()) {
                            // The error detail is the response kept from the previous successful
                            // PUT. For the first file it is whatever the field held when the task
                            // started.
                            reportError(UploadDialog.this,cartItem.type, "UploadCartPresignedURL", userId, cartItem.productCode, UploadDialog.this.response, currentFile);
                            resetUploadState();

                            return 1;
                        }

                        // The PUT blocks until it finishes, so cancellation is checked again
                        // before the body is read.
                        UploadResponse putResponse = UrlBuilder.putFile(putUrl, file);
                        if (isCancelled()) {
                            return 1;
                        }
                        // The body is stored on the dialog, not locally, so later error reports
                        // and other code can read the last server reply. An empty body counts as a
                        // failed PUT.
                        UploadDialog.this.response = UrlBuilder.readBody(putResponse);

                        if (response.isEmpty()) {
                            reportError(UploadDialog.this, cartItem.type, "app_upload_source2", userId, cartItem.productCode, "Upload PUT Fail", currentFile);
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
                        reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.productCode, "/Storage/UploadCartPresignedURL.", currentFile);
                        dataSource.db.close();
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
        public final int uploadAttachments(DataSource dataSource, CartItem2 cartItem) throws IOException {
            DesignData designData = cartItem.getDesignData(dataSource);
            int i = 0;
            if (designData != null) {
                while (i < designData.images.size()) {
                    if (this.isCancelled()) {
                        dataSource.db.close();
                        resetUploadState();
                        return 1;
                    }

                    ImageItem imageItem = designData.images.get(i);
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

                    String caption = imageItem.name + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH);

                    PresignedInfo presignedInfo = UrlBuilder.getPresignedInfo(statusMessage, caption);
                    currentFile = presignedInfo.fileKey;
                    if (presignedInfo.presignedUrl != null) {
                        String putUrl = MathHelper.resolveName(presignedInfo.presignedUrl.value);
                        DebugLog.i("doInBackground: +putUrl", putUrl, logTag);

                        if (putUrl == null || putUrl.isEmpty()) {
                            reportError(UploadDialog.this,cartItem.type, "UploadCartPresignedURL", userId, cartItem.productCode, UploadDialog.this.response, currentFile);
                            resetUploadState();

                            return 1;
                        }

                        UploadResponse putResponse = UrlBuilder.putFile(putUrl, file);
                        if (isCancelled()) {
                            // A cancel seen after this PUT returns 3 without resetting state or
                            // reading the body.
                            return 3;
                        }
                        UploadDialog.this.response = UrlBuilder.readBody(putResponse);

                        if (response.isEmpty()) {
                            reportError(UploadDialog.this, cartItem.type, "app_upload_source2", userId, cartItem.productCode, "Upload PUT Fail", currentFile);
                            resetUploadState();

                            return 1;
                        }
                        progress += 1;
                        publishProgress();

                        ++i;
                    } else {
                        reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.productCode, "/Storage/UploadCartPresignedURL.", currentFile);
                        dataSource.db.close();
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
        public final int uploadPhotoList(DataSource dataSource, CartItem2 cartItem) throws IOException {
            ProductSelection productSelection = cartItem.getProductSelection(dataSource);
            int i = 0;
            if (productSelection != null) {
                while (i < productSelection.pageImages.size()) {
                    if (this.isCancelled()) {
                        dataSource.db.close();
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

                    String caption = imageItem.name + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH);

                    PresignedInfo presignedInfo = UrlBuilder.getPresignedInfo(statusMessage, caption);
                    currentFile = presignedInfo.fileKey;
                    if (presignedInfo.presignedUrl != null) {
                        String putUrl = MathHelper.resolveName(presignedInfo.presignedUrl.value);
                        DebugLog.i("doInBackground: +putUrl", putUrl, logTag);

                        if (putUrl == null || putUrl.isEmpty()) {
                            reportError(UploadDialog.this,cartItem.type, "UploadCartPresignedURL", userId, cartItem.productCode, UploadDialog.this.response, currentFile);
                            resetUploadState();

                            return 1;
                        }

                        UploadResponse putResponse = UrlBuilder.putFile(putUrl, file);
                        if (isCancelled()) {
                            return 1;
                        }
                        UploadDialog.this.response = UrlBuilder.readBody(putResponse);

                        if (response.isEmpty()) {
                            reportError(UploadDialog.this, cartItem.type, "app_upload_source2", userId, cartItem.productCode, "Upload PUT Fail", currentFile);
                            resetUploadState();

                            return 1;
                        }
                        progress += 1;
                        publishProgress();

                        ++i;
                    } else {
                        reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.productCode, "/Storage/UploadCartPresignedURL.", currentFile);
                        dataSource.db.close();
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
        public final int uploadInstagramItems(DataSource dataSource, CartItem2 cartItem)  throws IOException {
            MivaVexModel mivaVexModel = cartItem.getMivaVexModel(dataSource);

            int i = 0;
            while (i < mivaVexModel.pageItems.size()) {
                if (this.isCancelled()) {
                    dataSource.db.close();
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

                PresignedInfo presignedInfo = UrlBuilder.getPresignedInfo(statusMessage, caption);
                currentFile = presignedInfo.fileKey;
                if (presignedInfo.presignedUrl != null) {
                    String putUrl = MathHelper.resolveName(presignedInfo.presignedUrl.value);
                    DebugLog.i("doInBackground: +putUrl", putUrl, logTag);

                    if (putUrl == null || putUrl.isEmpty()) {
                        reportError(UploadDialog.this,cartItem.type, "UploadCartPresignedURL", userId, cartItem.productCode, UploadDialog.this.response, currentFile);
                        resetUploadState();

                        return 1;
                    }

                    UploadResponse putResponse = UrlBuilder.putFile(putUrl, file);
                    if (isCancelled()) {
                        // A cancel seen after the PUT returns 3 and leaves the body unread.
                        return 3;
                    }
                    UploadDialog.this.response = UrlBuilder.readBody(putResponse);

                    if (response.isEmpty()) {
                        reportError(UploadDialog.this, cartItem.type, "app_upload_source2", userId, cartItem.productCode, "Upload PUT Fail", currentFile);
                        resetUploadState();

                        return 1;
                    }
                    progress += 1;
                    publishProgress();

                    ++i;
                } else {
                    reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.productCode, "/Storage/UploadCartPresignedURL.", currentFile);
                    dataSource.db.close();
                    resetUploadState();

                    return 1;
                }
            }

            return 2;
        }

        /**
         * Same flow, for the kid photos. The caption is built from the photo note.
         */
        public final int uploadKidsItems(DataSource dataSource, CartItem2 cartItem) throws IOException {
            KidsGomItem kidsGomItem = cartItem.getKidsGomItem(dataSource);

            int i = 0;
            while (i < kidsGomItem.photos.size()) {
                if (this.isCancelled()) {
                    dataSource.db.close();
                    resetUploadState();

                    return 1;
                }

                PhotoItem photoItem = kidsGomItem.photos.get(i);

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

                PresignedInfo presignedInfo = UrlBuilder.getPresignedInfo(statusMessage, caption);
                currentFile = presignedInfo.fileKey;
                if (presignedInfo.presignedUrl != null) {
                    String putUrl = MathHelper.resolveName(presignedInfo.presignedUrl.value);
                    DebugLog.i("doInBackground: +putUrl", putUrl, logTag);

                    if (putUrl == null || putUrl.isEmpty()) {
                        reportError(UploadDialog.this,cartItem.type, "UploadCartPresignedURL", userId, cartItem.productCode, UploadDialog.this.response, currentFile);
                        resetUploadState();

                        return 1;
                    }
                    UploadResponse putResponse = UrlBuilder.putFile(putUrl, file);
                    if (isCancelled()) {
                        // This returns 3 on a cancel after the PUT, matching uploadInstagramItems.
                        return 3;
                    }
                    UploadDialog.this.response = UrlBuilder.readBody(putResponse);

                    if (response.isEmpty()) {
                        reportError(UploadDialog.this, cartItem.type, "app_upload_source2", userId, cartItem.productCode, "Upload PUT Fail", currentFile);
                        resetUploadState();

                        return 1;
                    }
                    progress += 1;
                    publishProgress();

                    ++i;
                } else {
                    reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.productCode, "/Storage/UploadCartPresignedURL.", currentFile);
                    dataSource.db.close();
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
        public final int uploadIndexedFiles(DataSource dataSource, CartItem2 cartItem)  throws IOException {
            int index = 0;
            for (PageImage pageImage : dataSource.getPageImages(cartItem.id)) {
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

                PresignedInfo presignedInfo = UrlBuilder.getPresignedInfo(statusMessage, caption);
                currentFile = presignedInfo.fileKey;
                if (presignedInfo.presignedUrl != null) {
                    String putUrl = MathHelper.resolveName(presignedInfo.presignedUrl.value);
                    DebugLog.i("doInBackground: +putUrl", putUrl, logTag);

                    if (putUrl == null || putUrl.isEmpty()) {
                        reportError(UploadDialog.this,cartItem.type, "UploadCartPresignedURL", userId, cartItem.productCode, UploadDialog.this.response, currentFile);
                        resetUploadState();

                        return 1;
                    }
                    UploadResponse putResponse = UrlBuilder.putFile(putUrl, file);
                    if (isCancelled()) {
                        return 1;
                    }
                    UploadDialog.this.response = UrlBuilder.readBody(putResponse);

                    if (response.isEmpty()) {
                        reportError(UploadDialog.this, cartItem.type, "app_uepload_source2", userId, cartItem.productCode, "Upload PUT Fail", currentFile);
                        resetUploadState();

                        return 1;
                    }
                    progress += 1;
                    publishProgress();
                } else {
                    reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.productCode, "/Storage/UploadCartPresignedURL.", currentFile);
                    dataSource.db.close();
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
        public final int uploadSingleFile(DataSource dataSource, CartItem2 cartItem) throws IOException {
            if (cartItem.getUploadedFile() == null) {
                SingleImage imageItem = dataSource.getSingleImage(cartItem.id);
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

                PresignedInfo presignedInfo = UrlBuilder.getPresignedInfo(statusMessage, caption);
                currentFile = presignedInfo.fileKey;
                if (presignedInfo.presignedUrl != null) {
                    String putUrl = MathHelper.resolveName(presignedInfo.presignedUrl.value);
                    DebugLog.i("doInBackground: +putUrl", putUrl, logTag);

                    if (putUrl == null || putUrl.isEmpty()) {
                        reportError(UploadDialog.this,cartItem.type, "UploadCartPresignedURL", userId, cartItem.productCode, UploadDialog.this.response, currentFile);
                        resetUploadState();

                        return 1;
                    }

                    UploadResponse putResponse = UrlBuilder.putFile(putUrl, file);
                    if (isCancelled()) {
                        return 1;
                    }
                    UploadDialog.this.response = UrlBuilder.readBody(putResponse);

                    if (response.isEmpty()) {
                        reportError(UploadDialog.this, cartItem.type, "app_upload_source2", userId, cartItem.productCode, "Upload PUT Fail", currentFile);
                        resetUploadState();

                        return 1;
                    }
                } else {
                    reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.productCode, "/Storage/UploadCartPresignedURL.", currentFile);
                    dataSource.db.close();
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
    }
}
