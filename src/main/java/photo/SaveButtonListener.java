package photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.view.View;

import app.mivavex.page.ImageItem;
import fenralix.app.pelredor.id.PhotoEditActivity;

/**
 * Applies the edit: the photo slot gets the part shown in the editor as its crop (in the photo's
 * shown pixels, under both names its readers use) and the editor's turn, and goes back as the
 * "key_param1" result.
 */
public class SaveButtonListener implements View.OnClickListener {
    public final PhotoEditActivity activity;

    public SaveButtonListener(PhotoEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ImageItem item = activity.printInfo;
        if (activity.imageCell.imageWidth > 0) {
            if (activity.imageCell.rotation != 0) {
                item.rotation = (item.rotation + activity.imageCell.rotation) % 360;
                if (activity.imageCell.rotation % 180 != 0) {
                    float w = item.width;
                    item.width = item.height;
                    item.height = w;
                }
            }
            RectF crop = activity.imageCell.getCrop();
            float f = item.width / activity.imageCell.imageWidth;
            // The editor's frame is cut to whole pixels: the crop keeps the proportions it was opened with.
            float ratio = (item.bottom - item.top) / (item.right - item.left);
            item.left = item.cropLeft = crop.left * f;
            item.top = item.cropTop = crop.top * f;
            item.right = item.cropRight = crop.right * f;
            item.bottom = item.cropBottom = item.top + (item.right - item.left) * ratio;
            if (item.bottom > item.height) {
                // past the photo's edge: the crop ends there, as wide as its proportions give, about its middle
                float middle = (item.left + item.right) / 2, half = (item.height - item.top) / ratio / 2;
                item.bottom = item.cropBottom = item.height;
                item.left = item.cropLeft = middle - half;
                item.right = item.cropRight = middle + half;
            }
            item.scale = activity.imageCell.zoom;
        }
        Intent intent = new Intent();
        intent.putExtra("key_param1", item);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
