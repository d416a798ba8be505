package fenralix.app.kidsgom;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import app.book.model.PhotoItem;
import fenralix.app.dicabook.BookItem;

/**
 * A kids book being made: the options chosen on KidsBookOptionSelectActivity (product and its
 * cover type, 1 hard / 2 soft, design, kid, page count, paper, post period) and the count of
 * books, passed on as extra "KidsBook" / "KIDSBOOK".
 */
public class KidsGomItem implements Serializable {
	public int product;
	public int coverType;
	public int quantity;
	public int design;
	public int paper;
	/** The paper again, under the name the order form reads it by. */
	public int paperIndex;
	public int selectedKid;
	public int pageCount;
	public String startDate = "";
	public String endDate = "";
	public String title = "";
	public String itemId = "";
	public String categoryType = "";
	public String tempCoverTypeStr = "";
	public String mainColor = "";
	public String thirdColor = "";
	public int coverIndex;
	public BookItem bookItem;
	public ArrayList<PhotoItem> photoList = new ArrayList<PhotoItem>();

    // Read by the cart, coupon and payment screens; the id names the book's picture (ixritra_<id>.png).
	public int id = (int) System.currentTimeMillis();

	/**
	 * The spine added to the cover page's width on export (0: none; no kids book screen sets one)
	 * and the size suffix that replaces the last part of the widened cover background's file name.
	 */
	public float extraWidth;
	public String suffix = "";


	/**
	 * The book's pages from bookItem's page files: the cover (matched by design), the prolog, the
	 * body pages in page_no order (1, 2, ... pageCount - 2, as far as there are files) and the
	 * epilog. Each page gets its own photos from photoList (index 0 the cover photo, then the
	 * chosen posts), which BookPageBuilder.buildPage pairs with its image frames: the cover its
	 * cover photo, body page n its post n, the prolog and epilog none. buildPage reads body page
	 * 1's photo second, so its photos start at the cover photo.
	 */
	public Vector<BookPageBuilder> buildPages(Context context) {
		Vector<BookPageBuilder> pages = new Vector<BookPageBuilder>();
		pages.add(withPhotos(new BookPageBuilder(context, 1, design, bookItem), 0, 1));
		pages.add(withPhotos(new BookPageBuilder(context, 2, design, bookItem), 0, 0));
		int bodyPages = 0;
		for (BookItem.BackgroundItem item : bookItem.backgroundItems) {
			if (item.type.equals("page")) bodyPages++;
		}
		bodyPages = Math.min(bodyPages, pageCount - 2); // one a post: the book's pages but its prolog and epilog
		for (int n = 1; n <= bodyPages; n++) {
			pages.add(withPhotos(new BookPageBuilder(context, 7, design, bookItem, n), n == 1 ? 0 : n, n + 1));
		}
		pages.add(withPhotos(new BookPageBuilder(context, 3, design, bookItem), 0, 0));
		return pages;
	}

	BookPageBuilder withPhotos(BookPageBuilder page, int from, int to) {
		page.photos = new ArrayList<PhotoItem>(photoList.subList(from, to));
		return page;
	}
}
