/*
 * Grid adapter over the global list of selected photos. For each position it finds the photo's
 * path, either from the local photo store or from the numbered source lists, and loads a thumbnail
 * into it. It tags the row's delete button with that photo so one shared click listener can tell
 * which photo to act on.
 */
package app.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.book.model.SelectedPhotos;

import fenralix.app.R;
import fenralix.app.pelredor.PhotoStore;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SelPhotoAdapter extends BaseAdapter {
    public Context context;
    public View.OnClickListener clickListener;
    public DisplayImageOptions thumbOptions;
    public ImageLoader imageLoader;

    public SelPhotoAdapter(Context context, View.OnClickListener clickListener, DisplayImageOptions displayOptions, ImageLoader imageLoader) {
        this.context = context;
        this.clickListener = clickListener;
        this.thumbOptions = displayOptions;
        this.imageLoader = imageLoader;
    }

    /**
     * Read live from the shared list, so the count follows any changes made elsewhere once the
     * adapter is notified.
     */
    @Override
    public int getCount() {
        return SelectedPhotos.selected.size();
    }

    /**
     * No item or id is provided; callers identify rows through the delete button's tag.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated for each call, without a parent, so the row layout's own layout
        // parameters are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.selphoto_selitem_new, null);

        SelectedPhotos.SelectedPhoto p = SelectedPhotos.selected
                .get(position);
        String path = null;
        // Type 0 is looked up in PhotoStore and given a file URI; a photo no longer there leaves
        // path null. Other types index sources by type and items by id; a bad index only logs and
        // leaves path null.
        if (p.sourceType == 0) { // local photo
            if (PhotoStore.getPhoto(p.photoId.longValue()) != null)
                path = "file://" + PhotoStore.getPhoto(p.photoId.longValue()).path;
        } else {
            try {
                path = SelectedPhotos.sources.elementAt(p.sourceType).photos.elementAt(p.photoId.intValue()).path;
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        // An out-of-memory error while loading is printed and the row is returned without the
        // thumbnail.
        try {
            imageLoader.displayImage(path, (ImageView) view.findViewById(R.id.thumbImage),
                    thumbOptions, null);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // The tag carries the SelectedPhoto itself, so the click listener gets the entry without
        // needing the position.
        view.findViewById(R.id.btnSelItemDelete).setTag(p);
        view.findViewById(R.id.btnSelItemDelete).setOnClickListener(clickListener);
        return view;
    }
}
