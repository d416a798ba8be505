package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import androidx.appcompat.widget.e_2;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import action.ActionItem;
import album.BookInfo;
import app.aluminum.util.MathHelper;
import app.aluminum.util.UploadParts;
import app.aluminum.util.UploadProgressHandler;
import app.book.model.BookState;
import app.book.model.CartItem2;
import app.book.model.UploadListener;
import app.config.UrlBuilder;
import app.belrarel.FilePathHelper;
import app.belrarel.ProgressListener;
import app.norvevex.SqlHelper;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import image.ImageItem;
import photo.db.UploadSession;
import fenralix.app.namesticker.NameStickerItem;
import fenralix.app.output.BookPageModel;
import sticker.StickerText;

/**
 * UploadTask extends the raw AsyncTask type, so calls such as publishProgress are unchecked.
 */
@SuppressWarnings("unchecked")
public class UploadDialog extends Dialog {
    public String basketNo = "";
    public String errorMessage = "";
    public int count = 0;
    public boolean finished = false;
    public boolean failed = false;
    public String errorText = "";
    public Context context;
    /**
     * Sum of finished upload units, reported to the UI through publishProgress.
     */
    public float progress;
    public UploadListener settings;
    public String userId = "";
    public Handler mHandler;
    public CardUploader backgroundStore;
    public int selectedIndex = -1;
    public String uploadMode = "";
    public int itemType;
    public String response = "";
    public String basketNo2 = "";
    public CartItem2 currentItem;

    /**
     * Each upload method returns 1 when a step failed or stopped, 2 when every request succeeded,
     * and 3 when a cancel was seen in the sticker and output-page paths. Methods that send
     * previews do so first and build the delegate request only after the preview response reads
     * "success".
     */
    public class UploadTask extends AsyncTask {
        public String currentFile = "";
        public boolean hasError = false;
        public ProgressListener callback;

        public final int uploadImages(UploadSession model, CartItem2 item, String appVersionCode, String itemName) throws IOException, JSONException {
            BookState book = model.getBookState(item.bookId);

            StringBuilder param = UrlBuilder.newBuilder(e_2.e(context,
                    "https://app100.ixritra.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
                    .append(item.serverNo).toString(), "&book_type=");
            String url = MathHelper.concat(SqlHelper.appendRecordInfo(item, context, param), appVersionCode);
            lg.i_2 httpClient = new lg.i_2();
            final sf.h_2 request = new sf.h_2(url);

            UploadRequest multipartRequest = new UploadRequest(2, request, true, new UploadProgressHandler(this, model));
            multipartRequest.d("user_id", new ig.d_2(userId));
            multipartRequest.d("basket_no", new ig.d_2(item.basketNo));

            ImageItem bookPages = null;
            for (int j = 0; j < book.pages.size(); j++) {

                // Numbering starts at 1 here. With itemName "a" and 12 pages the files are
                // a01_preview.jpg to a12_preview.jpg, while the sticker and output-page paths
                // start at a00. currentFile keeps the last name, so error reports point at the
                // file in progress.
                currentFile = String.format("%s%02d_preview.jpg", itemName, j + 1);
                bookPages = book.pages.get(j);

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
                    reportError(UploadDialog.this, item.itemType, "app_upload_preview_img", userId, item.basketNo, "OutOfMemoryError.", currentFile);
                    model.database.close();
                    resetUploadState();
                    return 1;
                } catch (Exception e) {
                    reportError(UploadDialog.this, item.itemType, "app_upload_preview_img", userId, item.basketNo, "Exception Error.", currentFile);
                    model.database.close();
                    resetUploadState();
                    return 1;
                }

                UploadParts.addFile(new File(currentFile), multipartRequest, "preview");
            }

            // Every preview part is added above before the body is attached, so all pages go in
            // one request.
            request.B = multipartRequest;
            nf.r httpResponse2 = UploadDialog.this.executeRequest(httpClient, request);
            // In this method a cancel after sending returns 1, the same code as a failure, not 3.
            if (this.isCancelled()) {
                return 1;
            }

            nf.j_2 httpResponse = httpResponse2.b();
            if (httpResponse == null) {
                model.database.close();
                resetUploadState();
                return 1;
            } else {
                // The body is decoded as EUC-KR. Another charset would garble non-ASCII text in
                // the response and in the reports that quote it.
                response = FileDownloader.readString(httpResponse.i(), "euc-kr");
                JSONObject json = new JSONObject(response);
                // getString throws JSONException when "result" is missing, and that propagates out
                // of the method. Any value other than "success" counts as a failure.
                String result = json.getString("result");
                if (!result.equals("success")) {
                    reportError(UploadDialog.this, item.itemType, "app_upload_preview_img", userId, item.basketNo, response, currentFile);
                    resetUploadState();
                    return 1;
                }
            }

            // Progress adds one unit per page. A 10-page book adds 10 here and 1 more after the
            // delegate succeeds, 11 in all.
            progress = progress + book.pages.size();
            publishProgress(new Void[0]);

            // These fields record the delegate stage on the dialog before its request is built,
            // and the error reports below pass uploadMode.
            uploadMode = "app_upload_delegate_img";
            itemType = item.itemType;
            StringBuilder param2 = UrlBuilder.newBuilder(e_2.e(context,
                    "https://app100.ixritra.example//api/upload.class.asp?mode=app_upload_delegate_img", "&server_no=")
                    .append(item.serverNo).toString(), "&book_type=");
            url = MathHelper.concat(SqlHelper.appendRecordInfo(item, context, param2), appVersionCode);

            lg.g_2 httpClient2 = FileDownloader.createHttpClient();

            final sf.h_2 request2 = new sf.h_2(url);
            UploadRequest multipartRequest2 = new UploadRequest(2, request2, true, new UploadProgressHandler(this, model));
            multipartRequest2.d("user_id", new ig.d_2(userId));
            multipartRequest2.d("basket_no", new ig.d_2(item.basketNo));

            // The delegate file path comes from item.bookId, and the file is attached without
            // checking that it exists.
            File file = new File(String.format("%s", ImageUtils.getDelegatePath(item.bookId)));
            currentFile = String.format("%s", ImageUtils.getDelegatePath(item.bookId));

            multipartRequest2.d("delegate", new ig.c_2(file, gg.e_2.t, "delegate_img.jpg"));

            request2.B = multipartRequest2;

            httpResponse2 = UploadDialog.this.executeRequest(httpClient2, request2);
            if (this.isCancelled()) {
                return 1;
            }

            httpResponse = httpResponse2.b();
            // A null response is reported here and then falls through to resetUploadState and
            // return 1 below.
            if (httpResponse == null) {
                reportError(UploadDialog.this, item.itemType, uploadMode, userId,
                        item.basketNo, "원본파일을 찾을수 없습니다. 수정건을 눌러 재 편집후 이용 바랍니다.", "대표이미지 업로드에 실패하였습니다.");
            } else {
                response = FileDownloader.readString(httpResponse.i(), "euc-kr");
                JSONObject json = new JSONObject(response);
                String result = json.getString("result");
                if (result.equals("success")) {
                    progress = progress + 1;
                    publishProgress(new Void[0]);
                    return 2;
                } else {
                    reportError(UploadDialog.this, item.itemType, uploadMode, userId, item.basketNo, response, currentFile);
                }
            }

            resetUploadState();
            return 1;
        }

        public final int uploadPreviewAndDelegate(UploadSession model, CartItem2 item, String appVersionCode, String itemName) throws IOException, JSONException {
            // Only the first preview, itemName01_preview.jpg, is sent, and it is read from disk as
            // it is. This method does not render it, so the file must already exist at that path.
            String previewName = String.format("%s%02d_preview.jpg", itemName, 1);
            StringBuilder param = UrlBuilder.newBuilder(e_2.e(context,
                    "https://app100.ixritra.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
                    .append(item.serverNo).toString(), "&book_type=");
            String url = MathHelper.concat(SqlHelper.appendRecordInfo(item, context, param), appVersionCode);
            lg.g_2 httpClient = FileDownloader.createHttpClient();
            final sf.h_2 request = new sf.h_2(url);

            UploadRequest multipartRequest = new UploadRequest(2, request, true, new UploadProgressHandler(this, model));

            multipartRequest.d("user_id", new ig.d_2(userId));
            multipartRequest.d("basket_no", new ig.d_2(item.basketNo));

            File file = new File(previewName);
            UploadParts.addFile(file, multipartRequest, "preview");

            request.B = multipartRequest;

            nf.r httpResponse2 = UploadDialog.this.executeRequest(httpClient, request);
            if (this.isCancelled()) {
                return 1;
            }

            nf.j_2 httpResponse = httpResponse2.b();
            if (httpResponse == null) {
                model.database.close();
                resetUploadState();
                return 1;
            } else {
                response = FileDownloader.readString(httpResponse.i(), "euc-kr");
                JSONObject json = new JSONObject(response);
                String result = json.getString("result");
                if (!result.equals("success")) {
                    reportError(UploadDialog.this, item.itemType, "app_upload_preview_img", userId, item.basketNo, response, currentFile);
                    resetUploadState();
                    return 1;
                }
            }

            progress = progress + 1;
            publishProgress(new Void[0]);

            uploadMode = "app_upload_delegate_img";
            itemType = item.itemType;
            StringBuilder param3 = UrlBuilder.newBuilder(e_2.e(context,
                    "https://app100.ixritra.example//api/upload.class.asp?mode=app_upload_delegate_img", "&server_no=")
                    .append(item.serverNo).toString(), "&book_type=");
            url = MathHelper.concat(SqlHelper.appendRecordInfo(item, context, param3), appVersionCode);

            lg.g_2 httpClient2 = FileDownloader.createHttpClient();

            final sf.h_2 request2 = new sf.h_2(url);
            UploadRequest multipartRequest2 = new UploadRequest(2, request2, true, new UploadProgressHandler(this, model));
            multipartRequest2.d("user_id", new ig.d_2(userId));
            multipartRequest2.d("basket_no", new ig.d_2(item.basketNo));

            // The card delegate path is used here, built from item.bookId and attached without an
            // existence check.
            file = new File(String.format("%s", ImageUtils.getCardDelegatePath(item.bookId)));
            currentFile = String.format("%s", ImageUtils.getCardDelegatePath(item.bookId));

            multipartRequest2.d("delegate", new ig.c_2(file, gg.e_2.t, "delegate_img.jpg"));


            request2.B = multipartRequest2;

            httpResponse2 = UploadDialog.this.executeRequest(httpClient2, request2);
            if (this.isCancelled()) {
                return 1;
            }

            httpResponse = httpResponse2.b();
            if (httpResponse == null) {
                reportError(UploadDialog.this, item.itemType, uploadMode, userId,
                        item.basketNo, "원본파일을 찾을수 없습니다. 수정건을 눌러 재 편집후 이용 바랍니다.", "대표이미지 업로드에 실패하였습니다.");
            } else {
                response = FileDownloader.readString(httpResponse.i(), "euc-kr");
                JSONObject json = new JSONObject(response);
                String result = json.getString("result");
                if (result.equals("success")) {
                    progress = progress + 1;
                    publishProgress(new Void[0]);
                    return 2;
                } else {
                    reportError(UploadDialog.this, item.itemType, uploadMode, userId, item.basketNo, response, currentFile);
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
                lg.g_2 httpClient = FileDownloader.createHttpClient();
                sf.h_2 request = new sf.h_2(url);

                hg.i_2 multipartRequest = new UploadRequest(2, request, true, new UploadProgressHandler(this, model));
                multipartRequest.d("user_id", new ig.d_2(userId));
                multipartRequest.d("basket_no", new ig.d_2(item.basketNo));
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

                    String fileName = StoragePaths.stickerDir + dailyBook.fileName;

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
                    multipartRequest.d("preview", new ig.c_2(file));

                }

                request.B = multipartRequest;
                nf.r httpResponse2 = UploadDialog.this.executeRequest(httpClient, request);
                if (this.isCancelled()) {
                    return 3;
                }

                nf.j_2 httpResponse = httpResponse2.b();
                if (httpResponse == null) {
                    model.database.close();
                    resetUploadState();
                    return 1;
                } else {
                    response = FileDownloader.readString(httpResponse.i(), "euc-kr");
                    JSONObject json = new JSONObject(response);
                    String result = json.getString("result");
                    if (!result.equals("success")) {
                        reportError(UploadDialog.this, item.itemType, "app_upload_preview_img", userId, item.basketNo, response, currentFile);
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
                Bitmap bitmap = FileDownloader.loadScaledBitmap(String.format("%s%s.png", StoragePaths.stickerThumbDir, String.valueOf(book.id)), prop);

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
                    if (!uploadDelegate(item, appVersionCode, delegate))
                        return 1;

                    return 2;

                }

                return 2;
            } catch (Throwable exception) {
                // Throwing the result of rethrow lets the compiler see that the method never falls
                // through after the catch.
                throw rethrow(exception);
            }
        }

        public final int uploadDelegateOnly(UploadSession model, CartItem2 item, String appVersionCode) throws IOException, JSONException {
            BookInfo album = item.getBookInfo(model);

            FileDownloader.initialize(UploadDialog.this.getContext());

            String url = MathHelper.concat(UrlBuilder.newBuilder(
                    "https://app100.ixritra.example//api/upload.class.asp?mode=app_upload_delegate_img&server_no="
                            + item.serverNo, "&book_type=").append(ImageUtils.getBookTypeCode(album.bookType)).toString(), appVersionCode);
            lg.g_2 httpClient2 = FileDownloader.createHttpClient();

            final sf.h_2 httpRequest2 = new sf.h_2(url);

            hg.i_2 multipartRequest = new UploadRequest(2, httpRequest2, true, new UploadProgressHandler(this, model));
            multipartRequest.d("user_id", new ig.d_2(userId));
            multipartRequest.d("basket_no", new ig.d_2(item.basketNo));

            // The album delegate path comes from item.bookId and is attached without an existence
            // check.
            File file = new File(ImageUtils.getAlbumDelegatePath(item.bookId));

            multipartRequest.d("delegate", new ig.c_2(file, gg.e_2.t, "delegate_img.jpg"));

            httpRequest2.B = multipartRequest;

            nf.r httpResponse2 = UploadDialog.this.executeRequest(httpClient2, httpRequest2);
            if (this.isCancelled()) {
                return 1;
            }

            nf.j_2 httpResponse = httpResponse2.b();
            if (httpResponse == null) {
                reportError(UploadDialog.this, item.itemType, "app_upload_delegate_img", userId,
                        item.basketNo, "resEntity is null.", "delegate이미지 업로드에 실패했습니다.");
            } else {
                response = FileDownloader.readString(httpResponse.i(), "euc-kr");
                JSONObject json = new JSONObject(response);
                String result = json.getString("result");
                if (result.equals("success")) {
                    progress = progress + 1;
                    publishProgress(new Void[0]);
                    return 2;
                } else {
                    reportError(UploadDialog.this, item.itemType, "app_upload_delegate_img", userId, item.basketNo, response, "delegate이미지 업로드에 실패했습니다.");
                }
            }

            resetUploadState();
            return 1;
        }

        public final int uploadOutputPages(UploadSession model, CartItem2 item, String appVersionCode, String itemName) throws IOException, JSONException {
            ActionItem book = item.getActionItem(model);

            Vector<BookPageModel> x = book.getPages(context, false);

            String url = FilePathHelper.getPreviewUploadUrl(context, item, appVersionCode);

            lg.g_2 httpClient = FileDownloader.createHttpClient();
            sf.h_2 request = new sf.h_2(url);

            Bitmap bitmap = null;

            hg.i_2 multipartRequest = new UploadRequest(2, request, true, new UploadProgressHandler(this, model));
            multipartRequest.d("user_id", new ig.d_2(userId));
            multipartRequest.d("basket_no", new ig.d_2(item.basketNo));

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
                        bitmap = ImageUtils.renderCardBitmap(context, imageView, 1.0F);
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
                    reportError(UploadDialog.this, item.itemType, "app_upload_preview_img", userId, item.basketNo, "saveOutPutBitmap Error.", currentFile);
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
                multipartRequest.d("preview", new ig.c_2(file));
            }

            request.B = multipartRequest;

            nf.r httpResponse2 = UploadDialog.this.executeRequest(httpClient, request);
            if (this.isCancelled()) {
                return 3;
            }

            nf.j_2 httpResponse = httpResponse2.b();

            if (httpResponse == null) {
                model.database.close();
                resetUploadState();
                return 1;
            } else {
                response = FileDownloader.readString(httpResponse.i(), "euc-kr");
                JSONObject json = new JSONObject(response);
                String result = json.getString("result");
                if (!result.equals("success")) {
                    reportError(UploadDialog.this, item.itemType, "app_upload_preview_img", userId, item.basketNo, response, currentFile);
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
            bitmap = FileDownloader.loadScaledBitmap(String.format("%s%s.png", StoragePaths.outputThumbDir, String.valueOf(book.id)), prop);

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
                if (!uploadDelegate(item, appVersionCode, delegate))
                    return 1;

                return 2;

            }

            return 2;
        }
    }

}
