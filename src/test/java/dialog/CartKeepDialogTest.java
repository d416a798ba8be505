/*
 * Tests CartKeepDialog as a shown dialog under Robolectric. Each test picks an option and presses
 * confirm or cancel by finding the buttons by their visible text. It then reads the dialog's
 * confirmed flag and keepValue: the keep option gives 1, the clear option gives 0, and cancel
 * leaves the starting value unconfirmed.
 */
package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CartKeepDialogTest {

    /**
     * Depth-first search in child order for the first TextView whose text matches exactly; it
     * returns null if none matches. The callers click the result directly, so a missing label
     * fails the test with a NullPointerException.
     */
    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * keepValue is the setting the dialog starts with. The dialog must be shown before its
     * window's views exist to be searched.
     */
    private CartKeepDialog show(int keepValue) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CartKeepDialog dialog = new CartKeepDialog(activity, keepValue);
        dialog.show();
        return dialog;
    }

    @Test
    public void choosingKeepConfirmsValueOne() {
        // Starts at 0 so that choosing keep visibly changes the value.
        CartKeepDialog dialog = show(0);
        View root = dialog.getWindow().getDecorView();
        findByText(root, "결제 후에도 장바구니에 보관").performClick();
        findByText(root, "확인").performClick();
        assertTrue(dialog.confirmed);
        assertEquals(1, dialog.keepValue);
        // Confirming also closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void choosingClearConfirmsValueZero() {
        // Starts at 1 so that choosing clear changes it to 0.
        CartKeepDialog dialog = show(1);
        View root = dialog.getWindow().getDecorView();
        findByText(root, "결제 후 주문한 상품을 장바구니에서 삭제").performClick();
        findByText(root, "확인").performClick();
        assertTrue(dialog.confirmed);
        assertEquals(0, dialog.keepValue);
    }

    @Test
    public void cancelLeavesSettingUnconfirmed() {
        CartKeepDialog dialog = show(1);
        findByText(dialog.getWindow().getDecorView(), "취소").performClick();
        assertFalse(dialog.confirmed);
        // Cancel leaves the starting value in place and does not set confirmed.
        assertEquals(1, dialog.keepValue);
    }
}
