package ui;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.upload.ConfirmDialog3;
import fenralix.app.photopack.PhotoPackSelectImageActivity;
import fenralix.app.pelredor.PhotoStore;

/**
 * "Select the photos chosen last time again?" on the photo pack picker (the selection saved under
 * type 7): once confirmed, each saved photo that is still there and passes the picker's checks
 * (jpg/jpeg/png/heic/heif, sides up to 13000 px, at most 30 MiB) is selected again, up to
 * maxCount; one below minWidth x minHeight is kept but marked low resolution. Then the strip is
 * refreshed and the layout reloaded, as PhotoSelectDismissListener does for the print picker.
 */
public class SelectDismissListener implements DialogInterface.OnDismissListener {
    public final PhotoPackSelectImageActivity activity;
    public final ArrayList photos;

    public SelectDismissListener(PhotoPackSelectImageActivity activity, ArrayList photos) {
        this.activity = activity;
        this.photos = photos;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (!((ConfirmDialog3) dialogInterface).confirmed) {
            return;
        }
        try {
            for (int index = 0; index < photos.size() && SelectedPhotos.selected.size() < activity.maxCount; index++) {
                SelectedPhotos.SelectedPhoto saved = (SelectedPhotos.SelectedPhoto) photos.get(index);
                SelectedPhotos.SelectedPhoto item = new SelectedPhotos.SelectedPhoto();
                item.sourceType = saved.sourceType;
                PhotoStore.PhotoEntry entry = null;
                ImageSources.Photo photo = null;
                if (saved.sourceType == 0) {
                    for (int k = 0; k < PhotoStore.photos.size(); k++) {
                        if (PhotoStore.photos.get(k).id == saved.photoId.longValue()) {
                            entry = PhotoStore.photos.elementAt(k);
                            item.photoId = Long.valueOf(entry.id);
                        }
                    }
                    // A device photo no longer in the store (moved or deleted) is skipped.
                    if (entry == null) {
                        continue;
                    }
                } else {
                    ImageSources source = SelectedPhotos.sources.elementAt(saved.sourceType);
                    for (int k = 0; k < source.photos.size(); k++) {
                        if (source.photos.get(k).id == saved.photoId.longValue()) {
                            photo = source.photos.elementAt(k);
                            item.photoId = photo.id;
                        }
                    }
                    if (photo == null) {
                        continue;
                    }
                }
                int width;
                int height;
                String format;
                long size;
                if (entry != null) {
                    if (entry.width == 0 || entry.height == 0) {
                        entry.loadSize();
                        entry.orientation = ImageUtils.readOrientation(entry.path);
                    }
                    width = entry.width;
                    height = entry.height;
                    int rotation = FileDownloader.getRotation(entry.path);
                    if ((rotation == 90 || rotation == 270) && width > height) {
                        width = entry.height;
                        height = entry.width;
                    }
                    format = entry.extension;
                    size = entry.fileSize;
                } else {
                    width = photo.width;
                    height = photo.height;
                    format = photo.extension;
                    size = 31457280L;
                }
                if (width < 0 || height < 0) {
                    format = "UNKNOWN";
                }
                // The shorter side is compared with minWidth, the longer with minHeight.
                if (width > height) {
                    int swap = height;
                    height = width;
                    width = swap;
                }
                String ext = format == null ? "" : format.toLowerCase();
                if ((ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("heic") || ext.equals("heif"))
                        && width <= 13000 && height <= 13000 && size <= 31457280L) {
                    if (entry != null) {
                        entry.selected = true;
                    }
                    if (width < activity.minWidth || height < activity.minHeight) {
                        item.lowResolution = true;
                    }
                    SelectedPhotos.selected.add(item);
                }
            }
            activity.refreshSelectedStrip();
            activity.loadWaitHandler.sendEmptyMessageDelayed(0, 50L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
