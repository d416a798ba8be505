/*
 * A screen where the user picks a polaroid design within one of three paper-size tabs, sets paper
 * options, and moves on to photo selection. onCreate loads every cached content item. updateTabs
 * then filters them by the tab's size code, rebuilds the title list, binds or refreshes the
 * gallery, and shows the prices. Next starts PhotoLoadTask, which fetches and parses the design's
 * layout XML off the main thread and then opens SelectMainActivity for request 10. A RESULT_OK
 * reply to that request opens PhotoSettingActivity with the tab, item and paper settings, and this
 * screen finishes.
 */
package fenralix.app.pelredor.polaroid;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.norvevex.FormatConverter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cache.CachePathResolver;

import app.book.model.BookLayout;
import app.book.model.ContentItem2;
import app.book.model.PriceInfo2;
import app.book.model.SelectedPhotos;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.storage.FileDownloader;

import app.upload.PaperSettingDialog;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.pelredor.id.SelectMainActivity;
import fenralix.app.utils.OneFlingGallery;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import app.pelredor.PageSelectedListener;
import text.TextBuilder;

public class ProductPolaroidSelectActivity extends PhotoActivity implements View.OnClickListener {

    public static final int REQUEST_UNUSED = 0;
    public TextView titleView;
    /**
     * Valid values are 0, 1 and 2, which paperSizeName maps to paper codes; updateTabs returns
     * early for any other value.
     */
    public int tabType = 0;
    /**
     * Both settings are stored as 1 or 0, mirroring the paper dialog's booleans, and are sent on
     * as key_param4 and key_param5.
     */
    public int glossySetting = 1;
    public int borderSetting = 1;

    public OneFlingGallery gallery;
    public String[] productNames;
    public ThumbnailAdapter adapter;
    /**
     * Filled once in onCreate from the cache; each tab change filters it again instead of
     * reloading.
     */
    public ArrayList<ContentItem2> allItems = new ArrayList<>();
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place rather than
     * replaced.
     */
    public ArrayList<ContentItem2> filteredItems = new ArrayList<>();
    public BookLayout photoData;
    public ContentItem2 initialItem;
    /**
     * Set from key_param1 and consumed by the first updateTabs that finds items, so the
     * preselection applies only once.
     */
    public boolean initialSelectionPending = false;
    /**
     * Index into both filteredItems and productNames; it is used to pick the item sent on, so it
     * must stay within their bounds.
     */
    public int currentPosition = 0;

    @Override
    public void onBackPressed() {
        // Leaves the screen the same way btnBack does.
        restartMainHome(5);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnTabOriginal: {
                tabType = 0;
                updateTabs();
                break;
            }
            case R.id.btnTabMedium: {
                tabType = 1;
                updateTabs();
                break;
            }
            case R.id.btnTabWide: {
                tabType = 2;
                updateTabs();
                break;
            }

            // Lists the current tab's design names; picking one moves only the gallery selection,
            // and this handler does not set currentPosition.
            case R.id.txtProduct: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("폴라로이드 디자인 선택");
                builder.setItems(productNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (gallery != null) {
                            gallery.setSelection(which);
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            }

            case R.id.ivPaperSetting: {
                // The dialog starts from the stored settings, turning each 1/0 value into a
                // boolean with > 0.
                final PaperSettingDialog paperDialog = new PaperSettingDialog(this,
                        borderSetting > 0, glossySetting > 0);
                // Reads the flags back on every dismissal, so closing the dialog always stores its
                // current state; the correction flag drives borderSetting.
                paperDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (paperDialog.glossy) {
                            glossySetting = 1;
                        } else {
                            glossySetting = 0;
                        }

                        if (paperDialog.correction) {
                            borderSetting = 1;
                        } else {
                            borderSetting = 0;
                        }
                    }
                });
                paperDialog.show();
                break;
            }

            case R.id.btnGoPrevPage: {
                int position = currentPosition;
                // Stops at the first item; at position 0 the click is ignored and nothing is
                // redrawn.
                if (position > 0) {
                    position--;
                } else {
                    return;
                }
                currentPosition = position;
                selectGalleryItem(currentPosition);
                break;
            }
            case R.id.btnGoNextPage: {
                int position = currentPosition;
                // With an empty productNames the bound is -1, so the button never advances.
                if (position < productNames.length - 1) {
                    position++;
                } else {
                    return;
                }
                currentPosition = position;
                selectGalleryItem(currentPosition);
                break;
            }

            case R.id.btnBack: {
                restartMainHome(5);
                break;
            }

            case R.id.btnNext: {
                // Each click starts a new task; the layout is loaded for the design at
                // currentPosition when the task runs.
                new PhotoLoadTask().execute();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.print_polaroid_product_select);

        // When key_param1 is true, the starting tab and the item to preselect come from key_param2
        // and key_param3, the same keys this screen sends to PhotoSettingActivity.
        initialSelectionPending = getIntent().getBooleanExtra("key_param1", false);
        if (initialSelectionPending) {
            tabType = getIntent().getIntExtra("key_param2", 0);
            initialItem = (ContentItem2) getIntent().getSerializableExtra("key_param3");
        }

        findViewById(R.id.btnTabOriginal).setOnClickListener(this);
        findViewById(R.id.btnTabMedium).setOnClickListener(this);
        findViewById(R.id.btnTabWide).setOnClickListener(this);

        gallery = (OneFlingGallery) findViewById(R.id.gallery);
        gallery.setAlwaysDrawnWithCacheEnabled(true);

        titleView = (TextView) findViewById(R.id.txtProduct);
        titleView.setOnClickListener(this);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.ivPaperSetting).setOnClickListener(this);

        gallery.setOnItemSelectedListener(new PageSelectedListener(this));

        // Items must be loaded before updateTabs, which filters allItems for the initial tab.
        allItems.addAll(CachePathResolver.getContentItems(this));
        updateTabs();
    }

    /**
     * Rebuilds the screen for tabType, in this order: tab styling, filtering, preselection,
     * titles, gallery, then prices. It is safe to call again on every tab change because the
     * filtered list and the adapter are reused.
     */
    public final void updateTabs() {
        ((RelativeLayout) findViewById(R.id.btnTabOriginal)).setClickable(true);
        ((RelativeLayout) findViewById(R.id.btnTabMedium)).setClickable(true);
        ((RelativeLayout) findViewById(R.id.btnTabWide)).setClickable(true);
        ((TextView) findViewById(R.id.txtTabOriginal)).setTextColor(Color.parseColor("#313431"));
        ((TextView) findViewById(R.id.txtTabMedium)).setTextColor(Color.parseColor("#313431"));
        ((TextView) findViewById(R.id.txtTabWide)).setTextColor(Color.parseColor("#313431"));

        // The selected tab is made unclickable, so tapping it again does not refilter.
        if (tabType == 0) {
            ((RelativeLayout) findViewById(R.id.btnTabOriginal)).setClickable(false);
            ((TextView) findViewById(R.id.txtTabOriginal)).setTextColor(Color.parseColor("#ff5014"));

            ((RelativeLayout) findViewById(R.id.btnTabOriginal)).setBackgroundResource(R.drawable.tab_btn);
            ((RelativeLayout) findViewById(R.id.btnTabMedium)).setBackgroundResource(R.drawable.tab_btn_h);
            ((RelativeLayout) findViewById(R.id.btnTabWide)).setBackgroundResource(R.drawable.tab_btn_h);
        } else if (tabType == 1) {
            ((RelativeLayout) findViewById(R.id.btnTabMedium)).setClickable(false);
            ((TextView) findViewById(R.id.txtTabMedium)).setTextColor(Color.parseColor("#ff5014"));

            ((RelativeLayout) findViewById(R.id.btnTabOriginal)).setBackgroundResource(R.drawable.tab_btn_h);
            ((RelativeLayout) findViewById(R.id.btnTabMedium)).setBackgroundResource(R.drawable.tab_btn);
            ((RelativeLayout) findViewById(R.id.btnTabWide)).setBackgroundResource(R.drawable.tab_btn_h);
        } else if (tabType == 2) {
            ((RelativeLayout) findViewById(R.id.btnTabWide)).setClickable(false);
            ((TextView) findViewById(R.id.txtTabWide)).setTextColor(Color.parseColor("#ff5014"));

            ((RelativeLayout) findViewById(R.id.btnTabOriginal)).setBackgroundResource(R.drawable.tab_btn_h);
            ((RelativeLayout) findViewById(R.id.btnTabMedium)).setBackgroundResource(R.drawable.tab_btn_h);
            ((RelativeLayout) findViewById(R.id.btnTabWide)).setBackgroundResource(R.drawable.tab_btn);
        } else {
            // An unknown tab leaves the lists, the gallery and the prices unchanged.
            return;
        }

        filteredItems.clear();
        // keep copies of the items whose size code matches the selected tab
        String sizeCode = paperSizeName(tabType);
        ArrayList<ContentItem2> matchedItems = new ArrayList<>();
        if (!sizeCode.equals("")) {
            for (int i = 0; i < allItems.size(); i++) {
                if (sizeCode.equals(allItems.get(i).categoryNo)) {
                    matchedItems.add(allItems.get(i).copy());
                }
            }
        }
        filteredItems.addAll(matchedItems);

        // With no matching designs, the titles are emptied and the gallery is refreshed to show
        // nothing. A toast is shown and the method returns before any price is set.
        if (filteredItems == null || filteredItems.size() < 1) {
            productNames = new String[0];
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            Toast.makeText(this, "상품정보가 잘못되었습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The flag is cleared before the search. If no filtered item has the passed id,
        // currentPosition keeps its previous value.
        if (initialSelectionPending) {
            initialSelectionPending = false;
            for (int i = 0; i < filteredItems.size(); i++) {
                if (initialItem.id.equals(filteredItems.get(i).id)) {
                    currentPosition = i;
                    break;
                }
            }
        }

        productNames = new String[filteredItems.size()];
        for (int i = 0; i < filteredItems.size(); i++) {
            productNames[i] = filteredItems.get(i).name;
        }
        // currentPosition may still point into the previous tab's list. showTitle clamps it; for
        // example, 5 becomes 0 when the new tab has 3 designs.
        showTitle(currentPosition);

        // The adapter is created on the first successful call; later calls only notify it, because
        // it already holds filteredItems.
        if (adapter == null) {
            adapter = new ThumbnailAdapter(this, filteredItems);
            gallery.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Runs after showTitle so the gallery uses the clamped position.
        selectGalleryItem(currentPosition);

        String paperCode = paperSizeName(tabType);
        if (!paperCode.equals("")) {
            DecimalFormat formatter = new DecimalFormat("#,##0");
            // The price is looked up by paper code. A missing price shows a toast and leaves the
            // screen through restartMainHome.
            PriceInfo2 priceInfo = CachePathResolver.getPriceInfo(this, paperCode);
            if (priceInfo == null) {
                Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
                restartMainHome(5);
                return;
            }

            TextView originalPriceView = (TextView) findViewById(R.id.txtOriginalPrice);
            // The pattern "#,##0" groups thousands, so 12000 is shown as 12,000 followed by the
            // unit suffix; the selling price is struck through.
            originalPriceView.setText(FormatConverter.formatAndAppend(formatter, priceInfo.sellingPrice, new StringBuilder(), "원"));
            originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            TextView salePriceView = (TextView) findViewById(R.id.txtSellingPrice);
            // The discount price is written the same way, after an arrow prefix.
            salePriceView.setText(FormatConverter.formatAndAppend(formatter, priceInfo.discountPrice, TextBuilder.startingWith("→"), "원"));
        }
    }

    /**
     * Maps tab 1 to P4x4 and tab 2 to P5.3x4; tab 0 and any other value get P4x3.5.
     */
    public final String paperSizeName(int tabType) {
        String paperCode = "P4x3.5";
        if (tabType == 1) {
            paperCode = "P4x4";
        } else if (tabType == 2) {
            paperCode = "P5.3x4";
        }
        return paperCode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and the user stays on this screen.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Request 10 comes from PhotoLoadTask once photos are chosen. The item at currentPosition
        // is passed as a Serializable extra, and this screen finishes so that going back does not
        // return here.
        if (requestCode == 10) {
            Intent photoIntent = new Intent(this, PhotoSettingActivity.class);
            photoIntent.putExtra("key_param2", tabType);
            photoIntent.putExtra("key_param3", filteredItems.get(currentPosition));
            photoIntent.putExtra("key_param4", glossySetting);
            photoIntent.putExtra("key_param5", borderSetting);
            startActivity(photoIntent);
            finish();
        }
    }

    public final void selectGalleryItem(int position) {
        if (gallery != null) {
            gallery.setSelection(position);
        }
    }

    /**
     * Stores the position and resets it to 0 when it is past the end of productNames. productNames
     * must not be empty here, because index 0 would then be out of bounds.
     */
    public final void showTitle(int position) {
        currentPosition = position;
        if (position >= productNames.length) {
            currentPosition = 0;
        }
        titleView.setText(productNames[currentPosition]);
    }


    /**
     * Supplies one thumbnail view per design in the shared filtered list, loading each image
     * asynchronously from the item's imageUrl.
     */
    public class ThumbnailAdapter extends BaseAdapter {

        public Context context;
        public ArrayList<ContentItem2> items;
        public DisplayImageOptions displayOptions;

        public ImageLoader imageLoader = ImageLoader.getInstance();
        public int padding = 0;


        public ThumbnailAdapter(Context con, ArrayList<ContentItem2> items) {
            context = con;
            this.items = items;

            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheOnDisk(true);
            builder.cacheInMemory(true);
            builder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY);
            builder.resetViewBeforeLoading(false);
            displayOptions = builder.build();

            // Configures the process-wide ImageLoader singleton: these display options become the
            // default, with a weak-reference memory cache and a 100 MB disk cache.
            ImageLoaderConfiguration.Builder configBuilder =
                    new ImageLoaderConfiguration.Builder(
                            context.getApplicationContext());
            configBuilder.defaultDisplayImageOptions(displayOptions);

            configBuilder.memoryCache(new WeakMemoryCache());
            configBuilder.diskCacheSize(100 * 1024 * 1024); // 100 Mb

            imageLoader.init(configBuilder.build());

            // Horizontal padding of 18 dp, converted to pixels once and applied to every
            // thumbnail.
            padding = FileDownloader.dpToPx(con, 18f);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids change whenever the filtered list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh ImageView is built on every call; displayImage fills it later from the
            // memory or disk cache, or from the network.
            ImageView imageView = new ImageView(context);
            ContentItem2 item = items.get(position);
            imageLoader.displayImage(
                    item.imageUrl, imageView, displayOptions);
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(
                    new Gallery.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setPadding(padding, 0, padding, 0);
            return imageView;
        }

    }

    /**
     * Loads the selected design's layout off the main thread, then opens photo selection with that
     * layout's frame count.
     */
    public class PhotoLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // photoLoader comes from PhotoActivity; it is shown here and dismissed in
            // onPostExecute.
            if (photoLoader != null) {
                photoLoader.show();
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            // Reset first so that any failure below leaves it null, which onPostExecute reports as
            // a network problem.
            photoData = null;
            try {
                // The XML is cached by URL, so it is downloaded only on first use and the local
                // copy is parsed after that.
                String xmlPath = CachePathResolver.getCachePath(filteredItems.get(currentPosition).xmlUrl);
                if (!new File(xmlPath).exists()) {
                    FileDownloader.download(filteredItems.get(currentPosition).xmlUrl, xmlPath);
                }
                photoData = new BookLayout(xmlPath);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (photoLoader != null) {
                photoLoader.dismiss();
            }

            if (photoData == null) {
                Toast.makeText(ProductPolaroidSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.",
                        Toast.LENGTH_SHORT).show();
            } else if (photoData != null) {
                float maxWidth = 0, maxHeight = 0;
                for (BookLayout.FrameEntry entry : photoData.frames) {
                    if (entry.width > maxWidth) {
                        maxWidth = entry.width;
                    }
                    if (entry.height > maxHeight) {
                        maxHeight = entry.height;
                    }
                }

                // The shared selection is emptied so photo picking for the new design starts with
                // nothing chosen.
                SelectedPhotos.selected.clear();
                Intent selectIntent = new Intent(ProductPolaroidSelectActivity.this, SelectMainActivity.class);
                // The minimum photo size depends on the tab: 400x350 for tab 0 (also the default),
                // 400x400 for tab 1 and 500x340 for tab 2.
                int minWidth = 400;
                int minHeight = 350;
                if (tabType == 0) {
                    minWidth = 400;
                    minHeight = 350;
                } else if (tabType == 1) {
                    minWidth = 400;
                    minHeight = 400;
                } else if (tabType == 2) {
                    minWidth = 500;
                    minHeight = 340;
                }
                selectIntent.putExtra("IMG_COUNT", photoData.frames.size());
                // false here, while the paper dismiss listener sends true when it reopens
                // selection to swap photos.
                selectIntent.putExtra("CHANGE_PHOTO", false);
                selectIntent.putExtra("MIN_WIDTH", minWidth);
                selectIntent.putExtra("MIN_HEIGHT", minHeight);
                selectIntent.putExtra("TYPE_PRODUCT", 2);

                // The reply is handled in onActivityResult under request code 10.
                startActivityForResult(selectIntent, 10);
            }
        }
    }
}
