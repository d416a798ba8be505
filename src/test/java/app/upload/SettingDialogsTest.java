/*
 * Checks the paper setting, help and notice dialogs. Each is given initial values, its checkboxes
 * are changed, a button is clicked and the outcome is read. Confirm copies the checkboxes into the
 * result fields, while cancel keeps the constructor's values. The notice dialog reports through a
 * Handler message instead of a field.
 */
package app.upload;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenralix.app.R;

@RunWith(RobolectricTestRunner.class)
public class SettingDialogsTest {

    @Test
    public void paperSettingHandsBackTheCheckedOptions() {
        // The constructor's values start correction as true and glossy as false, and these are
        // also what cancel leaves in place.
        PaperSettingDialog dialog = new PaperSettingDialog(DialogTestSupport.activity(), true, false);
        Dialog[] seen = DialogTestSupport.show(dialog);
        ((CheckBox) dialog.findViewById(R.id.chkCorrection)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.chkGlossy)).setChecked(true);

        DialogTestSupport.click(dialog, R.id.btnConfirm);

        // Confirm copies the changed checkbox states into the fields.
        assertFalse(((PaperSettingDialog) seen[0]).correction);
        assertTrue(((PaperSettingDialog) seen[0]).glossy);
    }

    @Test
    public void paperSettingCancelKeepsTheGivenOptions() {
        PaperSettingDialog dialog = new PaperSettingDialog(DialogTestSupport.activity(), true, false);
        Dialog[] seen = DialogTestSupport.show(dialog);
        ((CheckBox) dialog.findViewById(R.id.chkGlossy)).setChecked(true);

        DialogTestSupport.click(dialog, R.id.btnCancel);

        // Cancel ignores the glossy box that was just checked and keeps the constructor's values.
        assertTrue(((PaperSettingDialog) seen[0]).correction);
        assertFalse(((PaperSettingDialog) seen[0]).glossy);
    }

    @Test
    public void helpHandsBackTheNoMoreBox() {
        HelpDialog dialog = new HelpDialog(DialogTestSupport.activity());
        Dialog[] seen = DialogTestSupport.show(dialog);
        ((CheckBox) dialog.findViewById(R.id.chkNoMore)).setChecked(true);

        DialogTestSupport.click(dialog, R.id.btnClose);

        // Closing help hands back whether the no-more box was checked.
        assertTrue(((HelpDialog) seen[0]).checked);
    }

    @Test
    public void noticeOkMessagesTheHandler() {
        final boolean[] got = {false};
        // The handler runs on the main looper; click idles that looper after the tap, so a message
        // posted by the dialog is handled before the assertion.
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                got[0] = true;
                return true;
            }
        });
        NoticeDialog dialog = new NoticeDialog(DialogTestSupport.activity(), "결제가 완료되었습니다.", handler);
        // The dialog is shown directly, without the dismiss-capturing helper, because its result
        // arrives through the handler.
        dialog.show();

        DialogTestSupport.click(dialog, R.id.btnConfirm);

        // Confirm both sends a message to the handler and closes the dialog.
        assertTrue(got[0]);
        assertFalse(dialog.isShowing());
    }
}
