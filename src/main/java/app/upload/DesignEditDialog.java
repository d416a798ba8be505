/*
 * Lets the user edit a print option's name and value in a dialog, working on its own DesignData
 * rather than on the source. The constructor copies three fields from the source. onCreate fills
 * two inputs from them, and the OK button writes the inputs back and sets confirmed; the caller
 * reads designData after the dialog closes.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import design.DesignData;
import fenralix.app.R;

/**
 * Edits the text option of a big print (its name and value); "확인" keeps them in designData
 * (a copy of the print's) and sets confirmed.
 */
public class DesignEditDialog extends Dialog {

    public final DesignData designData = new DesignData();
    public boolean confirmed = false;

    /**
     * Only name, value and type are copied; every other field of designData keeps the DesignData
     * default.
     */
    public DesignEditDialog(Context context, DesignData source) {
        super(context);
        designData.optionName = source.optionName;
        designData.optionValue = source.optionValue;
        designData.optionType = source.optionType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_design_edit);
        final EditText nameInput = (EditText) findViewById(R.id.editTitle);
        final EditText valueInput = (EditText) findViewById(R.id.editContent);
        nameInput.setText(designData.optionName);
        valueInput.setText(designData.optionValue);
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                designData.optionName = nameInput.getText().toString();
                designData.optionValue = valueInput.getText().toString();
                // An empty type is saved as "text"; a non-empty type is kept as it was.
                if (designData.optionType.isEmpty()) {
                    designData.optionType = "text";
                }
                confirmed = true;
                dismiss();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves designData holding the copied source values and confirmed false.
                dismiss();
            }
        });
    }
}
