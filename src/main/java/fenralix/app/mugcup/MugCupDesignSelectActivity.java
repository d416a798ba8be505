package fenralix.app.mugcup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.BaseAdapter;

import java.io.Serializable;
import java.util.ArrayList;

import app.book.model.BookData;
import app.book.model.SelectedPhotos;
import app.storage.FileDownloader;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.general.SinglePageSelectImageActivity;
import fenralix.app.sticker.StickerDesignSelectActivity;
import mugcup.PathResolver;

/**
 * Design choice of a mug cup: the designs of the shop's mug cup list (mugcup.PathResolver). Choosing
 * one fetches its layout and pictures, makes the mug cup from the layout and opens the one-page
 * photo selection with it ("product_name" mugCup).
 */
public class MugCupDesignSelectActivity extends StickerDesignSelectActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        productType = getIntent().getIntExtra("selected_category", 0);
    }

    @Override
    public void loadChoices() {
        new DesignListTask().execute();
    }

    /** The designs listed by DesignListTask. */
    public ArrayList<BookItem> designs = new ArrayList<BookItem>();

    /** The designs of the product's design list (the form XbannerLoader reads). */
    public ArrayList<BookItem> fetchDesigns() {
        return PathResolver.loadDesigns(this);
    }

    /** Lists the designs of fetchDesigns by name, for products that choose from a design list. */
    public class DesignListTask extends AsyncTask<Void, Void, ArrayList<BookItem>> {
        @Override
        protected ArrayList<BookItem> doInBackground(Void... params) {
            return fetchDesigns();
        }

        @Override
        protected void onPostExecute(ArrayList<BookItem> result) {
            designs = result;
            choices.clear();
            for (BookItem design : designs) {
                choices.add(design.name.isEmpty() ? design.code : design.name);
            }
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public int layoutId() {
        return R.layout.activity_mugcup_design_select;
    }

    @Override
    public String title() {
        return "머그컵 디자인 선택";
    }

    /**
     * The product handed to photo selection: the mug cup of the chosen design, read from its first
     * layout (fetched with the pictures it names), one photo per frame. A design without a layout has no frames.
     */
    public Serializable makeProduct(int position) {
        BookItem design = designs.get(position);
        if (design.backgroundItems.isEmpty()) {
            BookData mugCup = new BookData();
            mugCup.config = design;
            return mugCup;
        }
        String url = design.backgroundItems.get(0).layoutFile;
        String path = PathResolver.localPath(url);
        FileDownloader.setContext(this);
        FileDownloader.download(url, path);
        BookData mugCup = new BookData(path, this);
        mugCup.config = design;
        mugCup.xml = path;
        mugCup.photoCount = mugCup.imageFrames.size();
        return mugCup;
    }

    /** The product name photo selection knows it by. */
    public String productName() {
        return "mugCup";
    }

    /** The product is made (its files fetched) in the background, then photo selection opens with it. */
    @Override
    public void onDesignChosen(final int position) {
        new AsyncTask<Void, Void, Serializable>() {
            @Override
            protected Serializable doInBackground(Void... params) {
                return makeProduct(position);
            }

            @Override
            protected void onPostExecute(Serializable product) {
                SelectedPhotos.selected.clear();
                Intent intent = new Intent(MugCupDesignSelectActivity.this, SinglePageSelectImageActivity.class);
                intent.putExtra("product_name", productName());
                intent.putExtra(productName(), product);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            }
        }.execute();
    }
}
