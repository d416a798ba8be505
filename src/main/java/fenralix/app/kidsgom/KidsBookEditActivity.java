package fenralix.app.kidsgom;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import app.book.model.CartItem2;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.upload.ResultDialog;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.DicaBookEditActivity;
import photo.db.SavedProductDb;

/**
 * Edits a kids book page by page: pages are the book's pages that KidsBookMakeProductActivity
 * built; extras "KidsBook", "CoverRange" (the cover choices) and "fromcart". Cart puts the book in
 * the cart (a row of type 11, kind "kidsbook", as CartActivity reads it, its cover drawn as its
 * picture; the cart row it was opened from, KidsBookMakeProductActivity.sharedState, keeps it) and
 * shows the result dialog; confirming it opens the cart (CartRedirectListener).
 */
public class KidsBookEditActivity extends PhotoActivity {

	public static Vector<BookPageBuilder> pages = new Vector<BookPageBuilder>();

	/** Holds the screen for CartRedirectListener. */
	public static class CartResultHandler {
		public final KidsBookEditActivity activity;

		public CartResultHandler(KidsBookEditActivity activity) {
			this.activity = activity;
		}
	}

	public KidsGomItem kidsBook;
	public int currentPage;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booksb_edit);
		kidsBook = (KidsGomItem) getIntent().getSerializableExtra("KidsBook");
		if (kidsBook != null) ((TextView) findViewById(R.id.txtTitle)).setText(kidsBook.title);
		findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
		findViewById(R.id.btnPrev).setOnClickListener(v -> showPage(currentPage - 1));
		findViewById(R.id.btnNext).setOnClickListener(v -> showPage(currentPage + 1));
		findViewById(R.id.btnPageManage).setVisibility(View.GONE); // no page manage: a kids book has a page per post picked
		findViewById(R.id.btnCart).setOnClickListener(v -> {
			CartItem2 row = KidsBookMakeProductActivity.sharedState;
			// the cart row's and the order form's picture: the cover, under the book's id
			FileDownloader.saveBitmap(ImageUtils.renderKidsPage(this, kidsBook, pages.get(0), pages.get(0), 2f),
					String.format("%s%s.png", StoragePaths.ixritraPrefixDir, kidsBook.id), Bitmap.CompressFormat.PNG);
			SavedProductDb.addToCart(this, row != null ? row.idx : 0, 11, "kidsbook", kidsBook,
					ImageUtils.getBookPrice(this, "8x8^" + (kidsBook.coverType == 1 ? "H" : "S"), kidsBook.paper, kidsBook.pageCount));
			ResultDialog dialog = new ResultDialog(this, getString(R.string.booksb_cart_added));
			dialog.show();
			dialog.setOnDismissListener(new CartRedirectListener(new CartResultHandler(this)));
		});
		showPage(0);
	}

	public void showPage(int index) {
		currentPage = DicaBookEditActivity.clampPage(index, pages.size());
		((TextView) findViewById(R.id.txtPage)).setText((currentPage + 1) + " / " + pages.size());
		// the page as the cart's picture and the upload draw it, on the cover's background where it has none
		if (currentPage < pages.size()) ((ImageView) findViewById(R.id.imgPage)).setImageBitmap(
				ImageUtils.renderKidsPage(this, kidsBook, pages.get(currentPage), pages.get(0), 1f));
	}
}
