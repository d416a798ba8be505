/*
 * A Gallery adapter over the static PhotoFrameSelectActivity.frameList that uses the passed
 * bitmaps vector as a cache aligned by position with that list. Each getView builds a new
 * ImageView. It shows the cached bitmap or decodes one with ImageUtils.loadFrameBitmap and stores
 * it back in the cache. The vector must hold a slot for every frame position, because get and set
 * are called with the adapter position.
 */
package app.photoframe.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import app.book.model.ImageItem;
import app.storage.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import fenralix.app.photoframe.PhotoFrameSelectActivity;

@SuppressWarnings("deprecation")
public class PhotoFrameGalleryAdapter extends BaseAdapter {
    public Context context;

    public ImageItem bitmapLoader;
    public Vector<Bitmap> bitmaps;

    /**
     * Weak references let the views be collected while they can still be reached here; one entry
     * is added for every getView call.
     */
    public List<WeakReference<View>> viewRefs = new ArrayList<WeakReference<View>>();

    public PhotoFrameGalleryAdapter(Context c, Vector<Bitmap> bitmaps, ImageItem bitmapLoader) {
        this.context = c;
        this.bitmaps = bitmaps;
        this.bitmapLoader = bitmapLoader;
    }

    @Override
    public int getCount() {
        // A null frame list counts as empty, so the gallery builds no views.
        if (PhotoFrameSelectActivity.frameList == null) return 0;
        else return PhotoFrameSelectActivity.frameList.size();
    }

    @Override
    public Object getItem(int position) {
        return PhotoFrameSelectActivity.frameList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, and a fresh ImageView is built on every call.
        ImageView iv = new ImageView(this.context);
        if (this.bitmaps.get(position) != null) {
            iv.setImageBitmap(this.bitmaps.get(position));
        } else {
            try {
                Bitmap bm = ImageUtils.loadFrameBitmap(this.context, PhotoFrameSelectActivity.frameList.get(position), this.bitmapLoader);
                iv.setImageBitmap(bm);
                this.bitmaps.set(position, bm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        iv.setAdjustViewBounds(true);
        iv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
        this.viewRefs.add(new WeakReference<View>(iv));
        return iv;
    }
}
