/*
 * Saves a print job to the cart in stages that run one after another. startSaving and
 * showSaveConfirm total the job's print counts per type, weighted by each photo's sampleRate, and
 * compute the price; showSaveConfirm first asks for confirmation, startSaving does not.
 * PrepareTask then writes the job to the upload database in the background. When it finishes it
 * starts PreviewImageSaveTask, which renders preview JPEGs on worker threads and finally shows a
 * result dialog that can open the cart. Each stage replaces the shared progressDialog field, and
 * saveTask is held so that dismissing the preview progress dialog can cancel the running task.
 */
package app.pelredor.preview;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import common.TouchLogger;

import photo.db.UploadSession;

import text.NumberFormatter;

import java.io.File;
import java.util.Iterator;

import app.book.model.CartItem2;
import app.book.model.MediaFile;

import fenralix.app.PhotoActivity;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import text.BuilderEnd;
import text.BuilderStart;

import app.upload.ConfirmDialog;
import app.upload.ProgressDialog;
import app.upload.ResultDialog;

import app.aluminum.util.CountTextFormatter;
import util.Strings;
import text.TextBuilder;

public class PrintPreviewActivity extends PhotoActivity {

    /**
     * Renders and saves previews on threadCount worker threads while a progress dialog is shown.
     * Dismissing that dialog cancels this task. On success, a result dialog offers to open the
     * cart.
     * When a photo's preview failed, a message says so instead.
     */
    public class PreviewImageSaveTask extends AsyncTask<Void, Void, Void> {

        /**
         * threadIndex must be set before start(); it picks the photos this thread renders and the
         * progress slot it counts in.
         */
        public class PreviewWriterThread extends Thread {

            public int threadIndex;

            @Override
            public void run() {
                // printJob.photos must not change while the threads run, since every thread and
                // the polling loop read its size.
                for(int photoIndex = 0; photoIndex < PreviewImageSaveTask.this.printJob.photos.size(); ++photoIndex) {
                    // Each thread handles every threadCount-th photo.
                    if(photoIndex % PreviewImageSaveTask.this.threadCount == this.threadIndex) {
                        MediaFile photo = PreviewImageSaveTask.this.printJob.photos.get(photoIndex);

                        try {
                            // File names are 1-based and zero-padded. Job id 42 and photoIndex 2
                            // give printPhotoPreviewDir + "42/03_preview.jpg" (where the upload
                            // looks for it). From the hundredth photo on, the number has three digits.
                            String path = String.format("%s%d/%02d_preview.jpg", StoragePaths.printPhotoPreviewDir,
                                    Long.valueOf(PreviewImageSaveTask.this.printJob.idx), Integer.valueOf(photoIndex + 1));
                            File file = new File(path);
                            // An old preview with the same name is removed first, so a render that
                            // yields nothing leaves no stale file behind.
                            if(file.exists()) {
                                file.delete();
                            }

                            // A null bitmap writes no file and does not set failed; the photo
                            // still counts as handled below.
                            Bitmap bitmap = PreviewRenderer.render(PrintPreviewActivity.this, photo, false);
                            if(bitmap != null) {
                                FileDownloader.saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG);
                            }

                            if(bitmap != null) {
                                // Recycling right after saving frees the pixel memory at once, so
                                // each thread holds at most one bitmap at a time.
                                bitmap.recycle();
                            }
                        } catch (OutOfMemoryError error) {
                            System.out.println("PelreDorPreviewMaking: outofMemoryError.");
                            error.printStackTrace();
                            PreviewImageSaveTask.this.failed = true;
                        } catch (Exception e) {
                            System.out.println("PelreDorPreviewMaking: Exception.");
                            e.printStackTrace();
                            PreviewImageSaveTask.this.failed = true;
                        }

                        // Each thread writes only its own slot. With 7 photos, threads 0, 1 and 2
                        // handle 3, 2 and 2 photos, and the slots sum to 7.
                        int[] progress = PreviewImageSaveTask.this.threadProgress;
                        int index = this.threadIndex;
                        int done = PreviewImageSaveTask.this.threadProgress[this.threadIndex];
                        progress[index] = done + 1;
                    }
                }
            }
        }

        /**
         * Must equal the length of threadProgress, since the polling loop sums every slot and each
         * thread writes the slot at its index.
         */
        public int threadCount = 3;
        /**
         * Recomputed from scratch on each poll as the sum of threadProgress.
         */
        public int savedCount = 0;
        /** Set when rendering or writing a photo's preview threw. */
        public volatile boolean failed = false;
        public int[] threadProgress = new int[]{0, 0, 0};
        public CartItem2 printJob;

        public PreviewImageSaveTask(CartItem2 printJob) {
            this.printJob = printJob;
        }

        @Override
        public void onPreExecute() {
            // No dialog is shown for a finishing or destroyed activity, as showing one would fail
            // there.
            if(!PrintPreviewActivity.this.isFinishing() && !PrintPreviewActivity.this.isDestroyed()) {
                if(PrintPreviewActivity.this.progressDialog != null) {
                    PrintPreviewActivity.this.progressDialog.dismiss();
                }

                PrintPreviewActivity.this.progressDialog = new ProgressDialog(PrintPreviewActivity.this);
                PrintPreviewActivity.this.progressDialog.setCanceledOnTouchOutside(false);
                // cancel(true) interrupts the thread running doInBackground, so its sleep throws
                // and the task ends. The writer threads are separate and keep running.
                PrintPreviewActivity.this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        PrintPreviewActivity.this.saveTask.cancel(true);
                    }
                });
                PrintPreviewActivity.this.progressDialog.show();
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            // mkdir() creates only the last directory level, so printPhotoPreviewDir must already exist.
            String dirPath = String.format("%s%d/", StoragePaths.printPhotoPreviewDir, Long.valueOf(this.printJob.idx));
            // One directory per job id. Its path is the prefix of every file name the writers
            // build.
            File dir = new File(dirPath);
            if(!dir.isDirectory()) {
                dir.mkdir();
            }

            try {
                // The threads are started but never joined; completion is found by polling their
                // counters.
                for(int threadIndex = 0; threadIndex < this.threadCount; ++threadIndex) {
                    PreviewWriterThread writer = new PreviewWriterThread();
                    writer.threadIndex = threadIndex;
                    writer.start();
                }

                // Wait until the writer threads have handled every photo.
                do {
                    // Polls every 500 ms. With no photos, the sum 0 equals the size 0 and the loop
                    // ends after one sleep.
                    Thread.sleep(500L);
                    this.savedCount = 0;

                    for(int index = 0; index < this.threadProgress.length; ++index) {
                        this.savedCount += this.threadProgress[index];
                    }
                } while(this.savedCount != this.printJob.photos.size());
                return null;
            } catch (Exception e) {
                System.out.println("PelreDorPreviewMaking: Exception.");
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // hide() rather than dismiss() keeps the dismiss listener from firing, which would
            // call cancel on this task. onDestroy dismisses the dialog later.
            if(PrintPreviewActivity.this.progressDialog != null && PrintPreviewActivity.this.progressDialog.isShowing()) {
                PrintPreviewActivity.this.progressDialog.hide();
            }

            if(!this.isCancelled()) {
                if(!PrintPreviewActivity.this.isFinishing() && !PrintPreviewActivity.this.isDestroyed()) {
                    // One failed photo replaces the success dialog with an error message, and the
                    // cart is not opened.
                    if(this.failed) {
                        PrintPreviewActivity.this.showMessageDialog("사진 미리보기를 저장하지 못했습니다.");
                        return;
                    }
                    ResultDialog resultDialog = new ResultDialog(PrintPreviewActivity.this, "장바구니에 저장이 완료되었습니다");
                    resultDialog.show();
                    // The result dialog's dismissal is handled by CartOpenListener, which opens
                    // the cart only if the dialog was confirmed.
                    resultDialog.setOnDismissListener(new CartOpenListener(PrintPreviewActivity.this));
                }
            }
        }
    }

    /**
     * Shared by showProgressDialog, both tasks and onDestroy; whoever creates a new one dismisses
     * the previous one first.
     */
    public ProgressDialog progressDialog;
    /**
     * Assigned before execute() so the progress dialog's dismiss listener can reach the running
     * preview task.
     */
    public PrintPreviewActivity.PreviewImageSaveTask saveTask;
    /**
     * Reset to -1 whenever the save confirmation closes.
     */
    public int pendingIndex = -1;

    public PrintPreviewActivity() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing on destroy keeps the dialog window from outliving the activity. For the
        // preview dialog this also fires its cancel listener.
        if(this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

    }

    /**
     * Shows the progress dialog, then runs startSaving on the UI thread. runOnUiThread runs the
     * Runnable at once when already on that thread; otherwise it queues it.
     */
    public void saveWithoutConfirm(final CartItem2 printJob) {
        this.showProgressDialog();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PrintPreviewActivity.this.startSaving(printJob);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Same flow as saveWithoutConfirm, but ends in a confirmation dialog instead of saving at
     * once.
     */
    public void saveWithConfirm(final CartItem2 printJob) {
        this.showProgressDialog();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PrintPreviewActivity.this.showSaveConfirm(printJob);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public void startSaving(final CartItem2 printJob) {
        // The counts are cleared first, so calling this again on the same job does not add to the
        // old totals.
        printJob.type0Count = 0;
        printJob.type1Count = 0;
        printJob.type2Count = 0;
        printJob.type3Count = 0;
        printJob.type4Count = 0;
        printJob.type5Count = 0;
        printJob.type6Count = 0;
        printJob.type10Count = 0;
        printJob.type7Count = 0;
        printJob.type8Count = 0;
        printJob.type9Count = 0;
        Iterator priceString = printJob.photos.iterator();

        while(priceString.hasNext()) {
            MediaFile totalPrice = (MediaFile)priceString.next();
            // Each photo adds its sampleRate to the count for its zoomLevel. Two photos at level 1
            // with sampleRate 2 and 3 give type1Count 5. Levels outside 0 to 10 add nothing.
            if(totalPrice.zoomLevel == 0) {
                printJob.type0Count += totalPrice.sampleRate;
            } else if(totalPrice.zoomLevel == 1) {
                printJob.type1Count += totalPrice.sampleRate;
            } else if(totalPrice.zoomLevel == 2) {
                printJob.type2Count += totalPrice.sampleRate;
            } else if(totalPrice.zoomLevel == 3) {
                printJob.type3Count += totalPrice.sampleRate;
            } else if(totalPrice.zoomLevel == 4) {
                printJob.type4Count += totalPrice.sampleRate;
            } else if(totalPrice.zoomLevel == 5) {
                printJob.type5Count += totalPrice.sampleRate;
            } else if(totalPrice.zoomLevel == 6) {
                printJob.type6Count += totalPrice.sampleRate;
            } else if(totalPrice.zoomLevel == 10) {
                printJob.type10Count += totalPrice.sampleRate;
            } else if(totalPrice.zoomLevel == 7) {
                printJob.type7Count += totalPrice.sampleRate;
            } else if(totalPrice.zoomLevel == 8) {
                printJob.type8Count += totalPrice.sampleRate;
            } else if(totalPrice.zoomLevel == 9) {
                printJob.type9Count += totalPrice.sampleRate;
            }
        }

        // Type 0 starts the total as count times unit price. Every other type goes through
        // addPrice, which takes the type, its count and the running total and returns the new
        // total.
        printJob.totalPrice = printJob.type0Count * ImageUtils.getPrintUnitPrice(this, 0);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 1, printJob.type1Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 2, printJob.type2Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 3, printJob.type3Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 4, printJob.type4Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 5, printJob.type5Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 6, printJob.type6Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 10, printJob.type10Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 7, printJob.type7Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 8, printJob.type8Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 9, printJob.type9Count, printJob.totalPrice);

        // The summary text is built here but not shown, as no confirmation is asked.
        String link;
        if(printJob.type0Count > 0) {
            StringBuilder builder = new StringBuilder();
            TouchLogger.appendLabel(0, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type0Count, "장");
        } else {
            link = "";
        }

        if(printJob.type1Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(1, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type1Count, "장");
        }

        if(printJob.type2Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(2, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type2Count, "장");
        }

        if(printJob.type3Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(3, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type3Count, "장");
        }

        if(printJob.type4Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(4, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type4Count, "장");
        }

        if(printJob.type5Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(5, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type5Count, "장");
        }

        if(printJob.type6Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(6, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type6Count, "장");
        }

        if(printJob.type10Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(10, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type10Count, "장");
        }

        if(printJob.type7Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(7, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type7Count, "장");
        }

        if(printJob.type8Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(8, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type8Count, "장");
        }

        if(printJob.type9Count > 0) {
            link.equals("");
            ImageUtils.getTypeName(9);
        }

        String.format("%,d", new Object[]{Integer.valueOf(printJob.totalPrice)});
        // The first progress dialog is dismissed here because PrepareTask shows its own in
        // onPreExecute.
        if(this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        // Saving continues with PrepareTask, which in turn starts PreviewImageSaveTask when it
        // finishes.
        PrepareTask prepare = new PrepareTask(printJob);
        prepare.execute(new Void[0]);
    }

    /**
     * Same counting and pricing as startSaving, followed by a confirmation that lists the counts
     * and the price.
     */
    public void showSaveConfirm(final CartItem2 printJob) {
        printJob.type0Count = 0;
        printJob.type1Count = 0;
        printJob.type2Count = 0;
        printJob.type3Count = 0;
        printJob.type4Count = 0;
        printJob.type5Count = 0;
        printJob.type6Count = 0;
        printJob.type10Count = 0;
        printJob.type7Count = 0;
        printJob.type8Count = 0;
        printJob.type9Count = 0;
        Iterator priceString = printJob.photos.iterator();

        while(priceString.hasNext()) {
            MediaFile confirm = (MediaFile)priceString.next();
            if(confirm.zoomLevel == 0) {
                printJob.type0Count += confirm.sampleRate;
            } else if(confirm.zoomLevel == 1) {
                printJob.type1Count += confirm.sampleRate;
            } else if(confirm.zoomLevel == 2) {
                printJob.type2Count += confirm.sampleRate;
            } else if(confirm.zoomLevel == 3) {
                printJob.type3Count += confirm.sampleRate;
            } else if(confirm.zoomLevel == 4) {
                printJob.type4Count += confirm.sampleRate;
            } else if(confirm.zoomLevel == 5) {
                printJob.type5Count += confirm.sampleRate;
            } else if(confirm.zoomLevel == 6) {
                printJob.type6Count += confirm.sampleRate;
            } else if(confirm.zoomLevel == 10) {
                printJob.type10Count += confirm.sampleRate;
            } else if(confirm.zoomLevel == 7) {
                printJob.type7Count += confirm.sampleRate;
            } else if(confirm.zoomLevel == 8) {
                printJob.type8Count += confirm.sampleRate;
            } else if(confirm.zoomLevel == 9) {
                printJob.type9Count += confirm.sampleRate;
            }
        }

        printJob.totalPrice = printJob.type0Count * ImageUtils.getPrintUnitPrice(this, 0);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 1, printJob.type1Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 2, printJob.type2Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 3, printJob.type3Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 4, printJob.type4Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 5, printJob.type5Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 6, printJob.type6Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 10, printJob.type10Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 7, printJob.type7Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 8, printJob.type8Count, printJob.totalPrice);
        printJob.totalPrice = CountTextFormatter.addPrice(this, 9, printJob.type9Count, printJob.totalPrice);
        String link;
        if(printJob.type0Count > 0) {
            StringBuilder builder = new StringBuilder();
            TouchLogger.appendLabel(0, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type0Count, "장");
        } else {
            link = "";
        }

        if(printJob.type1Count > 0) {
            // A newline is added only when text already exists, so the summary has one line per
            // type with a nonzero count and no leading blank line.
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(1, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type1Count, "장");
        }

        if(printJob.type2Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(2, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type2Count, "장");
        }

        if(printJob.type3Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(3, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type3Count, "장");
        }

        if(printJob.type4Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(4, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type4Count, "장");
        }

        if(printJob.type5Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(5, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type5Count, "장");
        }

        if(printJob.type6Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(6, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type6Count, "장");
        }

        if(printJob.type10Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(10, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type10Count, "장");
        }

        if(printJob.type7Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(7, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type7Count, "장");
        }

        if(printJob.type8Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(8, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type8Count, "장");
        }

        if(printJob.type9Count > 0) {
            if(!link.equals("")) {
                link = Strings.concat(link, "\n");
            }
            StringBuilder builder = TextBuilder.startingWith(link);
            TouchLogger.appendLabel(9, builder, " ");
            link = BuilderEnd.finish(builder, printJob.type9Count, "장");
        }

        // The price uses %,d, so 12500 prints with a grouping separator, e.g. 12,500, followed by
        // the currency suffix.
        StringBuilder builder = BuilderStart.create(link, "\n\n인화가격 ");
        String confirm1 = Strings.concat("다음 사진을 장바구니에 \n저장하시겠습니까?\n\n",
                NumberFormatter.formatAppend("%,d", new Object[]{Integer.valueOf(printJob.totalPrice)}, builder, "원"));
        // The progress dialog from saveWithConfirm is closed before the question appears.
        if(this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        ConfirmDialog confirmDialog = new ConfirmDialog(this, confirm1);
        confirmDialog.show();
        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Confirming starts PrepareTask. Declining ends the flow, since the progress
                // dialog is already gone.
                PrintPreviewActivity.this.pendingIndex = -1;
                if(((ConfirmDialog)dialogInterface).confirmed) {
                    PrepareTask task = new PrepareTask(printJob);
                    task.execute(new Void[0]);
                }

            }
        });
    }

    /**
     * Shows nothing for a finishing or destroyed activity, and dismisses any earlier progress
     * dialog so two are never stacked.
     */
    public void showProgressDialog() {
        if(!this.isFinishing() && !this.isDestroyed()) {
            if(this.progressDialog != null) {
                this.progressDialog.dismiss();
            }

            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
        }
    }

    /**
     * Background step between pricing and preview rendering. It stores the job and its photos in
     * the upload database and updates the cart badge.
     */
    public class PrepareTask extends AsyncTask<Void, Void, Void> {

        public CartItem2 printJob;

        public PrepareTask(CartItem2 printJob) {
            this.printJob = printJob;
        }

        @Override
        public void onPreExecute() {
            PrintPreviewActivity.this.showProgressDialog();
        }

        @Override
        public Void doInBackground(Void... params) {
            // The session must be opened before inserting, and the database is closed after the
            // count is read.
            UploadSession session = new UploadSession(PrintPreviewActivity.this);
            session.open();
            // Files are prepared before the item and photos are inserted, so the stored rows
            // follow the prepared job.
            ImageUtils.prepareFiles(PrintPreviewActivity.this, this.printJob);
            session.insertItem(this.printJob);
            session.insertPhotos(this.printJob);
            int count = session.getCount();
            PrintPreviewActivity.this.updateBadgeCount(count);
            session.database.close();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if(PrintPreviewActivity.this.progressDialog != null) {
                PrintPreviewActivity.this.progressDialog.dismiss();
            }

            // saveTask is assigned before execute(), because execute() runs onPreExecute, which
            // creates the dialog whose dismiss listener cancels saveTask.
            PrintPreviewActivity.PreviewImageSaveTask task = PrintPreviewActivity.this.new PreviewImageSaveTask(this.printJob);
            PrintPreviewActivity.this.saveTask = task;
            task.execute(new Void[0]);
        }
    }
}
