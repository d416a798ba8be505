/*
 * When a confirmation dialog closes with its confirmed flag set, this listener takes the photos
 * passed to it and places each one that qualifies into the first free page and slot of the
 * activity's selection grid. Each entry is looked up either in PhotoStore.photos (source type 0)
 * or in the SelectedPhotos.sources entry at its source type. Its dimensions, file type and size
 * are then worked out and checked against format, pixel and size limits. Accepted photos are
 * appended to the shared SelectedPhotos.selected list and their cell in activity.selectStatus is
 * marked taken. Afterwards the selected strip is refreshed unless skipRefresh is set, and a
 * message is posted to pollHandler.
 */
package app.photoframe.model;

import android.content.DialogInterface;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;
import app.storage.FileDownloader;
import app.storage.ImageUtils;

import app.upload.ConfirmDialog3;

import java.util.ArrayList;

import fenralix.app.gallery.GalleryActivity;
import fenralix.app.pelredor.PhotoStore;

public class SelectionDismissListener implements DialogInterface.OnDismissListener {
    /**
     * Gives access to the selection grid, the target sizes, the photo limit and the page and
     * handler fields that this listener reads and updates.
     */
    public final GalleryActivity activity;
    /**
     * Raw list whose elements are cast to SelectedPhotos.SelectedPhoto, and only their sourceType
     * and photoId are read.
     */
    public final ArrayList selectedPhotos;

    public SelectionDismissListener(GalleryActivity activity, ArrayList selectedPhotos) {
        this.activity = activity;
        this.selectedPhotos = selectedPhotos;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The cast expects a ConfirmDialog3, and nothing changes unless its confirmed flag is
        // true.
        if (((ConfirmDialog3) dialog).confirmed) {

            // An exception in any photo stops the whole loop and also skips the strip refresh and
            // the pollHandler message; it is only printed.
            try {
                for (int i = 0; i < this.selectedPhotos.size(); i++) {

                    SelectedPhotos.SelectedPhoto selectedItem = (SelectedPhotos.SelectedPhoto) this.selectedPhotos.get(i);
                    // A new entry is built rather than the caller's object being added, so only
                    // the source type, the matched id and the placement fields set below end up in
                    // SelectedPhotos.selected.
                    SelectedPhotos.SelectedPhoto item = new SelectedPhotos.SelectedPhoto();
                    item.sourceType = selectedItem.sourceType;

                    PhotoStore.PhotoEntry p = null;
                    ImageSources.Photo ip = null;
                    if (selectedItem.sourceType == 0) {
                        // The scan does not break, so if several store entries share the id, the
                        // last match wins.
                        for (int j = 0; j < PhotoStore.photos.size(); j++) {
                            if (PhotoStore.photos.get(j).id == selectedItem.photoId) {
                                p = PhotoStore.photos.elementAt(j);
                                item.photoId = p.id;
                            }
                        }
                        // A source-0 photo with no match in PhotoStore is dropped silently and
                        // takes no grid cell.
                        if (p == null) continue;
                    } else {
                        for (int j = 0; j < SelectedPhotos.sources.elementAt(selectedItem.sourceType).photos.size(); j++) {
                            if (SelectedPhotos.sources.elementAt(selectedItem.sourceType).photos.get(j).id == selectedItem.photoId) {
                                ip = SelectedPhotos.sources.elementAt(selectedItem.sourceType).photos.elementAt(j);
                                item.photoId = ip.id;
                            }
                        }
                    }
                    if (p != null && (p.width == 0 || p.height == 0)) {
                        // Width or height of 0 means the size was never loaded, so the size is
                        // loaded and the EXIF orientation is read before the values are used.
                        p.loadSize();
                        p.orientation = ImageUtils.readOrientation(p.path);
                    }
                    int photoWidth = p != null ? p.width : 0;
                    int photoHeight = p != null ? p.height : 0;
                    int imageRotation = p != null ? FileDownloader.getRotation(p.path) : 0;
                    // For a 90 or 270 degree rotation, landscape stored sizes are swapped to
                    // portrait, e.g. 4000x3000 becomes width 3000 and height 4000; a stored
                    // portrait size is left as is.
                    if (90 == imageRotation || 270 == imageRotation) {
                        int rotatedWidth = p.width;
                        int rotatedHeight = p.height;
                        if (rotatedWidth > rotatedHeight) {
                            photoHeight = rotatedWidth;
                            photoWidth = rotatedHeight;
                        }
                    }
                    String fileType = null;
                    long fileSize = 0;

                    // Source-0 photos use the store's extension and byte size; other sources use
                    // the source photo's own width, height and extension, and the size is set to
                    // exactly the limit, so the later size check always passes for them.
                    if (item.sourceType == 0) {
                        fileType = p.extension;
                        fileSize = p.fileSize;
                    } else {
                        photoWidth = ip.width;
                        photoHeight = ip.height;
                        fileType = ip.extension;
                        fileSize = 31457280L;
                    }

                    // A negative dimension forces the type to UNKNOWN, so the format check below
                    // rejects the photo.
                    if (photoWidth < 0 || photoHeight < 0) fileType = "UNKNOWN";

                    // find the first free cell in the slot grid
                    boolean emptyCellExists = false;
                    // Cells are scanned row by row and the first false entry wins; if every cell
                    // is taken, rowIndex and colIndex stay at 0.
                    int rowIndex = 0;
                    int colIndex = 0;
                    for (int k = 0; k < this.activity.selectStatus.size(); k++) {
                        for (int l = 0; l < this.activity.selectStatus.get(k).size(); l++) {
                            if (this.activity.selectStatus.get(k).get(l) == false) {
                                rowIndex = k;
                                colIndex = l;
                                emptyCellExists = true;
                                break;
                            }
                        }
                        if (emptyCellExists) break;
                    }
                    int MAX_SIZE = GalleryActivity.DEFAULT_POSITION;
                    int minWidth = this.activity.getTargetWidth();
                    int minHeight = this.activity.getTargetHeight();

                    // pw ends up as the shorter side and ph as the longer, e.g. 5000x3000 gives pw
                    // 3000 and ph 5000, so the limits and the target check don't depend on
                    // orientation.
                    int pw = photoWidth;
                    int ph = photoHeight;
                    if (pw > ph) {
                        pw = photoHeight;
                        ph = photoWidth;
                    }
                    // accepted: JPEG, PNG, HEIC/HEIF up to 13000 px per side and 30 MB
                    if (fileType.toLowerCase().equals("jpg") || fileType.toLowerCase().equals("jpeg") || fileType.toLowerCase().equals("png") || fileType
                            .toLowerCase().equals("heic") || fileType.toLowerCase().equals("heif")) {

                        if (pw <= 13000 && ph <= 13000) {
                            if (fileSize <= 31457280L) {
                                if (item.sourceType == 0) {
                                    // Store photos are flagged selected and counted, while other
                                    // sources only bump their count; rejected photos are never
                                    // counted.
                                    p.selected = true;
                                    p.selectCount++;
                                } else {
                                    ip.selectCount++;
                                }
                                item.page = rowIndex;
                                item.slot = colIndex;
                                // The photo is still added but flagged when its short side is
                                // below the target width or its long side is below the target
                                // height.
                                if (pw < minWidth || ph < minHeight) {
                                    item.lowResolution = true;
                                }
                                SelectedPhotos.selected.add(item);
                                // The cell is marked taken at once, so the grid scan for the next
                                // photo moves on to the next free cell.
                                this.activity.selectStatus.get(rowIndex).set(colIndex, Boolean.valueOf(true));

                                boolean existEmptyCell = false;
                                for (int k = 0; k < this.activity.selectStatus.get(rowIndex).size(); k++) {
                                    if (this.activity.selectStatus.get(rowIndex).get(k) == false) {
                                        existEmptyCell = true;
                                        break;
                                    }
                                }
                                // The current page stays on this row while it still has a free
                                // cell; otherwise it moves to the next row index.
                                if (existEmptyCell) {
                                    this.activity.currentSelectedPage = rowIndex;
                                } else {
                                    this.activity.currentSelectedPage = rowIndex + 1;
                                }
                                // Equality is checked right after each add, so the loop stops as
                                // soon as the selection reaches maxPhotoCount.
                                if (SelectedPhotos.selected.size() == this.activity.maxPhotoCount) break;
                            }
                        }
                    }
                }
                if (!this.activity.skipRefresh) {
                    this.activity.refreshSelectedStrip();
                }

                // Posts message 0 to the activity's handler after 50 ms, even when no photo was
                // accepted.
                this.activity.pollHandler.sendEmptyMessageDelayed(0, 50L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
