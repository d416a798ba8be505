/*
 * Checks the image warning dialogs by filling their public fields before showing them. The fields
 * are parallel paths and reasons lists plus mode flags. Each test reads the message text or button
 * visibility, clicks a button, and reads the result flags from the dismissed dialog. The reason
 * code and the singleImage, allowException and fromSns flags decide which buttons appear and
 * whether confirm counts as confirmed.
 */
package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenralix.app.R;

@RunWith(RobolectricTestRunner.class)
public class ImageWarningDialogTest {

    @Test
    public void lowResolutionPhotoCanBeUsedForAll() {
        ImageWarningDialog dialog = new ImageWarningDialog(DialogTestSupport.activity());
        // The required and actual sizes are both printed in the message as width x height.
        dialog.minWidth = 1000;
        dialog.minHeight = 1500;
        dialog.imageWidth = 600;
        dialog.imageHeight = 800;
        dialog.paths.add("/sdcard/DCIM/a.jpg");
        // paths and reasons are parallel lists: each path has its reason at the same index.
        dialog.reasons.add("LOW");
        Dialog[] seen = DialogTestSupport.show(dialog);
        String text = ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString();
        // The message starts with the file name without its folders, then shows the required size
        // and the photo's size.
        assertTrue(text, text.startsWith("a.jpg : ") && text.contains("1000x1500") && text.contains("600x800"));
        ((CheckBox) dialog.findViewById(R.id.chkApplyAll)).setChecked(true);

        DialogTestSupport.click(dialog, R.id.btnConfirm);

        ImageWarningDialog result = (ImageWarningDialog) seen[0];
        assertTrue(result.confirmed);
        assertTrue(result.applyToAll);
    }

    @Test
    public void unusableTappedPhotoOffersOnlyOk() {
        ImageWarningDialog dialog = new ImageWarningDialog(DialogTestSupport.activity());
        // In single-image mode the cancel button and the apply-to-all box are hidden, leaving only
        // confirm.
        dialog.singleImage = true;
        dialog.paths.add("/sdcard/DCIM/b.gif");
        dialog.reasons.add("PNG");
        Dialog[] seen = DialogTestSupport.show(dialog);
        assertEquals(View.GONE, dialog.findViewById(R.id.btnCancel).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.chkApplyAll).getVisibility());

        DialogTestSupport.click(dialog, R.id.btnConfirm);

        // For the PNG reason, confirm just closes the dialog and leaves confirmed false, so the
        // photo is not used.
        assertFalse(((ImageWarningDialog) seen[0]).confirmed);
    }

    @Test
    public void stopOnAnImportListCancels() {
        ImportWarningDialog dialog = new ImportWarningDialog(DialogTestSupport.activity());
        // With fromSns set, the message uses the "SNS 사진" label instead of the file name from the
        // URL.
        dialog.fromSns = true;
        dialog.paths.add("https://cdn.example/p/1.jpg");
        dialog.reasons.add("SIZE");
        Dialog[] seen = DialogTestSupport.show(dialog);
        assertTrue(((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString().startsWith("SNS 사진 : "));

        DialogTestSupport.click(dialog, R.id.btnCancel);

        // Cancel on the import dialog sets cancelled.
        assertTrue(((ImportWarningDialog) seen[0]).cancelled);
    }

    @Test
    public void allowExceptionLetsAnOversizedPhotoBeUsed() {
        ImageWarningDialog dialog = new ImageWarningDialog(DialogTestSupport.activity());
        // allowException makes confirm on a HIGH reason count as confirmed, even in single-image
        // mode.
        dialog.allowException = true;
        dialog.singleImage = true;
        dialog.paths.add("/sdcard/DCIM/c.jpg");
        dialog.reasons.add("HIGH");
        Dialog[] seen = DialogTestSupport.show(dialog);

        DialogTestSupport.click(dialog, R.id.btnConfirm);

        assertTrue(((ImageWarningDialog) seen[0]).confirmed);
    }
}
