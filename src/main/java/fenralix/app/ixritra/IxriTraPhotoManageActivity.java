/*
 * Shows one thumbnail per photo of the book in a draggable grid. The order is kept in pageOrder, a
 * copy of the book's photos that PhotoDragListener changes. Save writes pageOrder back into the
 * book and returns it. Back and cancel are handled by their own listeners.
 */
package fenralix.app.ixritra;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.morako.ui.dragablegrid.DraggableGridView;

import java.util.ArrayList;
import java.util.Vector;

import app.book.model.AlbumLayout;
import app.book.model.PhotoItem;
import app.storage.FileDownloader;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import ixritra.ui.BackPhotoManageListener;
import ixritra.ui.CancelPhotoManageListener;
import ixritra.ui.PhotoDragListener;

/**
 * Reorders the photos of an ixritra theme book by dragging their thumbnails. Extra PHOTO_BOOK
 * (AlbumLayout); on save the book comes back under PHOTO_BOOK with its photos in the new order.
 */
public class IxriTraPhotoManageActivity extends PhotoActivity {

    public AlbumLayout ixriTra;
    /** The book's photos in their current order; PhotoDragListener moves them. */
    public ArrayList<PhotoItem> pageOrder = new ArrayList<PhotoItem>();
    public DraggableGridView photoGrid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixritra_photo_manage);
        ixriTra = (AlbumLayout) getIntent().getSerializableExtra("PHOTO_BOOK");
        // The book's own vector is not touched until save.
        pageOrder.addAll(ixriTra.photos);
        photoGrid = (DraggableGridView) findViewById(R.id.dragableGrid);
        photoGrid.columnGap = 10;
        // A view is added for each entry, including null photos, so grid positions match pageOrder
        // indexes. A null or undecodable photo shows an empty thumbnail.
        for (PhotoItem photo : pageOrder) {
            ImageView thumb = new ImageView(this);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (photo != null) {
                Bitmap bitmap = FileDownloader.decodeBitmap(photo.path, 200);
                if (bitmap != null) thumb.setImageBitmap(bitmap);
            }
            photoGrid.addView(thumb);
        }
        photoGrid.setOnRearrangeListener(new PhotoDragListener(this));
        findViewById(R.id.btnBack).setOnClickListener(new BackPhotoManageListener(this));
        findViewById(R.id.btnCancel).setOnClickListener(new CancelPhotoManageListener(this));
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            // Copied into a new Vector, so later changes to pageOrder do not reach the returned
            // book.
            ixriTra.photos = new Vector<PhotoItem>(pageOrder);
            Intent data = new Intent();
            data.putExtra("PHOTO_BOOK", ixriTra);
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
