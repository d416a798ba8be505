/*
 * On a click, applies frame ratio 0.67 to the page's selected cell with mask id 0, then sets edit
 * state 2 and refreshes the page; without a selected cell it does nothing.
 */
package app.mivavex.page;

import android.view.View;

import fenralix.app.mivavex.MivaVexPageFragment;

public class ShrinkFrameListener implements View.OnClickListener {
    public final MivaVexPageFragment page;

    public ShrinkFrameListener(MivaVexPageFragment page) {
        this.page = page;
    }

    public void onClick(View view) {
        if (this.page.selectedCell != null) {
            this.page.applyFrameRatio(this.page.selectedCell, 0.67f);
            this.page.selectedCell.setMaskId(0);

            this.page.editState = 2;
            this.page.refreshPage();
        }
    }
}
