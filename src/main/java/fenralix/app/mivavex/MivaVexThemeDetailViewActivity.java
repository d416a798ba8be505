/*
 * Shows the theme and page names handed in by the caller and, on the select button, passes both
 * objects straight back as the result.
 */
package fenralix.app.mivavex;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.mivavex.page.BookContentHolder;
import app.mivavex.page.BookItemSettings;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;

/**
 * Shows a theme ("themeInfo") and the pages of its config ("configInfo"). Choosing it returns
 * RESULT_OK with "theme" and "config" to MivaVexThemeMainActivity (request 10).
 */
public class MivaVexThemeDetailViewActivity extends PhotoActivity {

    public BookItemSettings themeInfo;
    public BookContentHolder configInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booksb_design_select);
        // Either extra may be missing: a null theme leaves the layout's own title text, and a null
        // config gives an empty list.
        themeInfo = (BookItemSettings) getIntent().getSerializableExtra("themeInfo");
        configInfo = (BookContentHolder) getIntent().getSerializableExtra("configInfo");
        if (themeInfo != null) ((TextView) findViewById(R.id.txtTitle)).setText(themeInfo.name);
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        ArrayList<String> pages = new ArrayList<String>();
        if (configInfo != null) {
            // Rows follow the config's item order, one name per item, so row n is item n.
            for (BookItem item : configInfo.items) pages.add(item.name);
        }
        ((ListView) findViewById(R.id.listDesign)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, pages));
        TextView select = (TextView) findViewById(R.id.btnSelect);
        select.setOnClickListener(v -> {
            // The result carries the same two values that came in, null ones included, so the
            // caller gets back what it sent.
            setResult(RESULT_OK, new Intent().putExtra("theme", themeInfo).putExtra("config", configInfo));
            finish();
        });
    }
}
