/*
 * Shows the available mask layouts as a two-column grid of thumbnails and records the one the user
 * taps. onCreate loads the layout options and binds them to the inner adapter. Each cell is wired
 * to a listener that sets selectedLayout and selected before dismissing, and the dismiss listener
 * reads those two fields. Thumbnails are fetched with a Picasso instance that is shut down in
 * onStop and rebuilt in onStart. Each thumbnail is scaled by the shared transformation.
 */
package fenralix.app.mask;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.CloseClickListener;

import java.util.ArrayList;

import fenralix.app.R;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.storage.FileDownloader;
import app.storage.ImageUtils;

public class LayoutPickerDialog extends Dialog {
    public Context context;
    public Picasso imageLoader;
    public LinearLayout categoryLayout;
    public RecyclerView recyclerView;
    /**
     * Replaced in onCreate by the loaded list; the click listener indexes into it by grid
     * position.
     */
    public ArrayList<LayoutIndex.LayoutOption> categories;
    public String selectedLayout;
    /**
     * Stays false unless a cell was tapped, so closing through the close button or an outside
     * touch reports no choice.
     */
    public boolean selected;

    /**
     * Height-to-width factor for grid cells; e.g. 1.5 gives a cell 300px wide a height of 450px.
     */
    public float ratio;

    public LayoutPickerDialog() {
        super(null);
        this.categories = new ArrayList<LayoutIndex.LayoutOption>();
        this.selected = false;
        com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    public LayoutPickerDialog(Context context, final float ratio) {
        super(context);
        this.categories = new ArrayList<LayoutIndex.LayoutOption>();
        this.selected = false;
        com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        this.context = context;
        this.ratio = ratio;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_bigprint_design);
        // An outside touch closes the dialog with selected still false.
        setCanceledOnTouchOutside(true);

        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.stub);
        builder.showImageForEmptyUri(R.drawable.no_image_camera);
        builder.showImageOnFail(R.drawable.no_image_camera);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.resetViewBeforeLoading(true);
        builder.build();

        // Build the image loader around a freshly cleared memory cache.
        LruCache cache = new LruCache(context);
        cache.evictAll();
        imageLoader = new Picasso.Builder(context).memoryCache(cache).build();

        categoryLayout = findViewById(R.id.layoutCategory);
        LinearLayout listBottomLayout = findViewById(R.id.layoutCategoryContainer);
        recyclerView = findViewById(R.id.listItem);

        View button = findViewById(R.id.btnClose);
        button.setOnClickListener(new CloseClickListener(this));
        TextView textTitle = findViewById(R.id.txtTitle);
        textTitle.setText("레이아웃 변경");
        // The category bar of the shared layout is hidden; only the grid is used.
        categoryLayout.setVisibility(View.GONE);

        this.categories = LayoutOptionLoader.load(this.context, false);
        LayoutAdapter layoutAdapter = new LayoutAdapter(this.context, categories);
        layoutAdapter.itemClickListener = new LayoutItemClickListener(this);
        recyclerView.setLayoutManager(new GridLayoutManager(this.context, 2));
        recyclerView.setAdapter(layoutAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop clears the loader, so a dialog started again gets a new one here before cells
        // bind.
        if (imageLoader == null) {
            imageLoader = new Picasso.Builder(context).memoryCache(new LruCache(context)).build();
        }
    }

    @Override
    protected void onStop() {
        if (imageLoader != null) {
            // Nulled after shutdown so onStart knows to rebuild it.
            imageLoader.shutdown();
            imageLoader = null;
        }
        super.onStop();
    }

    /**
     * Grid adapter over the layout options; each cell carries its position as its tag for the
     * shared click listener.
     */
    public class LayoutAdapter extends RecyclerView.Adapter {
        public Context context;
        public ArrayList<LayoutIndex.LayoutOption> items;
        public View.OnClickListener itemClickListener;

        public class LayoutViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumb;
            public RelativeLayout container;

            public LayoutViewHolder(View itemView) {
                super(itemView);
                thumb = itemView.findViewById(R.id.imageThumb);
                container = itemView.findViewById(R.id.layoutContainer);
            }
        }

        public LayoutAdapter(Context context, ArrayList<LayoutIndex.LayoutOption> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LayoutViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_design_change, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LayoutViewHolder dvHolder = (LayoutViewHolder) holder;

            LayoutIndex.LayoutOption item = items.get(position);
            LinearLayout.LayoutParams lp;

            lp = (LinearLayout.LayoutParams) dvHolder.container.getLayoutParams();
            // Cell width is fixed at 150dp and height is width times ratio, truncated; e.g. at
            // density 2, width 300px and ratio 1.4 give 420px.
            lp.width = FileDownloader.dpToPx(LayoutPickerDialog.this.context, 150.0F);
            FileDownloader.getScreenWidth(LayoutPickerDialog.this.context);
            lp.height = (int)(lp.width * ratio);
            dvHolder.container.setLayoutParams(lp);

            RequestCreator request = LayoutPickerDialog.this.imageLoader.load("https://app100.layouts.example/download/mask_s1/layout/" + item.thumbnail);
            // The transformation scales the downloaded image to the same 150dp width as the cell.
            request.transform(transform);
            request.into(dvHolder.thumb, null);

            // Read back as an int by LayoutItemClickListener to find the option.
            dvHolder.itemView.setTag(position);
            dvHolder.itemView.setOnClickListener(itemClickListener);
        }
    }

    /**
     * Scales each bitmap to 150dp wide while keeping its aspect ratio: e.g. source 600x900 with a
     * 300px target gives factor 0.5 and height 450. The source is recycled only when a different
     * bitmap was returned, as Picasso requires of transformations.
     */
    public Transformation transform = new Transformation() {
        @Override
        public Bitmap transform(Bitmap bitmap) {
            int desiredWidth = ImageUtils.dpToPx(context, 150.0F);
            int desiredHeight;
            float factor;
            Bitmap image;

            factor = (float) desiredWidth / (float) bitmap.getWidth();
            desiredHeight = (int) (factor * bitmap.getHeight());
            image = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, false);
            if (image != bitmap) {
                bitmap.recycle();
            }

            return image;
        }

        @Override
        public String key() {
            // Constant key that Picasso combines with the request to name the transformed result
            // in its cache.
            return "transformation desiredWidth";
        }
    };
}
