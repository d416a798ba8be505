/*
 * On a click, applies frame ratio 1.0 to the page's selected cell with mask id 1, then sets edit
 * state 2 and refreshes the page; without a selected cell it does nothing.
 */
package app.mivavex.page;

import android.view.View;

import fenralix.app.mivavex.MivaVexPageFragment;

public class ResetFrameAltListener implements View.OnClickListener {
    public final MivaVexPageFragment page;

    public ResetFrameAltListener(MivaVexPageFragment page) {
        this.page = page;
    }

    public void onClick(View view) {
        if (this.page.selectedCell != null) {
            this.page.applyFrameRatio(this.page.selectedCell, 1.0f);
            this.page.selectedCell.setMaskId(1);

            this.page.editState = 2;
            this.page.refreshPage();
        }
    }
}
