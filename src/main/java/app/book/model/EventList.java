package app.book.model;

import java.util.ArrayList;

/**
 * Discount events loaded by EventChecker: price events per print size from product_price and
 * delivery events from delivery_price.
 */
public class EventList {
    public ArrayList<CartItem> productEvents = new ArrayList<CartItem>();
    public ArrayList<CouponEvent> deliveryEvents = new ArrayList<CouponEvent>();
}
