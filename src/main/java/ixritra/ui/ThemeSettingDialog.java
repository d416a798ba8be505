/*
 * Dialog for two theme list options, a download-only checkbox and a hot/new radio choice, held in
 * public fields. Values set before showing are loaded into the controls in onCreate. Confirm
 * copies the controls back, while cancel leaves the fields as they were.
 */
package ixritra.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;

import fenralix.app.R;

public class ThemeSettingDialog extends Dialog {
	public boolean onlyDownload = false;
	public boolean hotSelected = true;
	
	public CheckBox onlyDownloadBox;
	public RadioButton hotRadio;
	public RadioButton newRadio;
	
	public ThemeSettingDialog(Context context) {
		super(context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		this.setContentView(R.layout.dlg_theme_setting);
		
		onlyDownloadBox = findViewById(R.id.chkOnlyDownload);
		hotRadio = findViewById(R.id.radioHot);
		newRadio = findViewById(R.id.radioNew);
		
		if(onlyDownload) 
			onlyDownloadBox.setChecked(true);
		
		// Only the new radio is set here; when hotSelected is true, the hot radio's checked state
		// comes from the layout.
		if(!hotSelected)
			newRadio.setChecked(true);
		
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onlyDownload = onlyDownloadBox.isChecked();
				hotSelected = hotRadio.isChecked();
				ThemeSettingDialog.this.dismiss();
			}
		});
		
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ThemeSettingDialog.this.dismiss();
			}
		});
	}
}
