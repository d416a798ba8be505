/*
 * When a cell is selected, restores it: the cell is updated with 1.0, its mask is cleared to 0,
 * the edit state is set to 2 and the page is refreshed. With no selected cell, the click does
 * nothing.
 */
package app.mivavex.page;

import android.view.View;

import fenralix.app.mivavex.MivaVexConstants;

public class MaskResetClickListener implements android.view.View.OnClickListener {
    public final MivaVexConstants bookPage;

    public MaskResetClickListener(MivaVexConstants bookPage) {
        this.bookPage = bookPage;
    }

    @Override
    public void onClick(View v) {
        if (bookPage.selectedCell != null) {
            bookPage.updateCell(bookPage.selectedCell, 1.0f);
            bookPage.selectedCell.setMaskId(0);
            bookPage.editState = 2;
            // refresh runs last, after the cell, mask and state changes are in place.
            bookPage.refresh();
        }
    }
}
