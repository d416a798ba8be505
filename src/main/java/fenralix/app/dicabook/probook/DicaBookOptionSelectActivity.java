package fenralix.app.dicabook.probook;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.CoverItem;

/**
 * Cover option choice of the pro book: lists the cover options of extra "CoverList"
 * (ArrayList of CoverItem) by name and returns the one picked as extra "Option" with RESULT_OK.
 */
public class DicaBookOptionSelectActivity extends PhotoActivity {

    /** The option loading step; OptionItemComparator orders the options it loaded. */
    public static class OptionLoader {

        public OptionLoader(DicaBookOptionSelectActivity activity) {
        }
    }

    public ArrayList<CoverItem> options = new ArrayList<CoverItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booksb_design_select);
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.booksb_option_select);
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        options = sortedOptions(getIntent().getSerializableExtra("CoverList"), new OptionLoader(this));
        ArrayList<String> names = new ArrayList<String>();
        for (CoverItem item : options) names.add(item.name);
        ListView list = (ListView) findViewById(R.id.listDesign);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("Option", options.get(position)));
            finish();
        });
    }

    /** The CoverItems of extra, ordered by name. */
    @SuppressWarnings("unchecked")
    public static ArrayList<CoverItem> sortedOptions(Serializable extra, OptionLoader loader) {
        ArrayList<CoverItem> list = new ArrayList<CoverItem>();
        if (extra instanceof ArrayList) {
            for (Object o : (ArrayList<?>) extra) {
                if (o instanceof CoverItem) list.add((CoverItem) o);
            }
        }
        Collections.sort(list, new OptionItemComparator(loader));
        return list;
    }
}
