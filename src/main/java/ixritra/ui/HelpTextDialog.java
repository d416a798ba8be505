/*
 * Shows the text-input guide without a title, and only its two buttons can close it. Both buttons
 * dismiss the dialog, but only the show-again button also writes the preference first.
 */
package ixritra.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import fenralix.app.R;

/**
 * Guide dialog. The "show again" button stores HELP_WRITETEXT1 = false in the fenralix_photo
 * preferences.
 */
public class HelpTextDialog extends Dialog
{
    public int helpState;
    public Context context;
    
    public HelpTextDialog(Context context)
    {
        super(context);
        this.context = context;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dlg_input_text_guide);
        // Not cancelable, so neither the back key nor an outside touch dismisses it.
        this.setCancelable(false);
        
        findViewById(R.id.btnAgainShow).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SharedPreferences data = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = data.edit();
                edit.putBoolean("HELP_WRITETEXT1", false);
                // commit writes synchronously, so the flag is stored before the dialog goes away.
                edit.commit();
                dismiss();
            }
        });
        findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }
}
