/*
 * Reads a product's prices from JSON; getPrice gives the discount price and getAppPrice the event
 * price.
 */
package app.book.model;

import java.io.Serializable;

import org.json.JSONObject;

public class PriceInfo2 implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public double sellingPrice;
	public double discountPrice;
	public double eventPrice;

	/**
	 * Keys are read in order, and the first missing one silently stops parsing. With no cover key
	 * every price stays 0, while a missing event_price alone leaves only eventPrice at 0.
	 */
	public PriceInfo2(JSONObject obj) {
		try {
			obj.getString("book_type");
			obj.getString("size");
			obj.getString("cover");
			sellingPrice = obj.getDouble("selling_price");
			discountPrice = obj.getDouble("discount_price");
			if (obj.has("event_price")) {
				eventPrice = obj.getDouble("event_price");
			}
			obj.getDouble("page_price");
			obj.getString("print_type");
		}
		catch( Exception ex ) {
		}
	}

	public double getDiscountPrice() {
		return discountPrice;
	}
	
	public double getEventPrice() {
		return eventPrice;
	}

	/** The price charged: the discount price. */
	public double getPrice() {
		return discountPrice;
	}

	/** The price charged when the companion photo app is installed: the event price. */
	public double getAppPrice() {
		return eventPrice;
	}
}
