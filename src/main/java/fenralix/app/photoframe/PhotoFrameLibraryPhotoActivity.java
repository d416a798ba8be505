/*
 * Lists the pictures of one frame library category in a grid and hands the tapped one back to the
 * caller. onCreate reads "catname" and "ChangePhoto", asks ImageUrls for that category's records,
 * shows the empty notice when there are none, and builds the grid over the same list the click
 * handler reads. A tap becomes a RESULT_OK result carrying the record's index as "flid" and the
 * ChangePhoto flag unchanged; the back button returns RESULT_CANCELED.
 */
package fenralix.app.photoframe;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import app.book.model.ItemRecord;
import app.cydavan.ImageUrls;
import app.photoframe.ui.LibraryPhotoAdapter;
import fenralix.app.PhotoActivity;
import fenralix.app.R;

/**
 * The pictures of one frame library category ("catname"). Tapping one returns RESULT_OK with its
 * library id as "flid" (and "ChangePhoto" as it came).
 */
public class PhotoFrameLibraryPhotoActivity extends PhotoActivity implements View.OnClickListener {

    public String categoryName;
    public boolean changePhoto;
    public ArrayList<ItemRecord> photos = new ArrayList<>();
    public LibraryPhotoAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frames_library);
        categoryName = getIntent().getStringExtra("catname");
        changePhoto = getIntent().getBooleanExtra("ChangePhoto", false);
        ((TextView) findViewById(R.id.txtTitle)).setText(categoryName == null ? "" : categoryName);
        findViewById(R.id.btnBack).setOnClickListener(this);
        // A missing category name is looked up as the empty string, the same value the title
        // shows.
        photos = ImageUrls.inCategory(categoryName == null ? "" : categoryName);
        findViewById(R.id.txtEmpty).setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
        GridView grid = (GridView) findViewById(R.id.gridPhotos);
        adapter = new LibraryPhotoAdapter(this, photos);
        // A column is a third of the screen width, kept at least 1 so a zero display width never
        // yields a zero column; a 1080 px screen gives 360.
        adapter.columnWidth = Math.max(1, getResources().getDisplayMetrics().widthPixels / 3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes photos, the same list the adapter was built on, so it picks
                // the tapped picture.
                onPhotoSelected(photos.get(position));
            }
        });
    }

    public void onPhotoSelected(ItemRecord photo) {
        Intent result = new Intent();
        // The caller gets the record's library index, not its grid position.
        result.putExtra("flid", photo.index);
        result.putExtra("ChangePhoto", changePhoto);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
