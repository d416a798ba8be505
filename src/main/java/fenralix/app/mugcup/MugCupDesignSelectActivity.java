package fenralix.app.mugcup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.BaseAdapter;

import java.io.Serializable;
import java.util.ArrayList;

import app.book.model.BookData;
import app.book.model.SelectedPhotos;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.general.SinglePageSelectImageActivity;
import fenralix.app.sticker.StickerDesignSelectActivity;

/**
 * Design choice of a mug cup. Choosing opens the one-page photo selection with the mug cup
 * ("product_name" mugCup).
 */
public class MugCupDesignSelectActivity extends StickerDesignSelectActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        productType = getIntent().getIntExtra("selected_category", 0);
    }

    @Override
    public void loadChoices() {
        showSingleChoice();
    }

    /** The designs listed by DesignListTask. */
    public ArrayList<BookItem> designs = new ArrayList<BookItem>();

    /** The designs of the product's design list (the form XbannerLoader reads); the mug cup lists none. */
    public ArrayList<BookItem> fetchDesigns() {
        return new ArrayList<BookItem>();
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

    /** The product handed to photo selection. */
    public Serializable makeProduct(int position) {
        return new BookData();
    }

    /** The product name photo selection knows it by. */
    public String productName() {
        return "mugCup";
    }

    @Override
    public void onDesignChosen(int position) {
        SelectedPhotos.selected.clear();
        Intent intent = new Intent(this, SinglePageSelectImageActivity.class);
        intent.putExtra("product_name", productName());
        intent.putExtra(productName(), makeProduct(position));
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
