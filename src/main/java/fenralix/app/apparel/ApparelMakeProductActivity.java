/*
 * Shows a loading screen while a background task prepares an apparel product, then opens
 * ApparelEditActivity. onCreate splits the intent's "code" into product, design and layout codes.
 * It then starts ProductLoadTask and a watchdog Runnable. The task loads design data and downloads
 * any missing layout, background and icon files. It builds the page layouts into
 * ApparelEditActivity's static field and reports progress through handlers that write the state
 * and progress fields. Every retryDelay ms the watchdog compares those fields with its last
 * snapshot; if neither changed, it offers a retry, which restarts the task, or it closes the
 * screen. The active flag decides whether the watchdog schedules itself again.
 */
package fenralix.app.apparel;

import app.aluminum.util.MathHelper;
import app.book.model.SelectedPhotos;
import app.config.PathJoiner;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.upload.ConfirmDialog3;
import loader.GifLoader;
import calendar.CloseClickListener;
import text.LayoutLoadTaskToken;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import java.io.File;

import fenralix.app.CartActivity;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.widgets.LoadingView;

import pl.droidsonroids.gif.GifImageView;

public class ApparelMakeProductActivity extends PhotoActivity {
    /**
     * Static, so it is shared with ApparelEditActivity and outlives this activity; onCreate reads
     * the intent extra only while it is null, and doInBackground replaces it with a new Sticker.
     */
    public static Sticker sticker;
    public TextView updateNameView;
    public Handler handler;
    public ProductLoadTask loadTask;
    public LoadingView loadingView;
    /**
     * state and progress are written by the task's handlers on the UI thread; lastState and
     * lastProgress are the watchdog's previous snapshot, and setting them to -1 keeps the first
     * check from matching.
     */
    public int state;
    public int progress;
    public int lastState;
    public int lastProgress;
    public boolean fromCart = false;
    public Boolean active = false;
    public String productCode = "";
    public String designCode = "";
    public String layoutCode = "";
    /**
     * Used as milliseconds by postDelayed, so the watchdog checks every 50 seconds.
     */
    public int retryDelay = 50000;
    public Runnable progressChecker = new Runnable() {
        @Override
        public void run() {

            try {
                //// 업데이트 할 경우, 멈추는 에러 ////
                if (lastState == state && progress == lastProgress) {
                    final ConfirmDialog3 confirmDialog = new ConfirmDialog3(ApparelMakeProductActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
                    confirmDialog.show();
                    // Both calls stop the watchdog while the dialog is open: removeCallbacks drops
                    // the pending run, and active = false makes the finally block skip re-posting.
                    handler.removeCallbacks(progressChecker);
                    active = false;
                    confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (confirmDialog.confirmed) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The old task is cancelled before the new one starts, so
                                        // that two tasks do not both write sticker and the
                                        // progress fields.
                                        if(loadTask != null){
                                            if(loadTask.getStatus() != AsyncTask.Status.FINISHED){
                                                loadTask.cancel(true);
                                            }
                                        }
                                        loadTask = new ProductLoadTask();
                                        loadTask.execute();
                                        // The snapshot is reset so that the direct run just below
                                        // does not count the fresh task as stalled.
                                        lastState = -1;
                                        lastProgress = -1;
                                        active = true;
                                        // A direct call checks at once and, because active is true
                                        // again, its finally block schedules the next check.
                                        progressChecker.run();
                                    }
                                });
                            }
                            else {
                                if (fromCart) {
                                    loadTask.cancel(true);
                                    Intent intent = new Intent(ApparelMakeProductActivity.this, CartActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    finish();
                                    overridePendingTransition(0, 0);
                                    loadTask.cancel(true);
                                }
                                // On decline, the selected photos are cleared after the screen is
                                // closed or the cart is opened.
                                SelectedPhotos.selected.clear();
                            }
                        }
                    });
                }
                lastState = state;
                lastProgress = progress;
            } finally {
                // finally re-posts the check even when the stall branch throws, but only while
                // active is true.
                if (active) {
                    handler.postDelayed(progressChecker, retryDelay);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.new_design_make_newcalendar);

        // 전달 받은 데이터
        if (sticker == null) {
            sticker = (Sticker) getIntent().getSerializableExtra("Sticker");
        }
        // The code is a '^'-separated list, and the parsing below runs only when the list contains
        // "apparel_make".
        String code = getIntent().getStringExtra("code");
        //// 에러 처리, 코드 파싱 ////
        if (code.contains("apparel_make")) {
            try {
                // Each "^" becomes "^+" so that empty trailing fields survive split:
                // "apparel_make_P^D^x^L^^^^" becomes [apparel_make_P, +D, +x, +L, +, +, +, +],
                // which gives product P, design D and layout L. The "+" markers are then removed,
                // together with any "+" that was part of a field value.
                code = code.replace("^", "^+");
                String[] imageArr = code.split("\\^");
                productCode = code.split("\\^")[0].replace("apparel_make_", "");
                designCode = code.split("\\^")[1].replace("+", "");
                layoutCode = code.split("\\^")[3].replace("+", "");
                String banner1 = code.split("\\^")[6].replace("+", "");
                String banner2 = code.split("\\^")[7].replace("+", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        fromCart = getIntent().getBooleanExtra("fromcart", false);
        updateNameView = (TextView) findViewById(R.id.txtUpdateName);
        loadingView = (LoadingView) findViewById(R.id.loadingView);

        GifImageView imageView = (GifImageView) findViewById(R.id.gifDownloadImage);
        GifLoader.load(imageView, this, "gif/upload_icon.gif");

        findViewById(R.id.imClose).setOnClickListener(new CloseClickListener(this));
        //// 상품 생성 작업 ////
        loadTask = new ProductLoadTask();
        loadTask.execute();
        lastState = -1;
        lastProgress = -1;
        active = true;
        handler = new Handler();
        progressChecker.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the watchdog but does not cancel loadTask.
        handler.removeCallbacks(progressChecker);
        active = false;
    }

    @Override
    public void onBackPressed() {
        // Both branches ask for confirmation, and only a confirmed dismissal closes the screen,
        // cancels the task and clears the selected photos.
        ConfirmDialog3 confirmDialog;
        if (fromCart) {
            confirmDialog = new ConfirmDialog3(ApparelMakeProductActivity.this, "상품만들기를 취소하고\n장바구니로 이동하시겠습니까?", "예", "아니오");
            confirmDialog.show();
            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ConfirmDialog3 confirmDialog = (ConfirmDialog3) dialog;
                    if (confirmDialog.confirmed) {
                        finish();
                        loadTask.cancel(true);
                        SelectedPhotos.selected.clear();
                    }
                }
            });
        }
        else {
            confirmDialog = new ConfirmDialog3(ApparelMakeProductActivity.this, "상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
            confirmDialog.show();
            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ConfirmDialog3 confirmDialog = (ConfirmDialog3) dialog;
                    if (confirmDialog.confirmed) {
                        finish();
                        overridePendingTransition(0, 0);
                        loadTask.cancel(true);
                        SelectedPhotos.selected.clear();
                    }
                }
            });
        }
    }

    /**
     * Progress values are published as [state, completed, total]; both handlers are created here,
     * on the thread that builds the task, which is the UI thread in onCreate and in the retry
     * Runnable.
     */
    public class ProductLoadTask extends AsyncTask<Void, Integer, Void> {
        public int total = 0;
        public int completed = 0;
        public int progressCount = 0;
        public int targetPercent = 0;

        /**
         * Copies progressCount into the loading view and into the activity's progress field, which
         * the watchdog compares.
         */
        public final Handler uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 0) {
                    loadingView.setProgress(progressCount);
                    progress = progressCount;
                }
                return true;
            }
        });
        /**
         * This handler raises progressCount by at most one point every 10 ms until it reaches
         * targetPercent, so the bar climbs smoothly instead of jumping. It re-posts itself on
         * every message until the task finishes or is cancelled.
         */
        public final Handler tickHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (progressCount < targetPercent) {
                    progressCount++;
                    uiHandler.sendEmptyMessage(0);
                }
                if (!isCancelled() && getStatus() != AsyncTask.Status.FINISHED) tickHandler.sendEmptyMessageDelayed(0, 10);
                return true;
            }
        });

        @Override
        public void onPreExecute() {
            loadingView.setRange(100, 0);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            String progressText = "";
            // State 0 and state 4 have their own texts, and every other state shows the generic
            // text; this task publishes only state 1.
            switch (values[0]) {
                case 0:
                    progressText = "SNS이미지를 다운받고 있습니다.";
                    break;
                case 4:
                    progressText = "썸네일 업데이트중";
                    break;
                default:
                    progressText = "회원님만의 상품을 만들고 있습니다.";
                    break;
            }
            // 뷰생성을 완료할때까지 몇개레이아웃이 생성되었음을 표시
            StringBuilder sb = new StringBuilder();
            sb.append(progressText).append(" ");
            sb.append(values[1]).append("/");
            LayoutLoadTaskToken.appendAndSet(sb, values[2], updateNameView);
            // Integer percentage: 3 of 4 pages gives 75. The tick handler then moves the bar up to
            // it step by step. total is at least 1 here, because progress is published only inside
            // the per-page loop.
            targetPercent = 100 * values[1] / values[2];
            uiHandler.sendEmptyMessage(0);
            // 상태정보
            state = values[0];
        }

        @Override
        public Void doInBackground(Void... params) {
            // The first tick is sent from the worker thread, but tickHandler is bound to the UI
            // thread's looper, so the ticks run there.
            tickHandler.sendEmptyMessageDelayed(0, 3);
            //// 디자인 데이터 로드 ////
            ProductDataLoader loader = new ProductDataLoader(ApparelMakeProductActivity.this, productCode, designCode, layoutCode);
            sticker = new Sticker();
            sticker.design = loader.design;
            String firstLayout = layoutCode;
            //// 레이아웃 파일 다운로드 ////
            for (int j = 0; j < sticker.design.layouts.size(); j++) {
                String fileName = sticker.design.layouts.get(j).fileName;
                File file = new File(PathJoiner.join(new StringBuilder(), StoragePaths.apparelXmlDir, fileName));
                if (!file.exists()) {
                    ImageUtils.ensureDirectory(StoragePaths.apparelXmlDir);
                    FileDownloader.setContext(ApparelMakeProductActivity.this);
                    String urlString = "https://content.example//download/apparel_s1/layout/" + fileName;
                    // Only spaces are encoded, as %20; other characters pass through unchanged.
                    if (urlString.contains(" ")) {
                        urlString = urlString.replaceAll(" ", "%20");
                    }
                    FileDownloader.downloadInto(new StringBuilder(), StoragePaths.apparelXmlDir, fileName, urlString);
                }
            }
            //// 배경, 아이콘 다운로드 ////
            for (int k = 0; k < sticker.design.pages.size(); k++) {
                for (int i = 0; i < sticker.design.pages.get(k).backgroundNames.size(); i++) {
                    String name = sticker.design.pages.get(k).backgroundNames.get(i);
                    File file = new File(PathJoiner.join(new StringBuilder(), StoragePaths.apparelBackgroundDir, name));
                    ImageUtils.ensureDirectory(StoragePaths.apparelBackgroundDir);
                    if (!file.exists()) {
                        String urlString = PathJoiner.join(new StringBuilder(), sticker.design.backgroundUrlPrefix, name);
                        if (urlString.contains(" ")) {
                            urlString = urlString.replaceAll(" ", "%20");
                        }
                        FileDownloader.downloadInto(new StringBuilder(), StoragePaths.apparelBackgroundDir, name, urlString);
                    }
                }
                for (int i = 0; i < sticker.design.pages.get(k).iconNames.size(); i++) {
                    String name = sticker.design.pages.get(k).iconNames.get(i);
                    File file = new File(PathJoiner.join(new StringBuilder(), StoragePaths.apparelBackgroundDir, name));
                    ImageUtils.ensureDirectory(StoragePaths.apparelBackgroundDir);
                    if (!file.exists()) {
                        String urlString = PathJoiner.join(new StringBuilder(), sticker.design.iconUrlPrefix, name);
                        if (urlString.contains(" ")) {
                            urlString = urlString.replaceAll(" ", "%20");
                        }
                        FileDownloader.downloadInto(new StringBuilder(), StoragePaths.apparelBackgroundDir, name, urlString);
                    }
                }
            }
            sticker.design.designCode = designCode;
            // Page layouts are built only after the downloads, because building them reads those
            // files.
            ApparelEditActivity.pageLayouts = sticker.loadPageLayouts(ApparelMakeProductActivity.this);
            if (!fromCart) {
                // get(0) requires at least one page layout; when the screen was opened from the
                // cart, the sticker's background name is left unchanged.
                sticker.backgroundFilename = ApparelEditActivity.pageLayouts.get(0).getBackgroundFilename();
            }
            FileDownloader.setContext(ApparelMakeProductActivity.this);
            FileDownloader.setContext(ApparelMakeProductActivity.this);

            String dir = StoragePaths.apparelBackgroundDir;
            String tDir = StoragePaths.apparelIconDir; // 아이콘 이미지
            ImageUtils.ensureDirectory(dir);
            ImageUtils.ensureDirectory(tDir);

            // Progress restarts from zero here, so the bar counts pages of this final loop only.
            progressCount = completed = 0;
            total = ApparelEditActivity.pageLayouts.size();

            for (int i = 0; i < ApparelEditActivity.pageLayouts.size(); i++) {
                String imageName = ApparelEditActivity.pageLayouts.get(i).getBackgroundFilename();
                if (imageName != null) {
                    File file = new File(MathHelper.concat(dir, imageName));
                    if (!file.exists()) {
                        String baseUrl = "https://content.example//download/apparel_s1/background/";
                        String urlString = MathHelper.concat(baseUrl, imageName);
                        if (urlString.contains(" ")) {
                            urlString = urlString.replaceAll(" ", "%20");
                        }
                        FileDownloader.download(dir, imageName, urlString);
                    }
                }
                // Cancellation is checked after each page is published, so one page's download can
                // still run after cancel is requested.
                publishProgress(1, ++completed, total);
                if (isCancelled()) {
                    break;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // The built sticker is handed to ApparelEditActivity through its static field before
            // that activity is started.
            if (!isCancelled()) {
                loadingView.setProgress(loadingView.progress);
                Intent intent = new Intent(ApparelMakeProductActivity.this, ApparelEditActivity.class);
                ApparelEditActivity.sticker = sticker;
                intent.putExtra("fromcart", fromCart);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }


}
