/*
 * Color picker callback that stores the chosen color in selectedColor and applies it to the
 * activity's text field and preview; cancel keeps the previous color.
 */
package ixritra.ui;

import android.graphics.Color;

import colorpicker.ColorPickerDialog;
import fenralix.app.R;
import fenralix.app.ixritra.InputTextActivity1;

/**
 * 글자 색상 선택 처리.
 */
public class TextColorPickerListener implements ColorPickerDialog.ColorPickerListener {

    public final InputTextActivity1 activity;

    public TextColorPickerListener(InputTextActivity1 activity) {
        this.activity = activity;
    }

    @Override
    public void onColorSelected(ColorPickerDialog dialog, int color) {

        activity.selectedColor = color;
        activity.textField.setTextColor(activity.selectedColor);
        activity.previewView.setBackgroundColor(activity.selectedColor);
        // Pure white text gets a gray field background. Any other color restores the textfield
        // drawable, so switching away from white removes the gray.
        if (activity.selectedColor == Color.WHITE)
            activity.textField.setBackgroundColor(Color.GRAY);
        else
            activity.textField.setBackgroundResource(R.drawable.textfield);
    }

    @Override
    public void onCancel(ColorPickerDialog dialog) {

    }
}
