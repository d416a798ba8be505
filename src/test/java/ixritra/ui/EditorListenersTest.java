/*
 * Robolectric tests of the editor's click listeners on a hand-built IxriTraEditor. The rotation
 * listeners change the selected cell's rotation and do nothing without a cell. The mask listeners
 * switch the mask view and the hidden-mask toggle between shown and gone and set the cell's mask
 * mode.
 */
package ixritra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fenralix.app.drag.IxriTraImageCell;

@RunWith(RobolectricTestRunner.class)
public class EditorListenersTest {

    /**
     * Builds an editor with no image cell and plain views for its mask toggle, hidden and options
     * views; each test sets imageCell itself.
     */
    static IxriTraEditor editor(Activity activity) {
        IxriTraEditor editor = new IxriTraEditor();
        editor.maskToggleView = new View(activity);
        editor.maskHiddenView = new View(activity);
        editor.maskOptionsView = new View(activity);
        return editor;
    }

    @Test
    public void rotationWithoutASelectedCellDoesNothingAndTurnsAddUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IxriTraEditor editor = editor(activity);
        // With imageCell null the click returns without making a cell or throwing; null is passed
        // as the clicked view.
        new Rotate90Listener(editor).onClick(null);
        assertNull(editor.imageCell);
        editor.imageCell = new IxriTraImageCell(activity);
        new Rotate90Listener(editor).onClick(null);
        // Rotations add up: 90 plus 270 comes back to 0, not 360.
        assertEquals(90, editor.imageCell.rotation);
        new Rotate270Listener(editor).onClick(null);
        assertEquals(0, editor.imageCell.rotation);
    }

    @Test
    public void hidingAndShowingTheMaskSwapsTheToggleViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IxriTraEditor editor = editor(activity);
        FrameLayout frame = new FrameLayout(activity);
        editor.imageCell = new IxriTraImageCell(activity);
        // The mask view is never handed to the editor; the listeners reach it only through the
        // cell's parent, where it sits after the cell.
        frame.addView(editor.imageCell);
        View mask = new View(activity);
        frame.addView(mask);
        new HideMaskClickListener(editor).onClick(null);
        assertEquals(View.GONE, mask.getVisibility());
        assertEquals(View.VISIBLE, editor.maskHiddenView.getVisibility());
        // Mode 2 goes with the hidden mask, 1 with the shown one.
        assertEquals(2, editor.imageCell.maskMode);
        new ShowMaskClickListener(editor).onClick(null);
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals(View.GONE, editor.maskHiddenView.getVisibility());
        assertEquals(1, editor.imageCell.maskMode);
    }
}
