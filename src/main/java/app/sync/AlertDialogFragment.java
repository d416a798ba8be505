/*
 * A dialog fragment that shows a caller-supplied Dialog when the public dialog field is set, and
 * otherwise builds an empty AlertDialog once, caches it in alertDialog and returns it on later
 * calls. Cancellation is passed on to cancelListener when one is set, and show only delegates to
 * the base class.
 */
package app.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Objects;

public class AlertDialogFragment extends DialogFragment {
    public Dialog dialog = null;
    public DialogInterface.OnCancelListener cancelListener;

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog result = this.dialog;
        if (result == null) {
            setShowsDialog(false);
            // Falls back to an empty alert dialog when none was supplied
            if (this.alertDialog == null) {
                Context context = getContext();
                // getContext is null while the fragment is not attached, and requireNonNull then
                // throws NullPointerException with the message "null reference".
                Objects.requireNonNull(context, "null reference");
                this.alertDialog = new AlertDialog.Builder(context).create();
            }
            result = this.alertDialog;
        }
        return result;
    }

    public Dialog alertDialog;

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialogInterface);
        }
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
    }
}
