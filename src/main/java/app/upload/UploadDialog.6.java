package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import client.BasicWebClient;
import client.WebClient;
import content.MediaTypes;
import photo.db.UploadSession;
import errors.ServerException;
import app.aluminum.util.FileRegistry;
import app.aluminum.util.LayoutHelper;
import app.aluminum.util.MathHelper;
import http.PostRequest;
import mime.MultipartForm;
import app.book.model.CartItem2;
import app.book.model.CouponBook;
import app.book.model.UploadListener;
import net.HttpResponse;
import net.HttpResponse2;
import parts.FilePart;
import parts.StringPart;
import photo.ImageItem;
import plan.UploadPlan;
import app.belrarel.PresignedUrl;
import app.belrarel.ProgressListener;
import fenralix.app.transparentphotocard.PageLayoutParser;
import app.norvevex.SqlHelper;
import text.UrlBuilder;
import transfer.PutResponse;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import util.PresignHelper;
import app.storage.StoragePaths;

/**
 * Dialog that holds the state of an upload run: progress, the last server response and error
 * details. The inner UploadTask mutates these fields while it runs.
 */
public class UploadDialog extends Dialog {
    public static String statusMessage = "";
    public CartItem2 currentItem;
    public float progress;
    public int itemType;
    public UploadListener settings;
    public boolean finished = false;
    public boolean failed = false;
    public String userId = "";
    public int selectedIndex = -1;
    public String basketNo2 = "";
    public String errorMessage = "";
    public String basketNo = "";
    public String errorText = "";
    public String bookInfo = "";
    public String uploadMode = "";
    public String response = "";
    public Handler handler;
    public Context context;

    /**
     * Runs the uploads off the main thread and writes progress, response and error state back into
     * the enclosing dialog. The upload methods return 2 when the previews were accepted and 1
     * otherwise. Only uploadPreviewImages reports cancellation separately, with 3.
     */
    public class UploadTask extends AsyncTask {
        public String currentFile = "";
        public boolean hasError = false;
        public ProgressListener callback;

        // Renders every page of the plan as preview images, uploads them in one request, then uploads the delegate image.
        public final int uploadPreviewImages(UploadSession uploadSession, CartItem2 cartItem, String bookType, String previewDir) throws IOException, JSONException {
            UploadPlan uploadPlan = cartItem.getPlan(uploadSession);
            Vector<PageLayoutParser> pageLayoutList = uploadPlan.getPages(UploadDialog.this.context);
            StringBuilder urlBuilder = UrlBuilder.start(androidx.appcompat.widget.e_2.e(UploadDialog.this.context,
                    "https://app100.pelredor.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
                    .append(cartItem.serverNo).toString(), "&book_type=");
            String url = MathHelper.concat(SqlHelper.appendRecordInfo(cartItem, UploadDialog.this.context, urlBuilder), bookType);
            WebClient client = FileDownloader.createClient();
            PostRequest request = new PostRequest(url);
            MultipartForm form = new HttpRequest2(2, request, true, new LayoutHelper(this, uploadSession));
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
                                    stopUpload();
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
                    request.entity = form;
                    HttpResponse2 httpResponse2 = UploadDialog.this.execute(client, request);
                    if (isCancelled()) {
                        return 3;
                    }
                    HttpResponse responseBody = httpResponse2.getBody();
                    if (responseBody != null) {
                        // Responses are decoded as EUC-KR. The body must be JSON with a "result"
                        // field, or getString throws JSONException, which the method passes on.
                        UploadDialog.this.response = FileDownloader.readString(responseBody.getContent(), "euc-kr");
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
                            Bitmap bitmap = FileDownloader.loadBitmap(String.format("%s%s.png", StoragePaths.thumbnailDir, String.valueOf(uploadPlan.id)), 512);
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
            stopUpload();
            return 1;
        }

        // Uploads the first preview image, then the delegate image.
        public final int uploadFirstPreviewAndDelegate(UploadSession uploadSession, CartItem2 cartItem, String bookType, String previewDir) throws IOException, JSONException {
            // Only the first preview is sent, under the 1-based name 01_preview.jpg. The file has
            // to exist already, because this method does not render it.
            String previewImagePath = String.format("%s01_preview.jpg", previewDir);
            StringBuilder urlBuilder = UrlBuilder.start(androidx.appcompat.widget.e_2.e(UploadDialog.this.context,
                    "https://app100.pelredor.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
                    .append(cartItem.serverNo).toString(), "&book_type=");
            String url = MathHelper.concat(SqlHelper.appendRecordInfo(cartItem, UploadDialog.this.context, urlBuilder), bookType);
            WebClient client = FileDownloader.createClient();
            PostRequest request = new PostRequest(url);
            HttpRequest2 httpRequest2 = new HttpRequest2(2, request, true, new LayoutHelper(this, uploadSession));
            httpRequest2.addPart("user_id", new StringPart(UploadDialog.this.userId));
            httpRequest2.addPart("basket_no", new StringPart(cartItem.basketNo));
            FileRegistry.addFileEntry(new File(previewImagePath), httpRequest2, "preview");
            request.entity = httpRequest2;
            HttpResponse2 httpResponse2 = UploadDialog.this.execute(client, request);
            // Unlike uploadPreviewImages, cancellation here returns 1 rather than 3.
            if (isCancelled()) {
                return 1;
            }
            HttpResponse responseBody = httpResponse2.getBody();
            if (responseBody == null) {
                uploadSession.database.close();
                stopUpload();
                return 1;
            }
            UploadDialog.this.response = FileDownloader.readString(responseBody.getContent(), "euc-kr");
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
                StringBuilder delegateUrlBuilder = UrlBuilder.start(androidx.appcompat.widget.e_2.e(dialog.context,
                        "https://app100.pelredor.example//api/upload.class.asp?mode=app_upload_delegate_img", "&server_no=")
                        .append(cartItem.serverNo).toString(), "&book_type=");
                String delegateUrl = MathHelper.concat(SqlHelper.appendRecordInfo(cartItem, UploadDialog.this.context, delegateUrlBuilder), bookType);
                WebClient delegateClient = FileDownloader.createClient();
                PostRequest delegateRequest = new PostRequest(delegateUrl);
                MultipartForm delegateForm = new HttpRequest2(2, delegateRequest, true, new LayoutHelper(this, uploadSession));
                delegateForm.addPart("user_id", new StringPart(UploadDialog.this.userId));
                delegateForm.addPart("basket_no", new StringPart(cartItem.basketNo));
                File delegateFile = new File(String.format("%s", ImageUtils.delegateImagePath(cartItem.projectId)));
                currentFile = String.format("%s", ImageUtils.delegateImagePath(cartItem.projectId));
                // The delegate is always sent as JPEG under the fixed name delegate_img.jpg,
                // whatever the local file is called.
                delegateForm.addPart("delegate", new FilePart(delegateFile, MediaTypes.IMAGE_JPEG, "delegate_img.jpg"));
                delegateRequest.entity = delegateForm;
                HttpResponse2 delegateResponse = UploadDialog.this.execute(delegateClient, delegateRequest);
                if (isCancelled()) {
                    return 1;
                }
                HttpResponse delegateBody = delegateResponse.getBody();
                if (delegateBody == null) {
                    UploadDialog.reportError(dialog, cartItem.type, "app_upload_delegate_img", dialog.userId, cartItem.basketNo,
                            "\uc6d0\ubcf8\ud30c\uc77c\uc744 \ucc3e\uc744\uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \uc218\uc815\uac74\uc744 \ub20c\ub7ec \uc7ac \ud3b8\uc9d1\ud6c4 \uc774\uc6a9 \ubc14\ub78d\ub2c8\ub2e4.",
                            "\ub300\ud45c\uc774\ubbf8\uc9c0 \uc5c5\ub85c\ub4dc\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.");
                } else {
                    UploadDialog.this.response = FileDownloader.readString(delegateBody.getContent(), "euc-kr");
                    if (new JSONObject(UploadDialog.this.response).getString("result").equals("success")) {
                        UploadDialog.this.progress += 1.0F;
                        publishProgress(new Void[0]);
                        return 2;
                    }
                    UploadDialog.reportError(dialog, cartItem.type, "app_upload_delegate_img", dialog.userId, cartItem.basketNo, dialog.response, currentFile);
                }
            }
            stopUpload();
            return 1;
        }

        // Saves every page of the book as a JPEG preview, uploads them, then uploads the delegate image.
        public final int uploadAllPreviews(UploadSession uploadSession, CartItem2 cartItem, String bookType, String previewDir) throws IOException, JSONException {
            CouponBook couponBook = uploadSession.loadBook(cartItem.projectId);
            StringBuilder urlBuilder = UrlBuilder.start(androidx.appcompat.widget.e_2.e(UploadDialog.this.context,
                    "https://app100.pelredor.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
                    .append(cartItem.serverNo).toString(), "&book_type=");
            String url = MathHelper.concat(SqlHelper.appendRecordInfo(cartItem, UploadDialog.this.context, urlBuilder), bookType);
            // This path uses a BasicWebClient, while the others use FileDownloader.createClient().
            BasicWebClient client = new BasicWebClient();
            PostRequest request = new PostRequest(url);
            HttpRequest2 httpRequest2 = new HttpRequest2(2, request, true, new LayoutHelper(this, uploadSession));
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
                        Bitmap bitmap = pageCanvas.toBitmap();
                        // A page that yields no bitmap ends the upload without reportError. The
                        // database is closed first.
                        if (bitmap == null) {
                            uploadSession.database.close();
                            stopUpload();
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
                request.entity = httpRequest2;
                HttpResponse2 httpResponse2 = UploadDialog.this.execute(client, request);
                if (isCancelled()) {
                    return 1;
                }
                HttpResponse responseBody = httpResponse2.getBody();
                if (responseBody != null) {
                    UploadDialog.this.response = FileDownloader.readString(responseBody.getContent(), "euc-kr");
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
                        StringBuilder delegateUrlBuilder = UrlBuilder.start(androidx.appcompat.widget.e_2.e(dialog.context,
                                "https://app100.pelredor.example//api/upload.class.asp?mode=app_upload_delegate_img",
                                "&server_no=").append(cartItem.serverNo).toString(), "&book_type=");
                        String delegateUrl = MathHelper.concat(SqlHelper.appendRecordInfo(cartItem, UploadDialog.this.context, delegateUrlBuilder), bookType);
                        WebClient delegateClient = FileDownloader.createClient();
                        PostRequest delegateRequest = new PostRequest(delegateUrl);
                        MultipartForm delegateForm = new HttpRequest2(2, delegateRequest, true, new LayoutHelper(this, uploadSession));
                        delegateForm.addPart("user_id", new StringPart(UploadDialog.this.userId));
                        delegateForm.addPart("basket_no", new StringPart(cartItem.basketNo));
                        File file = new File(String.format("%s", ImageUtils.pageDelegateImagePath(cartItem.projectId)));
                        currentFile = String.format("%s", ImageUtils.pageDelegateImagePath(cartItem.projectId));
                        delegateForm.addPart("delegate", new FilePart(file, MediaTypes.IMAGE_JPEG, "delegate_img.jpg"));
                        delegateRequest.entity = delegateForm;
                        HttpResponse2 delegateResponse = UploadDialog.this.execute(delegateClient, delegateRequest);
                        if (isCancelled()) {
                            return 1;
                        }
                        HttpResponse delegateBody = delegateResponse.getBody();
                        if (delegateBody == null) {
                            UploadDialog dialog1 = UploadDialog.this;
                            UploadDialog.reportError(dialog1, cartItem.type, "app_upload_delegate_img", dialog1.userId, cartItem.basketNo,
                                    "\uc6d0\ubcf8\ud30c\uc77c\uc744 \ucc3e\uc744\uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \uc218\uc815\uac74\uc744 \ub20c\ub7ec \uc7ac \ud3b8\uc9d1\ud6c4 \uc774\uc6a9 \ubc14\ub78d\ub2c8\ub2e4.",
                                    "\ub300\ud45c\uc774\ubbf8\uc9c0 \uc5c5\ub85c\ub4dc\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.");
                        } else {
                            UploadDialog.this.response = FileDownloader.readString(delegateBody.getContent(), "euc-kr");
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
                    stopUpload();
                    return 1;
                }
                break;
            }
            uploadSession.database.close();
            stopUpload();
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
                        dialog.updatePhotoPath(sourcePath, photoItem.path);
                        bitmap.recycle();
                        localFile = new File(photoItem.path);
                    }
                }
                PresignedUrl presignedUrl = PresignHelper.presign(UploadDialog.statusMessage,
                        "pp_" + String.format("%04d.", Integer.valueOf(index)) + photoItem.getExtension().toLowerCase(Locale.ENGLISH)).url;
                if (presignedUrl != null) {
                    String s3Url = presignedUrl.result.getUrl().getValue().asString();
                    // A presign result without a usable URL yields null instead of an exception.
                    if (s3Url != null && !s3Url.isEmpty()) {
                        return dialog.executeUpload(PresignHelper.createPutRequest(s3Url, localFile));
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
    }
}
