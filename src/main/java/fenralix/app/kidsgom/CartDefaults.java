package fenralix.app.kidsgom;

/**
 * The kids app's data for this run (kids, posts, covers), read by KidsBookMakeProductActivity for
 * a new book. MainApplication.kidsInfo is meant to hold this same object.
 */
public class CartDefaults {
	public static CartDataHolder empty = new CartDataHolder();
}
