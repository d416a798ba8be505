/*
 * Sends the user on after the edit screen's option dialog closes. It reads the chosen option from
 * the dismissed dialog, which it casts to DialogResult. Option 0 opens the cart, 1 clears the
 * shared selection and restarts photo picking, and 2 clears the selection and closes the screen.
 * Every navigation step goes through the activity held by the handler.
 */
package fenralix.app.newphotoframe;

import android.content.DialogInterface;
import android.content.Intent;

import app.book.model.SelectedPhotos;

import app.upload.DialogResult;

import fenralix.app.CartActivity;
import fenralix.app.pelredor.id.SelectMainActivity;

/**
 * PhotoFrameEditActivity 선택 다이얼로그 dismiss 핸들러.
 * 0은 CartActivity로 이동, 1은 SelectMainActivity로 사진 다시 선택, 2는 화면 닫기.
 */
public class EditDismissListener implements DialogInterface.OnDismissListener {
    public final PhotoFrameEditActivity.OptionDialogHandler holder;

    public EditDismissListener(PhotoFrameEditActivity.OptionDialogHandler holder) {
        this.holder = holder;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dismissed dialog must be a DialogResult, or this cast throws ClassCastException.
        DialogResult result = (DialogResult) dialog;
        switch (result.result) {
            case 0:
                Intent intent = new Intent(holder.activity, CartActivity.class);
                holder.activity.startActivity(intent);
                holder.activity.finish();
                holder.activity.overridePendingTransition(0, 0);
                return;
            case 1:
                holder.activity.lastActionTime = 0L;
                SelectedPhotos.selected.clear();
                Intent intent2 = new Intent(holder.activity, SelectMainActivity.class);
                // The frame's image count goes to the picker together with the CHANGE_PHOTO flag.
                intent2.putExtra("IMG_COUNT", holder.activity.photoFrame.imageCount);
                intent2.putExtra("CHANGE_PHOTO", true);
                // Only product code 31 also receives the ALLOW_LOW flag.
                if (holder.activity.photoFrame.productCode == 31) {
                    intent2.putExtra("ALLOW_LOW", true);
                }
                PhotoFrameData frameData = PhotoFrameEditActivity.frameData;
                // The picker's answer comes back through the activity's onActivityResult under
                // request code 12.
                holder.activity.startActivityForResult(intent2, 12);
                return;
            case 2:
                SelectedPhotos.selected.clear();
                holder.activity.finish();
                return;
            default:
                return;
        }
    }
}
