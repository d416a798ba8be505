package app.book.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One order being put together from the cart and paid: the cart items it holds, its ORDER_INFO
 * row (number, date, user, delivery address, amounts) and the discounts the cart, coupon and
 * payment-method screens work out. CartActivity builds it for the upload, CartPaymentActivity
 * chooses delivery and coupons, PayMethodActivity the economic/vitamin amounts, PaymentActivity
 * sends it.
 */
public class UploadListener implements Serializable {

    private static final long serialVersionUID = 1L;

    /** ORDER_INFO idx. */
    public int idx;
    public String orderNo;
    public long orderDate;
    public String userId;
    public DeliveryInfo deliveryInfo = new DeliveryInfo();
    public ArrayList<CartItem2> items = new ArrayList<CartItem2>();

    /** Sum of the items' prices. */
    public int totalPrice;
    public int deliveryPrice;
    /** -1 while no delivery method is chosen; 1 or 11 once one is. */
    public int deliveryMethod = -1;
    public int economicPhotoPrice;
    public int economicBookPrice;
    public int economicCalendarPrice;
    public int economicGiftPrice;
    public int economicDiscount;
    public int vitaminPrice;
    /** Coupon and event discounts of the whole order (column coupon_price). */
    public int couponPrice;
    /** Free-print event discount, part of couponPrice. */
    public int eventDiscount;
    public int discountPrice;
}
