/*
 * Dialog choosing between two taken-date options, stored as dateChoice 0 or 1. onCreate colors and
 * disables the option that matches the incoming dateChoice, so only the other one can be tapped;
 * any value other than 0 counts as 1. Tapping sets choiceMade, which stays false if the dialog is
 * dismissed another way, leaving dateChoice as passed in.
 */
package ixritra.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fenralix.app.R;

public class TakenDateDialog extends Dialog {
	public int dateChoice = 0;
	public boolean choiceMade = false;

	public TakenDateDialog(Context context, int dateChoice) {
		super(context);	
		this.dateChoice = dateChoice;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		this.setContentView(R.layout.dlg_set_takendate);
		this.setCanceledOnTouchOutside(true);
		
		if(dateChoice == 0) {
			((TextView)findViewById(R.id.txtTakenDate2)).setTextColor(Color.parseColor("#ffffff"));
			((TextView)findViewById(R.id.txtTakenDate2)).setEnabled(true);
			((TextView)findViewById(R.id.txtTakenDate1)).setTextColor(Color.parseColor("#009ce1"));
			((TextView)findViewById(R.id.txtTakenDate1)).setEnabled(false);
		}
		else {
			((TextView)findViewById(R.id.txtTakenDate2)).setTextColor(Color.parseColor("#009ce1"));
			((TextView)findViewById(R.id.txtTakenDate2)).setEnabled(false);
			((TextView)findViewById(R.id.txtTakenDate1)).setTextColor(Color.parseColor("#ffffff"));
			((TextView)findViewById(R.id.txtTakenDate1)).setEnabled(true);
		}		
		
		// txtTakenDate1 maps to 0 and txtTakenDate2 to 1, the same mapping used for highlighting
		// above.
		findViewById(R.id.txtTakenDate1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				choiceMade = true;
				dateChoice = 0;
				TakenDateDialog.this.dismiss();
			}
		});
		
		findViewById(R.id.txtTakenDate2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				choiceMade = true;
				dateChoice = 1;
				TakenDateDialog.this.dismiss();
			}
		});
	}
}
