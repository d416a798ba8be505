/*
 * Holds one delivery event's book type, size, cover and coupon_use value, as EventChecker reads
 * them.
 */
package app.book.model;

public class CouponEvent {
    public String bookType;
    public String size;
    public String cover;
    public int couponUse;
}
