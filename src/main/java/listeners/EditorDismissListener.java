/*
 * Closes the given activity when the dialog it is set on is dismissed, whatever dismissed it.
 */
package listeners;

import android.app.Activity;
import android.content.DialogInterface;

/** After the editor's warning: the editor closes. */
public class EditorDismissListener implements DialogInterface.OnDismissListener {
    public final Activity activity;

    public EditorDismissListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
