/*
 * Turns the picker's SelectedPhotos.selected list into slot ImageItems in the same order. Source 0
 * resolves through PhotoStore, and any other source through SelectedPhotos.sources and its folder
 * in sharePlatformDirs. Picks that resolve to nothing are dropped, so the result can be shorter
 * than the selection.
 */
package frame;

import java.util.ArrayList;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;
import app.mivavex.page.ImageItem;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import fenralix.app.pelredor.PhotoStore;

/** The photos the picker left in SelectedPhotos.selected, as slot images in pick order. */
public class PickedPhotos {

    public static ArrayList<ImageItem> toImages() {
        ArrayList<ImageItem> images = new ArrayList<>();
        for (SelectedPhotos.SelectedPhoto selected : SelectedPhotos.selected) {
            ImageItem item = new ImageItem();
            // A null photoId counts as 0.
            long id = selected.photoId == null ? 0 : selected.photoId;
            if (selected.sourceType == 0) {
                PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(id);
                if (entry == null) continue;
                item.id = id;
                item.path = entry.path;
                // Rotation is read from the file; the other branch sets no rotation and marks the
                // item fromSns instead.
                item.rotation = FileDownloader.getRotation(entry.path);
            } else {
                // A source index past the sources list, or a photo index outside that source's
                // photos, skips the pick rather than throwing.
                if (selected.sourceType >= SelectedPhotos.sources.size()) continue;
                ImageSources source = SelectedPhotos.sources.elementAt(selected.sourceType);
                if (id < 0 || id >= source.photos.size()) continue;
                item.id = id;
                item.path = StoragePaths.sharePlatformDirs[selected.sourceType] + source.photos.elementAt((int) id).fileName;
                item.fromSns = true;
            }
            images.add(item);
        }
        return images;
    }
}
