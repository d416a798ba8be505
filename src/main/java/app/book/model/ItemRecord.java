package app.book.model;

import java.io.Serializable;

/**
 * Serializable record. Strings start empty rather than null, and category starts at 1.
 */
public class ItemRecord implements Serializable {
	public String filePath = "";
	public String thumbPath = "";
	public String title = "";
	public int downloadState = 0;
	public int progress = 0;
	public int scale = 0;
	public int sortOrder = 0;
	public int category = 1;
	public int index;
	/** Pixel size of a photo frame library image. */
	public int width;
	public int height;

    // Read by the cart, coupon and payment screens.
    public int price;
}
