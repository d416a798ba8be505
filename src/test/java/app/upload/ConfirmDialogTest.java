/*
 * Checks the confirm dialogs through DialogTestSupport, which shows a dialog and captures it in
 * its dismiss listener. Because the array slot is filled only on dismiss, a non-null slot proves
 * that the button closed the dialog. The result flags are then read from that dismissed instance.
 * In count mode an empty entry keeps the dialog open, so the slot stays null.
 */
package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenralix.app.R;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    @Test
    public void yesHandsConfirmedToTheListener() {
        // This constructor takes the message and the labels for the confirm and cancel buttons,
        // and the dialog shows them as given.
        ConfirmDialog3 dialog = new ConfirmDialog3(DialogTestSupport.activity(), "이동하시겠습니까?", "예", "아니오");
        Dialog[] seen = DialogTestSupport.show(dialog);
        assertEquals("이동하시겠습니까?", ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
        assertEquals("예", ((Button) dialog.findViewById(R.id.btnConfirm)).getText().toString());

        DialogTestSupport.click(dialog, R.id.btnConfirm);

        // The slot holds the dialog only after dismissal, so this also proves that the confirm
        // button closed it.
        assertTrue(((ConfirmDialog3) seen[0]).confirmed);
    }

    @Test
    public void noLeavesConfirmedFalse() {
        ConfirmDialog dialog = new ConfirmDialog(DialogTestSupport.activity(), "삭제하시겠습니까?");
        Dialog[] seen = DialogTestSupport.show(dialog);

        DialogTestSupport.click(dialog, R.id.btnCancel);

        assertFalse(((ConfirmDialog) seen[0]).confirmed);
    }

    @Test
    public void countModeHandsBackTheEnteredCount() {
        // The int constructor puts the dialog in count mode with an edtCount field.
        ConfirmDialog dialog = new ConfirmDialog(DialogTestSupport.activity(), 1);
        Dialog[] seen = DialogTestSupport.show(dialog);
        ((EditText) dialog.findViewById(R.id.edtCount)).setText("3");

        DialogTestSupport.click(dialog, R.id.btnConfirm);

        assertTrue(((ConfirmDialog) seen[0]).confirmed);
        // The typed "3" is parsed into the count field, and confirmed is set as well.
        assertEquals(3, ((ConfirmDialog) seen[0]).count);
    }

    @Test
    public void countModeStaysOpenOnAnEmptyCount() {
        ConfirmDialog dialog = new ConfirmDialog(DialogTestSupport.activity(), 1);
        Dialog[] seen = DialogTestSupport.show(dialog);
        ((EditText) dialog.findViewById(R.id.edtCount)).setText("");

        DialogTestSupport.click(dialog, R.id.btnConfirm);

        assertTrue(dialog.isShowing());
        // A null slot means the dismiss listener never ran, so the dialog was not closed.
        assertEquals(null, seen[0]);
    }
}
