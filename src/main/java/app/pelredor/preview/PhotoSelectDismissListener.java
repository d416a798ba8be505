/*
 * When a confirmation dialog closes confirmed, checks each candidate photo against its source and
 * appends a fresh SelectedPhoto to the shared SelectedPhotos.selected list for each one that
 * passes format and size limits. Source type 0 is looked up in the device photo store
 * PhotoStore.photos; other types are looked up in the entry of SelectedPhotos.sources at that
 * index. Candidates whose id no longer appears in their source are skipped. Afterwards the
 * activity's selected bar is refreshed and a message is posted to its load-wait handler.
 */
package app.pelredor.preview;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Objects;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;

import fenralix.app.pelredor.PhotoSelectMainActivity;
import fenralix.app.pelredor.PhotoStore;

import app.storage.FileDownloader;
import app.storage.ImageUtils;

import app.upload.ConfirmDialog3;

public final class PhotoSelectDismissListener implements DialogInterface.OnDismissListener {
    public final PhotoSelectMainActivity activity;
    /**
     * Raw list whose elements are cast to SelectedPhotos.SelectedPhoto; they are read but never
     * changed.
     */
    public final ArrayList photos;

    public PhotoSelectDismissListener(PhotoSelectMainActivity photoSelectMainActivity, ArrayList arrayList) {
        this.activity = photoSelectMainActivity;
        this.photos = arrayList;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        PhotoSelectMainActivity photoSelectMainActivity = this.activity;
        ArrayList arrayList = this.photos;
        int position = PhotoSelectMainActivity.defaultPosition;
        Objects.requireNonNull(photoSelectMainActivity);
        // Only a confirmed dismissal adds photos; a cancelled one leaves the selection untouched.
        if (((ConfirmDialog3) dialogInterface).confirmed) {
            try {
                for (int index = 0; index < arrayList.size(); index++) {
                    SelectedPhotos.SelectedPhoto selectedPhoto = (SelectedPhotos.SelectedPhoto) arrayList.get(index);
                    // A new SelectedPhoto is built instead of reusing the candidate, so only
                    // sourceType, photoId and the lowResolution flag carry over.
                    SelectedPhotos.SelectedPhoto selectedPhoto2 = new SelectedPhotos.SelectedPhoto();
                    PhotoStore.PhotoEntry photoEntry = null;
                    ImageSources.Photo photo = null;
                    selectedPhoto2.sourceType = selectedPhoto.sourceType;
                    int source = selectedPhoto.sourceType;
                    if (source == 0) {
                        // The whole store is scanned without stopping, so if several entries share
                        // the id, the last match is used.
                        for (int entryIndex = 0; entryIndex < PhotoStore.photos.size(); entryIndex++) {
                            if (PhotoStore.photos.get(entryIndex).id == selectedPhoto.photoId.longValue()) {
                                photoEntry = PhotoStore.photos.elementAt(entryIndex);
                                selectedPhoto2.photoId = Long.valueOf(photoEntry.id);
                            }
                        }
                        if (photoEntry == null) {
                            continue;
                        }
                    } else {
                        // sourceType is also the index into SelectedPhotos.sources, so it must be
                        // within that vector's range.
                        for (int photoIndex = 0; photoIndex < SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.size(); photoIndex++) {
                            if (SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.get(photoIndex).id == selectedPhoto.photoId.longValue()) {
                                photo = SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.elementAt(photoIndex);
                                selectedPhoto2.photoId = photo.id;
                            }
                        }
                        if (photo == null) {
                            continue;
                        }
                    }
                    int width = 0;
                    int height = 0;
                    if (photoEntry != null) {
                        // Dimensions are loaded lazily: a width or height of 0 means the size has
                        // not been read yet, and the orientation is read at the same time.
                        if (photoEntry.width == 0 || photoEntry.height == 0) {
                            photoEntry.loadSize();
                            photoEntry.orientation = ImageUtils.readOrientation(photoEntry.path);
                        }
                        width = photoEntry.width;
                        height = photoEntry.height;
                        int rotation = FileDownloader.getRotation(photoEntry.path);
                        // For a photo stored as 4000x3000 with rotation 90, the sides swap to
                        // width 3000, height 4000.
                        if (90 == rotation || 270 == rotation) {
                            int rotatedWidth = photoEntry.width;
                            int rotatedHeight = photoEntry.height;
                            if (rotatedWidth > rotatedHeight) {
                                height = rotatedWidth;
                                width = rotatedHeight;
                            }
                        }
                    }
                    String format;
                    long size;
                    if (selectedPhoto2.sourceType == 0) {
                        format = photoEntry.extension;
                        size = photoEntry.fileSize;
                    } else {
                        // Non-store sources take their dimensions from the source entry and a
                        // fixed size equal to the 31457280-byte limit, so the size test below
                        // always passes for them.
                        width = photo.width;
                        height = photo.height;
                        format = photo.extension;
                        size = 31457280L;
                    }
                    // A negative dimension turns the format into "UNKNOWN", which the format test
                    // below rejects.
                    if (width < 0 || height < 0) {
                        format = "UNKNOWN";
                    }
                    // Sorting the sides so width is the shorter one makes the minimum check
                    // compare the short side with minWidth and the long side with minHeight;
                    // 3000x4000 and 4000x3000 are treated alike.
                    if (width > height) {
                        int swap = height;
                        height = width;
                        width = swap;
                    }
                    // Only supported formats up to 13000 px per side and 30 MB are taken.
                    if ((format.toLowerCase().equals("jpg") || format.toLowerCase().equals("jpeg") || format.toLowerCase().equals("png") || format.toLowerCase().equals("heic") || format.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000 && size <= 31457280L) {
                        if (selectedPhoto2.sourceType == 0) {
                            photoEntry.selected = true;
                        } else {
                            Objects.requireNonNull(photo);
                        }
                        // A photo under the minimum size is still added, only flagged as low
                        // resolution.
                        if (width < photoSelectMainActivity.minWidth || height < photoSelectMainActivity.minHeight) {
                            selectedPhoto2.lowResolution = true;
                        }
                        SelectedPhotos.selected.add(selectedPhoto2);
                    }
                }
                // Runs once after the whole list, posting message 0 to loadWaitHandler with a 50
                // ms delay.
                photoSelectMainActivity.refreshSelectedBar();
                photoSelectMainActivity.loadWaitHandler.sendEmptyMessageDelayed(0, 50L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
