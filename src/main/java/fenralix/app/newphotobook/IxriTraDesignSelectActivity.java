package fenralix.app.newphotobook;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.book.model.SelectedPhotos;
import app.ixritra.ui.CartDataHolder;
import app.ixritra.ui.CategoryClickListener;
import app.ixritra.ui.IxriTraProject;
import app.storage.ImageUtils;
import catalog.Category;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;

/**
 * Lists the designs of an ixritra product by category. Picking one starts a new book of that
 * design and hands it to IxriTraDesignUpdateActivity (through its static productSession), which
 * fetches the design files before the photos are chosen.
 *
 * Extras: Product (int product code), Product_Name (String, passed on).
 */
public class IxriTraDesignSelectActivity extends PhotoActivity {

    public int product;
    public String productName;
    public IxritraBuilder builder;
    public CartDataHolder categoryList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixritra_design_select);
        product = getIntent().getIntExtra("Product", 3);
        productName = getIntent().getStringExtra("Product_Name");
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        categoryList = new CartDataHolder((LinearLayout) findViewById(R.id.layoutCategory), (LinearLayout) findViewById(R.id.layoutList)) {
            @Override
            public void selectCategory(int pos) {
                showDesigns(pos);
            }
        };
        new CatalogTask().execute();
    }

    /** Loads the product's catalog off the main thread, then shows its categories. */
    public class CatalogTask extends AsyncTask<Void, Void, IxritraBuilder> {
        @Override
        protected IxritraBuilder doInBackground(Void... params) {
            return new IxritraBuilder(IxriTraDesignSelectActivity.this, product);
        }

        @Override
        protected void onPostExecute(IxritraBuilder result) {
            builder = result;
            showCategories();
        }
    }

    public void showCategories() {
        LayoutInflater inflater = getLayoutInflater();
        categoryList.categoryContainer.removeAllViews();
        for (int i = 0; i < builder.categories.size(); i++) {
            View row = inflater.inflate(R.layout.ixritra_category_item, categoryList.categoryContainer, false);
            ((TextView) row.findViewById(R.id.txtCategoryName)).setText(builder.categories.get(i).name);
            row.findViewById(R.id.layoutSelect).setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
            row.setTag(i);
            row.setOnClickListener(new CategoryClickListener(categoryList));
            categoryList.categoryContainer.addView(row);
        }
        showDesigns(0);
    }

    /** The designs of category pos (those whose style is the category's key), as buttons. */
    public void showDesigns(int pos) {
        categoryList.itemContainer.removeAllViews();
        for (final BookItem book : designsOf(builder, pos)) {
            TextView item = (TextView) getLayoutInflater().inflate(R.layout.ixritra_design_item, categoryList.itemContainer, false);
            item.setText(book.name);
            item.setOnClickListener(v -> startBook(book));
            categoryList.itemContainer.addView(item);
        }
    }

    public static ArrayList<BookItem> designsOf(IxritraBuilder builder, int pos) {
        ArrayList<BookItem> designs = new ArrayList<BookItem>();
        if (pos < 0 || pos >= builder.categories.size()) return designs;
        Category category = builder.categories.get(pos);
        for (BookItem book : builder.bookItems) {
            if (category.key.equals(book.bookType)) designs.add(book);
        }
        return designs;
    }

    /** A new book of design book for this product. */
    public static IxriTraProject newBook(int product, BookItem book) {
        IxriTraProject project = new IxriTraProject();
        project.pageSpacing = product;
        project.productCode = ImageUtils.getProductKey(product); // size^cover, as the upload and the prices read it
        project.copies = 1;
        project.pageCount = 22; // the pages the base price covers
        project.setPaper(project.currentIndex);
        project.name = "";
        project.coverDesign = book;
        project.backDesign = book;
        project.note = book.code;
        project.extraText = book.code;
        project.memo = project.defaultTitle = book.name; // the cart row's and the order form's title while the book has none
        return project;
    }

    public void startBook(BookItem book) {
        SelectedPhotos.selected.clear();
        IxriTraDesignUpdateActivity.productSession = newBook(product, book);
        Intent intent = new Intent(this, IxriTraDesignUpdateActivity.class);
        intent.putExtra("Product_Name", productName);
        startActivity(intent);
        finish();
    }
}
