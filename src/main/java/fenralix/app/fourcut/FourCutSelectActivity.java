/*
 * Shows a grid of four-cut designs loaded off the UI thread and turns a tap into a round trip
 * through the photo picker. LoadDesignsTask fills the designs list, which DesignAdapter reads for
 * each cell and the item listener indexes by position. A tap stores the design in selectedDesign,
 * empties SelectedPhotos.selected and starts the picker for exactly four photos of at least 400 by
 * 400. An OK result from the picker, with a design still remembered, starts the settings screen;
 * any other result leaves this screen as it is.
 */
package fenralix.app.fourcut;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.book.model.SelectedPhotos;
import app.fourcut.FourCutCatalog;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.pelredor.id.SelectMainActivity;

/**
 * Four-cut photo: the list of designs. Picking one opens the photo selection for its four photos
 * (request 10); once they are chosen the four-cut photo settings open with the design as the
 * "FourCut" extra, and this screen closes.
 */
public class FourCutSelectActivity extends PhotoActivity implements View.OnClickListener {

    /**
     * The number of photos a design takes, passed to the picker as "IMG_COUNT".
     */
    public static final int PHOTO_COUNT = 4;
    /**
     * Sent as both "MIN_WIDTH" and "MIN_HEIGHT", so a 400 by 300 photo falls short on height while
     * a 400 by 400 one meets both.
     */
    public static final int MIN_SIZE = 400;

    /**
     * Shared by the adapter and the click listener, so a grid position is an index into this list;
     * the shown code changes it only in onPostExecute, on the UI thread.
     */
    public ArrayList<BookItem> designs = new ArrayList<>();
    /**
     * Set on each tap and read when the picker returns; while it is null, a returning result is
     * ignored.
     */
    public BookItem selectedDesign;
    public GridView designGrid;
    public DesignAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fourcut_select);
        findViewById(R.id.btnBack).setOnClickListener(this);
        designGrid = (GridView) findViewById(R.id.gridDesigns);
        adapter = new DesignAdapter(this);
        designGrid.setAdapter(adapter);
        designGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is a valid index because the adapter counts and reads the same
                // list.
                selectDesign(designs.get(position));
            }
        });
        // Loading starts only after the adapter is attached, so the grid is empty at first and
        // fills when notifyDataSetChanged runs.
        new LoadDesignsTask().execute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Back restarts the main home with 5 instead of returning to whatever screen lies below.
        restartMainHome(5);
    }

    /** Opens the photo selection for the design's four photos; the shared selection starts empty. */
    public void selectDesign(BookItem design) {
        selectedDesign = design;
        // The shared selection is emptied so the picker does not open with photos left in it from
        // before.
        SelectedPhotos.selected.clear();
        Intent intent = new Intent(this, SelectMainActivity.class);
        intent.putExtra("IMG_COUNT", PHOTO_COUNT);
        intent.putExtra("CHANGE_PHOTO", false);
        intent.putExtra("MIN_WIDTH", MIN_SIZE);
        intent.putExtra("MIN_HEIGHT", MIN_SIZE);
        startActivityForResult(intent, 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 10 with RESULT_OK goes on; a cancelled picker, another request or a null
        // selectedDesign returns without doing anything.
        if (requestCode != 10 || resultCode != RESULT_OK || selectedDesign == null) {
            return;
        }
        Intent intent = new Intent(this, FourCutPhotoSettingActivity.class);
        intent.putExtra("FourCut", selectedDesign);
        intent.putExtra("key_param1", 0L);
        // The static cartItem is reset before the start so the settings screen does not see one
        // left from an earlier use.
        FourCutPhotoSettingActivity.cartItem = null;
        startActivity(intent);
        // Finishing here means back from the settings screen does not return to this list.
        finish();
    }

    /** Reads the design list (its local copy) off the UI thread, then shows it. */
    public class LoadDesignsTask extends AsyncTask<Void, Void, ArrayList<BookItem>> {
        @Override
        protected void onPreExecute() {
            // photoLoader comes from PhotoActivity and may be null, hence the same check before
            // show and dismiss.
            if (photoLoader != null) photoLoader.show();
        }

        @Override
        protected ArrayList<BookItem> doInBackground(Void... params) {
            // Runs on a background thread; the result must not be null, since onPostExecute adds
            // all of it to designs.
            return FourCutCatalog.loadDesigns(FourCutSelectActivity.this, false);
        }

        @Override
        protected void onPostExecute(ArrayList<BookItem> result) {
            if (photoLoader != null) photoLoader.dismiss();
            // Clearing and refilling keeps the same list object that the adapter and the listener
            // read.
            designs.clear();
            designs.addAll(result);
            adapter.notifyDataSetChanged();
            // An empty catalog leaves an empty grid and shows a short toast.
            if (designs.isEmpty()) {
                Toast.makeText(FourCutSelectActivity.this, R.string.prints_no_design, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** One cell per design: its picture and its name. */
    public class DesignAdapter extends BaseAdapter {
        public final Context context;

        public DesignAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return designs.size();
        }

        @Override
        public Object getItem(int position) {
            return designs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids follow the list order rather than the designs
            // themselves.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BookItem design = designs.get(position);
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            ImageView picture = new ImageView(context);
            picture.setAdjustViewBounds(true);
            // The placeholder shows first; a design with no background items or an empty first
            // thumb keeps it.
            picture.setImageResource(R.drawable.bg_no_image);
            // Only the first background item's thumb is loaded, and it replaces the placeholder
            // once the image arrives.
            if (!design.backgroundItems.isEmpty() && design.backgroundItems.get(0).thumb.length() > 0) {
                imageLoader.displayImage(design.backgroundItems.get(0).thumb, picture, displayOptions);
            }
            cell.addView(picture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView name = new TextView(context);
            name.setText(design.name);
            cell.addView(name);
            return cell;
        }
    }
}
