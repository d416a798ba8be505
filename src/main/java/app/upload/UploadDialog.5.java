package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import callback.PreviewCallback;
import client.UploadClient;
import client.UploadClientImpl;
import app.config.UrlBuilder;
import photo.db.PhotoPackThemeDbAdapter;
import photo.db.UploadSession;
import app.aluminum.util.FileRegistry;
import app.aluminum.util.LayoutHelper;
import app.aluminum.util.MathHelper;
import image.ImageItem;
import listener.ProgressListener;
import mime.MediaTypes;
import app.book.model.BookData2;
import app.book.model.BookItem;
import app.book.model.CartItem2;
import app.book.model.PageItem;
import app.book.model.PrintSettings;
import app.book.model.UploadListener;
import multipart.MultipartRequest;
import net.HttpResponse2;
import net.ResponseContent;
import part.FilePart;
import part.StringPart;
import app.norvevex.SqlHelper;
import request.HttpRequest2;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import ui.ImageLoader;
import ui.ImageResult;

/**
 * Dialog tracking the upload of one cart item. The task raises progress as each stage succeeds.
 * response holds the last decoded server reply, and uploadMode and itemType record the stage
 * reached.
 */
public class UploadDialog extends Dialog {
    public float progress;
    public float maxProgress;
    public CartItem2 currentItem;
    public UploadListener settings;
    public ProgressBar progressBar;
    public boolean finished = false;
    public boolean failed = false;
    public String userId = "";
    public int count = 0;
    public int selectedIndex = -1;
    public String basketNo2 = "";
    public int itemType;
    public String errorMessage = "";
    public Handler uiHandler;
    public Context context;

    public String uploadMode = "";
    public String response = "";

    /**
     * Background upload task. Both upload methods return 2 only when the delegate image is
     * accepted. Every other outcome returns 1, cancellation included.
     */
    public class UploadTask extends AsyncTask {
        public boolean hasError = false;
        public String currentFile = "";
        public ProgressListener callback;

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
            BookData2 bookData = session.loadBookData(item.bookId);

            PhotoPackThemeDbAdapter dbAdapter = new PhotoPackThemeDbAdapter(
                    UploadDialog.this.context);
            dbAdapter.open();

            BookItem bookItem = dbAdapter.loadItem(bookData.id);
            String folderId = bookItem.folderId;
            // folderId and the other BookItem fields are read before this close. dbAdapter is not
            // queried again below.
            dbAdapter.database.close();

            // The folder key joins code, version and title with '^'. For example, code "A1",
            // version 3 and title "Trip" give "A1^3^Trip".
            String folderPath = bookItem.code + "^" + bookItem.version + "^" + bookItem.title;
            ImageLoader loader = new ImageLoader(UploadDialog.this.context, bookData.folder);
            ImageResult imageResult = loader.load(folderId, folderPath, UploadDialog.this.context);

            List<PageItem> pageList = new ArrayList<>();
            List<PageItem> imageItems = new ArrayList<>();

            // buildPageList also fills imageItems. The single-page previews read entries 0 and 1
            // of it, so those entries must exist whenever the matching page path is non-empty.
            pageList = ImageUtils.buildPageList(imageResult, bookItem, imageItems, UploadDialog.this.context);

            // With an empty first-page path no first-page preview is made, and fileIndex stays 0
            // for the next file.
            boolean hasImages = !imageResult.firstPage.path.equals("");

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
                    if (imageResult.firstPage.hasImage) {
                        // The first book image belongs to the first page only when hasImage is
                        // set. The batch loop shifts its image index by the same flag.
                        imageItem = bookData.images.get(0);
                    }
                    PageItem pageItem = imageItems.get(0);

                    Bitmap bitmap = ImageUtils.loadPageBitmap(UploadDialog.this.context, pageItem, imageItem, bookItem.code);
                    if (bitmap == null) {
                        session.connection.close();
                        resetUploadState();
                        return 1;
                    }

                    // The longest side is capped at 300 px. A 1200x800 bitmap is passed to
                    // scaleBitmap; a 300x200 one is written unchanged.
                    if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > 300) {
                        bitmap = FileDownloader.scaleBitmap(bitmap, 300);
                    }

                    FileDownloader.writeBitmap(bitmap, outputPath, Bitmap.CompressFormat.JPEG);

                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } catch (OutOfMemoryError e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                            UploadDialog.this.userId, item.basketNo, "OutOfMemoryError.", currentFile);
                    session.connection.close();
                    resetUploadState();
                    return 1;
                } catch (Exception e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                            UploadDialog.this.userId, item.basketNo, e.getMessage(), currentFile);
                    session.connection.close();
                    resetUploadState();
                    return 1;
                }

                // Upload first page
                StringBuilder urlBuilder = UrlBuilder.appendParam(androidx.appcompat.widget.e_2.e(UploadDialog.this.context,
                        "https://uploads.ixritra.example//api/upload.class.asp?mode=app_upload_preview_img",
                        "&server_no=").append(item.serverNo).toString(), "&book_type=");
                String apiUrl = MathHelper.concat(
                        SqlHelper.appendRecordInfo(item, UploadDialog.this.context, urlBuilder), bookType);

                UploadClient httpClient = FileDownloader.createHttpClient();
                HttpRequest2 httpRequest = new HttpRequest2(apiUrl);
                UploadRequest multipart = new UploadRequest(2, httpRequest, true,
                        new PreviewCallback(this, session));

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

                ResponseContent httpResponse = response.getResponse();
                if (httpResponse == null) {
                    session.connection.close();
                    resetUploadState();
                    return 1;
                } else {
                    // Replies are decoded as EUC-KR and count as success only when the JSON
                    // "result" is exactly "success".
                    String jsonResponse = FileDownloader.decodeString(httpResponse.getContent(), "euc-kr");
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
            if (!imageResult.secondPage.path.equals("")) {
                outputPath = String.format("%s%02d_preview.jpg", filePath, fileIndex);
                currentFile = outputPath;
                fileIndex++;

                try {
                    PageItem pageItem = imageItems.get(1);
                    // The second page is always rendered without a book image.
                    ImageItem imageItem = null;

                    Bitmap bitmap = ImageUtils.loadPageBitmap(UploadDialog.this.context, pageItem, imageItem, bookItem.code);
                    if (bitmap == null) {
                        session.connection.close();
                        resetUploadState();
                        return 1;
                    }

                    if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > 300) {
                        bitmap = FileDownloader.scaleBitmap(bitmap, 300);
                    }

                    FileDownloader.writeBitmap(bitmap, outputPath, Bitmap.CompressFormat.JPEG);

                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } catch (OutOfMemoryError e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                            UploadDialog.this.userId, item.basketNo, "OutOfMemoryError.", currentFile);
                    session.connection.close();
                    resetUploadState();
                    return 1;
                } catch (Exception e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                            UploadDialog.this.userId, item.basketNo, e.getMessage(), currentFile);
                    session.connection.close();
                    resetUploadState();
                    return 1;
                }

                // Upload second page
                StringBuilder urlBuilder = UrlBuilder.appendParam(androidx.appcompat.widget.e_2.e(UploadDialog.this.context,
                        "https://uploads.ixritra.example//api/upload.class.asp?mode=app_upload_preview_img",
                        "&server_no=").append(item.serverNo).toString(), "&book_type=");
                String apiUrl = MathHelper.concat(
                        SqlHelper.appendRecordInfo(item, UploadDialog.this.context, urlBuilder), bookType);

                UploadClient httpClient = FileDownloader.createHttpClient();
                HttpRequest2 httpRequest = new HttpRequest2(apiUrl);
                UploadRequest multipart = new UploadRequest(2, httpRequest, true,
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

                ResponseContent httpResponse = response.getResponse();
                if (httpResponse == null) {
                    session.connection.close();
                    resetUploadState();
                    return 1;
                } else {
                    String jsonResponse = FileDownloader.decodeString(httpResponse.getContent(), "euc-kr");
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
            StringBuilder urlBuilder = UrlBuilder.appendParam(androidx.appcompat.widget.e_2.e(UploadDialog.this.context,
                    "https://uploads.ixritra.example//api/upload.class.asp?mode=app_upload_preview_img",
                    "&server_no=").append(item.serverNo).toString(), "&book_type=");
            String apiUrl = MathHelper.concat(
                    SqlHelper.appendRecordInfo(item, UploadDialog.this.context, urlBuilder), bookType);

            UploadClient httpClient = FileDownloader.createHttpClient();
            HttpRequest2 httpRequest = new HttpRequest2(apiUrl);
            UploadRequest multipart = new UploadRequest(2, httpRequest, true,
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
                        if (imageResult.firstPage.hasImage) {
                            imageItem = bookData.images.get(i / 2 + 1);
                        } else {
                            imageItem = bookData.images.get(i / 2);
                        }

                        // Here currentFile holds the source image path, not the preview name. It
                        // changes only on even positions, so an error on an odd position reports
                        // the last image path.
                        currentFile = imageItem.path;

                        PageItem pageItem = pageList.get(i);
                        bitmap = ImageUtils.loadPageBitmap(UploadDialog.this.context, pageItem, imageItem, bookItem.code);
                    }

                    if (bitmap == null) {
                        session.connection.close();
                        resetUploadState();
                        return 1;
                    }

                    if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > 300) {
                        bitmap = FileDownloader.scaleBitmap(bitmap, 300);
                    }

                    FileDownloader.writeBitmap(bitmap, tempFile, Bitmap.CompressFormat.JPEG);

                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } catch (OutOfMemoryError e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                            UploadDialog.this.userId, item.basketNo, "OutOfMemoryError.", currentFile);
                    session.connection.close();
                    resetUploadState();
                    return 1;
                } catch (Exception e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                            UploadDialog.this.userId, item.basketNo, e.getMessage(), currentFile);
                    session.connection.close();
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

            ResponseContent httpResponse = response.getResponse();
            if (httpResponse == null) {
                session.connection.close();
                resetUploadState();
                return 1;
            } else {
                String jsonResponse = FileDownloader.decodeString(httpResponse.getContent(), "euc-kr");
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
                    urlBuilder = UrlBuilder.appendParam(androidx.appcompat.widget.e_2.e(UploadDialog.this.context,
                            "https://uploads.ixritra.example//api/upload.class.asp?mode=app_upload_delegate_img",
                            "&server_no=").append(item.serverNo).toString(), "&book_type=");
                    apiUrl = MathHelper.concat(
                            SqlHelper.appendRecordInfo(item, UploadDialog.this.context, urlBuilder), bookType);

                    httpClient = FileDownloader.createHttpClient();
                    httpRequest = new HttpRequest2(apiUrl);
                    multipart = new UploadRequest(2, httpRequest, true,
                            new LayoutHelper(this, session));

                    multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
                    multipart.addPart("basket_no", new StringPart(item.basketNo));

                    // The delegate file is resolved from bookId. It is always sent as JPEG under
                    // the fixed name "delegate_img.jpg".
                    File delegateFile = new File(String.format("%s",
                            ImageUtils.resolveDelegatePath(item.bookId)));
                    multipart.addPart("delegate", new FilePart(delegateFile, MediaTypes.JPEG, "delegate_img.jpg"));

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
                        jsonResponse = FileDownloader.decodeString(httpResponse.getContent(), "euc-kr");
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

            PrintSettings printSettings = session.loadPrintSettings(item.bookId);

            StringBuilder urlBuilder = UrlBuilder.appendParam(androidx.appcompat.widget.e_2.e(UploadDialog.this.context,
                    "https://uploads.ixritra.example//api/upload.class.asp?mode=app_upload_preview_img",
                    "&server_no=").append(item.serverNo).toString(), "&book_type=");
            String apiUrl = MathHelper.concat(
                    SqlHelper.appendRecordInfo(item, UploadDialog.this.context, urlBuilder), bookType);

            UploadClient httpClient = FileDownloader.createHttpClient();
            HttpRequest2 httpRequest = new HttpRequest2(apiUrl);
            UploadRequest multipart = new UploadRequest(2, httpRequest, true,
                    new LayoutHelper(this, session));
            multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
            multipart.addPart("basket_no", new StringPart(item.basketNo));

            int pageIndex = 0;
            while (pageIndex < printSettings.elements.size()) {
                // Numbering starts at 01 here, so the first element is written as
                // "…01_preview.jpg".
                String outputPath = String.format("%s%02d_preview.jpg", filePath, pageIndex + 1);
                currentFile = outputPath;

                ImageItem pageItem = printSettings.elements.get(pageIndex);
                try {
                    // Each element renders itself. A null bitmap stops the upload before any
                    // request is sent.
                    Bitmap bitmap = pageItem.toBitmap();
                    if (bitmap == null) {
                        session.connection.close();
                        resetUploadState();
                        return 1;
                    }

                    FileDownloader.writeBitmap(bitmap, outputPath, Bitmap.CompressFormat.JPEG);
                    bitmap.recycle();
                } catch (OutOfMemoryError e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                            UploadDialog.this.userId, item.basketNo, "OutOfMemoryError", currentFile);
                    session.connection.close();
                    resetUploadState();
                    return 1;
                } catch (Exception e) {
                    reportError(UploadDialog.this, item.type, "app_upload_preview_img",
                            UploadDialog.this.userId, item.basketNo, "saveBitmap2File Error.", currentFile);
                    session.connection.close();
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

            ResponseContent httpResponse = response.getResponse();
            if (httpResponse == null) {
                session.connection.close();
                resetUploadState();
                return 1;
            }

            String jsonResponse = FileDownloader.decodeString(httpResponse.getContent(), "euc-kr");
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
                urlBuilder = UrlBuilder.appendParam(androidx.appcompat.widget.e_2.e(UploadDialog.this.context,
                        "https://uploads.ixritra.example//api/upload.class.asp?mode=app_upload_delegate_img",
                        "&server_no=").append(item.serverNo).toString(), "&book_type=");
                apiUrl = MathHelper.concat(
                        SqlHelper.appendRecordInfo(item, UploadDialog.this.context, urlBuilder), bookType);

                httpClient = new UploadClientImpl();
                httpRequest = new HttpRequest2(apiUrl);
                multipart = new UploadRequest(2, httpRequest, true,
                        new LayoutHelper(this, session));

                multipart.addPart("user_id", new StringPart(UploadDialog.this.userId));
                multipart.addPart("basket_no", new StringPart(item.basketNo));

                File delegateFile = new File(String.format("%s",
                        ImageUtils.resolveDelegatePathAlt(item.bookId)));
                multipart.addPart("delegate", new FilePart(delegateFile, MediaTypes.JPEG, "delegate_img.jpg"));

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
                    jsonResponse = FileDownloader.decodeString(httpResponse.getContent(), "euc-kr");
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

    }
}
