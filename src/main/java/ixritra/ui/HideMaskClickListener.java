/*
 * Hides the mask of the editor's selected image cell. The overlay at child index 1 of the cell's
 * FrameLayout parent is hidden, the toggle views swap, maskMode becomes 2 and applyMaskMode runs.
 */
package ixritra.ui;

import android.view.View;
import android.widget.FrameLayout;

public class HideMaskClickListener implements View.OnClickListener
{
    public final IxriTraEditor owner;
    
    public HideMaskClickListener(IxriTraEditor owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        if (owner.imageCell != null)
        {
            // The cast requires the cell to sit directly in a FrameLayout whose second child is
            // the overlay.
            FrameLayout frame = (FrameLayout)owner.imageCell.getParent();
            frame.getChildAt(1).setVisibility(View.GONE);
            
            owner.maskToggleView.setVisibility(View.GONE);
            owner.maskHiddenView.setVisibility(View.VISIBLE);
            
            owner.imageCell.maskMode = 2;
            owner.applyMaskMode();
        }
    }
}
