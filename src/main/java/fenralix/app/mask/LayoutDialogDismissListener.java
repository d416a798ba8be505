/*
 * When the layout picker closes after a choice, stores the chosen layout file in the mask info. It
 * then starts a load task with the action "layout". Closing without a choice changes nothing.
 */
package fenralix.app.mask;

import android.content.DialogInterface;

public class LayoutDialogDismissListener implements DialogInterface.OnDismissListener {
    public final MaskEditActivity.LayoutDialogOwner editor;

    public LayoutDialogDismissListener(final MaskEditActivity.LayoutDialogOwner editor) {
        this.editor = editor;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        final LayoutPickerDialog p = (LayoutPickerDialog) dialog;
        if (p.selected) {
            editor.activity.maskInfo.pageFile = p.selectedLayout;
            editor.action = "layout";
            editor.activity.new LoadTask(editor.action).execute(new Void[0]);
        }
    }
}
