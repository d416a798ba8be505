package fenralix.app.pelredor;

import android.content.Intent;
import android.widget.BaseAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;

import fenralix.app.PhotoActivity;

/**
 * Base of the photo select screens (and of the main screen, which preloads the gallery). It
 * reads the device's photos into PhotoStore and keeps what the select screens share.
 */
public class PelreDorBaseActivity extends PhotoActivity {

    /**
     * Photos read by the gallery load and the number it reads. They differ while a load runs;
     * the select screens poll until they are equal.
     */
    public static volatile int loadedPhotoCount = 0;
    public static volatile int totalPhotoCount = 0;

    public BaseAdapter selectedPhotoAdapter;
    /** Per page, per slot: whether a photo has been placed there. */
    public ArrayList<ArrayList<Boolean>> selectStatus = new ArrayList<ArrayList<Boolean>>();
    public boolean dialogShown;

    /**
     * Reads the device's photos into PhotoStore. When done, both counts are the number of photos,
     * and that number, when there are any, goes out as the "count" extra of a local
     * "gallery_broadcast_sending" broadcast (its receiver shows count / total as a percentage).
     * Every mode reads the whole gallery.
     */
    public void prepareData(int mode) {
        loadedPhotoCount = 0;
        totalPhotoCount = -1;
        PhotoStore.loadPhotos(this);
        int count = PhotoStore.photos.size();
        totalPhotoCount = count;
        loadedPhotoCount = count;
        if (count == 0) return;
        Intent intent = new Intent("gallery_broadcast_sending");
        intent.putExtra("count", count);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads the gallery again; true when it changed (another number of photos or another newest
     * photo), so the screen rebuilds its album list.
     */
    public boolean reloadPhotos() {
        int oldCount = PhotoStore.photos.size();
        long oldNewestId = oldCount > 0 ? PhotoStore.photos.elementAt(0).id : -1;
        prepareData(0);
        int newCount = PhotoStore.photos.size();
        long newNewestId = newCount > 0 ? PhotoStore.photos.elementAt(0).id : -1;
        return newCount != oldCount || newNewestId != oldNewestId;
    }

    /** Called by the select screens once the album list is built and shown. */
    public void onGalleryReady() {
    }

    /** Runs change on the main thread, where the grid reads the selection, and waits for it. */
    public void onMainThread(Runnable change) {
        FutureTask<Void> done = new FutureTask<>(change, null);
        runOnUiThread(done);
        try {
            done.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
