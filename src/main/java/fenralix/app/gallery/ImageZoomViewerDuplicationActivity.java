package fenralix.app.gallery;

import android.content.Intent;

import java.util.ArrayList;

import fenralix.app.pelredor.PhotoStore;

/**
 * The zoomed view of the pickers whose products may use one photo more than once (stickers, photo
 * packs, outputs…). Its callers pass the same extras as ImageZoomViewerAiroActivity, so it is that
 * viewer; on closing it also returns "gridArray", the grid rows of the photos it showed, whose
 * headers the picker checks again (a device photo's row is its listPosition; an SNS list has no
 * headers, so a photo's row is its place in the list).
 */
public class ImageZoomViewerDuplicationActivity extends ImageZoomViewerAiroActivity {
    @Override
    public void onBackPressed() {
        ArrayList<Integer> gridArray = new ArrayList<>();
        for (int i = 0; i < imageIds.size(); i++) {
            gridArray.add(sourceType == 0 ? PhotoStore.photos.elementAt(imageIds.get(i)).listPosition : i);
        }
        Intent data = new Intent().putExtra("gridArray", gridArray);
        if (hasSelectStatus) {
            data.putExtra("SelectStatus", selectStatus);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
