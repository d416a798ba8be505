/*
 * Checks that MenuPopupDialog closes on a menu row and on its close button, and that only the row
 * reaches the listener. The dialog is shown twice, once for each click. The recorded ids then show
 * exactly one listener call, made with the row's view.
 */
package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import fenralix.app.R;

@RunWith(RobolectricTestRunner.class)
public class MenuPopupDialogTest {

    @Test
    public void aRowClosesThePopupAndGoesToTheListenerButCloseDoesNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ArrayList<Integer> clicked = new ArrayList<>();
        MenuPopupDialog dialog = new MenuPopupDialog(activity);
        // The listener records the id of each view it is given, so a close click that reached it
        // would add a second id.
        dialog.listener = new MenuPopupDialog.Listener() {
            @Override
            public void onClick(View view) {
                clicked.add(view.getId());
            }
        };
        dialog.show();
        // A row click dismisses the popup and passes the clicked view to the listener.
        dialog.findViewById(R.id.p10_Cart).performClick();
        assertFalse(dialog.isShowing());

        dialog.show();
        // The close button also dismisses the popup but does not call the listener, so only one id
        // is recorded.
        dialog.findViewById(R.id.btnClose).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, clicked.size());
        assertEquals(R.id.p10_Cart, (int) clicked.get(0));
    }
}
