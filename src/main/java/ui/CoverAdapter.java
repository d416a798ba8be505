package ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import app.cydavan.ui.CoverImage;
import app.storage.FileDownloader;

/**
 * The phone case gallery of CydaVanSelectActivity: one page per case, showing the case's local
 * sample image (CoverImage.path); the list is the activity's, refilled in place.
 */
public class CoverAdapter extends BaseAdapter {
    public Context context;
    public ArrayList<CoverImage> items;
    public int padding;

    public CoverAdapter(Context context, ArrayList<CoverImage> items) {
        this.context = context;
        this.items = items;
        padding = FileDownloader.dpToPx(context, 18);
    }

    public int getCount() { return items.size(); }
    public Object getItem(int position) { return items.get(position); }
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView element = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        String path = items.get(position).path;
        // A case without a sample (empty path) shows an empty page.
        if (path != null && path.length() > 0) {
            ImageLoader.getInstance().displayImage("file://" + path, element);
        } else {
            element.setImageDrawable(null);
        }
        element.setAdjustViewBounds(true);
        element.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
        element.setPadding(padding, 0, padding, 0);
        return element;
    }
}
