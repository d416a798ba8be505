package app.upload;

import android.view.View;
import android.widget.TextView;

import app.belrarel.ProgressListener;
import fenralix.app.R;

/**
 * Shows a failed upload run in the dialog: the error texts replace the progress message and the
 * retry button appears.
 */
public class UploadCallback implements ProgressListener {
    public final UploadDialog dialog;

    public UploadCallback(UploadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onFailure() {
        ((TextView) dialog.findViewById(R.id.txtContent)).setText(dialog.errorMessage + "\n" + dialog.basketNo2);
        dialog.findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
    }
}
