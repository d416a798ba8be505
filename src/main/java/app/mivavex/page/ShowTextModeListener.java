/*
 * On a click with a selected cell, puts it in text mode. It hides the overlay at child index 1 of
 * the cell's parent FrameLayout and the image menu, shows the text menu, sets selectionMode 2 and
 * opens the page's text editor.
 */
package app.mivavex.page;

import android.view.View;
import android.widget.FrameLayout;

import fenralix.app.mivavex.MivaVexPageFragment;

public class ShowTextModeListener implements View.OnClickListener {
    public final MivaVexPageFragment page;

    public ShowTextModeListener(MivaVexPageFragment page) {
        this.page = page;
    }

    public void onClick(View view) {
        if (this.page.selectedCell != null) {
            ((FrameLayout) this.page.selectedCell.getParent()).getChildAt(1).setVisibility(View.GONE);
            this.page.imageMenu.setVisibility(View.GONE);
            this.page.textMenu.setVisibility(View.VISIBLE);
            this.page.selectedCell.selectionMode = 2;
            this.page.showTextEditor();
        }
    }
}
