/*
 * On a click with a selected cell, puts it in image mode. It shows the overlay at child index 1 of
 * the cell's parent FrameLayout and the image menu, hides the text and detail menus, and sets
 * selectionMode 1.
 */
package app.mivavex.page;

import android.view.View;
import android.widget.FrameLayout;

import fenralix.app.mivavex.MivaVexPageFragment;

public class ShowImageModeListener implements View.OnClickListener {
    public final MivaVexPageFragment page;

    public ShowImageModeListener(MivaVexPageFragment page) {
        this.page = page;
    }

    public void onClick(View view) {
        if (this.page.selectedCell != null) {
            ((FrameLayout) this.page.selectedCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
            this.page.imageMenu.setVisibility(View.VISIBLE);
            this.page.textMenu.setVisibility(View.GONE);
            this.page.selectedCell.selectionMode = 1;
            this.page.detailMenu.setVisibility(View.GONE);
        }
    }
}
