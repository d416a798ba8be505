/*
 * Lets the user pick a portrait cover for a photo book project, then sends them either to the full
 * editor or to the cart. On creation a background task loads templates, categories and page items.
 * A delayed handler message then fills a swipeable cover preview and a strip of page previews.
 * Swiping updates currentPage, which selects an entry from the CoverList intent extra. The edit
 * and save paths both rebuild the first page from that entry and refit photo crops before their
 * task runs. The static currentBook and bookPages are read here but never assigned, so they must
 * be set before this activity starts.
 */
package fenralix.app.airophotobook;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import callbacks.CallbackActivity;
import catalog.Category;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;
import photo.db.UploadSession;
import templates.LayoutInfo;
import app.book.model.FloatRect;
import app.book.model.PhotoItem;
import app.book.model.SelectedPhotos;
import app.ixritra.ui.IxriTraProject;
import app.ixritra.ui.IxritraLoader;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.PageSwitcher;
import app.storage.StoragePaths;
import app.upload.ConfirmDialog3;
import app.upload.MessageDialog;
import app.upload.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.dicabook.CoverItem;
import fenralix.app.newphotobook.PageItem;
import fenralix.app.newphotobook.IxriTraDesignUpdateActivity;
import fenralix.app.newphotobook.IxriTraEditActivity;
import fenralix.app.newphotobook.IxriTraPage;
import fenralix.app.newphotobook.IxritraBuilder;
import fenralix.app.newphotobook.PageRenderer;

/**
 * Acts as its own click handler for the back, edit and save buttons, and as the PageSwitcher
 * listener, so swipes on the cover flipper arrive in showPage.
 */
public class AiroPortraitEditActivity extends CallbackActivity implements View.OnClickListener, PageSwitcher.PageChangeListener {
    /**
     * Replaced with builder.pageItems by LoadPreviewTask and later handed to the editor as its
     * pageItems.
     */
    public ArrayList<PageItem> bookItems = new ArrayList<PageItem>();
    public ArrayList<Category> sections = new ArrayList<Category>();
    /**
     * Holds one list per category, in the same order as sections, so index k of sectionItems
     * belongs to sections.get(k).
     */
    public ArrayList<ArrayList<BookItem>> sectionItems = new ArrayList<ArrayList<BookItem>>();
    public ArrayList<CoverItem> templates;
    public LayoutInfo bookOptions;
    /**
     * Shared with other screens. Index 0 is the cover page that the edit and save paths rebuild,
     * and the preview strip starts from index 1.
     */
    public static Vector<IxriTraPage> bookPages;
    /**
     * Never assigned in this class; LoadPreviewTask dereferences it at once, so it must be
     * non-null before onCreate.
     */
    public static IxriTraProject currentBook;
    public ViewFlipper previewFlipper;
    public LinearLayout previewLayout;
    public PageSwitcher flipTouchListener;
    /**
     * Filled from the CoverList intent extra in LoadPreviewTask.onPostExecute. Flipper position p
     * greater than 0 maps to coverList.get(p - 1), because position 0 shows the project's current
     * cover.
     */
    public ArrayList<BookItem.BackgroundItem> coverList;
    /**
     * Exactly five indicators, so showPage can only highlight positions 0 to 4.
     */
    public int[] pageIndicatorIds = { R.id.image1, R.id.image2, R.id.image3, R.id.image4, R.id.image5 };
    /**
     * Stays 0 until a swipe reports another position. At 0 the edit and save paths leave the cover
     * page untouched.
     */
    public int currentPage = 0;

    public ActivityResultLauncher<Intent> designLauncher;

    public AiroPortraitEditActivity() {
        // Registering in the constructor satisfies the androidx rule that result launchers be
        // registered before the activity reaches STARTED.
        designLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Any result other than RESULT_OK does nothing, so the user stays on this
                        // screen with the project unchanged.
                        if (result.getResultCode() == RESULT_OK) {
                            // set page items
                            IxriTraEditActivity.pages = bookPages;

                            // Rebuilds cover page 0 with the layout of the chosen cover entry,
                            // then refits the crops of its photos.
                            if(currentPage!= 0) {
                                // Removing from the front until one element is left keeps only the
                                // last item. That is the photo the padding step below moves into
                                // the new layout's last slot.
                                while(currentBook.pageItemLists.get(0).size() > 1){
                                    currentBook.pageItemLists.get(0).remove(0);
                                }
                                while(IxriTraEditActivity.pages.get(0).items.size() > 1){
                                    IxriTraEditActivity.pages.get(0).items.remove(0);
                                }
                                // The page size is set before loadPage so that the loaded layout
                                // uses the chosen cover's dimensions.
                                IxriTraEditActivity.pages.get(0).setSize(coverList.get(currentPage-1).width, coverList.get(currentPage-1).height);
                                IxriTraEditActivity.pages.get(0).loadPage(coverList.get(currentPage-1).layout);
                                // Puts the project title into the frame with that id. Only the
                                // first match is filled; a layout without it keeps its default
                                // text.
                                for(int i = 0; i < IxriTraEditActivity.pages.get(0).textFrames.size(); i++) {
                                    if("book_textbox_seneca".equals(IxriTraEditActivity.pages.get(0).textFrames.get(i).frameId)) {
                                        IxriTraEditActivity.pages.get(0).textFrames.get(i).text = currentBook.title;
                                        break;
                                    }
                                }
                                // Pads the front with nulls so the kept item lands in the last
                                // slot. With 3 slots, 2 nulls go in and the photo sits at index 2.
                                // The project's item list gets the same padding so both stay
                                // aligned.
                                for(int i=0;  i<IxriTraEditActivity.pages.get(0).slots.size()-1; i++){
                                    currentBook.pageItemLists.get(0).add(0, null);
                                    IxriTraEditActivity.pages.get(0).items.add(0,null);
                                }

                                // Only the first selected photo whose sourceType is 0 is moved to
                                // the last slot index, matching where the kept item now sits.
                                for(int i = 0;i < SelectedPhotos.selected.size(); i++) {
                                    SelectedPhotos.SelectedPhoto item = SelectedPhotos.selected.get(i);
                                    if(item.sourceType == 0) {
                                        item.slot = IxriTraEditActivity.pages.get(0).slots.size() - 1;
                                        break;
                                    }
                                }

                                IxriTraPage page = IxriTraEditActivity.pages.get(0);

                                // centre each photo's crop on its regions and fit it to the slot's aspect ratio
                                for(int i = 0; i < page.items.size(); i++) {
                                    // slots.get(i) is read for each item index, so items must not
                                    // outnumber slots. After the padding above, both lists have
                                    // the same length.
                                    PhotoItem item = page.items.get(i);

                                    if(item != null) {
                                        if (item.path != null && !item.path.isEmpty()) {
                                            float imageWidth;
                                            float imageHeight;

                                            // For a 90 or 270 degree orientation, width and height
                                            // swap, so all crop math works in displayed pixels.
                                            if(item.orientation % 180 == 0) {
                                                imageWidth = item.width;
                                                imageHeight = item.height;
                                            } else {
                                                imageWidth = item.height;
                                                imageHeight = item.width;
                                            }

                                            item.cropInfo.width = imageWidth;
                                            item.cropInfo.height = imageHeight;

                                            // The check stops a division by zero when averaging.
                                            // Photos without regions keep their old crop rectangle
                                            // and get only the new width and height.
                                            if(item.cropInfo.rects.size() > 0) {
                                                float mx = 0;
                                                float my = 0;

                                                for (int j = 0; j < item.cropInfo.rects.size(); j++) {
                                                    FloatRect rect = item.cropInfo.rects.get(j);
                                                    // Each rect is read as x, y, width, height, the same
                                                    // way the slots are read below. So this adds up each
                                                    // region's centre, and the average becomes the
                                                    // crop's focus point.
                                                    mx += (rect.left + rect.right / 2);
                                                    my += (rect.top + rect.bottom / 2);
                                                }
                                                mx = mx / item.cropInfo.rects.size();
                                                my = my / item.cropInfo.rects.size();

                                                float slotWidth = page.slots.get(i).right;
                                                float slotHeight = page.slots.get(i).bottom;

                                                // mW is the slot's width-to-height ratio and rateW
                                                // is the photo's. Comparing them decides which axis
                                                // the crop fills.
                                                float mW = slotWidth / slotHeight;
                                                float rateW = imageWidth / imageHeight;

                                                // When the slot is narrower than the photo, the crop
                                                // uses the full height and a width of imageHeight *
                                                // mW. Example: a 4000x3000 photo in a 200x300 slot
                                                // gives cw = 2000. A focus at x = 3500 gives
                                                // 2500..4500, which is clamped to 2000..4000.
                                                if(mW < rateW) {
                                                    item.cropInfo.top = 0;
                                                    item.cropInfo.bottom = imageHeight;
                                                    float cw = imageHeight * mW;

                                                    item.cropInfo.left = mx - cw / 2;
                                                    item.cropInfo.right = item.cropInfo.left + cw;

                                                    // Clamping shifts the window without resizing it, so
                                                    // the aspect ratio holds. This works because cw
                                                    // never exceeds imageWidth in this branch.
                                                    if (item.cropInfo.left < 0) {
                                                        item.cropInfo.left = 0;
                                                        item.cropInfo.right = cw;
                                                    } else if (item.cropInfo.right > imageWidth) {
                                                        item.cropInfo.right = imageWidth;
                                                        item.cropInfo.left = imageWidth - cw;
                                                    }
                                                } else {
                                                    // When the slot is as wide or wider than the photo,
                                                    // the crop uses the full width and a height of
                                                    // imageWidth / mW, centred on the focus y and
                                                    // clamped the same way.
                                                    item.cropInfo.left = 0;
                                                    item.cropInfo.right = imageWidth;
                                                    float ch = imageWidth / mW;

                                                    item.cropInfo.top = my - ch / 2;
                                                    item.cropInfo.bottom = item.cropInfo.top + ch;

                                                    if (item.cropInfo.top < 0) {
                                                        item.cropInfo.top = 0;
                                                        item.cropInfo.bottom = ch;
                                                    } else if (item.cropInfo.bottom > imageHeight) {
                                                        item.cropInfo.bottom = imageHeight;
                                                        item.cropInfo.top = imageHeight - ch;
                                                    }
                                                }
                                                // flipped is set to true only on items whose crop
                                                // was recomputed here.
                                                item.flipped = true;

                                                page.items.set(i, item);
                                            }
                                        }
                                    }
                                }
                            }
                            // Runs after any successful design result, whether or not the cover
                            // changed. The task then opens the full editor.
                            new IxriTraEditTask().execute();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Buttons without a case are ignored.
        switch(v.getId()) {
            case R.id.imageBack:
                onBackPressed();
                break;
            case R.id.txtEdit:
                // The design screen takes the project through a static field rather than the
                // intent; the extra tells it the request came from this screen.
                Intent intent = new Intent(AiroPortraitEditActivity.this, IxriTraDesignUpdateActivity.class);
                IxriTraDesignUpdateActivity.productSession = currentBook;
                intent.putExtra("fromairo", true);
                designLauncher.launch(intent,null);
                break;
            case R.id.txtSave:
                // Save repeats the cover rebuild from the edit path on bookPages, then also works
                // out where each photo sits on the page.
                if(currentPage!= 0) {
                    while(currentBook.pageItemLists.get(0).size() > 1){
                        currentBook.pageItemLists.get(0).remove(0);
                    }
                    while(bookPages.get(0).items.size() > 1){
                        bookPages.get(0).items.remove(0);
                    }
                    bookPages.get(0).setSize(coverList.get(currentPage-1).width, coverList.get(currentPage-1).height);
                    bookPages.get(0).loadPage(coverList.get(currentPage-1).layout);
                    for(int i = 0; i < bookPages.get(0).textFrames.size(); i++) {
                        if("book_textbox_seneca".equals(bookPages.get(0).textFrames.get(i).frameId)) {
                            bookPages.get(0).textFrames.get(i).text = currentBook.title;
                            break;
                        }
                    }
                    for(int i=0;  i<bookPages.get(0).slots.size()-1; i++){
                        currentBook.pageItemLists.get(0).add(0, null);
                        bookPages.get(0).items.add(0,null);
                    }
                    for(int i = 0;i < SelectedPhotos.selected.size(); i++) {
                        SelectedPhotos.SelectedPhoto order = SelectedPhotos.selected.get(i);
                        if(order.sourceType == 0) {
                            order.slot = bookPages.get(0).slots.size() - 1;
                            break;
                        }
                    }

                    IxriTraPage page = bookPages.get(0);

                    // centre each photo's crop on its regions, fit it to the slot and place the photo on the page
                    for(int i = 0; i < page.items.size(); i++) {
                        PhotoItem item = page.items.get(i);

                        if(item != null) {
                            if (item.path != null && !item.path.isEmpty()) {
                                // Image pixels per page unit along the axis the crop fills. This
                                // number converts crop offsets into page coordinates.
                                float firstScale;

                                float imageWidth;
                                float imageHeight;

                                if(item.orientation % 180 == 0) {
                                    imageWidth = item.width;
                                    imageHeight = item.height;
                                } else {
                                    imageWidth = item.height;
                                    imageHeight = item.width;
                                }

                                item.cropInfo.width = imageWidth;
                                item.cropInfo.height = imageHeight;

                                if(item.cropInfo.rects.size() > 0) {
                                    float mx = 0;
                                    float my = 0;

                                    for (int j = 0; j < item.cropInfo.rects.size(); j++) {
                                        FloatRect rect = item.cropInfo.rects.get(j);
                                        mx += (rect.left + rect.right / 2);
                                        my += (rect.top + rect.bottom / 2);
                                    }
                                    mx = mx / item.cropInfo.rects.size();
                                    my = my / item.cropInfo.rects.size();

                                    float slotWidth = page.slots.get(i).right;
                                    float slotHeight = page.slots.get(i).bottom;

                                    float mW = slotWidth / slotHeight;
                                    float rateW = imageWidth / imageHeight;

                                    if(mW < rateW) {
                                        item.cropInfo.top = 0;
                                        item.cropInfo.bottom = imageHeight;
                                        float cw = imageHeight * mW;

                                        item.cropInfo.left = mx - cw / 2;
                                        item.cropInfo.right = item.cropInfo.left + cw;

                                        if (item.cropInfo.left < 0) {
                                            item.cropInfo.left = 0;
                                            item.cropInfo.right = cw;
                                        } else if (item.cropInfo.right > imageWidth) {
                                            item.cropInfo.right = imageWidth;
                                            item.cropInfo.left = imageWidth - cw;
                                        }

                                        // The crop spans the full image height across the slot
                                        // height. Example: 3000 / 300 gives 10 pixels per unit.
                                        firstScale = imageHeight / slotHeight;
                                    } else {
                                        item.cropInfo.left = 0;
                                        item.cropInfo.right = imageWidth;
                                        float ch = imageWidth / mW;

                                        item.cropInfo.top = my - ch / 2;
                                        item.cropInfo.bottom = item.cropInfo.top + ch;

                                        if (item.cropInfo.top < 0) {
                                            item.cropInfo.top = 0;
                                            item.cropInfo.bottom = ch;
                                        } else if (item.cropInfo.bottom > imageHeight) {
                                            item.cropInfo.bottom = imageHeight;
                                            item.cropInfo.top = imageHeight - ch;
                                        }

                                        // The crop spans the full image width across the slot
                                        // width, so the ratio is taken on that axis.
                                        firstScale = imageWidth / slotWidth;
                                    }
                                    // rotation gets the page x of the whole photo's left edge.
                                    // Example: slot left 50, crop left 2000, scale 10 gives 50 -
                                    // 200 = -150, so the photo starts outside the slot.
                                    item.rotation = (page.slots.get(i).left - (item.cropInfo.left / firstScale));
                                    // translateY gets the page y of the photo's top edge, worked
                                    // out the same way from the crop top.
                                    item.translateY = (page.slots.get(i).top - (item.cropInfo.top / firstScale));
                                    float bottom = page.slots.get(i).top + page.slots.get(i).bottom;
                                    // skew gets the page y of the photo's bottom edge: the slot's
                                    // bottom plus the hidden image below the crop. With the crop
                                    // at full height this equals slot top + slot height.
                                    item.skew = ((imageHeight - item.cropInfo.bottom) / firstScale + bottom);
                                    float right = page.slots.get(i).left + page.slots.get(i).right;
                                    // translateX gets the page x of the photo's right edge.
                                    // Example: crop right 4000 in a 4000-wide image, slot ending
                                    // at 250, gives 250.
                                    item.translateX = ((imageWidth - item.cropInfo.right) / firstScale + right);
                                    item.flipped = true;

                                    page.items.set(i, item);
                                }
                            }
                        }
                    }
                }
                // The export runs even when currentPage is 0, so the existing cover is saved as it
                // is.
                new CartExportTask().execute();
                break;
        }
    }

    @Override
    public void showPage(int page) {
        // Highlights only the indicator at the given position and dims the rest. currentPage
        // changes only when the position is 0 to 4; any other value dims every indicator and
        // leaves currentPage unchanged.
        for(int i = 0; i < pageIndicatorIds.length; i++) {
            if(i == page) {
                ImageView imageView = (ImageView)findViewById(pageIndicatorIds[i]);
                imageView.setImageResource(R.drawable.icon_yello_circle);
                currentPage = page;
            }
            else {
                ImageView imageView = (ImageView)findViewById(pageIndicatorIds[i]);
                imageView.setImageResource(R.drawable.icon_purple_circle);
            }
        }
    }

    @Override
    public void onBackPressed() {
        String sEdit = "편집을 취소하고 메인으로\n이동하시겠습니까?";
        String confirm = "예";
        String cancel = "아니오";
        Dialog dlg = new ConfirmDialog3(this, sEdit, confirm, cancel);
        dlg.show();
        // The result is read on dismissal, so closing the dialog either way reaches this listener;
        // only a confirmed dialog leaves the screen.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(((ConfirmDialog3)dialog).confirmed) {
                    // The shared photo selection is cleared before finishing so the next project
                    // starts empty.
                    SelectedPhotos.selected.clear();
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_airo_portrait_edit);

        // All view setup waits for this task, because the click handlers and previews need the
        // loaded data.
        new LoadPreviewTask().execute();
    }

    /**
     * Loads the template data off the UI thread behind a modal progress dialog, then sets up the
     * views and the info label.
     */
    public class LoadPreviewTask extends AsyncTask<Void, Void, Void> {

        public ProgressDialog progressDialog = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Closes a dialog left over from an earlier run before making a new one.
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            progressDialog = new ProgressDialog(AiroPortraitEditActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            // The builder supplies cover templates, categories, book items and page items for the
            // project's pageSpacing.
            IxritraBuilder builder = new IxritraBuilder(AiroPortraitEditActivity.this, currentBook.pageSpacing);
            templates = builder.coverItems;
            sections = builder.categories;

            // Cleared first so that running the task again does not add duplicate groups.
            sectionItems.clear();

            // Groups book items by matching categoryId to the category key and stamps each with
            // its category's sortOrder. An item that matches no category is left out.
            for(Category catItem : builder.categories) {
                ArrayList<BookItem> items = new ArrayList<BookItem>();

                for(BookItem item : builder.bookItems) {
                    if(catItem.key.equals(item.categoryId)) {
                        item.categoryOrder = catItem.sortOrder;
                        items.add(item);
                    }
                }
                sectionItems.add(items);
            }
            // The loaded layout information is kept in bookOptions.
            IxritraLoader loader = new IxritraLoader(AiroPortraitEditActivity.this, currentBook.pageSpacing, "11");
            bookOptions = loader.layoutInfo;

            int pageSpacing = currentBook.pageSpacing;
            ArrayList<String> covers = new ArrayList<String>();
            ArrayList<String> pages = new ArrayList<String>();
            ArrayList<String> backgrounds = new ArrayList<String>();
            ArrayList<String> innerBackgrounds = new ArrayList<String>();
            ArrayList<String> images = new ArrayList<String>();


            FileDownloader.setContext(AiroPortraitEditActivity.this);
            FileDownloader.setContext(AiroPortraitEditActivity.this);
            FileDownloader.setContext(AiroPortraitEditActivity.this);
            FileDownloader.setContext(AiroPortraitEditActivity.this);
            FileDownloader.setContext(AiroPortraitEditActivity.this);

            bookItems = builder.pageItems;
            return null;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onPostExecute(Void item) {
            super.onPostExecute(item);

            // The dialog is dismissed only when it is still showing.
            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch(IllegalArgumentException ex) {
                    // ignore: the dialog is no longer attached
                }
            }

            AiroPortraitEditActivity self = AiroPortraitEditActivity.this;

            IxriTraProject project = AiroPortraitEditActivity.currentBook;

            // An unchecked cast from the intent extra. If the extra is missing, coverList stays
            // null, and the preview handler's size call fails into its catch block.
            coverList = (ArrayList<BookItem.BackgroundItem>)getIntent().getSerializableExtra("CoverList");

            previewLayout = (LinearLayout) findViewById(R.id.layoutPreview);
            previewFlipper = (ViewFlipper)findViewById(R.id.flipper);

            // Listeners are attached only now, so taps during loading cannot reach onClick before
            // the data exists.
            findViewById(R.id.imageBack).setOnClickListener(self);
            findViewById(R.id.txtEdit).setOnClickListener(self);
            findViewById(R.id.txtSave).setOnClickListener(self);

            // update infomation
            String sPageInfo = ImageUtils.getSizeLabel(currentBook.pageSpacing) + " " ;
            // The cover type code "H" picks the first label; any other code picks the second.
            sPageInfo += (ImageUtils.getCoverType(currentBook.pageSpacing).equals("H") ? "하드커버" : "소프트커버");
            sPageInfo = sPageInfo + " | ";
            sPageInfo = sPageInfo + currentBook.pageCount + "페이지";

            DecimalFormat formatter = new DecimalFormat("#,##0");
            int price = 0;

            price += ImageUtils.getBasePrice(self, currentBook.pageSpacing);
            price += ImageUtils.getOptionPrice(self, currentBook.pageSpacing, currentBook.currentIndex);

            // The base price covers 22 pages, and each two extra pages add one unit. Example: 30
            // pages gives (30 - 22) / 2 = 4 units. Integer division drops an odd leftover page.
            int pages = (currentBook.pageCount - 22) / 2;
            price += ((pages) * ImageUtils.getPageUnitPrice(self, currentBook.pageSpacing, currentBook.currentIndex));

            // The size and page text show in white and the price in yellow, with thousands
            // separators from the #,##0 pattern.
            sPageInfo = "<font color='#ffffff'>" + sPageInfo + "</font>  <font color='#ffce29'>" + formatter.format(price) + "원</font>";

            ((TextView)findViewById(R.id.txtInfo)).setText(Html.fromHtml(sPageInfo));
            ((TextView)findViewById(R.id.txtTitle)).setText(currentBook.title);

            // The preview build is posted 500 ms later, on the handler's thread, after this method
            // returns.
            self.previewHandler.sendEmptyMessageDelayed(0, 500);
            isCancelled();
        }
    }

    /**
     * Fills the cover flipper and the page preview strip. Any exception is caught and its stack
     * trace is shown in a dialog instead of crashing.
     */
    public Handler previewHandler = new Handler() {
        @SuppressLint("InflateParams")
        @Override
        public void handleMessage(Message msg) {
            try {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Clears the flipper first so a repeated message does not stack up cover views.
                previewFlipper.removeAllViews();

                String path;
                String gap = StoragePaths.ixritraAiroPreviewDir;

                // Adds coverList.size() + 1 views, for files cover_0 to cover_n. Flipper position
                // p shows cover_p, which lines up with coverList.get(p - 1) for p greater than 0.
                for (int i = 0; i < coverList.size() + 1; i++) {
                    path = gap + currentBook.createdTime + "_cover_" + i + ".png";

                    View view = inflater.inflate(R.layout.dicabook_preview_node, null);

                    ImageView imageView = ((ImageView) view.findViewById(R.id.imgPreview));
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    previewFlipper.addView(view);

                    // Picasso loads the file asynchronously and scales it to the screen width
                    // through scaleTransformation.
                    RequestCreator request = Picasso.with(AiroPortraitEditActivity.this).load("file://" + path);
                    request.transform(scaleTransformation);
                    request.into(imageView, null);

                    imageView.setAdjustViewBounds(true);

                }

                // Swipes on the flipper are handled by PageSwitcher, which reports positions back
                // through showPage.
                flipTouchListener = new PageSwitcher(AiroPortraitEditActivity.this, previewFlipper);
                previewFlipper.setOnTouchListener(flipTouchListener);

                // Adds one preview per interior page, starting at index 1, each loaded from a file
                // named with the page index.
                for (int i = 1; i < bookPages.size(); i++) {
                    String bookpage;
                    String mpname;
                    if (i == 0) {
                        bookpage = "_cover_";
                        gap = StoragePaths.previewDir;
                        mpname = gap + currentBook.createdTime + bookpage + i + ".png";

                    } else {
                        gap = StoragePaths.ixritraAiroPreviewDir;
                        bookpage = "_page_";

                        mpname = gap + currentBook.createdTime + bookpage + i + ".png";
                    }

                    View layout = inflater.inflate(R.layout.ai_preview_item, null);

                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file://" + mpname, (ImageView) layout.findViewById(R.id.imagePreview));
                    previewLayout.addView(layout);
                }
            } catch(final Exception ex) {
                final StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));

                final String trace = sw.toString();
                // runOnUIThread

                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        new MessageDialog(AiroPortraitEditActivity.this, trace).show();
                    }
                });
            }
        }
    };

    /**
     * Scales each cover bitmap to fit the screen width while keeping its aspect ratio.
     */
    public Transformation scaleTransformation = new Transformation() {

        @Override
        public Bitmap transform(Bitmap source) {
            Display display = getWindowManager().getDefaultDisplay();
            // Leaves a 10 dp margin. Example: a 1080 px display at density 3 gives 1080 - 30 =
            // 1050.
            int displayWidth = display.getWidth() - ImageUtils.dpToPx(AiroPortraitEditActivity.this, 10.0f);

            int dstWidth = displayWidth;
            // The height follows the width ratio. Example: a 2100x1400 source at 1050 wide becomes
            // 1050x700.
            int dstHeight = (int)(dstWidth / (float)source.getWidth() * source.getHeight());

            Bitmap dstBitmap = Bitmap.createScaledBitmap(source, dstWidth, dstHeight, false);

            // Picasso requires a transformation to recycle its input whenever it returns a new
            // bitmap. createScaledBitmap can return the source itself when the sizes already
            // match, which is why the check is there.
            if (dstBitmap != source) {
                source.recycle();
            }

            return dstBitmap;
        }

        @Override
        public String key() {
            return "transformation desiredWidth";
        }
    };

    /**
     * Sets the back design for the chosen cover, then hands the project and the loaded catalog to
     * the full editor and closes this screen.
     */
    public class IxriTraEditTask extends AsyncTask<Void, Void, Void> {

        public ProgressDialog progressDialog = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            progressDialog = new ProgressDialog(AiroPortraitEditActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            // A project whose note is not "airo_ixritra" takes its back design from the builder
            // item whose templateCode equals extraText. If nothing matches, backDesign keeps its
            // old value.
            if(!currentBook.note.equals("airo_ixritra")) {
                IxritraBuilder builder = new IxritraBuilder(AiroPortraitEditActivity.this, currentBook.pageSpacing);

                for(BookItem item : builder.bookItems) {
                    if(currentBook.extraText.equals(item.templateCode)) {
                        currentBook.backDesign = item;

                        return null;
                    }
                }
            } else {
                // Airo projects instead rebuild the background list from the loader's "cover"
                // entries for the chosen position.
                currentBook.backDesign.backgroundItems.clear();

                AiroIxriTraLoader pdItem = new AiroIxriTraLoader(AiroPortraitEditActivity.this, currentBook.pageSpacing);
                pdItem.load();

                for (int i = 0; i < pdItem.backgrounds.size(); i++) {
                    BookItem.BackgroundItem item = pdItem.backgrounds.get(i);

                    // Background indexes count from 1. Example: currentPage 0 keeps the entries
                    // with index "1".
                    if (item.type.equals("cover") && item.index.equals(String.valueOf(currentPage+1)))
                        currentBook.backDesign.backgroundItems.add(item);
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (IllegalArgumentException ex) {
                    // ignore: the dialog is no longer attached
                }
            }

            // A cancelled task stays on this screen without opening the editor.
            if (!this.isCancelled()) {
                Intent intent = new Intent(AiroPortraitEditActivity.this, IxriTraEditActivity.class);

                // The editor reads the project and catalog data through static fields, so they are
                // set before startActivity.
                IxriTraEditActivity.project = currentBook;
                intent.putExtra("fromcart", false);
                intent.putExtra("isfromairo", true);
                IxriTraEditActivity.pageItems = bookItems;
                IxriTraEditActivity.covers = templates;
                IxriTraEditActivity.categories = sections;
                IxriTraEditActivity.sectionItems = sectionItems;

                IxriTraProject currentBook = IxriTraEditActivity.project;

                startActivity(intent);
                // This screen is finished so that going back from the editor does not return here.
                finish();
            }
        }
    }

    /**
     * Saves the project and moves to the cart. It renders a cover preview file, picks size values
     * from the cover template for the page count, then writes everything to the upload database.
     */
    public class CartExportTask extends AsyncTask<Void, Void, Void> {

        public ProgressDialog progressDialog = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(AiroPortraitEditActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Renders the first page at scale 2.0 to ixritraPrefixDir/projectId.png. Any
                // failure is only printed, and the export still continues.
                Bitmap previewBmp = PageRenderer.renderPage(AiroPortraitEditActivity.this, currentBook, bookPages.get(0), 2.0f);
                // The file name is the project's createdTime, which lets other code find the
                // preview by project.
                String path = String.format("%s%s.png", StoragePaths.ixritraPrefixDir, String.valueOf(currentBook.createdTime));

                FileOutputStream outStream = new FileOutputStream(new File(path));
                previewBmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);

                previewBmp.recycle();
                outStream.flush();
                outStream.close();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            // The matching template's rects act as a lookup table. Each rect's left is a maximum
            // page count, its top a position, its width the bleed and its height the paper size.
            for (CoverItem coverItem : templates) {
                if (coverItem.key.equals(ImageUtils.getCoverKey(currentBook.pageSpacing))){
                    // Cover and back are not counted as pages, so 2 is subtracted from the total.
                    int page_count = currentBook.pageCount - 2;
                    int size = coverItem.rects.size();
                    float y = coverItem.rects.get(0).top;

                    currentBook.marginTop = coverItem.rects.get(0).top;
                    currentBook.bleedSize = coverItem.rects.get(0).width;

                    // A count above the last threshold uses the last entry. Otherwise the first
                    // entry whose threshold is at least the count wins. Example: thresholds 24,
                    // 40, 60 and 30 pages pick index 1; 70 pages pick index 2.
                    if (page_count > coverItem.rects.get(size - 1).left) {
                        // pageWidth is the difference between the chosen entry's top and the first
                        // entry's top.
                        currentBook.pageWidth = coverItem.rects.get(size - 1).top - y;
                        currentBook.paperSize = coverItem.rects.get(size - 1).height;
                        break;
                    }
                    else {
                        for ( int i = 0 ; i < size; i++ ) {
                            if ( page_count <= coverItem.rects.get(i).left ) {
                                currentBook.pageWidth = coverItem.rects.get(i).top - y;
                                currentBook.paperSize = coverItem.rects.get(i).height;
                                break;
                            }
                        }
                    }
                }
            }
            // The editor's static page list now points at this screen's pages, in case the saved
            // project is opened there.
            IxriTraEditActivity.pages = bookPages;

            // Photos are collected into the project before saving. The database is closed right
            // after, inside the same background call.
            UploadSession session = new UploadSession(AiroPortraitEditActivity.this);
            session.open();
            currentBook.collectPhotos();
            session.saveProject(currentBook, null, AiroPortraitEditActivity.this);
            session.database.close();

            return null;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onPostExecute(Void item) {
            super.onPostExecute(item);

            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch(IllegalArgumentException ex) {
                    // ignore: the dialog is no longer attached
                }
            }

            if(!this.isCancelled()) {
                // The selection is cleared only after a successful save, and the cart opens with
                // no transition animation.
                SelectedPhotos.selected.clear();
                Intent intent = new Intent(AiroPortraitEditActivity.this, CartActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }
}
