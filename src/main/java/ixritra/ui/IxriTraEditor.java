package ixritra.ui;

import android.view.View;

import fenralix.app.drag.IxriTraImageCell;

/**
 * The controls of the selected photo slot on an ixritra page: rotation, zoom and the mask
 * buttons.
 */
public class IxriTraEditor {

    /** The selected slot, or null. */
    public IxriTraImageCell imageCell;
    /** Shown while the mask is visible, and while it is hidden. */
    public View maskToggleView;
    public View maskHiddenView;
    /** The mask shape buttons. */
    public View maskOptionsView;
    /** 2 after the mask was cleared; 0 otherwise. */
    public int maskAction = 0;

    /** Turns the selected photo by degrees, keeping it centred in its slot. */
    public void rotate(int degrees) {
        IxriTraImageCell cell = imageCell;
        cell.rotation = (cell.rotation + degrees) % 360;
        cell.currentMatrix.postRotate(degrees, cell.getWidth() / 2f, cell.getHeight() / 2f);
        cell.refreshBounds();
    }

    /** Scales the photo of cell by scale around the slot's centre. */
    public void setCellScale(IxriTraImageCell cell, float scale) {
        cell.currentMatrix.set(cell.initialMatrix);
        cell.currentMatrix.postRotate(cell.rotation, cell.getWidth() / 2f, cell.getHeight() / 2f);
        cell.currentMatrix.postScale(scale, scale, cell.getWidth() / 2f, cell.getHeight() / 2f);
        cell.refreshBounds();
    }

    /** Shows the mask shape buttons only while the slot's mask is shown. */
    public void applyMaskMode() {
        maskOptionsView.setVisibility(imageCell.maskMode == 2 ? View.GONE : View.VISIBLE);
    }

    /** The shape buttons stay open after a clear (maskAction 2). */
    public void updateMaskButtons() {
        maskOptionsView.setVisibility(maskAction == 2 ? View.VISIBLE : View.GONE);
    }
}
