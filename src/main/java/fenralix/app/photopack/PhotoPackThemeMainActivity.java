/*
 * Lists the photo pack themes of one cover type and starts a pack from the chosen theme. onCreate
 * reads the cover type (soft when absent) and the icon type, then LoadThemesTask refreshes the
 * theme table from the shop list off the UI thread and fills the list with theme names.
 * selectTheme clears the shared photo selection and opens the picker as request 10. Only a
 * RESULT_OK for that request, with a theme still selected, opens the settings screen, after which
 * this screen finishes. Back leaves through restartMainHome instead of the previous screen.
 */
package fenralix.app.photopack;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import app.book.model.SelectedPhotos;
import app.storage.FileDownloader;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import photo.db.PhotoPackThemeDbAdapter;
import ui.ImageResult;

/**
 * Photo pack: the themes of one cover type (PACK_COVER_TYPE "H" hard or "S" soft; PRIVATE_IC 1
 * for the private-icon packs). Picking a theme opens the photo selection for its pages (request
 * 10); once the photos are chosen the photo pack settings open with the theme, and this screen
 * closes.
 */
public class PhotoPackThemeMainActivity extends PhotoActivity implements View.OnClickListener {

    public String coverType;
    public int icType;
    public ArrayList<BookItem> themes = new ArrayList<>();
    public BookItem selectedTheme;
    public ImageResult selectedConfig = new ImageResult();
    public ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photopack_theme_main);
        coverType = getIntent().getStringExtra("PACK_COVER_TYPE");
        if (coverType == null) coverType = "S";
        icType = getIntent().getIntExtra("PRIVATE_IC", 0);
        findViewById(R.id.btnBack).setOnClickListener(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.listThemes);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // themes and the adapter are filled in the same order in onPostExecute, so the
                // tapped row's position selects the theme whose name it shows.
                selectTheme(themes.get(position));
            }
        });
        new LoadThemesTask().execute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        restartMainHome(5);
    }

    /** Opens the photo selection for one photo per page of the theme. */
    public void selectTheme(BookItem theme) {
        selectedTheme = theme;
        // SelectedPhotos.selected is shared static state; clearing it means no photos chosen for
        // an earlier theme carry over.
        SelectedPhotos.selected.clear();
        Intent intent = new Intent(this, PhotoPackSelectImageActivity.class);
        intent.putExtra("SEL_THEME", theme);
        intent.putExtra("SEL_CONFIG", selectedConfig);
        // One photo per page: a theme whose page is 20 asks for 20 photos.
        intent.putExtra("IMG_COUNT", theme.page);
        // The minimum photo width and height are worked out by FileDownloader from the theme's
        // card size string, with 100 passed as well.
        intent.putExtra("MIN_WIDTH", FileDownloader.getMinWidth(theme.type, 100));
        intent.putExtra("MIN_HEIGHT", FileDownloader.getMinHeight(theme.type, 100));
        startActivityForResult(intent, 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code, or no selected theme leaves this screen as it
        // is.
        if (requestCode != 10 || resultCode != RESULT_OK || selectedTheme == null) {
            return;
        }
        Intent intent = new Intent(this, PhotoPackPhotoSettingActivity.class);
        // From_Cart false marks a pack that was not opened from the cart; key_param1 goes out as
        // 0.
        intent.putExtra("From_Cart", false);
        intent.putExtra("key_param1", 0L);
        intent.putExtra("SEL_COVER", coverType);
        intent.putExtra("SEL_SIZE", selectedTheme.type);
        intent.putExtra("SEL_CONFIG", selectedConfig);
        intent.putExtra("SEL_THEME", selectedTheme);
        startActivity(intent);
        // Finishing after the start means going back from the settings screen does not land on
        // this list.
        finish();
    }

    /**
     * Brings the theme database up to the shop's theme list, reads the themes of the cover type from
     * it, then lists their names.
     */
    public class LoadThemesTask extends AsyncTask<Void, Void, ArrayList<BookItem>> {
        @Override
        protected ArrayList<BookItem> doInBackground(Void... params) {
            // The catalog update runs first so new themes and changed layout files are in the
            // table before it is read; when the list cannot be fetched, the themes already stored
            // are still listed.
            PhotoPackThemeCatalog.update(PhotoPackThemeMainActivity.this);
            PhotoPackThemeDbAdapter db = new PhotoPackThemeDbAdapter(PhotoPackThemeMainActivity.this);
            db.open();
            db.checkTables();
            ArrayList<BookItem> result = db.loadItemsByCover(icType, coverType);
            db.close();
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<BookItem> result) {
            // Clearing and refilling the existing list and adapter keeps the click handler and the
            // rows pointing at the same entries.
            themes.clear();
            themes.addAll(result);
            adapter.clear();
            for (BookItem theme : themes) {
                adapter.add(theme.name);
            }
            // With no themes for this cover type, only a short notice is shown and the list stays
            // empty.
            if (themes.isEmpty()) {
                Toast.makeText(PhotoPackThemeMainActivity.this, R.string.prints_no_design, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
