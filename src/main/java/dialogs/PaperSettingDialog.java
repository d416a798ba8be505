/*
 * Lists paper names as radio buttons in a title-less dialog. Touching any button records its
 * index, marks the choice confirmed and closes the dialog at once, so there is no separate OK
 * step.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.storage.StoragePaths;

/**
 * Paper choice of a goods product: one choice per paper name (the shop's paper labels when none
 * are given). After dismissal, confirmed tells whether a paper was chosen and selectedPaper its
 * index.
 */
public class PaperSettingDialog extends Dialog {

    /**
     * Read only in onCreate, so it must be set before the dialog is first shown.
     */
    public String title = "";
    public String[] papers;
    public int selectedPaper;
    public boolean confirmed = false;

    public PaperSettingDialog(Context context, String[] papers, int selectedPaper) {
        super(context);
        // A null list falls back to the shop's labels, while an empty array gives a dialog with no
        // choices.
        this.papers = papers != null ? papers : StoragePaths.glossLabels;
        // Index of the button shown checked; a value outside 0 to length-1 shows none checked.
        this.selectedPaper = selectedPaper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        layout.addView(titleView);
        RadioGroup group = new RadioGroup(getContext());
        for (int i = 0; i < papers.length; i++) {
            RadioButton button = new RadioButton(getContext());
            // Ids 1 to n, one per button, let the RadioGroup tell its buttons apart. The id is the
            // index plus one, while selectedPaper keeps the plain index.
            button.setId(i + 1);
            button.setText(papers[i]);
            button.setChecked(i == selectedPaper);
            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Also fires for the paper already checked, which still counts as confirmed.
                    selectedPaper = index;
                    confirmed = true;
                    dismiss();
                }
            });
            group.addView(button);
        }
        layout.addView(group);
        setContentView(layout);
    }
}
