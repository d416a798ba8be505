/*
 * Tests of PageCountDialog with two page counts. The count it opens with is disabled. Tapping the
 * other count stores it in chosenCount and closes the dialog. Cancelling leaves chosenCount at the
 * starting count.
 */
package ixritra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fenralix.app.R;

@RunWith(RobolectricTestRunner.class)
public class PageCountDialogTest {

    @Test
    public void theCurrentCountIsDisabledAndTheOtherOneIsChosen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PageCountDialog dialog = new PageCountDialog(activity, 24);
        dialog.show();
        // Opened at 24, so the first option, 24, is the one disabled.
        assertFalse(dialog.findViewById(R.id.txtPageCount1).isEnabled());
        dialog.findViewById(R.id.txtPageCount2).performClick();
        assertEquals(40, dialog.chosenCount);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closingWithoutAChoiceKeepsTheCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PageCountDialog dialog = new PageCountDialog(activity, 40);
        dialog.show();
        // No option was tapped, so chosenCount still holds the 40 passed in.
        dialog.cancel();
        assertEquals(40, dialog.chosenCount);
    }
}
