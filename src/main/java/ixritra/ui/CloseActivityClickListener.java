/*
 * Closes the page-manage activity with RESULT_CANCELED, so an activity that started it for a
 * result gets the cancel code.
 */
package ixritra.ui;

import android.app.Activity;
import android.view.View;

import fenralix.app.ixritra.IxriTraPageManageActivity;

public class CloseActivityClickListener implements View.OnClickListener
{
    public final IxriTraPageManageActivity activity;
    
    public CloseActivityClickListener(IxriTraPageManageActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v)
    {
        // The result has to be set before finish for it to be delivered.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
