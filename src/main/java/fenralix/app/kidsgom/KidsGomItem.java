package fenralix.app.kidsgom;

import java.io.Serializable;
import java.util.ArrayList;

import app.book.model.PhotoItem;
import fenralix.app.dicabook.BookItem;

/**
 * A kids book being made: the options chosen on KidsBookOptionSelectActivity (product 1 hard /
 * 2 soft cover, design, kid, page count, paper, post period), passed on as extra "KidsBook" /
 * "KIDSBOOK".
 */
public class KidsGomItem implements Serializable {
	public int product;
	public int design;
	public int paper;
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

    // Read by the cart, coupon and payment screens (cart2).
	public int id;
}
