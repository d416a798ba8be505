package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import app.belrarel.ExportException;
import app.belrarel.JsonTimeoutException;
import app.belrarel.ProgressListener;
import photo.db.UploadSession;
import device.DeviceUtils;
import media.ImageItem;
import app.book.model.BookData;
import app.book.model.BookData2;
import app.book.model.BookState;
import app.book.model.CartItem2;
import app.book.model.CouponBook;
import app.book.model.PageImage;
import app.book.model.IxriTraLayout;
import app.book.model.PrintSettings;
import app.book.model.TumblerLayout;
import app.book.model.UploadListener;
import network.ServerException;
import fenralix.app.fourcut.FourCutItem;
import fenralix.app.mivavex.MivaVexModel;
import fenralix.app.sticker.StickerItem;
import app.storage.ImageUtils;
import app.storage.UrlBuilder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONException;

public class UploadDialog extends Dialog {

    public static String statusMessage = "";
    public Context context;
    public UploadListener settings;
    public LoadingDialog callback;
    public CartItem2 currentItem;

    public boolean finished = false;
    public boolean failed = false;
    public String userId = "";
    public int count = 0;
    public int selectedIndex = -1;
    public float progress;
    public String basketNo2 = "";
    public String errorMessage = "";
    public String basketNo = "";
    public String errorText = "";

    public String logTag = "UploadDlg";
    public String response = "";

    public class UploadTask extends AsyncTask<Void, Void, Void> {

        public ProgressListener callback;
        public String currentFile = "";
        public boolean hasError = false;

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
                        if (isNotEmpty(UploadDialog.this, basketNo = item.basketNo) && isNotEmpty(UploadDialog.this, userId)) {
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
                            item.step = 0;
                        }

                        if (!(item.basketNo == null || item.basketNo.isEmpty())) {
                            // When the basket's file is missing, the item restarts from step 0
                            // with no basket number. Because basketNo is now empty, the step 6
                            // check below is skipped.
                            if (ImageUtils.isMissingFile(item.basketNo)) {
                                item.step = 0;
                                item.basketNo = "";
                            } else {
                                // statusMessage is static and holds the basket being processed.
                                // The catch blocks pass it to reportError, so a failure is tagged
                                // with this basket.
                                statusMessage = item.basketNo;
                                if (item.step == 6) {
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
                        if (item.step < 1 && !item.isLoaded()) {
                            int result = startUpload(session, item, deviceId);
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
                            item.step = 6;
                        }
                        // The && binds tighter than ||, so this reads as (step >= 2 and not (step
                        // 6 with type 2)) or type 32, 35 or 36. A type 2 item at step 6 therefore
                        // uploads its preview again.
                        if (item.step >= 2 && (item.step != 6 || item.type != 2) || item.type == 32 || item.type == 35 || item.type == 36) {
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
                        if (item.step < 3) {
                            int result = uploadItem(session, item, deviceId);
                            if (result == 3) {
                                break;
                            } else if (result == 1) {
                                return null;
                            }
                        } else {
                            if (item.type == 0) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.pages.size());
                                publishProgress();
                            } else if (item.type == 12) {
                                item.processType12(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.pages.size() + 1));
                                publishProgress();
                            } else if (item.type == 9) {
                                item.processType9(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.pages.size() + 1));
                                publishProgress();
                            } else if (item.type == 10) {
                                item.processType10(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.pages.size() + 1));
                                publishProgress();
                            } else if (item.type == 18) {
                                item.processType18(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.pages.size() + 1));
                                publishProgress();
                            } else if (item.type == 21) {
                                item.processType21(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.pages.size() + 1));
                                publishProgress();
                            } else if (item.type == 25) {
                                item.processType25(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.pages.size() + 1));
                                publishProgress();
                            } else if (item.type == 26) {
                                item.processType26(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.pages.size() + 1));
                                publishProgress();
                            } else if (item.type == 30) {
                                item.processType30(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.pages.size() + 1));
                                publishProgress();
                            } else if (item.type == 27) {
                                item.processType27(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.pages.size() + 1));
                                publishProgress();
                            } else if (item.type == 11) {
                                item.processType11(session);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.pages.size() + 1));
                                publishProgress();
                            } else if (item.type == 8) {
                                // Type 8 rebuilds its Instagram book pages even though its item
                                // stage is skipped.
                                iBook = item.loadInstaBook(session);
                                int pageCount = iBook.pageCount;
                                iBook.buildPages(context, false, false);
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (item.pages.size() + 1));
                                publishProgress();
                            } else if (item.type != 13 && item.type != 20 && item.type != 23
                                    && item.type != 24 && item.type != 29 && item.type != 28
                                    && item.type != 2) {

                                if (item.type == 3) {
                                    pageImages = session.loadPageImages(item.bookId);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (pageImages.size() + 1));
                                    publishProgress();
                                } else if (item.type == 5) {
                                    printSettings = session.loadPrintSettings(item.bookId);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (printSettings.elements.size() + 1));
                                    publishProgress();
                                    if (isCancelled()) {
                                        break processItem;
                                    }
                                } else if (item.type == 6) {
                                    bookState = session.loadBookState(item.bookId);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (bookState.backgrounds.size() + 1));
                                    publishProgress();
                                    if (isCancelled()) {
                                        break processItem;
                                    }
                                } else if (item.type == 14) {
                                    couponBook = session.loadCouponBook(item.bookId);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (couponBook.items.size() + 1));
                                    publishProgress();
                                    if (isCancelled()) {
                                        break processItem;
                                    }
                                } else if (item.type == 19) {
                                    fourCut = session.loadFourCut(item.bookId, context);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (fourCut.frames.size() + 1));
                                    publishProgress();
                                    if (isCancelled()) {
                                        break processItem;
                                    }
                                } else if (item.type == 16) {
                                    bookData = session.loadBookData(item.bookId, context);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (bookData.elements.size() + 1));
                                    publishProgress();
                                    if (isCancelled()) {
                                        break processItem;
                                    }
                                } else if (item.type == 22) {
                                    tumbler = session.loadTumbler(item.bookId, context);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (tumbler.posY.size() + 1));
                                    publishProgress();
                                    if (isCancelled()) {
                                        break processItem;
                                    }
                                } else if (item.type == 15) {
                                    ixriTra = session.loadIxriTra(item.bookId, context);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (ixriTra.overlays.size() + 1));
                                    publishProgress();
                                    if (isCancelled()) {
                                        break processItem;
                                    }
                                } else if (item.type == 7 || item.type == 17) {
                                    bookData2 = session.loadBookData2(item.bookId);
                                    // Types 7 and 17 count each page twice here plus 1, and once
                                    // more in the file stage. For 10 pages that is 21 here and 10
                                    // later.
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + (bookData2.pages.size() * 2 + 1));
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
                            item.step = 6;
                        }

                        // Steps below 5 still need their files. Step 5 and above only advance
                        // progress by the same per-type counts.
                        if (item.step < 5) {
                            int result = uploadFiles(session, item, deviceId);
                            if (result == 3) {
                                break;
                            } else if (result == 1) {
                                return null;
                            }
                        } else {
                            if (item.type == 0) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.pages.size());
                                publishProgress();
                            } else if (item.type == 12) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.pages.size());
                                publishProgress();
                            } else if (item.type == 9) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.pages.size());
                                publishProgress();
                            } else if (item.type == 10) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.pages.size());
                                publishProgress();
                            } else if (item.type == 18) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.pages.size());
                                publishProgress();
                            } else if (item.type == 21) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.pages.size());
                                publishProgress();
                            } else if (item.type == 25) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.pages.size());
                                publishProgress();
                            } else if (item.type == 26) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.pages.size());
                                publishProgress();
                            } else if (item.type == 30) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.pages.size());
                                publishProgress();
                            } else if (item.type == 27) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.pages.size());
                                publishProgress();
                            } else if (item.type == 11) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.pages.size());
                                publishProgress();
                            } else if (item.type == 8) {
                                setProgress(UploadDialog.this, getProgress(UploadDialog.this) + item.pages.size());
                                publishProgress();
                            } else if (item.type != 13 && item.type != 20 && item.type != 23
                                    && item.type != 24 && item.type != 28 && item.type != 29
                                    && item.type != 2) {

                                if (item.type == 3) {
                                    pageImages = session.loadPageImages(item.bookId);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + pageImages.size());
                                    publishProgress();
                                } else if (item.type == 14) {
                                    couponBook = session.loadCouponBook(item.bookId);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + couponBook.items.size());
                                    publishProgress();
                                } else if (item.type == 19) {
                                    fourCut = session.loadFourCut(item.bookId, context);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + fourCut.frames.size());
                                    publishProgress();
                                } else if (item.type == 16) {
                                    bookData = session.loadBookData(item.bookId, context);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + bookData.elements.size());
                                    publishProgress();
                                } else if (item.type == 22) {
                                    tumbler = session.loadTumbler(item.bookId, context);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + tumbler.posY.size());
                                    publishProgress();
                                } else if (item.type == 15) {
                                    ixriTra = session.loadIxriTra(item.bookId, context);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + ixriTra.overlays.size());
                                    publishProgress();
                                } else if (item.type == 5) {
                                    printSettings = session.loadPrintSettings(item.bookId);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + printSettings.elements.size());
                                    publishProgress();
                                } else if (item.type == 6) {
                                    bookState = session.loadBookState(item.bookId);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + bookState.backgrounds.size());
                                    publishProgress();
                                } else if (item.type == 7 || item.type == 17) {
                                    bookData2 = session.loadBookData2(item.bookId);
                                    setProgress(UploadDialog.this, getProgress(UploadDialog.this) + bookData2.pages.size());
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
            TumblerLayout tumbler = session.loadTumbler(item.bookId, context);
            int index = 0;
            for (ImageItem img : tumbler.posY) {
                // response keeps the last built URL. An empty value is treated as a failed PUT.
                response = UrlBuilder.build(loadPreviewImage(img, item, index));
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
    }
}
