/*
 * Serves rows straight from the static SelectedPhotos.selected list on every call, so the strip
 * shows whatever that list holds when the view asks, with no copy of its own. Each row's picture
 * address comes from uriOf, which resolves a gallery pick through PhotoStore or an SNS pick
 * through SelectedPhotos.sources, and is handed to the image loader; the delete button carries the
 * entry itself so the caller's listener knows which one to remove.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;
import app.storage.StoragePaths;
import fenralix.app.R;
import fenralix.app.pelredor.PhotoStore;

/**
 * The strip of picked photos under a photo picker (SelectedPhotos.selected, in pick order): each
 * row a thumbnail and a delete button whose tag is the picked entry (the caller's delete listener
 * removes it).
 */
public class SelectedPhotoAdapter extends BaseAdapter {

    public final Context context;
    public final View.OnClickListener deleteListener;
    public final DisplayImageOptions displayOptions;
    public final ImageLoader imageLoader;

    public SelectedPhotoAdapter(Context context, View.OnClickListener deleteListener, DisplayImageOptions displayOptions, ImageLoader imageLoader) {
        this.context = context;
        this.deleteListener = deleteListener;
        this.displayOptions = displayOptions;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return SelectedPhotos.selected.size();
    }

    @Override
    public Object getItem(int position) {
        return SelectedPhotos.selected.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when an earlier entry is removed.
        return position;
    }

    /** Where the picked photo's picture is: a gallery path, or the file an SNS photo was saved to. */
    public static String uriOf(SelectedPhotos.SelectedPhoto selected) {
        // A null photoId is read as 0.
        long id = selected.photoId == null ? 0 : selected.photoId;
        if (selected.sourceType == 0) {
            PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(id);
            return entry == null ? null : "file://" + entry.path;
        }
        // Other source types index SelectedPhotos.sources; an index past its end gives null, and
        // getView then loads no picture.
        if (selected.sourceType >= SelectedPhotos.sources.size()) return null;
        ImageSources source = SelectedPhotos.sources.elementAt(selected.sourceType);
        if (id < 0 || id >= source.photos.size()) return null;
        ImageSources.Photo photo = source.photos.elementAt((int) id);
        return photo.thumbnailUrl.isEmpty() ? "file://" + StoragePaths.sharePlatformDirs[selected.sourceType] + photo.fileName : photo.thumbnailUrl;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.frames_selected_photo_item, parent, false);
        SelectedPhotos.SelectedPhoto selected = SelectedPhotos.selected.get(position);
        ImageView thumb = (ImageView) view.findViewById(R.id.imgThumb);
        String uri = uriOf(selected);
        if (uri != null && imageLoader != null) {
            imageLoader.displayImage(uri, thumb, displayOptions);
        }
        View delete = view.findViewById(R.id.btnDelete);
        // The tag is set on every call, so a recycled row's button points at its current entry.
        delete.setTag(selected);
        delete.setOnClickListener(deleteListener);
        return view;
    }
}
