/*
 * Applies a confirmed design edit dialog to the editing activity. The option name, value and type
 * chosen in the dialog are copied into the activity's design data, and a preview task then
 * rebuilds the preview for the host's target.
 */
package fenralix.app.bigprint;

import android.content.DialogInterface;

import app.upload.DesignEditDialog;

public class EditDesignDismissListener implements DialogInterface.OnDismissListener {
    public final BigPrintEditActivity.EditDesignHost editHost;

    public EditDesignDismissListener(BigPrintEditActivity.EditDesignHost host) {
        this.editHost = host;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        DesignEditDialog designEditDialog = (DesignEditDialog) dialog;
        if (designEditDialog.confirmed) {
            editHost.activity.designData.optionName = designEditDialog.designData.optionName;
            editHost.activity.designData.optionValue = designEditDialog.designData.optionValue;
            editHost.activity.designData.optionType = designEditDialog.designData.optionType;
            editHost.activity.new PreviewTask(editHost.target).execute();
        }
    }
}
