/*
 * Builds the text editor from the input_text layout and seeds the field and colour from the
 * launching intent. Colour changes go through TextColorListener, both at start-up and from the
 * picker dialog, and the confirm button returns the current text and colour.
 */
package fenralix.app.newphotobook;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import colorpicker.ColorPickerDialog;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import app.ixritra.ui.TextInputFilter;
import app.ixritra.ui.TextColorListener;

/**
 * Edits one text of a page and its colour. Extras TEXT (String) and COLOR (int) give the
 * starting values; OK returns the edited ones under the same keys.
 */
public class InputTextActivity1 extends PhotoActivity {

    public int textColor = Color.BLACK;
    public EditText inputText;
    public View colorPreview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_text);
        inputText = (EditText) findViewById(R.id.inputText);
        colorPreview = findViewById(R.id.colorPreview);
        inputText.setFilters(new InputFilter[]{new TextInputFilter(this)});
        String text = getIntent().getStringExtra("TEXT");
        if (text != null) inputText.setText(text);
        // With no COLOR extra the colour stays black.
        textColor = getIntent().getIntExtra("COLOR", Color.BLACK);
        // Hands the starting colour to the same listener class the picker dialog uses, with no
        // dialog, so the starting colour is applied the same way a pick would be.
        new TextColorListener(this).onColorSelected(null, textColor);
        // textColor is read when the button is clicked, so the dialog opens on the latest colour
        // rather than the starting one.
        findViewById(R.id.btnColor).setOnClickListener(v -> new ColorPickerDialog(this, textColor, new TextColorListener(this)).show());
        findViewById(R.id.btnConfirm).setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("TEXT", inputText.getText().toString());
            data.putExtra("COLOR", textColor);
            // The result is set only here, so leaving by back gives the caller RESULT_CANCELED and
            // no data.
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
