/*
 * Reverses the hide action for the selected image cell: it shows the overlay at child index 1,
 * swaps the toggle views back, sets maskMode to 1 and hides maskOptionsView. Unlike the hide
 * listener, it does not call applyMaskMode.
 */
package ixritra.ui;

import android.view.View;
import android.widget.FrameLayout;

public class ShowMaskClickListener implements View.OnClickListener
{
    public final IxriTraEditor owner;
    
    public ShowMaskClickListener(IxriTraEditor owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        if (owner.imageCell != null)
        {
            FrameLayout frame = (FrameLayout)owner.imageCell.getParent();
            frame.getChildAt(1).setVisibility(View.VISIBLE);
            
            owner.maskToggleView.setVisibility(View.VISIBLE);
            owner.maskHiddenView.setVisibility(View.GONE);
            
            owner.imageCell.maskMode = 1;
            owner.maskOptionsView.setVisibility(View.GONE);
        }
    }
}
