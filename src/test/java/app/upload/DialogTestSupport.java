package app.upload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.robolectric.Robolectric;

/** Shows a dialog on a started activity and records what its dismiss listener saw. */
final class DialogTestSupport {

    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Shows the dialog; the returned array holds the dialog once its listener has run. */
    static Dialog[] show(Dialog dialog) {
        final Dialog[] seen = new Dialog[1];
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                seen[0] = (Dialog) d;
            }
        });
        dialog.show();
        return seen;
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
