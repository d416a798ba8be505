/*
 * A Gallery adapter showing ItemRecord thumbnails one column wide, each image loaded with Picasso
 * from ImageUrls.baseUrl followed by the record's title. Image heights are scaled so that every
 * thumbnail keeps its aspect ratio at the column width. columnWidth starts at 0 and is only read
 * here, so it has to be assigned before views are built.
 */
package app.photoframe.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.book.model.ItemRecord;
import com.squareup.picasso.Picasso;
import app.cydavan.ImageUrls;

import java.util.ArrayList;

import fenralix.app.R;

public class LibraryPhotoAdapter extends BaseAdapter {
    public Context context;
    /**
     * Width in pixels of both the cell and the image; the image height is derived from it.
     */
    public int columnWidth;

    public ArrayList<ItemRecord> photos = null;

    public LibraryPhotoAdapter(Context c, ArrayList<ItemRecord> photoList) {
        this.context = c;
        this.photos = photoList;
    }

    @Override
    public int getCount() {
        return this.photos.size();
    }

    @Override
    public Object getItem(int position) {
        // Always returns null, so callers identify a cell by its position, which is also what
        // getItemId returns.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        View cellView = null;
        LayoutInflater inflater = LayoutInflater.from(this.context);
        ItemRecord thumbnailItem = this.photos.get(position);
        if (thumbnailItem == null) {
            // A null record in the list gives a null view.
            return null;
        }
        // A recycled view keeps the layout params it got when first inflated; only a new cell gets
        // the column-width Gallery params.
        if (convertView != null) {
            cellView = convertView;
        } else {
            cellView = inflater.inflate(R.layout.photoframe_libraryphoto_item, null);
            int scaledHeight = (int) (thumbnailItem.height / ((float) thumbnailItem.width / this.columnWidth));
            cellView.setLayoutParams(new Gallery.LayoutParams(this.columnWidth, Gallery.LayoutParams.WRAP_CONTENT));
        }
        ImageView imgThumb = (ImageView) cellView.findViewById(R.id.thumbImage);
        try {
            Picasso.with(this.context).load(ImageUrls.baseUrl + thumbnailItem.title).into(imgThumb, null);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgThumb.getLayoutParams();
        params.width = this.columnWidth;
        // keep the aspect ratio at the column width
        params.height = (int) (thumbnailItem.height / ((float) thumbnailItem.width / this.columnWidth));
        imgThumb.setLayoutParams(params);
        imgThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Log.e("PhotoFrameLibraryPhotoAdapter", "image width = " + this.columnWidth);
        return cellView;
    }
}
