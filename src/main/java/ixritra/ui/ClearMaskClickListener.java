/*
 * When clicked, resets the editor's selected image cell: its scale returns to 1.0, its mask id
 * becomes 0 and maskAction becomes 2, and then the mask buttons are refreshed. With no selected
 * cell, nothing happens.
 */
package ixritra.ui;

import android.view.View;

import fenralix.app.drag.IxriTraImageCell;

public class ClearMaskClickListener implements View.OnClickListener
{
    public final IxriTraEditor owner;
    
    public ClearMaskClickListener(IxriTraEditor owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        IxriTraImageCell cell = owner.imageCell;
        
        if (cell != null)
        {
            owner.setCellScale(cell, 1.0f);
            
            owner.imageCell.setMaskId(0);
            
            owner.maskAction = 2;
            owner.updateMaskButtons();
        }
    }
}
