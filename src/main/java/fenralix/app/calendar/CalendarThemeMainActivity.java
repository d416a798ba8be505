/*
 * Lists the design themes from ThemeLoader's shared configs and returns the tapped theme's name
 * under "themename"; Back returns RESULT_CANCELED. The current theme, from the "themeName" extra,
 * gets a check mark after its name, and an empty-list message shows when there are no themes.
 */
package fenralix.app.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.book.model.TemplateConfig;
import app.cydavan.ThemeLoader;
import fenralix.app.PhotoActivity;
import fenralix.app.R;

/**
 * Theme choice of the photo calendar: the themes of ThemeLoader are listed, the current one
 * ("themeName" extra) marked; the chosen theme's name is returned as "themename".
 */
public class CalendarThemeMainActivity extends PhotoActivity implements View.OnClickListener {

    public String themeName;
    /**
     * Filled in the same order as the labels, so a tapped position maps to the bare name without
     * the check mark.
     */
    public ArrayList<String> themeNames = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_design_select);
        themeName = getIntent().getStringExtra("themeName");
        ((TextView) findViewById(R.id.txtTitle)).setText("디자인 선택");
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.layoutLoading).setVisibility(View.GONE);
        // The constructor is relied on to fill ThemeLoader.configs when they have not been loaded
        // yet.
        if (ThemeLoader.configs == null || ThemeLoader.configs.isEmpty()) {
            new ThemeLoader(this);
        }
        ArrayList<String> labels = new ArrayList<>();
        for (TemplateConfig config : ThemeLoader.configs) {
            themeNames.add(config.name);
            // equals is called on config.name, so a null themeName marks no theme.
            labels.add(config.name.equals(themeName) ? config.name + " ✓" : config.name);
        }
        if (themeNames.isEmpty()) {
            findViewById(R.id.txtEmpty).setVisibility(View.VISIBLE);
        }
        ListView list = (ListView) findViewById(R.id.listDesign);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // Returns the plain name, never the label with the mark.
                result.putExtra("themename", themeNames.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
