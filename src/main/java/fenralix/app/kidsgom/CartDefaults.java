package fenralix.app.kidsgom;

/**
 * The kids app's data before any is shared: MainApplication.kidsInfo starts as this empty holder,
 * and the kids book screens read MainApplication.kidsInfo.
 */
public class CartDefaults {
	public static CartDataHolder empty = new CartDataHolder();
}
