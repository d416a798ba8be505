/*
 * Applies a colour chosen in the picker to the text input: the colour is stored in the activity
 * and applied to the text and the preview swatch. Pure white gets a grey field background so the
 * text stays visible; any other colour gets the normal textfield drawable. Cancelling changes
 * nothing.
 */
package app.ixritra.ui;

import android.graphics.Color;

import colorpicker.ColorPickerDialog;
import fenralix.app.R;
import fenralix.app.newphotobook.InputTextActivity1;

public class TextColorListener implements ColorPickerDialog.ColorPickerListener
{
	public final InputTextActivity1 activity;

	public TextColorListener(InputTextActivity1 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onColorSelected(ColorPickerDialog dialog, int color)
	{
		activity.textColor = color;
		activity.inputText.setTextColor(activity.textColor);
		activity.colorPreview.setBackgroundColor(activity.textColor);
		if (activity.textColor == Color.WHITE) {
			activity.inputText.setBackgroundColor(Color.GRAY);
		}
		else {
			activity.inputText.setBackgroundResource(R.drawable.textfield);
		}
	}
	
	@Override
	public void onCancel(ColorPickerDialog dialog)
	{
	}
}
