/*
 * A single-choice list dialog over the fonts. onCreate builds one row per font and checks the
 * current one. The click listener stores the tapped font in selectedFont and then closes the
 * dialog, so a caller reads selectedFont once the dialog is dismissed.
 */
package upload;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import app.book.model.PrintOptions;

/**
 * Lists the fonts by name with the current one (type selectedType) checked. A tap picks a font
 * and closes the dialog; selectedFont stays null when it is closed otherwise.
 */
public class FontSelectDialog extends Dialog {

    public final ArrayList<PrintOptions> fonts;
    public final int selectedType;
    public PrintOptions selectedFont;

    public FontSelectDialog(Context context, ArrayList<PrintOptions> fonts, int selectedType) {
        super(context);
        this.fonts = fonts;
        this.selectedType = selectedType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView list = new ListView(getContext());
        ArrayList<String> names = new ArrayList<String>();
        for (PrintOptions font : fonts) {
            // A font with a nonzero discount shows " (다운로드)" after its subtitle, and one with zero
            // shows the subtitle alone.
            names.add(font.discount == 0 ? font.subtitle : font.subtitle + " (다운로드)");
        }
        // Single choice mode is set before the loop below, because setItemChecked does nothing in
        // the default mode.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, names));
        for (int i = 0; i < fonts.size(); i++) {
            // Each font whose type equals selectedType is checked, and in single mode a later
            // match replaces an earlier one; with no match nothing is checked.
            if (fonts.get(i).type == selectedType) list.setItemChecked(i, true);
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes fonts directly, since names was filled in the same order with one
            // row per font.
            selectedFont = fonts.get(position);
            dismiss();
        });
        setContentView(list);
    }
}
