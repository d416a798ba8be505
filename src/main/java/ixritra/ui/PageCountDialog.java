/*
 * Dialog offering two page counts, 24 and 40, and storing the one tapped in chosenCount. onCreate
 * colors and disables the option for the current count, so only the other option can be picked.
 * Because chosenCount starts equal to currentCount, closing the dialog any other way leaves it
 * unchanged.
 */
package ixritra.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fenralix.app.R;

public class PageCountDialog extends Dialog implements android.view.View.OnClickListener {

	public int currentCount = 24;
	public int chosenCount = 24;

	public PageCountDialog(Context context, int currentCount) {
		super(context);	
		this.currentCount = currentCount;
		chosenCount = currentCount;
	}

	/**
	 * Only logs a message; the two options use their own anonymous listeners.
	 */
	@Override
	public void onClick(View v) {
		Log.e("DlgSetPageCount", "OnClick Listener");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		this.setCanceledOnTouchOutside(true);
		// The views read below exist only after this layout is set. Any currentCount other than
		// 24, such as 32, is shown as the second option being current.
		this.setContentView(R.layout.dlg_set_pagecount);

		//현재 페이지수 표시
		if(currentCount == 24) {
			((TextView)findViewById(R.id.txtPageCount1)).setTextColor(Color.parseColor("#38bb38"));
			((TextView)findViewById(R.id.txtPageCount1)).setEnabled(false);
			((TextView)findViewById(R.id.txtPageCount2)).setTextColor(Color.parseColor("#afafaf"));
			((TextView)findViewById(R.id.txtPageCount2)).setEnabled(true);
		}
		else {
			((TextView)findViewById(R.id.txtPageCount2)).setTextColor(Color.parseColor("#38bb38"));
			((TextView)findViewById(R.id.txtPageCount2)).setEnabled(false);
			((TextView)findViewById(R.id.txtPageCount1)).setTextColor(Color.parseColor("#afafaf"));
			((TextView)findViewById(R.id.txtPageCount1)).setEnabled(true);
		}

		//페이지수 선택
		findViewById(R.id.txtPageCount1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chosenCount = 24;
				PageCountDialog.this.dismiss();
			}
		});

		findViewById(R.id.txtPageCount2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				chosenCount = 40;
				PageCountDialog.this.dismiss();
			}
		});
	}

}
