/*
 * Lets the user edit one text and pick its colour, then hands both back to the caller. The
 * starting text and colour come from the launching intent. Colour picks, both the first one and
 * each one from the dialog, go through TextColorPickerListener. The confirm button returns
 * whatever text is in the field and whatever selectedColor holds at that moment.
 */
package fenralix.app.ixritra;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import colorpicker.ColorPickerDialog;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import ixritra.ui.SymbolInputFilter;
import ixritra.ui.TextColorPickerListener;

/**
 * Edits one text of a page and its colour. Extras TEXT (String) and COLOR (int) give the
 * starting values; OK returns the edited ones under the same keys.
 */
public class InputTextActivity1 extends PhotoActivity {

    public int selectedColor = Color.BLACK;
    public EditText textField;
    public View previewView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_text);
        textField = (EditText) findViewById(R.id.inputText);
        previewView = findViewById(R.id.colorPreview);
        // setFilters replaces every filter already on the field, so a length limit set in the
        // layout would no longer apply.
        textField.setFilters(new InputFilter[]{new SymbolInputFilter(this)});
        String text = getIntent().getStringExtra("TEXT");
        if (text != null) textField.setText(text);
        // Without a COLOR extra the colour stays black.
        selectedColor = getIntent().getIntExtra("COLOR", Color.BLACK);
        // The start colour is applied by calling the listener directly, with a null dialog, so the
        // listener must accept a null first argument.
        new TextColorPickerListener(this).onColorSelected(null, selectedColor);
        findViewById(R.id.btnColor).setOnClickListener(v -> new ColorPickerDialog(this, selectedColor, new TextColorPickerListener(this)).show());
        findViewById(R.id.btnConfirm).setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("TEXT", textField.getText().toString());
            data.putExtra("COLOR", selectedColor);
            // Leaving by back sets no result here, so the caller gets RESULT_CANCELED and no data.
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
