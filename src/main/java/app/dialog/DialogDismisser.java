/*
 * Closes the owner's current dialog when one is set and showing, then clears the reference so
 * later runs do nothing.
 */
package app.dialog;

import fenralix.app.google.DialogOwner;

public class DialogDismisser implements Runnable {

    public final DialogOwner owner;

    public DialogDismisser(DialogOwner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if(owner.dialogState.dialog == null) {
            return;
        }
        if(!owner.dialogState.dialog.isShowing()) {
            return;
        }
        // If dismiss throws IllegalArgumentException, the exception is swallowed and the dialog
        // reference stays set.
        try {
            owner.dialogState.dialog.dismiss();
            owner.dialogState.dialog = null;
        } catch (IllegalArgumentException e) {
        }
    }
}
