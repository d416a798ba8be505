/*
 * Shows a progress screen while a photo frame product is prepared, then opens
 * PhotoFrameEditActivity. onCreate reads the product from the intent, plus the URL and path lists
 * unless it was started from the cart. It then starts a ProductMakingTask and a watchdog runnable
 * on a Handler. The task downloads files, resolves the cart item, loads frame data into the static
 * PhotoFrameEditActivity.frameData and fetches a missing background file. Its progress updates
 * write the stage and progress fields that the watchdog compares every 50 seconds. If the values
 * stall, or the back key is pressed, a confirm dialog can restart the task or leave the screen.
 */
package fenralix.app.newphotoframe;

import app.book.model.CartItem2;
import app.book.model.SelectedPhotos;

import app.storage.FileDownloader;
import app.storage.StoragePaths;

import app.upload.ConfirmDialog3;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import frame.BookCollection;
import product.PhotoFrameProduct;
import calendar.CloseClickListener;

import loader.GifLoader;

import text.BuilderStart;

import util.Strings;

import text.LayoutLoadTaskToken;

import fenralix.app.PhotoActivity;
import fenralix.app.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.CartActivity;
import fenralix.app.dicabook.BookItem;
import fenralix.app.widgets.LoadingView;

public class PhotoFrameMakeProductActivity extends PhotoActivity {
    public static CartItem2 sharedConfig;
    /**
     * Taken from the fromcart extra. When true, no download lists are read and the task looks up
     * the product's item in the BookCollection instead.
     */
    public boolean fromCart = false;
    /**
     * This list runs in parallel with urlList: the i-th URL is downloaded to the i-th path.
     */
    public ArrayList<String> filePathList;
    public Handler handler;
    public LoadingView loadingView;
    public ProductMakingTask makeTask;
    /**
     * Snapshot from the previous watchdog tick. A value of -1 means no snapshot yet, so the first
     * tick never counts as a stall.
     */
    public int previousProgress;
    public int previousStage;
    public PhotoFrameProduct photoFrame;
    /**
     * Mirrors the task's displayed bar position and is written by its progressHandler.
     */
    public int progress;
    /**
     * The watchdog's finally block reads this to decide whether to schedule its next tick.
     */
    public Boolean pollingEnabled;
    /**
     * 50000 ms, which is 50 seconds between watchdog checks.
     */
    public int pollIntervalMs;
    public Runnable pollRunnable;
    /**
     * Set from the first value of each progress update: 0 while downloading and 1 while building.
     */
    public int stage;
    public TextView updateNameView;
    public ArrayList<String> urlList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.urlList = new ArrayList<>();
        this.filePathList = new ArrayList<>();
        this.pollingEnabled = false;
        this.pollIntervalMs = 50000;
        // 폴링 간격 동안 단계와 진행률이 그대로면 네트워크 재시도 여부를 묻는다.
        this.pollRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // A stall means both stage and progress are unchanged since the last tick. For
                    // example, stage 0 with progress 40 on one tick and again 50 seconds later
                    // opens the retry dialog.
                    if (PhotoFrameMakeProductActivity.this.previousStage == PhotoFrameMakeProductActivity.this.stage && PhotoFrameMakeProductActivity.this.progress == PhotoFrameMakeProductActivity.this.previousProgress) {
                        final ConfirmDialog3 connectCheck = new ConfirmDialog3(PhotoFrameMakeProductActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
                        connectCheck.show();
                        // Polling stops while the dialog is open, so the finally block below does
                        // not reschedule.
                        PhotoFrameMakeProductActivity.this.handler.removeCallbacks(PhotoFrameMakeProductActivity.this.pollRunnable);
                        PhotoFrameMakeProductActivity.this.pollingEnabled = false;
                        connectCheck.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (connectCheck.confirmed) {
                                    PhotoFrameMakeProductActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (PhotoFrameMakeProductActivity.this.makeTask != null && PhotoFrameMakeProductActivity.this.makeTask.getStatus() != AsyncTask.Status.FINISHED) {
                                                PhotoFrameMakeProductActivity.this.makeTask.cancel(true);
                                            }
                                            // A fresh task is needed because an AsyncTask can be
                                            // executed only once.
                                            PhotoFrameMakeProductActivity.this.makeTask = new ProductMakingTask();
                                            PhotoFrameMakeProductActivity.this.makeTask.execute(new Void[0]);
                                            // Resetting to -1 keeps the first tick of the new run
                                            // from reporting a stall at once.
                                            PhotoFrameMakeProductActivity.this.previousStage = -1;
                                            PhotoFrameMakeProductActivity.this.previousProgress = -1;
                                            PhotoFrameMakeProductActivity.this.pollingEnabled = true;
                                            // Running the runnable directly records the current
                                            // values and, with polling enabled, reschedules it 50
                                            // seconds later.
                                            PhotoFrameMakeProductActivity.this.pollRunnable.run();
                                        }
                                    });
                                } else if (PhotoFrameMakeProductActivity.this.fromCart) {
                                    Intent intent = new Intent(PhotoFrameMakeProductActivity.this, CartActivity.class);
                                    PhotoFrameMakeProductActivity.this.startActivity(intent);
                                    PhotoFrameMakeProductActivity.this.finish();
                                    PhotoFrameMakeProductActivity.this.overridePendingTransition(0, 0);
                                } else {
                                    Intent intent2 = new Intent(PhotoFrameMakeProductActivity.this, PhotoFrameDesignSelectActivity.class);
                                    intent2.putExtra("Product", PhotoFrameMakeProductActivity.this.photoFrame.productCode);
                                    PhotoFrameMakeProductActivity.this.startActivity(intent2);
                                    PhotoFrameMakeProductActivity.this.finish();
                                    PhotoFrameMakeProductActivity.this.overridePendingTransition(0, 0);
                                    PhotoFrameMakeProductActivity.this.makeTask.cancel(true);
                                    SelectedPhotos.selected.clear();
                                }
                            }
                        });
                    }
                    // The snapshot is taken on every tick, stalled or not, and becomes the
                    // baseline for the next comparison.
                    PhotoFrameMakeProductActivity.this.previousStage = PhotoFrameMakeProductActivity.this.stage;
                    PhotoFrameMakeProductActivity.this.previousProgress = PhotoFrameMakeProductActivity.this.progress;
                } finally {
                    // The finally block schedules the next tick even if the body throws, unless
                    // polling was turned off.
                    if (PhotoFrameMakeProductActivity.this.pollingEnabled) {
                        PhotoFrameMakeProductActivity.this.handler.postDelayed(PhotoFrameMakeProductActivity.this.pollRunnable, PhotoFrameMakeProductActivity.this.pollIntervalMs);
                    }
                }
            }
        };
        // Android requires requestWindowFeature to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.new_design_make_newcalendar);
        this.photoFrame = (PhotoFrameProduct) getIntent().getSerializableExtra("PhotoFrame");
        boolean booleanExtra = getIntent().getBooleanExtra("fromcart", false);
        this.fromCart = booleanExtra;
        // When started from the cart, both lists stay the empty lists created at the top of
        // onCreate.
        if (!booleanExtra) {
            this.urlList = (ArrayList) getIntent().getSerializableExtra("Url_List");
            this.filePathList = (ArrayList) getIntent().getSerializableExtra("File_Path");
        }
        this.updateNameView = (TextView) findViewById(R.id.txtUpdateName);
        this.loadingView = (LoadingView) findViewById(R.id.loadingView);
        GifLoader.load((GifImageView) findViewById(R.id.gifDownloadImage), this, "gif/upload_icon.gif");
        findViewById(R.id.imClose).setOnClickListener(new CloseClickListener(this));
        ProductMakingTask productMakingTask = new ProductMakingTask();
        this.makeTask = productMakingTask;
        productMakingTask.execute(new Void[0]);
        this.previousStage = -1;
        this.previousProgress = -1;
        // The handler must exist before the runnable's first call, because its finally block posts
        // through it.
        this.handler = new Handler();
        this.pollingEnabled = true;
        this.pollRunnable.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing pending watchdog ticks and the animation messages stops both loops from
        // touching a destroyed screen.
        this.handler.removeCallbacks(this.pollRunnable);
        this.pollingEnabled = false;
        this.makeTask.animationHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns true only when dir joined with name by Strings.concat resolves, by canonical path,
     * to a location under dir. An empty or null dir counts as the current directory, and an
     * IOException yields false. For example, with dir /a/frames/, bg.png resolves inside, while
     * ../x.png resolves to /a/x.png and is rejected.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir == null || dir.isEmpty() ? "." : dir).getCanonicalPath();
            String target = new File(Strings.concat(dir, name)).getCanonicalPath();
            // A separator is appended to the base so that a sibling such as /a/frames2 is not
            // treated as inside /a/frames.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Asks before cancelling. If confirmed, it goes to design selection with the product code,
        // interrupts the task and clears the shared photo selection.
        final ConfirmDialog3 connectCheck = new ConfirmDialog3(this, "상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        connectCheck.show();
        connectCheck.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (((ConfirmDialog3) dialog).confirmed) {
                    Intent intent = new Intent(PhotoFrameMakeProductActivity.this, PhotoFrameDesignSelectActivity.class);
                    intent.putExtra("Product", PhotoFrameMakeProductActivity.this.photoFrame.productCode);
                    PhotoFrameMakeProductActivity.this.startActivity(intent);
                    PhotoFrameMakeProductActivity.this.finish();
                    PhotoFrameMakeProductActivity.this.overridePendingTransition(0, 0);
                    PhotoFrameMakeProductActivity.this.makeTask.cancel(true);
                    SelectedPhotos.selected.clear();
                }
            }
        });
    }

    /**
     * Does the product preparation off the UI thread. It is constructed on the UI thread, so both
     * of its handlers run there.
     */
    public class ProductMakingTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Total count for the current stage: the number of files in stage 0 and 1 in stage 1.
         */
        public int progress;
        /**
         * Target percentage computed by onProgressUpdate, which the bar animates toward.
         */
        public int updateProgress;
        /**
         * 1-based count of items published so far in the current stage.
         */
        public int position;
        /**
         * Value currently shown on the bar, raised one step at a time toward updateProgress.
         */
        public int progressPosition;
        public final Handler progressHandler;
        public final Handler animationHandler;

        ProductMakingTask() {
            this.progress = 0;
            this.position = 0;
            this.progressPosition = 0;
            this.updateProgress = 0;
            // Pushes the shown value into the loading view and into the activity's progress field,
            // which the watchdog reads.
            this.progressHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 0) {
                        PhotoFrameMakeProductActivity.this.loadingView.setProgress(ProductMakingTask.this.progressPosition);
                        PhotoFrameMakeProductActivity.this.progress = ProductMakingTask.this.progressPosition;
                    }
                    return true;
                }
            });
            // Each tick moves the bar one step, then re-posts itself after 10 ms. Climbing from 0
            // to 50 therefore takes about 50 ticks, or roughly half a second.
            this.animationHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (ProductMakingTask.this.progressPosition < ProductMakingTask.this.updateProgress) {
                        ProductMakingTask.this.progressPosition++;
                        ProductMakingTask.this.progressHandler.sendEmptyMessage(0);
                    }
                    // Re-posts itself on every tick while the task runs, whether or not the bar moved.
                    if (!ProductMakingTask.this.isCancelled() && ProductMakingTask.this.getStatus() != AsyncTask.Status.FINISHED) {
                    ProductMakingTask.this.animationHandler.sendEmptyMessageDelayed(0, 10L);
                    }
                    return true;
                }
            });
        }

        @Override
        public void onPreExecute() {
            PhotoFrameMakeProductActivity.this.loadingView.setRange(100, 0);
        }

        @Override
        public Void doInBackground(Void... dummy) {
            // Starts the animation loop; it keeps running until the task is cancelled or finished.
            this.animationHandler.sendEmptyMessageDelayed(0, 3L);
            // Downloads happen only when not from the cart and URLs were given. The loop runs
            // filePathList.size() times, so urlList must be at least that long.
            if (!PhotoFrameMakeProductActivity.this.fromCart && PhotoFrameMakeProductActivity.this.urlList.size() > 0) {
                this.progress = PhotoFrameMakeProductActivity.this.filePathList.size();
                this.progressPosition = 0;
                this.position = 0;
                for (int i = 0; i < this.progress; i++) {
                    // Progress is published before each download. With 3 files this sends (0,1,3),
                    // (0,2,3) and (0,3,3), which give targets 33, 66 and 100.
                    publishProgress(0, ++this.position, this.progress);
                    if (isCancelled()) {
                        return null;
                    }
                    FileDownloader.download(PhotoFrameMakeProductActivity.this.urlList.get(i), PhotoFrameMakeProductActivity.this.filePathList.get(i));
                }
            }
            BookCollection bookCollection = new BookCollection(PhotoFrameMakeProductActivity.this, PhotoFrameMakeProductActivity.this.photoFrame.productCode);
            if (PhotoFrameMakeProductActivity.this.fromCart) {
                for (BookItem bookItem : bookCollection.items) {
                    // The first item whose code equals the product's itemCode becomes
                    // selectedItem; if none matches, selectedItem is left unchanged.
                    if (bookItem.code.equals(PhotoFrameMakeProductActivity.this.photoFrame.itemCode)) {
                        PhotoFrameMakeProductActivity.this.photoFrame.selectedItem = bookItem;
                        break;
                    }
                }
            }
            this.position = 0;
            // The bar's fields are reset on the UI thread, where the animation moves them.
            PhotoFrameMakeProductActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProductMakingTask.this.progressPosition = 0;
                    ProductMakingTask.this.updateProgress = 0;
                }
            });
            this.progress = 1;
            // This static field is read by the edit screen, so it has to be set before
            // onPostExecute starts that activity.
            PhotoFrameEditActivity.frameData = PhotoFrameMakeProductActivity.this.photoFrame.loadFrameData(PhotoFrameMakeProductActivity.this);
            String str = StoragePaths.frameXmlDir;
            String strA = PhotoFrameEditActivity.frameData.getBackgroundFilename();
            // The background is fetched only when the file is missing, the name is non-null and
            // the name stays inside the frame directory.
            if (!new File(Strings.concat(str, strA)).exists() && strA != null && isInsideDir(str, strA)) {
                FileDownloader.setContext(PhotoFrameMakeProductActivity.this);
                FileDownloader.download(str, strA, "https://cdn.frames.example//download/lineframe_s1/background/" + strA);
            }
            // Stage 1 has a single step, so this publishes (1,1,1) and the bar's target becomes
            // 100.
            publishProgress(1, ++this.position, this.progress);
            if (isCancelled()) {
                return null;
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // Stage 0 shows the download message and any other stage shows the building message.
            String message = progress[0].intValue() != 0 ? "회원님만의 상품을 만들고 있습니다." : "SNS이미지를 다운받고 있습니다.";
            // Integer percentage of position over total, so 2 of 3 gives 200 / 3 = 66. The total
            // is never 0 here, because every publish uses either the loop bound or 1.
            this.updateProgress = (progress[1].intValue() * 100) / progress[2].intValue();
            TextView view = PhotoFrameMakeProductActivity.this.updateNameView;
            // Sets the label to the message followed by position/total, for example "... 2/3".
            LayoutLoadTaskToken.appendAndSet(BuilderStart.create(message, " ").append(progress[1]).append("/"), progress[2], view);
            this.progressHandler.sendEmptyMessage(0);
            PhotoFrameMakeProductActivity.this.stage = progress[0].intValue();
        }

        @Override
        public void onPostExecute(Void result) {
            // If the task was not cancelled, it fills the bar and opens the edit screen with the
            // product and the fromcart flag.
            if (!isCancelled()) {
                PhotoFrameMakeProductActivity.this.loadingView.setProgress(PhotoFrameMakeProductActivity.this.loadingView.max);
                Intent intent = new Intent(PhotoFrameMakeProductActivity.this, PhotoFrameEditActivity.class);
                intent.putExtra("PhotoFrame", PhotoFrameMakeProductActivity.this.photoFrame);
                intent.putExtra("fromcart", PhotoFrameMakeProductActivity.this.fromCart);
                PhotoFrameMakeProductActivity.this.startActivity(intent);
                PhotoFrameMakeProductActivity.this.finish();
                PhotoFrameMakeProductActivity.this.overridePendingTransition(0, 0);
            }
        }
    }
}
