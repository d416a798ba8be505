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

import rd.d0_2;
import rd.n_2;
import rd.r;
import rd.s_2;
import rd.u;
import rd.w_2;
import rd.z;

import app.storage.FileDownloader;
import app.storage.ImageUtils;

/**
 * Two-column grid for choosing a layout file. After dismissal, selected and selectedLayout carry
 * the result.
 */
public class LayoutPickerDialog extends Dialog {
    public Context context;
    public s_2 imageLoader;
    public LinearLayout categoryLayout;
    public RecyclerView recyclerView;
    public ArrayList<LayoutIndex.LayoutOption> categories;
    public String selectedLayout;
    public boolean selected;

    public float ratio;

    /**
     * Leaves context and ratio unset.
     */
    public LayoutPickerDialog() {
        super(null);
        this.categories = new ArrayList<LayoutIndex.LayoutOption>();
        this.selected = false;
        ImageLoader.getInstance();
    }

    /**
     * ratio is each cell's height as a multiple of its width.
     */
    public LayoutPickerDialog(Context context, final float ratio) {
        super(context);
        this.categories = new ArrayList<LayoutIndex.LayoutOption>();
        this.selected = false;
        ImageLoader.getInstance();
        this.context = context;
        this.ratio = ratio;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_bigprint_design);
        // Tapping outside dismisses with selected still false, so no layout is applied.
        setCanceledOnTouchOutside(true);

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.a = R.drawable.stub;
        builder.b = R.drawable.no_image_camera;
        builder.c = R.drawable.no_image_camera;
        builder.h = true;
        builder.i = true;
        builder.m = true;
        builder.g = true;
        builder.b();

        // Build the image loader around a freshly cleared memory cache.
        n_2 cache = new n_2(context);
        cache.a.evictAll();
        Context loaderContext = context;
        // onCreate throws here when the dialog was built without a context.
        if (loaderContext == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        Context applicationContext = loaderContext.getApplicationContext();
        r downloader = new r(applicationContext);
        u executor = new u();
        s_2.e_2 transformer = s_2.e_2.a;
        z stats = new z(cache);
        rd.i_2 dispatcher = new rd.i_2(applicationContext, executor, s_2.n, downloader, cache, stats);
        imageLoader = new s_2(applicationContext, dispatcher, cache, null, transformer, null, stats, null, false, false);

        categoryLayout = findViewById(R.id.layoutCategory);
        LinearLayout listBottomLayout = findViewById(R.id.layoutCategoryContainer);
        recyclerView = findViewById(R.id.listItem);

        View button = findViewById(R.id.btnClose);
        button.setOnClickListener(new CloseClickListener(this));
        TextView textTitle = findViewById(R.id.txtTitle);
        textTitle.setText("레이아웃 변경");
        categoryLayout.setVisibility(View.GONE);

        // The click listener indexes this same list by position, so the adapter and the dialog
        // must share it.
        this.categories = LayoutOptionLoader.load(this.context, false);
        LayoutAdapter layoutAdapter = new LayoutAdapter(this.context, categories);
        layoutAdapter.itemClickListener = new LayoutItemClickListener(this);
        recyclerView.setLayoutManager(new GridLayoutManager(this.context, 2));
        recyclerView.setAdapter(layoutAdapter);
    }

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
            // The cell is 150 dp wide and its height follows ratio. For example, a 300 px width
            // with ratio 1.5 gives 450 px.
            lp.width = FileDownloader.dpToPx(LayoutPickerDialog.this.context, 150.0F);
            FileDownloader.getScreenWidth(LayoutPickerDialog.this.context);
            lp.height = (int)(lp.width * ratio);
            dvHolder.container.setLayoutParams(lp);

            w_2 request = LayoutPickerDialog.this.imageLoader.e("https://app100.layouts.example/download/mask_s1/layout/" + item.thumbnail);
            request.d(transform);
            request.c(dvHolder.thumb, null);

            // The position tag is read back by LayoutItemClickListener.
            dvHolder.itemView.setTag(position);
            dvHolder.itemView.setOnClickListener(itemClickListener);
        }
    }

    /**
     * Scales thumbnails to 150 dp wide and keeps the aspect ratio. For example, a 600x400 bitmap
     * with a 300 px target uses factor 0.5 and becomes 300x200.
     */
    public d0_2 transform = new d0_2() {
        @Override
        public Bitmap a(Bitmap bitmap) {
            int desiredWidth = ImageUtils.dpToPx(context, 150.0F);
            int desiredHeight;
            float factor;
            Bitmap image;

            factor = (float) desiredWidth / (float) bitmap.getWidth();
            desiredHeight = (int) (factor * bitmap.getHeight());
            image = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, false);
            // createScaledBitmap can return the source itself. The source is recycled only when a
            // new bitmap was made.
            if (image != bitmap) {
                bitmap.recycle();
            }

            return image;
        }

        @Override
        public String b() {
            return "transformation desiredWidth";
        }
    };
}
