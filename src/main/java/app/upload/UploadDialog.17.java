package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import cart.CartGroup;
import app.book.model.CartItem2;
import client.WebClient;
import app.config.LongStickerData;
import config.UrlBuilder;
import app.norvevex.SqlHelper;
import photo.db.UploadSession;
import app.belrarel.FilePathHelper;
import app.belrarel.ProgressListener;
import app.aluminum.util.FileRegistry;
import app.aluminum.util.LayoutHelper;
import app.aluminum.util.MathHelper;
import media.ImageItem;
import multipart.MultipartRequest;
import parts.FilePart;
import parts.StringPart;
import fenralix.app.mivavex.BookPage;
import fenralix.app.mivavex.MivaVexModel;
import fenralix.app.kidsgom.BookPageBuilder;
import fenralix.app.kidsgom.KidsGomItem;
import fenralix.app.longsticker.LongStickerPage;
import request.HttpRequest2;
import response.HttpResponse;
import response.HttpResponse2;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import storage.ResponseReader;
import app.storage.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog state shared by the upload task. UploadTask methods read and write these fields from its
 * background thread.
 */
public class UploadDialog extends Dialog {
    /**
     * Static, so every dialog instance shares the same value.
     */
    public static String storedResponse = "";
    public CartItem2 cartItem;
    public float progress;
    public float maxProgress;
    public CartGroup cartGroup;
    public boolean finished = false;
    public boolean failed = false;
    public String userId = "";
    public int count = 0;
    public int selectedIndex = -1;
    public String basketNo = "";
    public String basketNo2 = "";
    public String errorMessage = "";
    public String response = "";
    public Context context;

    // Upload results: 1 for fail, 2 for success, 3 for abort
    public class UploadTask extends AsyncTask<Void, Void, Integer> { //Result type is Integer
        public String currentFile = "";
        public boolean hasError = false;
        public ProgressListener callback;

        /**
         * Renders every Instagram book page to a local preview file and sends them all in one
         * multipart request. It then uploads a delegate image. A missing "result" key in the reply
         * throws JSONException to the caller.
         */
        public final int uploadInstaBook(UploadSession mSession, CartItem2 aItem, String aStoragePath, String aStorageFilePiece) throws IOException, JSONException {

            MivaVexModel instaItem = aItem.getInstaBook(mSession);
            Context context = UploadDialog.this.context;
            int instaStyle = instaItem.style;
            Vector pages = instaItem.buildPages(context, false, false);
            final String url = FilePathHelper.previewUploadUrl(context, aItem, aStoragePath);
            WebClient client = FileDownloader.createClient();
            HttpRequest2 request = new HttpRequest2(url);
            UploadRequestBody request_server = new UploadRequestBody(2, request, true, new LayoutHelper(this, mSession));

            request_server.addPart("user_id", new StringPart(userId));
            request_server.addPart("basket_no", new StringPart(aItem.basketNo));

            //Create preview image, numbered from 01
            int resume = 0;
            while (resume < pages.size()) {

                if (isCancelled()) {
                    mSession.db.close();
                    break;
                }

                final BookPage page = (BookPage) pages.get(resume);
                resume++;
                // The counter is incremented before formatting, so the first page is written as
                // "<piece>01_preview.jpg".
                currentFile = String.format("%s%02d_preview.jpg", aStorageFilePiece, resume);

                Bitmap bmp;
                boolean imageSaved;

                try {
                    // A cover page (pageType 1) whose cover is not enabled yields no bitmap. That
                    // counts as a failed save, so the method returns 1.
                    if (page.pageType == 1) {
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
                    reportError(UploadDialog.this, aItem.productCode, "app_upload_preview_img", userId, aItem.basketNo, errorMsg, currentFile);
                    mSession.db.close();
                    resetUploadState();
                    return 1;
                }

                // Checked after the file is written, so a cancel during rendering returns 3
                // instead of adding the file to the request.
                if (isCancelled()) {
                    mSession.db.close();
                    resetUploadState();
                    return 3;
                }

                // Files are only collected here. Nothing is sent until the request executes after
                // the loop.
                FileRegistry.addFileEntry(new File(currentFile), request_server, "preview");
            }

            request.entity = request_server;

            final HttpResponse2 response_server = executeRequest(client, request);

            if (isCancelled())
                return 1;

            final HttpResponse resp = response_server.getEntity();
            if (resp != null) {
                // The reply is decoded as EUC-KR and must be JSON whose "result" equals "success".
                response = FileDownloader.readString(resp.getContent(), "euc-kr");
                if (new JSONObject(response).getString("result").equals("success")) {
                    // Each page counts as one progress unit. The units are added only after the
                    // server accepts the batch.
                    progress += (float) pages.size();
                    publishProgress();
                } else {
                    String errorMsg = response;
                    reportError(UploadDialog.this, aItem.productCode, "app_upload_preview_img", userId, aItem.basketNo, errorMsg, currentFile);
                    resetUploadState();
                    return 1;
                }
            } else {
                mSession.db.close();
                resetUploadState();
                return 1;
            }

            if (isCancelled()) {
                mSession.db.close();
                return 3;
            }

            //////////////////////////// UPLOAD DELEGATE IMAGE ////////////////////////////////
            Bitmap bitmap = FileDownloader.loadBitmap(String.format("%s%s.png", StoragePaths.bookPrefixDir,
                    String.valueOf(instaItem.createdAt)), 512);
            // Prefers the stored image named after createdAt. If it is missing, the cover is
            // rendered from the first page.
            if (bitmap == null)
                bitmap = ImageUtils.renderInstaCover(context, instaItem, (BookPage) pages.get(0));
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
                mSession.db.close();
                return 3;
            }
            if (!saveDelegateImage(aItem, aStoragePath, imgFileTitlePng)) {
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
            Vector<BookPageBuilder> kidsPages = kidsItem.getPages(context);
            final String url;
            url = FilePathHelper.previewUploadUrl(context, item, serverSubpath);
            WebClient client = FileDownloader.createClient();
            HttpRequest2 request = new HttpRequest2(url);
            UploadRequestBody request_server = new UploadRequestBody(2, request, true, new LayoutHelper(this, uploadSession));

            request_server.addPart("user_id", new StringPart(userId));
            request_server.addPart("basket_no", new StringPart(item.basketNo));

            //Create preview image, numbered from 01
            int resume = 0;
            while (resume < kidsPages.size()) {

                if (isCancelled()) {
                    uploadSession.db.close();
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
                    reportError(UploadDialog.this, item.productCode, "app_upload_preview_img", userId, item.basketNo, errorMsg, currentFile);
                    uploadSession.db.close();
                    resetUploadState();
                    return 1;
                }

                if (isCancelled()) {
                    uploadSession.db.close();
                    resetUploadState();
                    return 3;
                }

                FileRegistry.addFileEntry(new File(currentFile), request_server, "preview");
            }

            request.entity = request_server;

            final HttpResponse2 response_server = executeRequest(client, request);

            if (isCancelled())
                return 3;

            final HttpResponse resp = response_server.getEntity();
            if (resp != null) {
                response = FileDownloader.readString(resp.getContent(), "euc-kr");
                if (new JSONObject(response).getString("result").equals("success")) {
                    progress += (float) kidsPages.size();
                    publishProgress();
                } else {
                    String errorMsg = response;
                    reportError(UploadDialog.this, item.productCode, "app_upload_preview_img", userId, item.basketNo, errorMsg, currentFile);
                    resetUploadState();
                    return 1;
                }
            } else {
                uploadSession.db.close();
                resetUploadState();
                return 1;
            }

            if (isCancelled()) {
                uploadSession.db.close();
                return 3;
            }

            //////////////////////////// UPLOAD DELEGATE IMAGE ////////////////////////////////
            Bitmap bitmap = FileDownloader.loadBitmap(String.format("%s%s.png", StoragePaths.bookPrefixDir,
                    String.valueOf(kidsItem.id)), 512);
            if (bitmap == null)
                bitmap = ImageUtils.renderKidsCover(context, kidsItem, kidsPages.get(0), 2.0f);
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
                    uploadSession.db.close();
                    return 3;
                }
                if (!saveDelegateImage(item, serverSubpath, imgFileTitlePng)) {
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
            StringBuilder builder = UrlBuilder.append(androidx.appcompat.widget.e_2.e(context,
                    "https://app100.printshop.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
                    .append(item.serverNo).toString(), "&book_type=");
            // The server subpath is appended last, after the book type.
            url = MathHelper.concat(SqlHelper.appendBookType(item, context, builder), serverSubpath);
            WebClient client = FileDownloader.createClient();
            HttpRequest2 request = new HttpRequest2(url);
            MultipartRequest request_server = new UploadRequestBody(2, request, true, new LayoutHelper(this, uploadSession));

            request_server.addPart("user_id", new StringPart(userId));
            request_server.addPart("basket_no", new StringPart(item.basketNo));
            int resume = 0;
            for (int i = 0; i < bookPages.size(); i++) {

                final LongStickerPage page = bookPages.get(i);
                //Multiple face per card
                for (int j = 0; j < bookPages.get(i).faceCount; j++) {

                    if (isCancelled()) {
                        uploadSession.db.close();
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
                        reportError(UploadDialog.this, item.productCode, "app_upload_preview_img", userId, item.basketNo, errorMsg, currentFile);
                        uploadSession.db.close();
                        resetUploadState();
                        return 1;
                    }

                    if (isCancelled()) {
                        uploadSession.db.close();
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

            request.entity = request_server;

            final HttpResponse2 response_server = executeRequest(client, request);

            if (isCancelled())
                return 3;

            final HttpResponse resp = response_server.getEntity();
            if (resp != null) {
                response = FileDownloader.readString(resp.getContent(), "euc-kr");
                if (new JSONObject(response).getString("result").equals("success")) {
                    // No progress is added here, because the sticker units were already counted in
                    // the loop.
                    publishProgress();
                } else {
                    String errorMsg = response;
                    reportError(UploadDialog.this, item.productCode, "app_upload_preview_img", userId, item.basketNo, errorMsg, currentFile);
                    resetUploadState();
                    return 1;
                }
            } else {
                uploadSession.db.close();
                resetUploadState();
                return 1;
            }

            if (isCancelled()) {
                uploadSession.db.close();
                return 3;
            }

            //////////////////////////// UPLOAD DELEGATE IMAGE ////////////////////////////////
            //try to load the stored image
            Bitmap bitmap = FileDownloader.loadBitmap(String.format("%s%s.png", StoragePaths.longStickerPrefixDir,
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
                uploadSession.db.close();
                return 3;
            }
            if (!saveDelegateImage(item, serverSubpath, imgFileTitlePng))
                return 1;
            return 2;
        }

        public UploadTask(ProgressListener _cal) {
            callback = _cal;
        }

        /**
         * Uploads each source image of the photo cart in order, passing its zero-based position.
         * An empty response counts as failure and stops the loop, leaving the remaining images
         * unsent.
         */
        public final int uploadSource(UploadSession session, CartItem2 ixritra) throws IOException {
            int seq = 0;
            for (ImageItem csi : session.getPhotoCart(ixritra.cartId, context).sourceItems) {
                response = ResponseReader.read(loadPreviewImage(csi, ixritra, seq));
                if (response.isEmpty()) {
                    reportError(UploadDialog.this, ixritra.productCode, "app_upload_source", userId, ixritra.basketNo, "Upload PUT Fail", currentFile);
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
            for (ImageItem csi : session.getImageCart(ixritra.cartId, context).items) {
                response = ResponseReader.read(loadPreviewImage(csi, ixritra, seq));
                if (response.isEmpty()) {
                    reportError(UploadDialog.this, ixritra.productCode, "app_upload_source", userId, ixritra.basketNo, "Upload PUT Fail", currentFile);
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
            for (ImageItem grandItem : uploadSession.getMediaCart(item.cartId, context).items) {
                response = ResponseReader.read(loadPreviewImage(grandItem, item, resume));
                if (response.isEmpty()) {
                    reportError(UploadDialog.this, item.productCode, "app_upload_source", userId, item.basketNo, "Upload PUT Fail", currentFile);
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
            for (ImageItem csi : session.getResumeCart(ixritra.cartId).images) {
                // Skip files already uploaded in an earlier attempt
                if (resume < ixritra.uploadedCount) {
                    // Skipped images still advance progress, so the total reaches the image count.
                    progress++;
                    publishProgress();
                    resume++;
                    continue;
                }
                response = ResponseReader.read(loadPreviewImage(csi, ixritra, resume));
                if (response.isEmpty()) {
                    reportError(UploadDialog.this, ixritra.productCode, "app_upload_source", userId, ixritra.basketNo, "Upload PUT Fail", currentFile);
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
    }
}
