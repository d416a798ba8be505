/*
 * Checks that each result and sort dialog hands back the choice of the button clicked. The choice
 * is read from the instance captured on dismissal. A save-result dialog maps its three buttons to
 * results 0, 1 and 2, and the sort dialog gives the taken-newest button type 2.
 */
package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenralix.app.R;

@RunWith(RobolectricTestRunner.class)
public class ResultDialogsTest {

    @Test
    public void goToCartConfirmsTheResultDialog() {
        ResultDialog dialog = new ResultDialog(DialogTestSupport.activity(), "장바구니에 저장이 완료되었습니다");
        Dialog[] seen = DialogTestSupport.show(dialog);

        DialogTestSupport.click(dialog, R.id.btnConfirm);

        assertTrue(((ResultDialog) seen[0]).confirmed);
    }

    @Test
    public void eachSaveResultButtonHandsItsChoice() {
        // The array order matches the result codes, so the loop index is the expected result for
        // each button.
        int[] buttons = {R.id.btnGoCart, R.id.btnChangePhoto, R.id.btnReselect};
        for (int choice = 0; choice < buttons.length; choice++) {
            // A new dialog is shown on each pass because every click dismisses the previous one.
            DialogResult dialog = new DialogResult(DialogTestSupport.activity(), "장바구니에 저장이 완료되었습니다");
            Dialog[] seen = DialogTestSupport.show(dialog);

            DialogTestSupport.click(dialog, buttons[choice]);

            assertEquals(choice, ((DialogResult) seen[0]).result);
        }
    }

    @Test
    public void sortButtonHandsItsType() {
        SortTypeDialog dialog = new SortTypeDialog(DialogTestSupport.activity());
        Dialog[] seen = DialogTestSupport.show(dialog);

        DialogTestSupport.click(dialog, R.id.btnSortTakenNew);

        // The taken-newest sort button hands back type 2.
        assertEquals(2, ((SortTypeDialog) seen[0]).selectedType);
    }
}
