package fenralix.app;

import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import app.book.model.BookOption;
import app.book.model.CartItem2;
import app.book.model.EventChecker;
import app.catalog.Category;
import app.upload.ProgressDialog;
import app.cydavan.ImageUrls;
import app.cydavan.PhotoFrameLoader;
import app.ixritra.ui.IxriTraProject;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import java.util.ArrayList;
import fenralix.app.dicabook.BookItem;
import fenralix.app.newphotobook.IxriTra;
import fenralix.app.newphotobook.ProductCatalog;
import fenralix.app.utils.gsScrollView;

public class CartActivity extends BaseActivity implements View.OnClickListener {

    public gsScrollView scrollView;
    public boolean ADDING_ENABLED;
    public ProgressDialog progressDialog;
    public String deliveryPrice;
    public EditText codeField;
    public EventChecker cartData;
    public ArrayList<CartItem2> cartItems = new ArrayList<>();
    public int orderMode = 0;
    public boolean isRefreshing = false;
    public boolean refresh = false;
    public ArrayList<IxriTra> ixriTraList = new ArrayList<>();
    public ArrayList<BookItem> dicaBodies = new ArrayList<>();
    public ArrayList<ArrayList<BookItem>> bookGroups;

    /**
     * Returns an empty BookOption when no book matches the project's note or none of its options
     * match the page spacing.
     */
    public BookOption findMatchingItem(IxriTraProject project) {
        BookOption result = new BookOption();
        BookItem note = new BookItem();
        // No break, so if several books share the code the last one found wins.
        for (int j = 0; j < bookGroups.size(); j++) {
            ArrayList<BookItem> bookItems = bookGroups.get(j);
            for (int k = 0; k < bookItems.size(); k++) {
                BookItem bookItem = bookItems.get(k);
                if (bookItem.code.equals(project.note))
                    note = bookItem;
            }
        }

        // Regular options are checked before extra options, and the first match in that order is
        // returned.
        for (int i = 0; i < note.options.size(); i++) {
            BookOption item = note.options.get(i);
            if (matchesOption(item, project.pageSpacing))
                return item;
        }
        for (int i = 0; i < note.extraOptions.size(); i++) {
            BookOption item = note.extraOptions.get(i);
            if (matchesOption(item, project.pageSpacing))
                return item;
        }
        return result;
    }

    // An empty code on the option matches any value.
    public boolean matchesOption(BookOption item, int pageLayout) {
        int matches = 0;

        String pi = ImageUtils.primaryCodeOf(pageLayout);
        String li = ImageUtils.secondaryCodeOf(pageLayout);

        if (item.primaryCode.isEmpty() || (item.primaryCode.equals(pi))) {
            matches++;
        }
        if (item.secondaryCode.isEmpty() || (item.secondaryCode.equals(li))) {
            matches++;
        }
        // Both codes must pass for an option to match.
        return matches == 2;
    }

    public final void scrollToBottom() {
        // The posted scroll runs after pending layout, so it still reaches the bottom once new
        // content is measured; the direct call scrolls at once.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    public class LoadItemsTask extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(CartActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
            findViewById(R.id.scrollView).setVisibility(View.GONE);
        }

        protected Void doInBackground(Void... params) {

            ProductCatalog uv = new ProductCatalog(CartActivity.this);
            dicaBodies = uv.bookItems;
            // bookGroups is never created here, so it must be set before this task runs.
            bookGroups.clear();
            ArrayList<Category> mbookCategories = uv.categories;
            ixriTraList = uv.photoBooks;

            // Group the books by category, handing each book its category's options.
            for (Category category : mbookCategories) {

                ArrayList<BookItem> dicaBooks = new ArrayList<>();
                for (BookItem note : dicaBodies) {
                    if (category.code.equals(note.categoryCode)) {
                        note.options = category.options;
                        dicaBooks.add(note);
                    }
                }

                bookGroups.add(dicaBooks);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            if (FileDownloader.hasFlag(CartActivity.this, "extra_event")) {
                // The dialog stays up and the list stays hidden; InitCartTask dismisses the dialog
                // and shows the cart.
                new InitCartTask().execute();
            } else {
                if (CartActivity.this.progressDialog != null && progressDialog.isShowing())
                    if (!CartActivity.this.isDestroyed())
                        progressDialog.dismiss();
                displayCart();
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
            }
        }


    }

    public class InitCartTask extends AsyncTask<Void, Void, Void> {

        /**
         * When true, the list is left as is and the order summary is refreshed instead of
         * redrawing the cart.
         */
        public boolean navigateAfter = false;

        protected void onPreExecute() {

            if (!navigateAfter && findViewById(R.id.scrollView) != null) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
            }
        }

        protected Void doInBackground(Void... params) {

            // When offline nothing is loaded, but onPostExecute still shows the cart.
            if (FileDownloader.isOnline(CartActivity.this)) {
                cartData = new EventChecker(CartActivity.this);

                // These instances are not kept, so only what their constructors do has any effect.
                new PhotoFrameLoader(CartActivity.this);
                new ImageUrls(CartActivity.this);
            }
            return null;
        }

        protected void onPostExecute(Void result) {

            if (CartActivity.this.progressDialog != null && progressDialog.isShowing())
                if (!CartActivity.this.isDestroyed())
                    progressDialog.dismiss();

            if (navigateAfter) {
                isRefreshing = true;
                refreshOrderSummary();
            } else {
                displayCart();
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
            }

        }
    }

}
