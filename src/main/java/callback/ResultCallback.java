package callback;

import app.belrarel.TransferRequest;
import app.upload.UploadDialog;

/**
 * Upload body callback for requests that hold no session of their own: there is nothing for it
 * to close when the task is cancelled.
 */
public class ResultCallback implements TransferRequest {

    public ResultCallback(UploadDialog.UploadTask task) {
    }

    @Override
    public void closeIfCancelled() {
    }
}
