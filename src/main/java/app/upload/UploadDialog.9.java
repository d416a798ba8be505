package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import book.BookInfo;
import app.book.model.CartItem2;
import app.book.model.UploadListener;
import client.WebClient;
import photo.db.UploadSession;
import form.FormEntity;
import http.PutResponse;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Vector;
import logging.DebugLog;
import media.ImageItem;
import app.aluminum.util.MathHelper;
import net.UploadProgressListener;
import order.BookTypeQuery;
import org.json.JSONException;
import org.json.JSONObject;
import part.FilePart;
import part.TextPart;
import photo.PhotoFile;
import app.belrarel.PresignedInfo;
import app.belrarel.ProgressListener;
import fenralix.app.sticker.StickerItem;
import fenralix.app.sticker.StickerSet;
import reply.WebResponse;
import app.upload.UploadRequest;
import text.TextUtil;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import util.UrlBuilder;

// Dialog that uploads a cart item's files, preview images and delegate images to the order server.
public class UploadDialog extends Dialog
{
    /**
     * Counts finished steps, not bytes. Each basket number, upload start or uploaded file adds 1,
     * and a batch of sticker previews adds the batch size.
     */
    public float progress;
    public Context context;
    public UploadListener settings;
    public UploadTask uploadTask;
    public CartItem2 currentItem;
    public boolean finished = false;
    public boolean failed = false;
    public String userId = "";
    public int count = 0;
    public int selectedIndex = -1;
    public String basketNo2 = "";
    public String errorMessage = "";
    public String basketNo = "";
    public String errorText = "";
    public int itemType;
    public String logTag = "UploadDlg";
    /**
     * Static, so it is shared by every dialog instance. prepareUpload stores the basket number
     * here, and both file upload loops pass it when requesting a presigned URL, so it must be set
     * before they run.
     */
    public static String statusMessage = "";
    public String bookInfo = "";
    public String uploadMode = "";
    public String response = "";
    public Handler messageHandler;

    /**
     * The step methods return 1 when a step failed or was cancelled, 2 when it completed, and 3
     * when prepareUpload was cancelled between its two server calls.
     */
    public class UploadTask extends AsyncTask
    {
        public boolean hasError = false;
        public String currentFile = "";
        public ProgressListener callback;

        /**
         * Uploads each image of the item through its own presigned PUT URL. The list source
         * depends on the item type: 25 reads photos, 30 reads pages, and any other type reads
         * items. Returns 2 only if every entry was handled.
         */
        public final int uploadFiles(UploadSession session, CartItem2 cartItem)
                throws IOException {
            Vector<ImageItem> uploadImages;
            if (cartItem.type == 25) {
                uploadImages = cartItem.loadPhotos(session).items;
            } else if (cartItem.type == 30) {
                uploadImages = cartItem.loadPages(session).items;
            } else {
                uploadImages = cartItem.loadItems(session).items;
            }

            for (int i = 0; i < uploadImages.size(); i++) {
                if (isCancelled()) {
                    session.stream.close();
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
                    Bitmap temp = FileDownloader.loadScaledBitmap(uploadImage.path, 4096);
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
                        FileDownloader.writeBitmap(temp, uploadImage.path, Bitmap.CompressFormat.JPEG);
                        // Writing a Bitmap keeps no metadata, so EXIF is copied from the original
                        // file after the JPEG exists.
                        UploadDialog.this.copyExifAttributes(oldPath, uploadImage.path);
                        temp.recycle();
                        fileToUpload = new File(uploadImage.path);
                    }
                }

                // Locale.ENGLISH keeps lowercasing independent of the device locale; in a Turkish
                // locale, for example, "I" would lowercase to a dotless i.
                String userFileName = uploadImage.name + "." + uploadImage.getExtension().toLowerCase(Locale.ENGLISH);
                PresignedInfo presigned = UrlBuilder.requestPresigned(statusMessage, userFileName);
                // The presigned key is kept so that error reports name the file that failed.
                currentFile = presigned.key;
                if (presigned.upload == null) {
                    UploadDialog.reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);
                    session.stream.close();
                    resetUploadState();
                    return 1;
                }

                String tUrl = MathHelper.resolveName(presigned.upload.url);
                DebugLog.log("doInBackground: +putUrl", tUrl, logTag);

                if (tUrl == null || tUrl.isEmpty()) {
                    UploadDialog.reportError(UploadDialog.this, cartItem.type, "UploadCartPresignedURL", userId, cartItem.basketNo, response, currentFile);
                    resetUploadState();
                    return 1;
                }

                PutResponse putResp = UrlBuilder.putFile(tUrl, fileToUpload);

                // Cancellation is checked again after the PUT returns and before its body is read.
                if (isCancelled()) {
                    return 1;
                }
                response = UrlBuilder.readResponseBody(putResp);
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
            BookInfo bookInfo = cartItemLocal.loadBookInfo(session);
            if (bookInfo != null) {
                String tName;
                for (int i = 0; i < bookInfo.images.size(); i++) {
                    if (isCancelled()) {
                        session.stream.close();
                        resetUploadState();
                        return 1;
                    }

                    PhotoFile temp2 = bookInfo.images.get(i);
                    File tFile = new File(temp2.path);
                    // HEIC/HEIF images are converted to JPEG before upload.
                    if (temp2.getExtension().equalsIgnoreCase("heic") || temp2.getExtension().equalsIgnoreCase("heif")) {
                        Bitmap temp = FileDownloader.loadScaledBitmap(temp2.path, 4096);
                        if (temp != null) {
                            String oldPath = temp2.path;
                            String[] pathTokens = oldPath.split("/");
                            String oldName = pathTokens[pathTokens.length - 1];
                            String newName = UploadDialog.replaceHeicExtension(UploadDialog.this, oldName);

                            temp2.path = String.format("%s/%s", StoragePaths.heicExtension, newName);

                            File tempFile = new File(temp2.path);
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                            FileDownloader.writeBitmap(temp, temp2.path, Bitmap.CompressFormat.JPEG);
                            UploadDialog.this.copyExifAttributes(oldPath, temp2.path);
                            temp.recycle();
                            tFile = new File(temp2.path);
                        }
                    }

                    // The name is built after any HEIC rewrite of the path.
                    tName = temp2.name + "." + temp2.getExtension().toLowerCase(Locale.ENGLISH);
                    PresignedInfo presigned = UrlBuilder.requestPresigned(statusMessage, tName);
                    currentFile = presigned.key;
                    if (presigned.upload == null) {
                        UploadDialog.reportError(UploadDialog.this, cartItemLocal.type, "UploadCartPresignedURL", userId, cartItemLocal.basketNo, "/Storage/UploadCartPresignedURL.", currentFile);
                        session.stream.close();
                        resetUploadState();
                        return 1;
                    } else {
                        String tUrl = MathHelper.resolveName(presigned.upload.url);
                        DebugLog.log("doInBackground: +putUrl", tUrl, logTag);
                        if (tUrl == null || tUrl.isEmpty()) {
                            UploadDialog.reportError(UploadDialog.this, cartItemLocal.type, "UploadCartPresignedURL", userId, cartItemLocal.basketNo, response, currentFile);
                            resetUploadState();
                            return 1;
                        }
                        PutResponse putResp = UrlBuilder.putFile(tUrl, tFile);

                        if (isCancelled()) {
                            return 1;
                        }
                        response = UrlBuilder.readResponseBody(putResp);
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
                FileDownloader.prepareConnection(context);
                StringBuilder builder = TextUtil.concat("https://app100.printorder.example//api/order.no.class.asp?mode=app_basket_no",
                        "&book_type=");
                String bookType;
                // Book type source depends on the item type. Type 13 maps the product code from
                // the book info. Types 35 and 36 take the fourth '^'-separated field of
                // productInfo. Any other type asks the item itself.
                if (cartItem.type == 13) {
                    BookInfo info = cartItem.loadBookInfo(session);
                    bookType = ImageUtils.bookTypeCode(info.productCode);
                } else if (cartItem.type == 35 || cartItem.type == 36) {
                    // '^' is a regex metacharacter and must be escaped for split. For example,
                    // "a^B12^S3^77" gives book type "77". A productInfo value with fewer than four
                    // fields throws ArrayIndexOutOfBoundsException.
                    String[] parts = cartItem.productInfo.split("\\^");
                    bookType = parts[3];
                } else {
                    bookType = cartItem.getBookType(context);
                }
                response = FileDownloader.requestString(context, builder.append(bookType).toString());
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
                    String[] parts = cartItem.productInfo.split("\\^");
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
                session.stream.close();
                return 3;
            }
            // Type 36 skips the upload-start call entirely, but it still gets the progress step
            // and session save below.
            if (cartItem.type != 36) {
                Context context = UploadDialog.this.context;
                FileDownloader.prepareConnection(context);
                String startUrl = MathHelper.appendQuery(TextUtil.concat(TextUtil.concat("https://app100.printorder.example//api/upload.class.asp?mode=app_upload_start&user_id="
                        + userId, "&basket_no=").append(cartItem.basketNo).toString(), "&server_no=").append(cartItem.serverNo).toString(), query);
                String requestUrl;
                if (cartItem.type == 13) {
                    BookInfo info = cartItem.loadBookInfo(session);
                    requestUrl = TextUtil.concat(startUrl, "&book_type=").append(ImageUtils.bookTypeCode(info.productCode)).toString();
                } else if (cartItem.type == 35 || cartItem.type == 36) {
                    String[] parts = cartItem.productInfo.split("\\^");
                    requestUrl = TextUtil.concat(startUrl, "&book_type=").append(parts[3]).toString();
                } else {
                    // Here the builder already ends with "&book_type=", and BookTypeQuery appends
                    // the value.
                    requestUrl = BookTypeQuery.build(cartItem, context, TextUtil.concat(startUrl, "&book_type="));
                }
                response = FileDownloader.requestString(context, requestUrl);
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
            cartItem.uploadState = 1;
            session.updateItem(cartItem);
            return 2;
        }

        // Renders and uploads the sticker preview images, then the delegate images.
        public boolean uploadStickerPreviews(CartItem2 cartItem, UploadSession session, String query, String filePrefix) {
            try {
                uploadMode = "app_upload_preview_img";
                itemType = cartItem.type;
                StickerSet stickerSet = cartItem.loadStickerSet(session);
                // Kind 13 sets are built from pages; all other kinds are built from stickers.
                Vector<StickerItem> stickers = stickerSet.kind == 13 ? stickerSet.loadPages(context) : stickerSet.loadStickers(context);
                StringBuilder builder = TextUtil.concat(androidx.appcompat.widget.e_2.e(context,
                        "https://app100.printorder.example//api/upload.class.asp?mode=app_upload_preview_img", "&server_no=")
                        .append(cartItem.serverNo).toString(), "&book_type=");
                String url = MathHelper.appendQuery(BookTypeQuery.build(cartItem, context, builder), query);
                WebClient client = FileDownloader.createHttpClient();
                UploadRequest request = new UploadRequest(url);
                FormEntity entity = new ProgressFormEntity(2, request, true, new UploadProgressListener(this, session));
                int index;
                try {
                    if (false) {
                        throw (UnsupportedEncodingException) null;
                    }
                    // user_id and basket_no go into the multipart entity first, so basketNo must
                    // already be set by prepareUpload.
                    entity.addPart("user_id", new TextPart(userId));
                    entity.addPart("basket_no", new TextPart(cartItem.basketNo));
                    index = 0;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return false;
                }
                for (; index < stickers.size(); index++) {
                    if (isCancelled()) {
                        session.stream.close();
                        break;
                    }
                    StickerItem sticker = stickers.get(index);
                    // Each preview gets a two-digit index. For example, prefix "/p/s_" with index
                    // 3 gives "/p/s_03_preview.jpg".
                    String previewPath = String.format("%s%02d_preview.jpg", filePrefix, Integer.valueOf(index));
                    currentFile = previewPath;
                    int kind = stickerSet.kind;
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
                        session.stream.close();
                        resetUploadState();
                        return false;
                    }
                    try {
                        if (false) {
                            throw (JSONException) null;
                        }
                        int partKind = stickerSet.kind;
                        // Except for kinds 9, 10 and 11, previews are only collected here and sent
                        // together in one request after the loop. Kinds 9, 10 and 11 write each
                        // sticker to the index-00 path and send it immediately, so that file is
                        // overwritten for every sticker.
                        if (partKind != 9 && partKind != 10 && partKind != 11) {
                            entity.addPart("preview", new FilePart(new File(previewPath)));
                        } else {
                            String firstPath = String.format("%s%02d_preview.jpg", filePrefix, Integer.valueOf(0));
                            currentFile = firstPath;
                            if (!copySticker(sticker, firstPath, stickerSet.kind, stickerSet.layers.get(0).fontName, stickerSet.layers.get(0).layout)) {
                                UploadDialog.reportError(UploadDialog.this, cartItem.type, "app_upload_preview_img", userId, cartItem.basketNo, "saveStickerBitmap Error.",
                                        currentFile);
                                session.stream.close();
                                resetUploadState();
                                return false;
                            }
                            if (!writeStickerPreview(cartItem, query, firstPath)) {
                                UploadDialog.reportError(UploadDialog.this, cartItem.type, "app_upload_preview_img", userId, cartItem.basketNo, "saveStickerBitmap Error.",
                                        currentFile);
                                session.stream.close();
                                resetUploadState();
                                return false;
                            }
                        }
                    } catch (JSONException e) {
                        return false;
                    }
                }
                int previewKind = stickerSet.kind;
                // The batched request is sent only for the kinds that collected previews in the
                // loop.
                if (previewKind != 9 && previewKind != 10 && previewKind != 11) {
                    request.entity = entity;
                    WebResponse webResponse = client.execute(request).getResponse();
                    if (webResponse == null) {
                        session.stream.close();
                        resetUploadState();
                        return false;
                    }
                    try {
                        // The server response is decoded as EUC-KR before JSON parsing.
                        String body = FileDownloader.readEntity(webResponse.getEntity(), "euc-kr");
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
                int delegateKind = stickerSet.kind;
                // The "new" delegate image is built only for kinds 9, 10, 11, 13 (from a mask
                // image) and kind 12 (from the thumbnail). Other kinds skip it.
                if (delegateKind != 9 && delegateKind != 10 && delegateKind != 13 && delegateKind != 11) {
                    if (delegateKind == 12) {
                        // Kind 12 reads the cached thumbnail with 119 as the size argument. When
                        // no cached file is found, it renders the first sticker instead.
                        Bitmap bitmap = FileDownloader.loadCachedBitmap(String.format("%s%s.png", StoragePaths.thumbnailDir, String.valueOf(stickerSet.id)), 119);
                        if (bitmap == null) {
                            bitmap = ImageUtils.renderSticker(context, stickers.get(0), 1.0F, stickerSet.kind);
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
                                uploaded = uploadDelegate(cartItem, query, file);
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
                    Bitmap bitmap = FileDownloader.loadCachedBitmap(String.format("%s%s.png", StoragePaths.thumbnailDir, String.valueOf(stickerSet.id)), 512);
                    if (bitmap == null) {
                        if (stickerSet.kind == 13) {
                            bitmap = ImageUtils.renderStickerBase(context, stickers.get(0), 5.0F, stickerSet.basePath);
                        } else {
                            bitmap = ImageUtils.renderSticker(context, stickers.get(0), 1.0F, stickerSet.kind);
                        }
                    }
                    // The masked delegate comes from the sticker cache directory. Kind 13 renders
                    // it again at scale 5. The other kinds compose it from the base bitmap and the
                    // first layer's layout and font.
                    Bitmap maskBitmap = FileDownloader.loadCachedBitmap(String.format("%s%s.png", StoragePaths.stickerDir, String.valueOf(stickerSet.id)), 512);
                    if (maskBitmap == null) {
                        if (stickerSet.kind == 13) {
                            maskBitmap = ImageUtils.renderStickerWithMask(context, stickers.get(0), 5.0F, stickerSet.basePath, stickerSet.layers.get(0).overlayPath);
                        } else {
                            StickerItem firstSticker = stickers.get(0);
                            maskBitmap = ImageUtils.composeDelegate(context, bitmap, stickerSet.layers.get(0).layout, stickerSet.kind, stickerSet.layers.get(0).fontName);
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
                            uploaded = uploadDelegate(cartItem, query, file);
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
                Bitmap bitmap = FileDownloader.loadCachedBitmap(String.format("%s%s.png", StoragePaths.thumbnailDir, String.valueOf(stickerSet.id)), 512);
                if (bitmap == null) {
                    bitmap = ImageUtils.renderSticker(context, stickers.get(0), 1.0F, stickerSet.kind);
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
                        uploaded = uploadDelegate(cartItem, query, file);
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
                throw rethrow(thrown);
            }
        }
    }
}
