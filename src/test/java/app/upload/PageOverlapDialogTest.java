/*
 * Checks PageOverlapDialog's message and confirm result, and both buttons of DialogResult2. The
 * dialogs are shown with DialogTestSupport and read after dismissal. The overlap dialog builds its
 * message from five parallel lists filled before showing.
 */
package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenralix.app.R;

@RunWith(RobolectricTestRunner.class)
public class PageOverlapDialogTest {

    @Test
    public void changeListsThePhotoAndHandsConfirmedBack() {
        PageOverlapDialog dialog = new PageOverlapDialog(DialogTestSupport.activity());
        // The name, photo size and required size lists are parallel; index 0 describes the single
        // photo here.
        dialog.photoNames.add("/sdcard/DCIM/a.jpg");
        dialog.photoWidths.add(300);
        dialog.photoHeights.add(200);
        dialog.requiredWidths.add(900);
        dialog.requiredHeights.add(600);
        Dialog[] seen = DialogTestSupport.show(dialog);
        // The message is the bare file name followed by the current size and the recommended
        // minimum size.
        assertEquals("a.jpg : 현재 300x200 (권장 900x600 이상)",
                ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());

        DialogTestSupport.click(dialog, R.id.btnConfirm);

        assertTrue(((PageOverlapDialog) seen[0]).confirmed);
    }

    @Test
    public void cancelOnResultDialogKeepsTheScreen() {
        DialogResult2 dialog = new DialogResult2(DialogTestSupport.activity(), "장바구니에 담았습니다.");
        Dialog[] seen = DialogTestSupport.show(dialog);

        DialogTestSupport.click(dialog, R.id.btnCancel);

        // Cancel sets cancelled on the result dialog.
        assertTrue(((DialogResult2) seen[0]).cancelled);
    }

    @Test
    public void confirmOnResultDialogGoesOn() {
        DialogResult2 dialog = new DialogResult2(DialogTestSupport.activity(), "장바구니에 담았습니다.");
        Dialog[] seen = DialogTestSupport.show(dialog);

        DialogTestSupport.click(dialog, R.id.btnConfirm);

        // Confirm also dismisses the dialog but leaves cancelled false.
        assertFalse(((DialogResult2) seen[0]).cancelled);
    }
}
