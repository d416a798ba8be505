/*
 * Shows the print paper labels as a single-choice list with the current paper checked. A tap
 * returns that position at once, as a string under PrintPaper. Back returns RESULT_CANCELED.
 */
package fenralix.app.ixritra;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.storage.StoragePaths;
import fenralix.app.PhotoActivity;
import fenralix.app.R;

/**
 * Picks the print paper of an ixritra book. Extras: CoverSize (int), PrintPaper (the current
 * paper's index, as a string). The chosen index comes back under PrintPaper, as a string.
 */
public class IxriTraPrintPaperMainActivity extends PhotoActivity {

    public int printPaper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixritra_print_paper);
        String current = getIntent().getStringExtra("PrintPaper");
        // A missing extra means paper 0. Text that is not a number throws NumberFormatException.
        printPaper = current == null ? 0 : Integer.parseInt(current);
        ListView list = (ListView) findViewById(R.id.listPaper);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, StoragePaths.highGlossLabels));
        list.setItemChecked(printPaper, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                printPaper = position;
                Intent data = new Intent();
                // The index is sent back as a string, the same form it arrived in.
                data.putExtra("PrintPaper", String.valueOf(printPaper));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            // Cancelling sends no data, so the caller keeps its current paper.
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
