/*
 * On a click, passes 270 to the page's rotateSelected for the selected cell; without a selected
 * cell it does nothing.
 */
package app.mivavex.page;

import android.view.View;

import fenralix.app.mivavex.MivaVexPageFragment;

public class RotateLeftClickListener implements View.OnClickListener {
    public final MivaVexPageFragment page;

    public RotateLeftClickListener(MivaVexPageFragment page) {
        this.page = page;
    }

    public void onClick(View view) {
        if (this.page.selectedCell != null) {
            this.page.rotateSelected(270);
        }
    }
}
