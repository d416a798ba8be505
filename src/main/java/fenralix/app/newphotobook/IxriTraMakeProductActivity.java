/*
 * Prepares a photo product for editing and hands it to IxriTraEditActivity through static fields.
 * LoadProductTask does the work on a background thread: it downloads the photos it was given,
 * builds the design catalogs, works out the cover and back designs for cart items, fetches any
 * missing background, decoration and text files, builds the pages and runs face detection on each
 * photo. Each step calls publishProgress with a stage, a done count and a total, and the bar moves
 * toward the resulting percentage one step every 10 ms. networkChecker runs every retryDelay ms
 * and offers a retry if the stage and percentage have not changed since its previous run. For cart
 * items with missing files, the update screen is opened for request 0, and RESULT_OK there
 * restarts the task.
 */
package fenralix.app.newphotobook;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import catalog.Category;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import templates.LayoutInfo;

import loader.GifLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

import app.book.model.CartItem2;
import app.book.model.FloatRect;
import model.OptionPair;
import app.book.model.PhotoItem;
import app.book.model.SelectedPhotos;

import app.ixritra.ui.IxriTraPage;
import app.ixritra.ui.IxriTraProject;
import app.ixritra.ui.IxritraLoader;
import app.ixritra.ui.ProductBackListener;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.CartActivity;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.airophotobook.AiroIxriTraLoader;
import fenralix.app.dicabook.BookItem;
import fenralix.app.dicabook.CoverItem;
import fenralix.app.dicabook.DesignPackage;
import fenralix.app.widgets.LoadingView;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import strings.TextJoiner;

import text.LayoutLoadTaskToken;

import app.upload.ConfirmDialog3;

import util.JsonRpc;

public class IxriTraMakeProductActivity extends PhotoActivity {
    public LayoutInfo layout;
    public boolean fromCart = false;
    /**
     * Shared project being prepared. It must be set before this activity starts, because
     * onCreate's task, the retry paths and the back dialog all read its pageSpacing.
     */
    public static IxriTraProject product;
    public ArrayList<BookItem> bookTemplates = new ArrayList<>();
    public ArrayList<PageItem> sections = new ArrayList<>();
    public ArrayList<Category> itemList = new ArrayList<>();
    public ArrayList<ArrayList<BookItem>> groupedTemplates = new ArrayList<>();
    public ArrayList<String> urlList = new ArrayList<>();
    public ArrayList<String> filePathList = new ArrayList<>();
    public static CartItem2 bookLayout;

    /**
     * Set only by hasMissingFiles. onPostExecute reads it to choose between the update screen and
     * the editor, and onActivityResult clears it before reloading.
     */
    public boolean needsDownload = false;

    public TextView progressText;
    public LoadingView loadingView;
    public GifImageView gifImage;
    public ImageView closeButton;
    public FrameLayout totalLayout;
    public LoadProductTask loadTask;

    public ArrayList<CoverItem> designList;
    /**
     * progressStage and progressCount hold the latest stage and percentage, written on the UI
     * thread by onProgressUpdate and mUiHandler. The last-prefixed pair holds the values
     * networkChecker saw on its previous run.
     */
    public int progressStage;
    public int progressCount;
    public int lastProgressStage;
    public int lastProgressCount;
    public Handler handler;
    /**
     * Controls whether networkChecker posts itself again. The dialog, the update screen and
     * onDestroy clear it, and every task start sets it again.
     */
    public Boolean loopEnabled = false;
    /**
     * Delay between stall checks in milliseconds: 50000 is 50 seconds.
     */
    public int retryDelay = 50000;

    /**
     * Built in onCreate and released in onDestroy. Between those calls the loading thread uses it
     * for each photo that has a path.
     */
    public com.google.android.gms.vision.face.FaceDetector detector;


    // Flags needsDownload when a page's background or layout file, or a masking file, is missing locally.
    public static boolean hasMissingFiles(IxriTraMakeProductActivity activity) {
        // The flag is reset first, so a result from an earlier call never carries over.
        activity.needsDownload = false;
        String backgroundDir = StoragePaths.ixritraBackgroundDir;
        String layoutDir = StoragePaths.ixritraLayoutDir;
        String maskingDir = StoragePaths.ixritraShadowDir;

        // Each page needs two files: its title names a file in the background directory and its
        // author names one in the layout directory. The first page missing either file sets the
        // flag and stops this loop.
        for (IxriTraPage page : product.pageList) {
            if (!new File(JsonRpc.concat(backgroundDir, page.title)).exists()
                    || !new File(JsonRpc.concat(layoutDir, page.author)).exists()) {
                activity.needsDownload = true;
                break;
            }
        }

        // Each design-package item code for the product's pageSpacing names a mask file in the
        // shadow directory. This loop runs even if a page file was already found missing, and it
        // also stops at the first gap.
        IxritraLoader loader = new IxritraLoader(activity, product.pageSpacing, "11");
        DesignPackage designPackage = loader.designPackage;
        int count = designPackage.items.size();
        for (int i = 0; i < count; i++) {
            String code = designPackage.items.get(i).code;
            File file = new File(JsonRpc.concat(maskingDir, code));
            boolean fileExists = file.exists();
            if (!fileExists) {
                activity.needsDownload = true;
                break;
            }
        }
        // The flag is both stored on the activity and returned, so onPostExecute can read it after
        // the task returns early.
        return activity.needsDownload;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.new_design_make_newcalendar);

        // A cart reload brings no photos. A new product receives the parallel Url_List and
        // File_Path lists, and loadProductData downloads each URL to the path at the same index.
        this.fromCart = this.getIntent().getBooleanExtra("fromcart", false);
        if(!this.fromCart){
            this.layout = (LayoutInfo) this.getIntent().getSerializableExtra("Layout");
            this.urlList = (ArrayList<String>) this.getIntent().getSerializableExtra("Url_List");
            this.filePathList = (ArrayList<String>) this.getIntent().getSerializableExtra("File_Path");
        }

        progressText = (TextView) findViewById(R.id.txtUpdateName);
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        gifImage = (GifImageView) findViewById(R.id.gifDownloadImage);
        closeButton = (ImageView) findViewById(R.id.imClose);
        totalLayout = (FrameLayout) findViewById(R.id.layoutTotal);
        // The background drawable is chosen once, from the orientation at creation time.
        int orientation = getResources().getConfiguration().orientation;
        boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        if(isPortrait)
            totalLayout.setBackgroundResource(R.drawable.design_update_background);
        else
            totalLayout.setBackgroundResource(R.drawable.make_product_background);

        GifLoader.load(gifImage, this, "gif/upload_icon.gif");
        closeButton.setOnClickListener(new ProductBackListener(this));

        // Tracking is turned off because each photo is checked as a separate still frame, not as a
        // sequence.
        com.google.android.gms.vision.face.FaceDetector.Builder builder = new com.google.android.gms.vision.face.FaceDetector.Builder(this);
        builder.setTrackingEnabled(false);
        builder.setLandmarkType(1);
        builder.setClassificationType(1);
        this.detector = builder.build();

        // The task starts before the handler exists. That is enough, because the handler is only
        // used by onPostExecute and by reposts, which both run after onCreate returns.
        loadTask = new LoadProductTask();
        loadTask.execute();
        // The last-seen values are set to -1 so the first check can never match. Progress starts
        // at 0, so the first run only records the values and schedules the next check 50 seconds
        // later.
        lastProgressStage = -1;
        lastProgressCount = -1;
        loopEnabled = true;
        handler = new Handler();
        networkChecker.run();

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops the check loop and cancels the loader so that neither one can open a dialog or a
        // screen for a destroyed activity.
        handler.removeCallbacks(networkChecker);
        loopEnabled = false;
        loadTask.cancel(true);
        detector.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 comes only from onPostExecute, which opens the update screen when files are
        // missing.
        if(requestCode == 0){
            if(resultCode == Activity.RESULT_OK){
                // Once the files are updated, loading restarts from the beginning. The start order
                // matches onCreate, and loopEnabled is set again because it was cleared before the
                // update screen opened.
                needsDownload = false;
                loadTask = new LoadProductTask();
                loadTask.execute();
                lastProgressStage = -1;
                lastProgressCount = -1;
                loopEnabled = true;
                networkChecker.run();
            }
            else{
                // If the update is declined or cancelled, the activity closes without a transition
                // animation.
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }

    // Offers a retry when the progress has not moved since the previous check.
    public Runnable networkChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // Progress counts as stalled only when both the stage and the bar percentage are
                // unchanged since the last run. For example, if a run saw stage 2 at 37 and the
                // run 50 seconds later still sees 2 and 37, the dialog opens. The dialog asks in
                // Korean whether to retry because the network connection is poor.
                if ((lastProgressStage == progressStage) && (progressCount == lastProgressCount)) {
                    String message = "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?";
                    ConfirmDialog3 dialog = new ConfirmDialog3(IxriTraMakeProductActivity.this, message, "예", "아니오");
                    dialog.show();
                    // The pending check is removed and looping is stopped, so the finally block
                    // does not queue another dialog while this one is showing.
                    handler.removeCallbacks(networkChecker);
                    loopEnabled = false;

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // On confirm, any unfinished task is cancelled and a new one starts
                            // with the same reset sequence as onCreate. The cancelled task's
                            // onPostExecute then does nothing.
                            if (dialog.confirmed == true) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                                            loadTask.cancel(true);
                                        }
                                        loadTask = new LoadProductTask();
                                        loadTask.execute();
                                        lastProgressStage = -1;
                                        lastProgressCount = -1;
                                        loopEnabled = true;
                                        networkChecker.run();
                                    }
                                });
                            }
                            else {
                                // On decline, a cart reload goes back to the cart. A new product
                                // goes back to design selection with its pageSpacing, and the
                                // shared photo selection is cleared.
                                if (fromCart) {
                                    Intent intent = new Intent(IxriTraMakeProductActivity.this, CartActivity.class);
                                    IxriTraMakeProductActivity.this.startActivity(intent);
                                    IxriTraMakeProductActivity.this.finish();
                                    IxriTraMakeProductActivity.this.overridePendingTransition(0, 0);
                                } else {
                                    Intent intent = new Intent(IxriTraMakeProductActivity.this, IxriTraDesignSelectActivity.class);
                                    intent.putExtra("Product", product.pageSpacing);
                                    IxriTraMakeProductActivity.this.startActivity(intent);
                                    IxriTraMakeProductActivity.this.finish();
                                    IxriTraMakeProductActivity.this.overridePendingTransition(0, 0);
                                    loadTask.cancel(true);
                                    SelectedPhotos.selected.clear();
                                }
                            }
                        }
                    });
                }
                // The current values are recorded after every run, including runs that open the
                // dialog, so the next comparison is always against the latest snapshot.
                lastProgressStage = progressStage;
                lastProgressCount = progressCount;
            } finally {
                // Reposts only while loopEnabled is true. Showing the dialog, opening the update
                // screen and onDestroy clear it, so no further check is queued until a retry or a
                // reload turns it back on.
                if(loopEnabled) handler.postDelayed(networkChecker, retryDelay);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Asks in Korean whether to cancel making the product and go back to design selection. On
        // confirm, the same steps run as when a new product declines the retry.
        String message = "상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?";
        Dialog dialog = new ConfirmDialog3(this, message, "예", "아니오");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (((ConfirmDialog3) dialogInterface).confirmed == true) {
                    Intent intent = new Intent(IxriTraMakeProductActivity.this, IxriTraDesignSelectActivity.class);
                    intent.putExtra("Product", IxriTraMakeProductActivity.product.pageSpacing);
                    IxriTraMakeProductActivity.this.startActivity(intent);
                    IxriTraMakeProductActivity.this.finish();
                    IxriTraMakeProductActivity.this.overridePendingTransition(0, 0);
                    loadTask.cancel(true);
                    SelectedPhotos.selected.clear();
                }
            }
        });
    }

    /**
     * An empty productType or subType on the option acts as a wildcard. The option matches only
     * when both fields pass. For example, an option with productType "" and subType "A" matches
     * any product whose pageSpacing gives subtype "A".
     */
    public boolean matchesFilter(OptionPair option, int pageSpacing) {

        String productType = ImageUtils.getProductType(pageSpacing);
        String subType = ImageUtils.getSubType(pageSpacing);
        int metCount = 0;

        if (option.productType.isEmpty() || option.productType.equals(productType)) {
            metCount++;
        }
        if (option.subType.isEmpty() || option.subType.equals(subType)) {
            metCount++;
        }
        if (metCount == 2) {
            return true;
        }
        return false;
    }

    /**
     * Raw AsyncTask that returns no value. All of its results go into activity fields and the
     * static product. Its four counters are written on the loading thread and read by the UI
     * handlers.
     */
    public class LoadProductTask extends AsyncTask {
        public int doneCount = 0;
        public int prog = 0;
        public int total = 0;
        public int targetProg = 0;

        /**
         * Created with the task on the UI thread. Message 0 copies prog into the loading view and
         * into progressCount, which is the percentage networkChecker watches.
         */
        public final Handler mUiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                loadingView.setProgress(prog);
                progressCount = prog;
            }
            return true;
            }
        });

        /**
         * Runs on the looper of the thread that built the task, which is the UI thread. It reposts
         * itself every 10 ms until the task finishes or is cancelled, and raises prog by one per
         * tick toward targetProg, so the bar climbs
         * one percent at a time instead of jumping.
         */
        public final Handler mAnimHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
            if (prog < targetProg) {
                prog = (prog + 1);
                mUiHandler.sendEmptyMessage(0);
            }

            // The first message is sent at the start of loadProductData. The loop keeps itself
            // going and stops once the task is cancelled or finished.
            if (!isCancelled() && getStatus() != AsyncTask.Status.FINISHED) mAnimHandler.sendEmptyMessageDelayed(0, 10);
            return true;
            }
        });


        @Override
        public void onPreExecute() {

            // Sets the loading view's range for the 0 to 100 percentage that prog and targetProg
            // use.
            loadingView.setRange(100, 0);
        }


        @Override
        public void onProgressUpdate(Object[] progress) {

            // publishProgress is always called with an Integer array of stage, done count and
            // total, so these casts hold. The local doneCount and total hide the task fields of
            // the same names.
            int stage = (Integer) ((Integer[]) progress)[0].intValue();
            String text = "회원님만의 상품을 만들고 있습니다.";
            // Only stage 0, the photo downloads, gets its own message. Every other stage,
            // including 1 for backgrounds, shows the general product-making message.
            if (stage == 0) {
                text = "SNS이미지를 다운받고 있습니다.";
            } else if (stage == 2) {
                text = "회원님만의 상품을 만들고 있습니다.";
            } else if (stage == 3) {
                text = "회원님만의 상품을 만들고 있습니다.";
            } else if (stage == 4) {
                text = "회원님만의 상품을 만들고 있습니다.";
            }

            int doneCount = (Integer) ((Integer[]) progress)[1].intValue();
            int total = (Integer) ((Integer[]) progress)[2].intValue();
            // Integer percentage of work done. For example, 3 done out of 8 gives 300 / 8 = 37,
            // and mAnimHandler then moves prog up to 37 one step at a time.
            targetProg = (doneCount * 100) / total;
            StringBuilder message = TextJoiner.joinWith(text, " ").append(doneCount).append("/");
            LayoutLoadTaskToken.appendAndSet(message, total, progressText);
            mUiHandler.sendEmptyMessage(0);
            // The stage is stored here so networkChecker sees a stage change as progress even if
            // the percentage has not moved.
            progressStage = stage;
        }

        @Override
        public Object doInBackground(Object[] params) {
            // Results are not returned. They are left in fields that onPostExecute reads.
            loadProductData();
            return null;
        }



        @Override
        public void onPostExecute(Object result) {


            // A cancelled task does nothing, so a task replaced by a retry or abandoned by back or
            // onDestroy never navigates.
            if (!isCancelled()) {
                if (needsDownload) {
                    // The check loop stops while the update screen is open. The product goes over
                    // in IxriTraDesignUpdateActivity.productSession, and request code 0 brings the
                    // result back to onActivityResult.
                    handler.removeCallbacks(networkChecker);
                    loopEnabled = false;
                    Intent intent = new Intent(IxriTraMakeProductActivity.this, IxriTraDesignUpdateActivity.class);
                    intent.putExtra("fromcart", true);
                    IxriTraDesignUpdateActivity.productSession = product;
                    startActivityForResult(intent, 0);
                } else {
                    loadingView.setProgress(100);
                    Intent intent = new Intent(IxriTraMakeProductActivity.this, IxriTraEditActivity.class);
                    // The editor reads the project, cover list, categories, grouped templates and
                    // page items from these static fields. The pages were already put there during
                    // loading.
                    IxriTraEditActivity.project = product;
                    IxriTraEditActivity.covers = designList;
                    IxriTraEditActivity.categories = itemList;
                    IxriTraEditActivity.sectionItems = groupedTemplates;
                    IxriTraEditActivity.pageItems = sections;
                    if (!fromCart) {
                        IxriTraProject editProduct = IxriTraEditActivity.project;
                    }
                    intent.putExtra("fromcart", fromCart);
                    // This activity finishes before the editor starts, so pressing back in the
                    // editor does not return to this loading screen.
                    IxriTraMakeProductActivity.this.finish();
                    IxriTraMakeProductActivity.this.startActivity(intent);
                }
            }
        }


        /**
         * Runs the whole loading sequence on the background thread: downloads the photos, builds
         * the catalogs, resolves the designs, fetches any missing files and detects faces. It
         * returns early on cancellation or missing files.
         */
        public Void loadProductData() {
            OptionPair option;
            try {
                // Starts the bar animation loop, which runs until the task ends.
                mAnimHandler.sendEmptyMessageDelayed(0, 3);

                Bitmap bitmap;
                if (!fromCart) {

                    if (urlList.size() > 0) {

                        // The total comes from filePathList while URLs come from urlList, so the
                        // two lists must be the same length. Progress is published before each
                        // download, so the count includes the file being fetched.
                        total = filePathList.size();

                        prog = 0;
                        doneCount = 0;

                        for (int i = 0; i < total; ++i) {

                            ++doneCount;
                            publishProgress(new Integer[]{0, doneCount, total});

                            if (isCancelled()) {

                                return null;
                            }

                            String url = urlList.get(i);
                            String destPath = filePathList.get(i);

                            FileDownloader.download(url, destPath);

                        }
                    }
                }

                // Builds the cover, template, page and category catalogs for the product's
                // pageSpacing.
                IxritraBuilder builder = new IxritraBuilder(IxriTraMakeProductActivity.this, product.pageSpacing);

                designList = builder.coverItems;
                bookTemplates = builder.bookItems;
                sections = builder.pageItems;
                // Only the grouped list is cleared, because the other catalog fields are replaced
                // by the builder's lists. Without the clear, a retry would append a second set of
                // groups.
                groupedTemplates.clear();

                itemList = builder.categories;

                // Each category produces exactly one group, in category order, so groupedTemplates
                // lines up index by index with itemList.
                Iterator<Category> iterator2 = itemList.iterator();
                while (iterator2.hasNext()) {
                    Category section = iterator2.next();
                    ArrayList<BookItem> groupList = new ArrayList<>();
                    // The first category option that matches the product becomes the category
                    // default.
                    if (section.options.size() > 0) {
                        for (int i = 0; i < section.options.size(); i++) {
                            option = section.options.get(i);
                            boolean selected = matchesFilter(option, product.pageSpacing);

                            if (selected) {
                                section.selectedOption = option;
                                section.hasSelection = true;
                                break;
                            }
                        }
                    }
                    Iterator iterator = bookTemplates.iterator();
                    while (iterator.hasNext()) {

                        BookItem item = (BookItem) iterator.next();
                        // A template belongs to the category whose key equals its style. It takes
                        // the category default if there is one; otherwise it takes the first of
                        // its own options that matches. Either way, its option list is then
                        // replaced with the category's options.
                        if (section.key.equals(item.style)) {
                            if (section.hasSelection == false) {
                                for (int i = 0; i < item.categoryOptions.size(); i++) {
                                    option = item.categoryOptions.get(i);
                                    boolean selected = matchesFilter(option, product.pageSpacing);

                                    if (selected) {
                                        item.selectedOption = option;
                                        item.matched = true;
                                        break;
                                    }
                                }
                            } else {
                                item.selectedOption = section.selectedOption;
                                item.matched = true;
                            }
                            item.categoryOptions = section.options;
                            groupList.add(item);
                        }
                    }
                    groupedTemplates.add(groupList);
                }


                // Only for product type "H": the page height and left margin are copied from the
                // cover item whose key is the product shorthand, with "^LF" appended when the
                // product name is "LF".
                if (ImageUtils.getProductType(product.pageSpacing).equals("H")) {
                    Iterator i = designList.iterator();
                    String code;
                    while (i.hasNext()) {
                        CoverItem item = (CoverItem) i.next();
                        code = ImageUtils.getShorthand(product.pageSpacing);
                        if (product.name != null && product.name.equals("LF")) {
                            code = code + "^LF";
                        }
                        if (code.equals(item.key)) {
                            product.pageHeight = item.pageHeight;
                            product.marginLeft = item.marginLeft;
                            break;
                        }
                    }
                }
                if (fromCart) {
                    // Either field can carry the marker. Both are set back to the marker further
                    // on.
                    if ("airo_ixritra".equals(product.extraText) || product.note.equals("airo_ixritra")) {
                        AiroIxriTraLoader loader2 = new AiroIxriTraLoader(IxriTraMakeProductActivity.this, product.pageSpacing);
                        loader2.load();
                        // The template number defaults to "1". It is replaced by the page number
                        // of the first cover background whose author matches the first page's
                        // author, so pageList must not be empty.
                        String template = "1";
                        String firstAuthor = product.pageList.get(0).author;
                        for (int i = 0; i < loader2.backgrounds.size(); i++) {
                            BookItem.BackgroundItem item = loader2.backgrounds.get(i);

                            if (item.type.equals("cover") && firstAuthor.equals(item.author)) {
                                template = item.pageNumber;
                                break;
                            }
                        }
                        // The back design gets every cover background whose base code matches the
                        // product's and whose page number equals the chosen template number.
                        for (int i = 0; i < loader2.backgrounds.size(); i++) {
                            BookItem.BackgroundItem item = loader2.backgrounds.get(i);
                            String baseCode = ImageUtils.getBaseCode(ImageUtils.getPathKey(item.path));

                            if (item.type.equals("cover") && baseCode.equals(ImageUtils.getBaseCode(product.pageSpacing)) && item.pageNumber.equals(template)) {
                                product.backDesign.backgroundItems.add(item);
                            }
                        }
                        // A new cover design is built from the pages in order. Template ids 1, 2
                        // and 3 become cover, prolog and epilog, and every other page gets the
                        // next content number. For example, ids 1, 2, 4, 4, 3 give cover, prolog,
                        // page "1", page "2" and epilog. Only the cover entry gets a path.
                        product.coverDesign = new BookItem();
                        product.coverDesign.kind = "H";
                        product.coverDesign.shape = "square";
                        product.coverDesign.productCode = "airo_ixritra";
                        product.coverDesign.displayName = "아이로";
                        product.coverDesign.style = "simple";
                        product.memo = "아이로";
                        product.extraText = "airo_ixritra";
                        product.note = "airo_ixritra";
                        int contentsCount = 1;
                        for (int i = 0; i < product.pageList.size(); i++) {
                            IxriTraPage page = product.pageList.get(i);
                            BookItem.BackgroundItem item = new BookItem.BackgroundItem();
                            if (page.templateId == 1) {
                                item.type = "cover";
                                item.title = page.title;
                                item.author = page.author;
                                item.fileName = page.note;
                                item.path = ImageUtils.getShorthand(product.pageSpacing);
                                product.coverDesign.backgroundItems.add(item);
                            } else if (page.templateId == 2) {
                                item.type = "prolog";
                                item.title = page.title;
                                item.author = page.author;
                                item.fileName = page.note;
                                product.coverDesign.backgroundItems.add(item);
                            } else if (page.templateId == 3) {
                                item.type = "epilog";
                                item.title = page.title;
                                item.author = page.author;
                                item.fileName = page.note;
                                product.coverDesign.backgroundItems.add(item);
                            } else {
                                item.type = "page";
                                item.title = page.title;
                                item.author = page.author;
                                item.fileName = page.note;
                                item.pageNumber = String.valueOf(contentsCount);
                                contentsCount++;
                                product.coverDesign.backgroundItems.add(item);
                            }
                        }
                    } else {
                        // For other cart items, the cover design is the first template whose
                        // productCode equals the note, and the memo is set to that template's
                        // display name.
                        Iterator<BookItem> iterator4 = builder.bookItems.iterator();
                        while (iterator4.hasNext()) {
                            BookItem item = iterator4.next();

                            if (product.note.equals(item.productCode)) {
                                product.coverDesign = item;
                                product.memo = item.displayName;
                                break;
                            }
                        }
                        Iterator it2 = builder.bookItems.iterator();
                        while (it2.hasNext()) {
                            BookItem item = (BookItem) it2.next();
                            // If no back design is recorded, it falls back to the cover design and
                            // records the cover's productCode. After that, the loop finds the
                            // template with that code. This fallback can only happen on the first
                            // iteration, because extraText is set right away.
                            if (product.extraText == null || product.extraText.equals("")) {
                                product.backDesign = product.coverDesign;
                                product.extraText = product.backDesign.productCode;
                            }
                            if (product.extraText.equals(item.productCode)) {
                                product.backDesign = item;
                                break;
                            }
                        }
                    }
                    // Stops loading when files are missing. onPostExecute then sees needsDownload
                    // and opens IxriTraDesignUpdateActivity for request 0. onActivityResult
                    // restarts loading on RESULT_OK and finishes otherwise.
                    if (hasMissingFiles(IxriTraMakeProductActivity.this)) {
                        // Returning here skips all file downloads, so onPostExecute sends the user
                        // to the update screen without opening the editor.
                        return null;
                    }
                }
                // The decoration stage counts one unit per cover background plus one for the text
                // box file, so the last publish at the text step reaches the total.
                String decoDir = StoragePaths.ixritraDecoDir;
                ImageUtils.ensureDirectory(decoDir);

                total = product.coverDesign.backgroundItems.size() + 1;
                prog = 0;
                doneCount = 0;

                for (int i = 0; i < product.coverDesign.backgroundItems.size(); i++) {
                    BookItem.BackgroundItem item = product.coverDesign.backgroundItems.get(i);
                    String decoPath = item.fileName;
                    File decoFile;

                    // Backgrounds with a null or empty file name download nothing but are still
                    // counted, so the bar still reaches the total.
                    if (decoPath != null) {
                        decoFile = new File(decoDir + decoPath);

                        if (!decoPath.isEmpty() && !decoFile.exists()) {
                            String decoUrl = "https://files.example//download/ixritra_s8/deco/" + decoPath;
                            FileDownloader.setContext(IxriTraMakeProductActivity.this);
                            FileDownloader.download(decoUrl, decoDir + decoPath);
                        }
                    }

                    ++doneCount;
                    publishProgress(new Integer[]{2, doneCount, total});

                    if (isCancelled()) {
                        return null;
                    }


                }

                ImageUtils.ensureDirectory(StoragePaths.textDir);
                File textFile = new File(StoragePaths.textXmlPath);
                // The text box layout file is shared by all products and is downloaded only when
                // it is not already on disk.
                if (!textFile.exists()) {
                    String textUrl = "https://files.example//download/textbox/horizontal_11pt.xml";
                    FileDownloader.setContext(IxriTraMakeProductActivity.this);
                    FileDownloader.download(textUrl, StoragePaths.textXmlPath);
                }

                ++doneCount;
                publishProgress(new Integer[]{2, doneCount, total});

                Vector<fenralix.app.newphotobook.IxriTraPage> pages;
                // Products without a cover use the indexed page builder. The pages go into the
                // static IxriTraEditActivity.pages before the loop, so the face crop data added
                // below shows up there directly.
                if(!product.hasCover)
                pages = product.createPagesIndexed(IxriTraMakeProductActivity.this, !fromCart);
                else pages = product.createPages(IxriTraMakeProductActivity.this, !fromCart);
                // IxriTraEditActivity.pages is filled here, before the loops below read it.
                IxriTraEditActivity.pages = pages;

                String bkgDir = StoragePaths.ixritraBackgroundDir;
                String layoutDir = StoragePaths.ixritraLayoutDir;

                ImageUtils.ensureDirectory(bkgDir);
                ImageUtils.ensureDirectory(layoutDir);

                prog = 0;
                doneCount = 0;
                // The total counts every page plus every icon frame, layout icon, decoration icon
                // and photo item, one unit each. For example, two pages that each have 1 frame, 0
                // layout icons, 2 decorations and 3 photos give 2 + 12 = 14.
                total = IxriTraEditActivity.pages.size();

                for (int i = 0; i < IxriTraEditActivity.pages.size(); ++i) {
                    fenralix.app.newphotobook.IxriTraPage page = IxriTraEditActivity.pages.get(i);

                    total += page.iconFrames.size();
                    total += page.layoutIcons.size();
                    total += page.decoIcons.size();
                    total += page.items.size();
                }

                for (int i = 0; i < IxriTraEditActivity.pages.size(); ++i) {
                    fenralix.app.newphotobook.IxriTraPage page = IxriTraEditActivity.pages.get(i);
                    String bkgName = page.getBackgroundFileName();
                    File bkgFile = new File(bkgDir + bkgName);

                    // Only missing background files are downloaded. Each page counts one unit,
                    // published as stage 1.
                    if (!bkgFile.exists()){
                        String bkgUrl = "https://files.example//download/ixritra_s8/background/" + bkgName;
                        FileDownloader.setContext(IxriTraMakeProductActivity.this);
                        FileDownloader.download(bkgUrl, bkgDir + bkgName);
                    }

                    ++doneCount;
                    publishProgress(new Integer[]{1, doneCount, total});

                    if (isCancelled()) {
                        return null;
                    }

                    File statusFile;
                    int h;
                    // Frame and layout icons are reported as stage 2 and decoration icons as stage
                    // 3. All of them are saved in the decoration directory and downloaded only if
                    // missing.
                    for (h = 0; h < page.iconFrames.size(); ++h) {

                        String filePath = page.iconFrames.get(h).fileName;
                        statusFile = new File(decoDir + filePath);
                        if (!statusFile.exists()) {
                            String url = "https://files.example//download/ixritra_s8/deco/" + filePath;
                            FileDownloader.setContext(IxriTraMakeProductActivity.this);
                            FileDownloader.download(url, decoDir + filePath);
                        }

                        ++doneCount;
                        publishProgress(new Integer[]{2, doneCount, total});

                        if (isCancelled()) {
                            return null;
                        }
                    }

                    for (h = 0; h < page.layoutIcons.size(); ++h) {
                        String filePath = page.layoutIcons.get(h).fileName;
                        statusFile = new File(decoDir + filePath);

                        if (!statusFile.exists()) {
                            String url = "https://files.example//download/ixritra_s8/deco/" + filePath;
                            FileDownloader.setContext(IxriTraMakeProductActivity.this);
                            FileDownloader.download(url, decoDir + filePath);
                        }

                        ++doneCount;
                        publishProgress(new Integer[]{2, doneCount, total});

                        if (isCancelled()) {
                            return null;
                        }
                    }

                    for (h = 0; h < page.decoIcons.size(); ++h) {
                        String filePath = page.decoIcons.get(h).fileName;
                        statusFile = new File(decoDir + filePath);

                        if (!statusFile.exists()) {
                            String url = "https://files.example//download/ixritra_s8/deco/" + filePath;
                            FileDownloader.setContext(IxriTraMakeProductActivity.this);
                            FileDownloader.download(url, decoDir + filePath);
                        }

                        ++doneCount;
                        publishProgress(new Integer[]{3, doneCount, total});

                        if (isCancelled()) {
                            return null;
                        }
                    }

                    for (h = 0; h < page.items.size(); ++h) {

                        PhotoItem item = page.items.get(h);

                        // A missing item, a null path or an empty path counts one unit and is not
                        // run through detection.
                        if (item == null) {

                        ++doneCount;
                        publishProgress(new Integer[]{4, doneCount, total});
                        }

                        else if (item.path == null) {

                        ++doneCount;
                        publishProgress(new Integer[]{4, doneCount, total});

                        }
                        else if (item.path.isEmpty()) {

                        ++doneCount;
                        publishProgress(new Integer[]{4, doneCount, total});

                        }
                        else {

                            // Detect faces on a downscaled copy and scale the boxes to the photo's size.
                            bitmap = FileDownloader.decodeSampledBitmap(item.path, 256, item.orientation);
                            // Faces are detected on the downscaled bitmap, so their positions are
                            // in that bitmap's pixels.
                            com.google.android.gms.vision.Frame detectionFrame = new com.google.android.gms.vision.Frame.Builder().setBitmap(bitmap).build();
                            SparseArray<com.google.android.gms.vision.face.Face> faces = IxriTraMakeProductActivity.this.detector.detect(detectionFrame);
                            int width, height;
                            // At 90 or 270 degrees the stored width and height are swapped to give
                            // the upright size. For example, a 4000 by 3000 photo at 90 degrees
                            // becomes 3000 wide and 4000 high.
                            if (((item.orientation) % 180) == 0){
                                width = item.width;
                                height = (item.height);
                            }
                            else{
                                width = item.height;
                                height = (item.width);
                            }
                            // Scale factor from bitmap pixels to full-size pixels. For example, an
                            // upright width of 3000 and a decoded bitmap 250 pixels wide give a
                            // ratio of 12.
                            float ratio = ((float) width) / ((float) bitmap.getWidth());

                            // Crop data is written only when at least one face is found, and it
                            // records the upright size together with one rectangle per face.
                            if (faces.size() > 0) {
                                item.cropInfo.width = width;
                                item.cropInfo.height = height;
                                for (int j = 0; j < faces.size(); j++) {
                                    com.google.android.gms.vision.face.Face face = faces.valueAt(j);
                                    float x = face.getPosition().x * ratio;
                                    float y = face.getPosition().y * ratio;
                                    // A face box can begin past the left or top edge. Its corner
                                    // is moved to zero there, while its scaled width and height
                                    // are kept.
                                    if (x < 0.0f) {
                                        x = 0.0f;
                                    }
                                    if (y < 0.0f) {
                                        y = 0.0f;
                                    }
                                    item.cropInfo.rects.add(new FloatRect(x, y, face.getWidth() * ratio, face.getHeight() * ratio));
                                }
                                page.items.set(h, item);
                            }

                            ++doneCount;
                            publishProgress(new Integer[]{4, doneCount, total});

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return null;
        }
    }
}
