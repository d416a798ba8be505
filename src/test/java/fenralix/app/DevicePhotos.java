package fenralix.app;

import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import app.book.model.SelectedPhotos;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.PhotoStoreTest;

/**
 * Device photos for the flow tests: small PNG files in the device's media store, and the
 * selection the photo picker (pelredor.id.SelectMainActivity) leaves when a person picks them.
 */
public class DevicePhotos {

    /** Writes count width x height PNGs into the media store and loads the device's photos. */
    public static void add(Context context, int count, int width, int height) throws IOException {
        File dir = new File(context.getCacheDir(), "DCIM");
        dir.mkdirs();
        MatrixCursor rows = new MatrixCursor(new String[] {Media._ID, Media.DATA, Media.SIZE, Media.WIDTH,
                Media.HEIGHT, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATE_ADDED, Media.DATE_TAKEN});
        for (int i = 1; i <= count; i++) {
            File file = new File(dir, "photo" + i + ".png");
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40 * i, 120, 200));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            rows.addRow(new Object[] {(long) i, file.getPath(), file.length(), width, height, 1,
                    "DCIM", 1700000000L + i, 0L});
        }
        PhotoStoreTest.MediaProvider.rows = rows;
        Robolectric.setupContentProvider(PhotoStoreTest.MediaProvider.class, MediaStore.AUTHORITY);
        PhotoStore.loadPhotos(context);
    }

    /**
     * Device photo number as a phone stores a photo taken turned: its file's EXIF says to show it turned 90°, and a black
     * band down its file's left side is the top of the photo shown upright (native graphics).
     */
    public static void turned(Context context, int number) throws IOException {
        File file = new File(context.getCacheDir(), "DCIM/photo" + number + ".png");
        Bitmap photo = android.graphics.BitmapFactory.decodeFile(file.getPath()).copy(Bitmap.Config.ARGB_8888, true);
        new android.graphics.Canvas(photo).drawRect(0, 0, photo.getWidth() / 8f, photo.getHeight(), new android.graphics.Paint());
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(file.getPath());
        exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                String.valueOf(androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
    }

    /**
     * The person taps the first count photos of a gallery screen's grid (layout_gallery's
     * recyclerView, photo cells of view type 2), then its next button unless the screen went on by itself.
     */
    public static void tapInGallery(Activity gallery, int count) {
        tap(gallery, count);
        if (!gallery.isFinishing()) {
            gallery.findViewById(R.id.btnNext).performClick();
        }
    }

    /** The person taps the first count photos of a gallery screen's grid, as tapInGallery does, and goes no further. */
    public static void tap(Activity gallery, int count) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recyclerView);
        for (int i = 0; count > 0 && i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (grid.getChildViewHolder(cell).getItemViewType() != 2) continue;
            float x = cell.getLeft() + cell.getWidth() / 2f;
            float y = cell.getTop() + cell.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            count--;
        }
    }

    /** Whether the picture file at path shows device photo number somewhere (its colour, within JPEG's error). */
    public static boolean shows(String path, int number) {
        return shows(android.graphics.BitmapFactory.decodeFile(path), number);
    }

    /** Whether picture shows device photo number somewhere. */
    public static boolean shows(Bitmap picture, int number) {
        for (int x = 0; picture != null && x < picture.getWidth(); x += 2) {
            for (int y = 0; y < picture.getHeight(); y += 2) {
                int pixel = picture.getPixel(x, y);
                if (Math.abs(Color.red(pixel) - 40 * number) + Math.abs(Color.green(pixel) - 120) + Math.abs(Color.blue(pixel) - 200) < 16) return true;
            }
        }
        return false;
    }

    /** The picker's selection of the first count device photos. */
    public static void pick(int count) {
        SelectedPhotos.selected.clear();
        for (int i = 1; i <= count; i++) {
            SelectedPhotos.SelectedPhoto photo = new SelectedPhotos.SelectedPhoto();
            photo.sourceType = 0;
            photo.photoId = (long) i;
            SelectedPhotos.selected.add(photo);
        }
    }
}
