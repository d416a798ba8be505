/*
 * Runs the payment-method step of checkout. It takes the pending order from a static field and the
 * server result JSON from the intent, shows the user's points and four economic-coupon balances,
 * lets the user pick a pay method, and reprices the order whenever an amount field changes.
 * recalculatePrices is the central step: it derives the product total, discounts, delivery fee and
 * payable total from the order items and the loaded price events, then writes them to the screen.
 * onCreate parses input and wires listeners, then starts LoadTask, which loads events in the
 * background and runs the first recalculation. Pay writes the order to the local database and
 * hands it to PaymentActivity; back hands it to CartPaymentActivity.
 */
package fenralix.app;

import product.ActionItem;
import photo.db.UploadSession;
import app.upload.ProgressDialog;
import app.book.model.CartItem2;
import app.book.model.CouponEvent;
import app.book.model.DeliveryInfo;
import app.book.model.EventChecker;
import app.book.model.UploadListener;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.aluminum.util.XmlAttributes;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import text.NumberFormatter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly all state is public fields mutated both by instance listeners and by the static
 * recalculatePrices, so any handler that changes an amount must end by calling recalculatePrices,
 * or the totals on screen go stale.
 */
public class PayMethodActivity extends Activity implements View.OnClickListener {
	/**
	 * Pay proceeds only while this box is checked; otherwise the txtRequired notice is shown
	 * instead.
	 */
	public CheckBox agreeCheck;
	/**
	 * Local database session; every use in this class opens it first and closes its dbHelper
	 * afterwards.
	 */
	public UploadSession db;
	/**
	 * Read from the "DeliveryInfo" intent extra. Its payMethod code is set on pay and written to
	 * ORDER_INFO, and the object is passed on to the next screen.
	 */
	public DeliveryInfo deliveryInfo;
	public EditText vitaminInput;
	public EditText printInput;
	public EditText bookInput;
	public EditText calInput;
	public EditText outputInput;
	/**
	 * Raw "Result" extra, parsed in onCreate and sent back unchanged on back press so the cart
	 * screen can rebuild from it.
	 */
	public String resultJson;
	public DeliveryInfo orderMember;
	/**
	 * Index into layoutIds and payMethodNames, or -1 for none. Index 8 is chosen by code whenever
	 * the remaining amount reaches zero.
	 */
	public int selectedPayMethod = -1;
	/**
	 * Sum of every item's appliedAmount, rebuilt by recalculatePrices; onCreate seeds it from the
	 * restored order before the first recalculation.
	 */
	public int couponDiscount = 0;
	/**
	 * Event discount earned by type 0 items through the per-size product events; it is subtracted
	 * from the print group's limit in computeEconomicTotals.
	 */
	public int economicDiscount = 0;
	/**
	 * True when any applied coupon has deliveryType 1, which removes the delivery fee.
	 */
	public boolean hasCouponDelivery = false;
	/**
	 * True when some item matched every condition of a delivery event.
	 */
	public boolean freeDelivery = false;
	public int productTotal = 0;
	public int discountTotal = 0;
	public int payTotal = 0;
	public int deliveryFee = 0;
	/**
	 * Amounts of coupons of type 4. They are added back to payTotal only for the free-delivery
	 * threshold test.
	 */
	public int vitaminCouponDiscount = 0;
	/**
	 * Point balance from the "vitamin" key of the result JSON; the upper bound for vitaminUsed.
	 */
	public int vitaminOwned = 0;
	public int vitaminUsed = 0;
	/**
	 * The four uids select which economic coupon feeds each group (print, book, calendar, output).
	 * Zero means none is selected; onCreate picks them and onActivityResult can replace them.
	 */
	public int printCouponUid = 0;
	public int bookCouponUid = 0;
	public int calCouponUid = 0;
	public int outputCouponUid = 0;
	/**
	 * remainMoney of the selected coupons, filled by computeEconomicTotals; a value of zero hides
	 * that group's row in updateCouponView.
	 */
	public int printCouponAmount = 0;
	public int bookCouponAmount = 0;
	public int calCouponAmount = 0;
	public int outputCouponAmount = 0;
	/**
	 * Per-group maximum that may be entered: item value minus applied coupons, capped at the
	 * coupon balance. The set buttons fill these values in, and the watchers validate against
	 * them.
	 */
	public int printEconomicTotal = 0;
	public int bookEconomicTotal = 0;
	public int calEconomicMax;
	public int outputEconomicMax;
	/**
	 * Amounts currently entered in the four coupon fields, parsed by their TextWatchers.
	 */
	public int printUsed = 0;
	public int bookUsed = 0;
	public int calUsed = 0;
	public int outputUsed = 0;
	/**
	 * Starts as an empty checker so recalculatePrices can run before loading; LoadTask replaces it
	 * when a network is available.
	 */
	public EventChecker priceData = new EventChecker();
	public UploadListener order;
	public ArrayList<EconomicCoupon> economicCoupons = new ArrayList<>();
	public ArrayList<CartPaymentActivity.Coupon> coupons = new ArrayList<>();
	/**
	 * Expansion flags for the three collapsible sections; updatePayMethodView and updatePriceView
	 * read them, and the arrow clicks in onClick toggle them.
	 */
	public boolean payMethodExpanded = true;
	public boolean priceExpanded = false;
	public boolean couponExpanded;
	public boolean savePayMethod = false;
	/**
	 * Position in this array is the pay-method index used throughout and matches payMethodNames.
	 * onCreate attaches no click listener to index 8, so it is selected only by code.
	 */
	public static final int[] layoutIds =  {
			R.id.layoutCreditCard,
			R.id.layoutSimple,
			R.id.layoutPhone,
			R.id.layoutNaver,
			R.id.layoutKakao,
			R.id.layoutSamsung,
			R.id.layoutPayco,
			R.id.layoutToss,
			R.id.layoutGift
	};
	/**
	 * Label shown in txtSelectedPayMethod for the same index as layoutIds.
	 */
	public static final String[] payMethodNames =  {
			"신용카드",
			"무통장",
			"휴대폰",
			"네이버페이",
			"카카오페이",
			"삼성페이",
			"페이코",
			"토스",
			"적립금/상품권"
	};
	/**
	 * Set by the launching screen before it starts this activity and read once in onCreate; if it
	 * is null, the screen works on an empty order.
	 */
	public static UploadListener pendingOrder;

	/**
	 * Reprices the whole order from scratch and updates the price views, so it must run on the UI
	 * thread. Every amount watcher, LoadTask and the set buttons (through the watchers) end up
	 * here. Fields read but not rebuilt here are the entered amounts (vitaminUsed, printUsed,
	 * bookUsed, calUsed, outputUsed), which this method may clear when they exceed the total.
	 */
	public static void recalculatePrices(PayMethodActivity paymentActivity) {
		// Restores every event's quota first. Without this, each recalculation would keep
		// consuming quota left over from the previous pass, and the discounts would shrink on
		// every keystroke.
		for (int i = 0; i < paymentActivity.priceData.events.productEvents.size(); ++i) {
			paymentActivity.priceData.events.productEvents.get(i).remainCount = paymentActivity.priceData.events.productEvents.get(i).limitCount;
		}

		paymentActivity.freeDelivery = false;
		paymentActivity.hasCouponDelivery = false;
		paymentActivity.vitaminCouponDiscount = 0;
		// Links each item's coupon to its cart row. Items with a negative couponUid are skipped,
		// and the first coupon with a matching uid wins.
		for (CartItem2 item : paymentActivity.order.items) {
			if (item.couponUid >= 0) {
				for (CartPaymentActivity.Coupon coupon : paymentActivity.coupons) {
					if (item.couponUid == coupon.uid) {
						coupon.cartItemUid = item.idx;
						if (coupon.type == 4) {
							paymentActivity.vitaminCouponDiscount += item.appliedAmount;
						}

						if (coupon.deliveryType == 1) {
							paymentActivity.hasCouponDelivery = true;
						}
						break;
					}
				}
			}
		}

		// Totals are rebuilt on each call. couponDiscount and economicDiscount are overwritten
		// here, so the values restored in onCreate only matter until this first runs.
		paymentActivity.productTotal = 0;
		paymentActivity.discountTotal = 0;
		paymentActivity.deliveryFee = 0;
		paymentActivity.payTotal = 0;
		paymentActivity.couponDiscount = 0;
		paymentActivity.economicDiscount = 0;

		for (CartItem2 item : paymentActivity.order.items) {
			// Type 0 items add item.price once, without quantity, and go through the per-size
			// event pricing. Every other type adds quantity times price and earns no event
			// discount.
			if (item.type == 0) {
				paymentActivity.productTotal += item.price;
				// Holds the discount accumulated from earlier items, so this item's event discount
				// is added to it at the end rather than replacing it.
				int economicTotal = paymentActivity.economicDiscount;
				int economicPrice = 0;

				// Uses up the per-size event counts and sums the resulting economic discount.
				for (int i = 0; i < paymentActivity.priceData.events.productEvents.size(); ++i) {
					int sizeCount;
					int usedCount;

					// Each size block takes min(remaining quota, item count for that size) and
					// lowers the quota. For example, with quota 10 and count3x4 = 4, usedCount is
					// 4 and the quota becomes 6. With quota 3 and a count of 4, usedCount is 3 and
					// the quota becomes 0. Events with no quota left are skipped, so later items
					// in the cart get no event discount once it runs out.
					if (paymentActivity.priceData.events.productEvents.get(i).size.equals("3x4")
							&& paymentActivity.priceData.events.productEvents.get(i).remainCount != 0) {
						sizeCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
						usedCount = item.count3x4;
						if (sizeCount > usedCount)
							paymentActivity.priceData.events.productEvents.get(i).remainCount -= usedCount;
						else {
							usedCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
							paymentActivity.priceData.events.productEvents.get(i).remainCount = 0;
						}

						// The running economicPrice is passed to XmlAttributes.accumulate together
						// with the size's unit price, the event price and the count taken, and is
						// replaced by its result.
						economicPrice = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(paymentActivity, 0), paymentActivity.priceData.events.productEvents.get(i).discountPrice, usedCount, economicPrice);
					}

					if (paymentActivity.priceData.events.productEvents.get(i).size.equals("3x5")
							&& paymentActivity.priceData.events.productEvents.get(i).remainCount != 0) {
						sizeCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
						usedCount = item.count3x5;
						if (sizeCount > usedCount)
							paymentActivity.priceData.events.productEvents.get(i).remainCount -= usedCount;
						else {
							usedCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
							paymentActivity.priceData.events.productEvents.get(i).remainCount = 0;
						}

						economicPrice = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(paymentActivity, 1), paymentActivity.priceData.events.productEvents.get(i).discountPrice, usedCount, economicPrice);
					}

					if (paymentActivity.priceData.events.productEvents.get(i).size.equals("D4")
							&& paymentActivity.priceData.events.productEvents.get(i).remainCount != 0) {
						sizeCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
						usedCount = item.countD4;
						if (sizeCount > usedCount)
							paymentActivity.priceData.events.productEvents.get(i).remainCount -= usedCount;
						else {
							usedCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
							paymentActivity.priceData.events.productEvents.get(i).remainCount = 0;
						}

						economicPrice = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(paymentActivity, 2), paymentActivity.priceData.events.productEvents.get(i).discountPrice, usedCount, economicPrice);
					}

					if (paymentActivity.priceData.events.productEvents.get(i).size.equals("4x6")
							&& paymentActivity.priceData.events.productEvents.get(i).remainCount != 0) {
						sizeCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
						usedCount = item.count4x6;
						if (sizeCount > usedCount)
							paymentActivity.priceData.events.productEvents.get(i).remainCount -= usedCount;
						else {
							usedCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
							paymentActivity.priceData.events.productEvents.get(i).remainCount = 0;
						}

						economicPrice = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(paymentActivity, 3), paymentActivity.priceData.events.productEvents.get(i).discountPrice, usedCount, economicPrice);
					}

					if (paymentActivity.priceData.events.productEvents.get(i).size.equals("5x7")
							&& paymentActivity.priceData.events.productEvents.get(i).remainCount != 0) {
						sizeCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
						usedCount = item.count5x7;
						if (sizeCount > usedCount)
							paymentActivity.priceData.events.productEvents.get(i).remainCount -= usedCount;
						else {
							usedCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
							paymentActivity.priceData.events.productEvents.get(i).remainCount = 0;
						}

						economicPrice = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(paymentActivity, 4), paymentActivity.priceData.events.productEvents.get(i).discountPrice, usedCount, economicPrice);
					}

					if (paymentActivity.priceData.events.productEvents.get(i).size.equals("6x8")
							&& paymentActivity.priceData.events.productEvents.get(i).remainCount != 0) {
						sizeCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
						usedCount = item.count6x8;
						if (sizeCount > usedCount)
							paymentActivity.priceData.events.productEvents.get(i).remainCount -= usedCount;
						else {
							usedCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
							paymentActivity.priceData.events.productEvents.get(i).remainCount = 0;
						}

						economicPrice = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(paymentActivity, 5), paymentActivity.priceData.events.productEvents.get(i).discountPrice, usedCount, economicPrice);
					}

					if (paymentActivity.priceData.events.productEvents.get(i).size.equals("8x10") && paymentActivity.priceData.events.productEvents.get(i).remainCount != 0) {
						sizeCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
						usedCount = item.count8x10;
						if (sizeCount > usedCount)
							paymentActivity.priceData.events.productEvents.get(i).remainCount -= usedCount;
						else {
							usedCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
							paymentActivity.priceData.events.productEvents.get(i).remainCount = 0;
						}

						economicPrice = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(paymentActivity, 6), paymentActivity.priceData.events.productEvents.get(i).discountPrice, usedCount, economicPrice);
					}

					// Unit-price indexes are not in size order: A4 uses index 10, while 10x14,
					// 11x14 and 12x17 use 7, 8 and 9.
					if (paymentActivity.priceData.events.productEvents.get(i).size.equals("A4") && paymentActivity.priceData.events.productEvents.get(i).remainCount != 0) {
						sizeCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
						usedCount = item.countA4;
						if (sizeCount > usedCount)
							paymentActivity.priceData.events.productEvents.get(i).remainCount -= usedCount;
						else {
							usedCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
							paymentActivity.priceData.events.productEvents.get(i).remainCount = 0;
						}

						economicPrice = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(paymentActivity, 10), paymentActivity.priceData.events.productEvents.get(i).discountPrice, usedCount, economicPrice);
					}

					if (paymentActivity.priceData.events.productEvents.get(i).size.equals("10x14") && paymentActivity.priceData.events.productEvents.get(i).remainCount != 0) {
						sizeCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
						usedCount = item.count10x14;
						if (sizeCount > usedCount)
							paymentActivity.priceData.events.productEvents.get(i).remainCount -= usedCount;
						else {
							usedCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
							paymentActivity.priceData.events.productEvents.get(i).remainCount = 0;
						}

						economicPrice = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(paymentActivity, 7), paymentActivity.priceData.events.productEvents.get(i).discountPrice, usedCount, economicPrice);
					}

					if (paymentActivity.priceData.events.productEvents.get(i).size.equals("11x14")
							&& paymentActivity.priceData.events.productEvents.get(i).remainCount != 0) {
						sizeCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
						usedCount = item.count11x14;
						if (sizeCount > usedCount)
							paymentActivity.priceData.events.productEvents.get(i).remainCount -= usedCount;
						else {
							usedCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
							paymentActivity.priceData.events.productEvents.get(i).remainCount = 0;
						}

						economicPrice = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(paymentActivity, 8), paymentActivity.priceData.events.productEvents.get(i).discountPrice, usedCount, economicPrice);
					}

					if (paymentActivity.priceData.events.productEvents.get(i).size.equals("12x17")
							&& paymentActivity.priceData.events.productEvents.get(i).remainCount != 0) {
						sizeCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
						usedCount = item.count12x17;
						if (sizeCount > usedCount)
							paymentActivity.priceData.events.productEvents.get(i).remainCount -= usedCount;
						else {
							usedCount = paymentActivity.priceData.events.productEvents.get(i).remainCount;
							paymentActivity.priceData.events.productEvents.get(i).remainCount = 0;
						}

						economicPrice = XmlAttributes.accumulate(ImageUtils.getPrintUnitPrice(paymentActivity, 9), paymentActivity.priceData.events.productEvents.get(i).discountPrice, usedCount, economicPrice);
					}
				}

				paymentActivity.economicDiscount = economicTotal + economicPrice;

			} else {
				int cartProductTotal = paymentActivity.productTotal;
				paymentActivity.productTotal = cartProductTotal + item.quantity * item.price;
			}

			// Applied coupon amounts count for every item type, not only type 0.
			paymentActivity.couponDiscount += item.appliedAmount;

			// Once one item qualifies, the check is skipped for later items, so freeDelivery stays
			// true for the rest of the loop.
			if (!paymentActivity.freeDelivery) {
				boolean eligible = false;

				// An item gets free delivery when it matches every condition of one coupon event.
				for (int j = 0; j < paymentActivity.priceData.events.deliveryEvents.size(); ++j) {
					CouponEvent event = paymentActivity.priceData.events.deliveryEvents.get(j);
					boolean conditionsMet = true;

					// An empty condition means any value matches. A "^"-separated bookType is a
					// list of alternatives; for example, "A^B" accepts an item whose book type is
					// A or B.
					if (!event.bookType.isEmpty()) {
						if (event.bookType.contains("^")) {
							String[] bookTypes = event.bookType.split("\\^");
							boolean bookTypeMatch = false;

							for (String bookType : bookTypes) {
								if (bookType.equals(item.getBookType(paymentActivity))) {
									bookTypeMatch = true;
									break;
								}
							}

							if (!bookTypeMatch) {
								conditionsMet = false;
							}
						} else if (!event.bookType.equals(item.getBookType(paymentActivity))) {
							conditionsMet = false;
						}
					}

					// Size and cover are compared as whole strings only, and only when the event
					// sets them.
					if (conditionsMet && !event.size.isEmpty() && !event.size.equals(item.getSize(paymentActivity.db, paymentActivity))) {
						conditionsMet = false;
					}

					if (conditionsMet && !event.cover.isEmpty() && !event.cover.equals(item.getCover(paymentActivity.db))) {
						conditionsMet = false;
					}

					// Events with couponUse 0 reject items that carry a coupon uid other than 0.
					if (conditionsMet && event.couponUse == 0 && item.couponUid != 0) {
						conditionsMet = false;
					}

					if (conditionsMet) {
						eligible = true;
						break;
					}
				}

				paymentActivity.freeDelivery = eligible;
			}
		}

		// Provisional payable amount, used only for the delivery-fee test below; it is recomputed
		// once the entered amounts are included.
		paymentActivity.payTotal = paymentActivity.productTotal - paymentActivity.couponDiscount - paymentActivity.economicDiscount;

		// Adds a 3000 fee when no delivery coupon applies, no event matched, the cart is not
		// empty, and the amount after discounts (with type 4 coupon amounts added back) is under
		// 30000. For example, product 25000 minus coupon 2000 gives 23000, so the fee applies;
		// with 8000 of type 4 coupons, 31000 passes the threshold and the fee is waived.
		if (!paymentActivity.hasCouponDelivery && paymentActivity.payTotal + paymentActivity.vitaminCouponDiscount < 30000 && paymentActivity.productTotal != 0 && !paymentActivity.freeDelivery) {
			paymentActivity.payTotal += 3000;
			((TextView) paymentActivity.findViewById(R.id.txtDeliveryPrice)).setText("3,000원");
			paymentActivity.deliveryFee = 3000;
		} else {
			// Event-based free delivery and threshold-based free delivery show different labels
			// and colours.
			if (paymentActivity.freeDelivery) {
				((TextView) paymentActivity.findViewById(R.id.txtDeliveryPrice)).setText("무료혜택적용");
				((TextView) paymentActivity.findViewById(R.id.txtDeliveryPrice)).setTextColor(Color.parseColor("#FFf04124"));
			} else {
				((TextView) paymentActivity.findViewById(R.id.txtDeliveryPrice)).setText("무료배송");
				((TextView) paymentActivity.findViewById(R.id.txtDeliveryPrice)).setTextColor(Color.parseColor("#FF2b2b2b"));
			}

			paymentActivity.deliveryFee = 0;
		}

		// If the discounts plus the entered amounts now exceed product plus fee (for example,
		// after a fee disappears), every entered amount is dropped. Clearing the fields fires
		// their TextWatchers, which call this method again with the zeroed values.
		int vitaminAmount = paymentActivity.couponDiscount + paymentActivity.vitaminUsed + paymentActivity.printUsed + paymentActivity.bookUsed + paymentActivity.calUsed + paymentActivity.outputUsed + paymentActivity.economicDiscount;
		if (vitaminAmount > paymentActivity.productTotal + paymentActivity.deliveryFee) {
			paymentActivity.vitaminUsed = 0;
			paymentActivity.printUsed = 0;
			paymentActivity.bookUsed = 0;
			paymentActivity.calUsed = 0;
			paymentActivity.outputUsed = 0;
			paymentActivity.vitaminInput.setText("");
			paymentActivity.printInput.setText("");
			paymentActivity.bookInput.setText("");
			paymentActivity.calInput.setText("");
			paymentActivity.outputInput.setText("");
		}

		// Final figures: the entered amounts count as discounts, and payTotal is what remains to
		// be charged.
		paymentActivity.discountTotal = paymentActivity.couponDiscount + paymentActivity.vitaminUsed + paymentActivity.printUsed + paymentActivity.bookUsed + paymentActivity.calUsed + paymentActivity.outputUsed + paymentActivity.economicDiscount;
		paymentActivity.payTotal = paymentActivity.productTotal + paymentActivity.deliveryFee - paymentActivity.discountTotal;
		((TextView) paymentActivity.findViewById(R.id.txtTotalPrice)).setText(String.format("%,d원", paymentActivity.payTotal));
		((TextView) paymentActivity.findViewById(R.id.txtProductPrice)).setText(String.format("%,d원", paymentActivity.productTotal));
		((TextView) paymentActivity.findViewById(R.id.txtDiscountPrice)).setText(String.format("%,d원", paymentActivity.discountTotal));
		// When nothing is left to pay, the stored method becomes code 9 and layout 8 is
		// highlighted. The same zero test appears in the pay handler, the layout clicks and the
		// watchers.
		if (paymentActivity.productTotal + paymentActivity.deliveryFee - paymentActivity.couponDiscount - paymentActivity.bookUsed - paymentActivity.calUsed - paymentActivity.outputUsed - paymentActivity.printUsed - paymentActivity.vitaminUsed - paymentActivity.economicDiscount == 0) {
			paymentActivity.deliveryInfo.payMethod = 9;
			paymentActivity.selectPayMethod(8);
		}
	}

	/**
	 * Sets the four coupon balances from the selected uids, then sums each group's cart value and
	 * caps it at that balance. It must run after economicCoupons and the uids are set, and before
	 * the set buttons or watchers read the caps. onCreate and onActivityResult call it.
	 */
	public final void computeEconomicTotals() {
		// A uid with no matching coupon leaves that amount at its previous value, since nothing
		// here resets the amounts.
		for (EconomicCoupon coupon : this.economicCoupons) {
			if (coupon.uid == this.printCouponUid) {
				this.printCouponAmount = coupon.remainMoney;
			}

			if (coupon.uid == this.bookCouponUid) {
				this.bookCouponAmount = coupon.remainMoney;
			}

			if (coupon.uid == this.calCouponUid) {
				this.calCouponAmount = coupon.remainMoney;
			}

			if (coupon.uid == this.outputCouponUid) {
				this.outputCouponAmount = coupon.remainMoney;
			}
		}

		this.printEconomicTotal = 0;
		this.bookEconomicTotal = 0;
		this.calEconomicMax = 0;
		this.outputEconomicMax = 0;

		for (CartItem2 item : this.order.items) {
			int type = item.type;
			// Grouping by item type: 0 adds price without quantity; 5 and 19 add price times
			// quantity to print; 18 is looked up in the database. Types 1, 12 and 10 go to book, 9
			// goes to calendar, and the listed output types go to output. All other types are
			// ignored.
			if (type == 0 || type == 5 || type == 19 || type == 18) {
				if (type != 18) {
					if (type != 5 && type != 19) {
						this.printEconomicTotal = item.price - item.appliedAmount + this.printEconomicTotal;
					} else {
						this.printEconomicTotal = item.price * item.quantity - item.appliedAmount + this.printEconomicTotal;
					}
					continue;
				}

				// Type 18 items need their product record. Product type 22 counts as print, and
				// any other product falls through to the output total.
				this.db.open();
				ActionItem actionItem = this.db.getOutput(item.productIdx);
				this.db.dbHelper.close();
				if (actionItem.productType == 22) {
					this.printEconomicTotal = item.price * item.quantity - item.appliedAmount + this.printEconomicTotal;
					continue;
				}
				// Other type 18 items count towards the output total.
			} else {
				if (type == 1 || type == 12 || type == 10) {
					this.bookEconomicTotal = item.price * item.quantity - item.appliedAmount + this.bookEconomicTotal;
					continue;
				}

				if (type == 9) {
					this.calEconomicMax = item.price * item.quantity - item.appliedAmount + this.calEconomicMax;
					continue;
				}

				if (type != 22 && type != 21 && type != 15 && type != 16 && type != 7 && type != 14 && type != 26 && type != 27 && type != 29
						&& type != 30 && type != 25) {
					continue;
				}
			}

			this.outputEconomicMax = item.price * item.quantity - item.appliedAmount + this.outputEconomicMax;
		}

		// The event discount is already taken from type 0 items, so it is removed from the print
		// group before capping. For example, a print total of 20000 minus an event discount of
		// 3000 gives 17000, which a 10000 balance then caps to 10000.
		this.printEconomicTotal -= this.economicDiscount;
		if (this.printEconomicTotal > this.printCouponAmount) {
			this.printEconomicTotal = this.printCouponAmount;
		}

		if (this.bookEconomicTotal > this.bookCouponAmount) {
			this.bookEconomicTotal = this.bookCouponAmount;
		}

		if (this.calEconomicMax > this.calCouponAmount) {
			this.calEconomicMax = this.calCouponAmount;
		}

		if (this.outputEconomicMax > this.outputCouponAmount) {
			this.outputEconomicMax = this.outputCouponAmount;
		}
	}

	/**
	 * Click dispatcher for the buttons and arrows registered in onCreate. The layout clicks and
	 * the agree box have their own listeners.
	 */
	@Override
	public void onClick(View view) {
		EditText input;

		switch (view.getId()) {
		// Each set button writes its group's cap into the field. The field's TextWatcher then
		// validates the value and reprices.
		case R.id.btnBookEconomicSet:
			input = this.bookInput;
			input.setText(this.bookEconomicTotal + "");
			return;
		case R.id.btnBack:
			this.onBackPressed();
			return;
		// Pay flow: it needs the agreement box and a selected method, checks the points, saves the
		// method preference, maps the index to a stored code, writes the database, then moves to
		// PaymentActivity.
		case R.id.btnPay:
			if (this.agreeCheck.isChecked()) {
				if (this.selectedPayMethod < 0) {
					Toast.makeText(this, "결제수단을 선택하십시오.", Toast.LENGTH_SHORT).show();
					return;
				}

				// The points field is re-read here, so a value typed after the last watcher run is
				// still checked against the balance.
				if (!this.vitaminInput.getText().toString().equals("")) {
					this.vitaminUsed = Integer.parseInt(this.vitaminInput.getText().toString());
					if (this.vitaminUsed > this.vitaminOwned) {
						Toast.makeText(this, "사용하시려는 적립금 개수가 보유량을 초과하였습니다.", Toast.LENGTH_SHORT).show();
						this.vitaminInput.setText("" + this.vitaminUsed);
						return;
					}
				}

				// Storing -1 when saving is off makes LoadTask fall back to layout 0 the next time
				// this screen opens.
				if (this.savePayMethod) {
					FileDownloader.putInt(this, "Payment_Method", this.selectedPayMethod);
				} else {
					FileDownloader.putInt(this, "Payment_Method", -1);
				}

				// Pay method code stored with the order for each selectable layout.
				switch (this.selectedPayMethod) {
				case 0:
					this.deliveryInfo.payMethod = 1;
					break;
				case 1:
					this.deliveryInfo.payMethod = 4;
					break;
				case 2:
					this.deliveryInfo.payMethod = 2;
					break;
				case 3:
					this.deliveryInfo.payMethod = 7;
					break;
				case 4:
					this.deliveryInfo.payMethod = 12;
					break;
				case 5:
					this.deliveryInfo.payMethod = 14;
					break;
				case 6:
					this.deliveryInfo.payMethod = 15;
					break;
				case 7:
					this.deliveryInfo.payMethod = 13;
				}

				// A zero remaining amount overrides the chosen method with code 9, whichever
				// layout is highlighted.
				if (this.productTotal + this.deliveryFee - this.couponDiscount - this.bookUsed - this.calUsed - this.outputUsed - this.printUsed - this.vitaminUsed - this.economicDiscount == 0) {
					this.deliveryInfo.payMethod = 9;
				}

				// The entered amounts are copied onto the order so both the database write and the
				// next screen see them.
				this.order.deliveryPrice = this.deliveryFee;
				this.order.vitaminPrice = this.vitaminUsed;
				this.order.economicBookPrice = this.bookUsed;
				this.order.economicCalendarPrice = this.calUsed;
				this.order.economicGiftPrice = this.outputUsed;
				this.order.economicPhotoPrice = this.printUsed;
				this.db.open();

				ContentValues values;
				UploadSession paymethodUpdate;
				StringBuilder paymethodQuery;
				// Each cart row is updated by idx with the coupon amount and uid that
				// recalculatePrices linked.
				for (CartItem2 item : this.order.items) {
					paymethodUpdate = this.db;
					values = new ContentValues();
					values.put("couponprice", item.appliedAmount);
					values.put("couponuid", item.couponUid);
					paymethodUpdate.database.update("CART_INFO", values, "idx=" + item.idx, null);
				}

				paymethodUpdate = this.db;
				UploadListener orderItem = this.order;
				DeliveryInfo deliveryItem = this.deliveryInfo;
				// The order row is keyed by order idx and carries the delivery details, the pay
				// method code and the amounts.
				values = new ContentValues();
				values.put("username", deliveryItem.name);
				values.put("post1", deliveryItem.post1);
				values.put("post2", deliveryItem.post2);
				values.put("address", deliveryItem.address);
				values.put("addressdetail", deliveryItem.addressDetail);
				values.put("phone1", deliveryItem.phone1);
				values.put("phone2", deliveryItem.phone2);
				values.put("phone3", deliveryItem.phone3);
				values.put("email", deliveryItem.email);
				values.put("paymethod", deliveryItem.payMethod);
				values.put("deliveryprice", orderItem.deliveryPrice);
				values.put("economic_photo_price", orderItem.economicPhotoPrice);
				values.put("economic_book_price", orderItem.economicBookPrice);
				values.put("vitamin_price", orderItem.vitaminPrice);
				values.put("coupon_price", orderItem.couponPrice);
				paymethodQuery = new StringBuilder();
				paymethodUpdate.database.update("ORDER_INFO", values, paymethodQuery.append("idx=").append(orderItem.idx).toString(), null);
				this.db.dbHelper.close();
				// The order travels through PaymentActivity's static field rather than the intent.
				// This screen finishes with no transition animation.
				Intent intent = new Intent(this, PaymentActivity.class);
				PaymentActivity.pendingOrder = this.order;
				intent.putExtra("OrderMemberInfo", this.orderMember);
				intent.putExtra("DeliveryInfo", this.deliveryInfo);
				intent.putExtra("loadUrl", ""); // no page to load: PaymentActivity submits the order
				this.startActivity(intent);
				this.finish();
				this.overridePendingTransition(0, 0);
			} else {
				((TextView) this.findViewById(R.id.txtRequired)).setVisibility(View.VISIBLE);
			}

			return;
		case R.id.btnCalEconomicSet:
			input = this.calInput;
			input.setText(this.calEconomicMax + "");
			return;
		case R.id.btnOutputEconomicSet:
			input = this.outputInput;
			input.setText(this.outputEconomicMax + "");
			return;
		case R.id.btnPrintEconomicSet:
			input = this.printInput;
			input.setText(this.printEconomicTotal + "");
			return;
		case R.id.btnVitaminSet:
			// Fills the points field with the smaller of the remaining amount and the balance, and
			// does nothing when nothing remains. For example, product 20000 plus fee 3000 minus
			// coupon 2000 leaves 21000; with a balance of 5000, the field gets 5000.
			int maxUsable = this.productTotal + this.deliveryFee - (this.couponDiscount + this.printUsed + this.bookUsed + this.calUsed + this.outputUsed + this.economicDiscount);
			if (maxUsable > 0) {
				if (maxUsable < this.vitaminOwned) {
					this.vitaminInput.setText("" + maxUsable);
				} else {
					input = this.vitaminInput;
					input.setText(this.vitaminOwned + "");
				}
			}

			return;
		// The arrows flip their section's flag and redraw it; updateCouponView(false) applies the
		// flag instead of deciding from the balances.
		case R.id.imageCouponArrow:
			this.couponExpanded = !this.couponExpanded;
			this.updateCouponView(false);
			return;
		case R.id.imagePaymentMethodArrow:
			this.payMethodExpanded = !this.payMethodExpanded;
			this.updatePayMethodView();
			return;
		case R.id.imagePriceArrow:
			this.priceExpanded = !this.priceExpanded;
			// Falls through to default, which only returns.
			this.updatePriceView();
		default:
			return;
		}
	}

	/**
	 * Order matters: restore the amounts into the fields before the watchers exist, parse the
	 * JSON, compute the caps, then attach the watchers and start LoadTask, whose completion runs
	 * the first recalculation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pay_method);
		this.db = new UploadSession(this);
		this.vitaminInput = (EditText) this.findViewById(R.id.editVitaminUsed);
		this.printInput = (EditText) this.findViewById(R.id.editPrintEconomic);
		this.bookInput = (EditText) this.findViewById(R.id.editBookEconomic);
		this.calInput = (EditText) this.findViewById(R.id.editCalEconomic);
		this.outputInput = (EditText) this.findViewById(R.id.editOutputEconomic);
		this.agreeCheck = (CheckBox) this.findViewById(R.id.chkAgree);
		// The pay button's colour follows the agreement box; onClick checks the box again itself.
		this.agreeCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					((Button) PayMethodActivity.this.findViewById(R.id.btnPay)).setBackgroundColor(Color.parseColor("#222450"));
				} else {
					((Button) PayMethodActivity.this.findViewById(R.id.btnPay)).setBackgroundColor(Color.parseColor("#b3b3b3"));
				}

			}
		});
		// When returning with an existing order, the earlier amounts are put back. These setText
		// calls run before any watcher is attached, so they do not trigger validation or
		// repricing.
		this.order = pendingOrder;
		if (this.order == null) {
			this.order = new UploadListener();
		} else {
			this.vitaminUsed = this.order.vitaminPrice;
			this.couponDiscount = this.order.couponPrice;
			this.printUsed = this.order.economicPhotoPrice;
			this.bookUsed = this.order.economicBookPrice;
			this.calUsed = this.order.economicCalendarPrice;
			this.outputUsed = this.order.economicGiftPrice;
			this.economicDiscount = this.order.economicDiscount;
			if (this.vitaminUsed > 0) {
				this.vitaminInput.setText("" + this.vitaminUsed);
			}

			if (this.printUsed > 0) {
				this.printInput.setText("" + this.printUsed);
			}

			if (this.bookUsed > 0) {
				this.bookInput.setText("" + this.bookUsed);
			}

			if (this.calUsed > 0) {
				this.calInput.setText("" + this.calUsed);
			}

			if (this.outputUsed > 0) {
				this.outputInput.setText("" + this.outputUsed);
			}
		}

		this.orderMember = (DeliveryInfo) this.getIntent().getSerializableExtra("OrderMemberInfo");
		this.deliveryInfo = (DeliveryInfo) this.getIntent().getSerializableExtra("DeliveryInfo");
		this.resultJson = this.getIntent().getStringExtra("Result");

		// Any JSONException abandons the rest of the parsing silently, leaving the balances at
		// zero and the coupon lists partly filled.
		try {
			JSONObject root = new JSONObject(this.resultJson);
			if (root.getString("result").equals("success")) {
				// A zero balance disables the points field.
				this.vitaminOwned = Integer.parseInt(root.getString("vitamin"));
				if (this.vitaminOwned == 0) {
					this.vitaminInput.setEnabled(false);
				}

				// Clears coupon state so parsing starts from none selected.
				this.economicCoupons.clear();
				this.printCouponUid = 0;
				this.bookCouponUid = 0;
				this.calCouponUid = 0;
				this.outputCouponUid = 0;
				// The server sends the string "no" instead of an array when there are no economic
				// coupons.
				if (!root.getString("economic_coupon").equals("no")) {
					JSONArray economicArray = root.getJSONArray("economic_coupon");

					EconomicCoupon item;
					for (int i = 0; i < economicArray.length(); ++i) {
						JSONObject object = economicArray.getJSONObject(i);
						item = new EconomicCoupon();
						item.uid = Integer.parseInt(object.getString("economic_uid"));
						item.bookType = object.getString("economic_book_type");
						item.startDate = object.getString("economic_start_date");
						item.endDate = object.getString("economic_end_date");
						item.remainMoney = Integer.parseInt(object.getString("economic_remain_money"));
						this.economicCoupons.add(item);
						// Each group takes the first coupon whose bookType matches, because every
						// test requires the uid to still be 0. Print needs exactly G, P or G^P;
						// book accepts H, H^HB, H^HB^HC or anything containing HB or HC; calendar
						// needs exactly CC^DD or CC^DD^C2. One coupon can fill several groups if
						// it passes several tests.
						if ((item.bookType.equals("G") || item.bookType.equals("P") || item.bookType.equals("G^P")) && this.printCouponUid == 0) {
							this.printCouponUid = item.uid;
						}

						if (item.bookType.equals("H") && this.bookCouponUid == 0) {
							this.bookCouponUid = item.uid;
						}

						if (item.bookType.equals("H^HB") && this.bookCouponUid == 0) {
							this.bookCouponUid = item.uid;
						}

						if (item.bookType.equals("H^HB^HC") && this.bookCouponUid == 0) {
							this.bookCouponUid = item.uid;
						}

						if (item.bookType.contains("HB") && this.bookCouponUid == 0) {
							this.bookCouponUid = item.uid;
						}

						if (item.bookType.contains("HC") && this.bookCouponUid == 0) {
							this.bookCouponUid = item.uid;
						}

						if (item.bookType.equals("CC^DD") && this.calCouponUid == 0) {
							this.calCouponUid = item.uid;
						}

						if (item.bookType.equals("CC^DD^C2") && this.calCouponUid == 0) {
							this.calCouponUid = item.uid;
						}

						if ((item.bookType.contains("NU") || item.bookType.contains("NR") || item.bookType.contains("HN") || item.bookType.contains("YG") || item.bookType.contains("UT") || item.bookType.contains("HX") || item.bookType.contains("NW")
								|| item.bookType.contains("TM2") || item.bookType.contains("NH") || item.bookType.contains("ND")) && this.outputCouponUid == 0) {
							this.outputCouponUid = item.uid;
						}
					}
				}

				// Regular coupons are also marked "no" when absent. Each parsed coupon is appended
				// to coupons without clearing the list first.
				if (!root.getString("coupon").equals("no")) {
					JSONArray couponArray = root.getJSONArray("coupon");

					for (int i = 0; i < couponArray.length(); ++i) {
						JSONObject object = couponArray.getJSONObject(i);
						CartPaymentActivity.Coupon coupon = new CartPaymentActivity.Coupon();
						coupon.uid = Integer.parseInt(object.getString("coupon_uid"));
						coupon.type = Integer.parseInt(object.getString("coupon_type"));
						coupon.deliveryType = Integer.parseInt(object.getString("delivery_type"));
						coupon.name = object.getString("coupon_name");
						coupon.startDate = object.getString("coupon_start_date");
						coupon.endDate = object.getString("coupon_end_date");
						coupon.size = object.getString("coupon_size");
						coupon.price = Integer.parseInt(object.getString("coupon_price"));
						this.coupons.add(coupon);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.findViewById(R.id.btnBack).setOnClickListener(this);
		this.findViewById(R.id.btnPay).setOnClickListener(this);
		this.findViewById(R.id.btnVitaminSet).setOnClickListener(this);
		this.findViewById(R.id.btnPrintEconomicSet).setOnClickListener(this);
		this.findViewById(R.id.btnBookEconomicSet).setOnClickListener(this);
		this.findViewById(R.id.btnCalEconomicSet).setOnClickListener(this);
		this.findViewById(R.id.btnOutputEconomicSet).setOnClickListener(this);
		this.findViewById(R.id.imageCouponArrow).setOnClickListener(this);
		this.findViewById(R.id.imagePaymentMethodArrow).setOnClickListener(this);
		this.findViewById(R.id.imagePriceArrow).setOnClickListener(this);

		// Index 8 gets no listener. Each other layout stores its index as its tag, and a click
		// selects layout 8 instead whenever nothing remains to pay.
		for (int i = 0; i < layoutIds.length; ++i) {
			if (i != 8) {
				this.findViewById(layoutIds[i]).setTag(i);
				this.findViewById(layoutIds[i]).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (PayMethodActivity.this.productTotal + PayMethodActivity.this.deliveryFee - PayMethodActivity.this.couponDiscount - PayMethodActivity.this.bookUsed - PayMethodActivity.this.calUsed - PayMethodActivity.this.outputUsed - PayMethodActivity.this.printUsed - PayMethodActivity.this.vitaminUsed - PayMethodActivity.this.economicDiscount == 0) {
							PayMethodActivity.this.selectPayMethod(8);
						} else {
							PayMethodActivity.this.selectPayMethod((Integer) v.getTag());
						}

					}
				});
			}
		}

		// The caps and balances must exist before updateCouponView decides which rows to show.
		this.computeEconomicTotals();
		this.updateCouponView(true);
		// The four watchers follow one pattern: strip minus signs, parse (0 on failure), leave
		// layout 8 if money now remains, check the group cap, check that the grand total does not
		// exceed product plus fee, then reprice. Their setText calls re-enter the same watcher.
		this.vitaminInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Rewriting the text fires this watcher again with the cleaned value before the
				// outer call continues.
				if (!PayMethodActivity.this.vitaminInput.getText().toString().equals(PayMethodActivity.this.vitaminInput.getText().toString().replaceAll("-", ""))) {
					PayMethodActivity.this.vitaminInput.setText(PayMethodActivity.this.vitaminInput.getText().toString().replaceAll("-", ""));
				}

				try {
					PayMethodActivity.this.vitaminUsed = Integer.parseInt(PayMethodActivity.this.vitaminInput.getText().toString());
				} catch (Exception e) {
					PayMethodActivity.this.vitaminUsed = 0;
				}

				if (PayMethodActivity.this.productTotal + PayMethodActivity.this.deliveryFee - PayMethodActivity.this.couponDiscount - PayMethodActivity.this.bookUsed - PayMethodActivity.this.calUsed - PayMethodActivity.this.outputUsed - PayMethodActivity.this.printUsed - PayMethodActivity.this.vitaminUsed - PayMethodActivity.this.economicDiscount != 0 && PayMethodActivity.this.selectedPayMethod == 8) {
					PayMethodActivity.this.selectPayMethod(0);
				}

				if (PayMethodActivity.this.vitaminUsed < 0) {
					PayMethodActivity.this.vitaminUsed = -PayMethodActivity.this.vitaminUsed;
				}

				// Clearing the field re-enters this watcher with an empty string, which parses to
				// 0.
				if (PayMethodActivity.this.vitaminUsed > PayMethodActivity.this.vitaminOwned) {
					if (PayMethodActivity.this.vitaminUsed == 0) {
						return;
					}

					Toast.makeText(PayMethodActivity.this, String.format("사용가능한 적립금(%,d) 보다 많은 적립금을 입력 했습니다.", PayMethodActivity.this.vitaminOwned), Toast.LENGTH_SHORT).show();
					PayMethodActivity.this.vitaminUsed = 0;
					PayMethodActivity.this.vitaminInput.setText("");
				}

				// The points watcher clears itself when the total overflows; the coupon watchers
				// below try to reduce points first.
				if (PayMethodActivity.this.couponDiscount + PayMethodActivity.this.vitaminUsed + PayMethodActivity.this.printUsed + PayMethodActivity.this.bookUsed + PayMethodActivity.this.calUsed + PayMethodActivity.this.outputUsed + PayMethodActivity.this.economicDiscount > PayMethodActivity.this.productTotal + PayMethodActivity.this.deliveryFee) {
					if (PayMethodActivity.this.vitaminUsed == 0) {
						return;
					}

					Toast.makeText(PayMethodActivity.this, "최종결제금액 보다 적립금비용을 많이 입력 했습니다.", Toast.LENGTH_SHORT).show();
					PayMethodActivity.this.vitaminUsed = 0;
					PayMethodActivity.this.vitaminInput.setText("");
				}

				PayMethodActivity.recalculatePrices(PayMethodActivity.this);
			}
		});
		// The print amount is checked against printEconomicTotal, which computeEconomicTotals caps
		// at the coupon balance.
		this.printInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!PayMethodActivity.this.printInput.getText().toString().equals(PayMethodActivity.this.printInput.getText().toString().replaceAll("-", ""))) {
					PayMethodActivity.this.printInput.setText(PayMethodActivity.this.printInput.getText().toString().replaceAll("-", ""));
				}

				try {
					PayMethodActivity.this.printUsed = Integer.parseInt(PayMethodActivity.this.printInput.getText().toString());
				} catch (Exception e) {
					PayMethodActivity.this.printUsed = 0;
				}

				if (PayMethodActivity.this.productTotal + PayMethodActivity.this.deliveryFee - PayMethodActivity.this.couponDiscount - PayMethodActivity.this.bookUsed - PayMethodActivity.this.calUsed - PayMethodActivity.this.outputUsed - PayMethodActivity.this.printUsed - PayMethodActivity.this.vitaminUsed - PayMethodActivity.this.economicDiscount != 0 && PayMethodActivity.this.selectedPayMethod == 8) {
					PayMethodActivity.this.selectPayMethod(0);
				}

				if (PayMethodActivity.this.printUsed > PayMethodActivity.this.printEconomicTotal) {
					if (PayMethodActivity.this.printUsed == 0) {
						return;
					}

					Toast.makeText(PayMethodActivity.this, String.format("사용가능한 사진인화 알뜰상품권 비용(%,d원) 보다 많은 금액을 입력 했습니다.", PayMethodActivity.this.printEconomicTotal), Toast.LENGTH_SHORT).show();
					PayMethodActivity.this.printUsed = 0;
					PayMethodActivity.this.printInput.setText("");
				}

				int usedTotal = PayMethodActivity.this.vitaminUsed + PayMethodActivity.this.couponDiscount + PayMethodActivity.this.printUsed + PayMethodActivity.this.bookUsed + PayMethodActivity.this.calUsed + PayMethodActivity.this.outputUsed + PayMethodActivity.this.economicDiscount;
				// When the total would exceed product plus fee, the overflow is taken from the
				// points if they cover it. For example, product 20000, points 8000 and print 15000
				// give a total of 23000 and an excess of 3000, so points drop to 5000 and print
				// stays. With only 2000 in points, the print field is cleared instead.
				if (usedTotal > PayMethodActivity.this.productTotal + PayMethodActivity.this.deliveryFee) {
					boolean removeSuccess = false;
					// Take the excess off the points first, if enough points were entered.
					if (PayMethodActivity.this.vitaminUsed > 0) {
						int excess = usedTotal - PayMethodActivity.this.productTotal - PayMethodActivity.this.deliveryFee;
						if (PayMethodActivity.this.vitaminUsed >= excess) {
							PayMethodActivity.this.vitaminUsed = PayMethodActivity.this.vitaminUsed - excess;
							// Changing the points field fires its own watcher, which also
							// reprices.
							PayMethodActivity.this.vitaminInput.setText("" + PayMethodActivity.this.vitaminUsed);
							removeSuccess = true;
						}
					}

					if (!removeSuccess) {
						if (PayMethodActivity.this.printUsed == 0) {
							return;
						}

						Toast.makeText(PayMethodActivity.this, "최종결제금액 보다 알뜰상품권 비용을 많이 입력 했습니다.", Toast.LENGTH_SHORT).show();
						PayMethodActivity.this.printUsed = 0;
						PayMethodActivity.this.printInput.setText("");
					}
				}

				PayMethodActivity.recalculatePrices(PayMethodActivity.this);
			}
		});
		// Same as the print watcher, but negative parses are clamped to 0 and the cap is
		// bookEconomicTotal.
		this.bookInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!PayMethodActivity.this.bookInput.getText().toString().equals(PayMethodActivity.this.bookInput.getText().toString().replaceAll("-", ""))) {
					PayMethodActivity.this.bookInput.setText(PayMethodActivity.this.bookInput.getText().toString().replaceAll("-", ""));
				}

				try {
					PayMethodActivity.this.bookUsed = Integer.parseInt(PayMethodActivity.this.bookInput.getText().toString());
				} catch (Exception e) {
					PayMethodActivity.this.bookUsed = 0;
				}

				if (PayMethodActivity.this.bookUsed < 0) {
					PayMethodActivity.this.bookUsed = 0;
				}

				if (PayMethodActivity.this.productTotal + PayMethodActivity.this.deliveryFee - PayMethodActivity.this.couponDiscount - PayMethodActivity.this.bookUsed - PayMethodActivity.this.calUsed - PayMethodActivity.this.outputUsed - PayMethodActivity.this.printUsed - PayMethodActivity.this.vitaminUsed - PayMethodActivity.this.economicDiscount != 0 && PayMethodActivity.this.selectedPayMethod == 8) {
					PayMethodActivity.this.selectPayMethod(0);
				}

				if (PayMethodActivity.this.bookUsed > PayMethodActivity.this.bookEconomicTotal) {
					if (PayMethodActivity.this.bookUsed == 0) {
						return;
					}

					Toast.makeText(PayMethodActivity.this, String.format("사용가능한 포토북 알뜰상품권 비용(%,d원) 보다 많은 금액을 입력 했습니다.", PayMethodActivity.this.bookEconomicTotal), Toast.LENGTH_SHORT).show();
					PayMethodActivity.this.bookUsed = 0;
					PayMethodActivity.this.bookInput.setText("");
				}

				int usedTotal = PayMethodActivity.this.vitaminUsed + PayMethodActivity.this.couponDiscount + PayMethodActivity.this.printUsed + PayMethodActivity.this.bookUsed + PayMethodActivity.this.calUsed + PayMethodActivity.this.outputUsed + PayMethodActivity.this.economicDiscount;
				if (usedTotal > PayMethodActivity.this.productTotal + PayMethodActivity.this.deliveryFee) {
					boolean removeSuccess = false;
					if (PayMethodActivity.this.vitaminUsed > 0) {
						int excess = usedTotal - PayMethodActivity.this.productTotal - PayMethodActivity.this.deliveryFee;
						if (PayMethodActivity.this.vitaminUsed >= excess) {
							PayMethodActivity.this.vitaminUsed = PayMethodActivity.this.vitaminUsed - excess;
							PayMethodActivity.this.vitaminInput.setText("" + PayMethodActivity.this.vitaminUsed);
							removeSuccess = true;
						}
					}

					if (!removeSuccess) {
						if (PayMethodActivity.this.bookUsed == 0) {
							return;
						}

						Toast.makeText(PayMethodActivity.this, "최종결제금액 보다 알뜰상품권 비용을 많이 입력 했습니다.", Toast.LENGTH_SHORT).show();
						PayMethodActivity.this.bookUsed = 0;
						PayMethodActivity.this.bookInput.setText("");
					}
				}

				PayMethodActivity.recalculatePrices(PayMethodActivity.this);
			}
		});
		// Same pattern with the calendar cap calEconomicMax.
		this.calInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!PayMethodActivity.this.calInput.getText().toString().equals(PayMethodActivity.this.calInput.getText().toString().replaceAll("-", ""))) {
					PayMethodActivity.this.calInput.setText(PayMethodActivity.this.calInput.getText().toString().replaceAll("-", ""));
				}

				try {
					PayMethodActivity.this.calUsed = Integer.parseInt(PayMethodActivity.this.calInput.getText().toString());
				} catch (Exception e) {
					PayMethodActivity.this.calUsed = 0;
				}

				if (PayMethodActivity.this.calUsed < 0) {
					PayMethodActivity.this.calUsed = 0;
				}

				if (PayMethodActivity.this.productTotal + PayMethodActivity.this.deliveryFee - PayMethodActivity.this.couponDiscount - PayMethodActivity.this.bookUsed - PayMethodActivity.this.calUsed - PayMethodActivity.this.outputUsed - PayMethodActivity.this.printUsed - PayMethodActivity.this.vitaminUsed - PayMethodActivity.this.economicDiscount != 0 && PayMethodActivity.this.selectedPayMethod == 8) {
					PayMethodActivity.this.selectPayMethod(0);
				}

				if (PayMethodActivity.this.calUsed > PayMethodActivity.this.calEconomicMax) {
					if (PayMethodActivity.this.calUsed == 0) {
						return;
					}

					Toast.makeText(PayMethodActivity.this, String.format("사용가능한 달력 알뜰상품권 비용(%,d원) 보다 많은 금액을 입력 했습니다.", PayMethodActivity.this.calEconomicMax), Toast.LENGTH_SHORT).show();
					PayMethodActivity.this.calUsed = 0;
					PayMethodActivity.this.calInput.setText("");
				}

				int usedTotal = PayMethodActivity.this.vitaminUsed + PayMethodActivity.this.couponDiscount + PayMethodActivity.this.printUsed + PayMethodActivity.this.bookUsed + PayMethodActivity.this.calUsed + PayMethodActivity.this.outputUsed + PayMethodActivity.this.economicDiscount;
				if (usedTotal > PayMethodActivity.this.productTotal + PayMethodActivity.this.deliveryFee) {
					boolean removeSuccess = false;
					if (PayMethodActivity.this.vitaminUsed > 0) {
						int excess = usedTotal - PayMethodActivity.this.productTotal - PayMethodActivity.this.deliveryFee;
						if (PayMethodActivity.this.vitaminUsed >= excess) {
							PayMethodActivity.this.vitaminUsed = PayMethodActivity.this.vitaminUsed - excess;
							PayMethodActivity.this.vitaminInput.setText("" + PayMethodActivity.this.vitaminUsed);
							removeSuccess = true;
						}
					}

					if (!removeSuccess) {
						if (PayMethodActivity.this.calUsed == 0) {
							return;
						}

						Toast.makeText(PayMethodActivity.this, "최종결제금액 보다 알뜰상품권 비용을 많이 입력 했습니다.", Toast.LENGTH_SHORT).show();
						PayMethodActivity.this.calUsed = 0;
						PayMethodActivity.this.calInput.setText("");
					}
				}

				PayMethodActivity.recalculatePrices(PayMethodActivity.this);
			}
		});
		// Same pattern with the output cap outputEconomicMax.
		this.outputInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!PayMethodActivity.this.outputInput.getText().toString().equals(PayMethodActivity.this.outputInput.getText().toString().replaceAll("-", ""))) {
					PayMethodActivity.this.outputInput.setText(PayMethodActivity.this.outputInput.getText().toString().replaceAll("-", ""));
				}

				try {
					PayMethodActivity.this.outputUsed = Integer.parseInt(PayMethodActivity.this.outputInput.getText().toString());
				} catch (Exception e) {
					PayMethodActivity.this.outputUsed = 0;
				}

				if (PayMethodActivity.this.calUsed < 0) {
					PayMethodActivity.this.calUsed = 0;
				}

				if (PayMethodActivity.this.productTotal + PayMethodActivity.this.deliveryFee - PayMethodActivity.this.couponDiscount - PayMethodActivity.this.bookUsed - PayMethodActivity.this.calUsed - PayMethodActivity.this.outputUsed - PayMethodActivity.this.printUsed - PayMethodActivity.this.vitaminUsed - PayMethodActivity.this.economicDiscount != 0 && PayMethodActivity.this.selectedPayMethod == 8) {
					PayMethodActivity.this.selectPayMethod(0);
				}

				if (PayMethodActivity.this.outputUsed > PayMethodActivity.this.outputEconomicMax) {
					if (PayMethodActivity.this.outputUsed == 0) {
						return;
					}

					Toast.makeText(PayMethodActivity.this, String.format("사용가능한 출력 알뜰상품권 비용(%,d원) 보다 많은 금액을 입력 했습니다.", PayMethodActivity.this.outputEconomicMax), Toast.LENGTH_SHORT).show();
					PayMethodActivity.this.outputUsed = 0;
					PayMethodActivity.this.outputInput.setText("");
				}

				int usedTotal = PayMethodActivity.this.vitaminUsed + PayMethodActivity.this.couponDiscount + PayMethodActivity.this.printUsed + PayMethodActivity.this.bookUsed + PayMethodActivity.this.calUsed + PayMethodActivity.this.outputUsed + PayMethodActivity.this.economicDiscount;
				if (usedTotal > PayMethodActivity.this.productTotal + PayMethodActivity.this.deliveryFee) {
					boolean removeSuccess = false;
					if (PayMethodActivity.this.vitaminUsed > 0) {
						int excess = usedTotal - PayMethodActivity.this.productTotal - PayMethodActivity.this.deliveryFee;
						if (PayMethodActivity.this.vitaminUsed >= excess) {
							PayMethodActivity.this.vitaminUsed = PayMethodActivity.this.vitaminUsed - excess;
							PayMethodActivity.this.vitaminInput.setText("" + PayMethodActivity.this.vitaminUsed);
							removeSuccess = true;
						}
					}

					if (!removeSuccess) {
						if (PayMethodActivity.this.outputUsed == 0) {
							return;
						}

						Toast.makeText(PayMethodActivity.this, "최종결제금액 보다 알뜰상품권 비용을 많이 입력 했습니다.", Toast.LENGTH_SHORT).show();
						PayMethodActivity.this.outputUsed = 0;
						PayMethodActivity.this.outputInput.setText("");
					}
				}

				PayMethodActivity.recalculatePrices(PayMethodActivity.this);
			}
		});
		// Only records the choice; the preference is written when pay is pressed.
		CheckBox saveCheck = (CheckBox) this.findViewById(R.id.chkSavePayMethod);
		saveCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PayMethodActivity.this.savePayMethod = isChecked;
			}
		});
		(new PayMethodActivity.LoadTask()).execute(new Void[0]);
	}

	/**
	 * With autoUpdate true (from onCreate), the section opens only if any balance or coupon amount
	 * is nonzero, and the flag is set to match. With false (from the arrow), it follows the
	 * current flag. In both cases a group row is hidden when its amount is 0, while the points
	 * count is always shown in the open section.
	 */
	public final void updateCouponView(boolean autoUpdate) {
		if (!autoUpdate) {
			if (this.couponExpanded) {
				this.findViewById(R.id.layoutCouponDetail).setVisibility(View.VISIBLE);
				((ImageView) this.findViewById(R.id.imageCouponArrow)).setImageResource(R.drawable.black_up_arrow);
				((TextView) this.findViewById(R.id.txtVitaminCount)).setText(Html.fromHtml("<font color='#FF0000'>" + String.format("%,d ", this.vitaminOwned) + "</font>원"));
				if (this.printCouponAmount == 0) {
					this.findViewById(R.id.layoutPrintEconomic).setVisibility(View.GONE);
				} else {
					this.findViewById(R.id.layoutPrintEconomic).setVisibility(View.VISIBLE);
					((TextView) this.findViewById(R.id.txtPrintEconomicCount)).setText(Html.fromHtml("<font color='#FF0000'>" + String.format("%,d ", this.printCouponAmount) + "</font>원"));
				}

				if (this.bookCouponAmount == 0) {
					this.findViewById(R.id.layoutIxritraEconomic).setVisibility(View.GONE);
				} else {
					this.findViewById(R.id.layoutIxritraEconomic).setVisibility(View.VISIBLE);
					((TextView) this.findViewById(R.id.txtBookEconomicCount)).setText(Html.fromHtml("<font color='#FF0000'>" + String.format("%,d ", this.bookCouponAmount) + "</font>원"));
				}

				if (this.calCouponAmount == 0) {
					this.findViewById(R.id.layoutCalEconomic).setVisibility(View.GONE);
				} else {
					this.findViewById(R.id.layoutCalEconomic).setVisibility(View.VISIBLE);
					((TextView) this.findViewById(R.id.txtCalEconomicCount)).setText(Html.fromHtml("<font color='#FF0000'>" + String.format("%,d ", this.calCouponAmount) + "</font>원"));
				}

				if (this.outputCouponAmount == 0) {
					this.findViewById(R.id.layoutOutputEconomic).setVisibility(View.GONE);
				} else {
					this.findViewById(R.id.layoutOutputEconomic).setVisibility(View.VISIBLE);
					((TextView) this.findViewById(R.id.txtOutputEconomicCount)).setText(Html.fromHtml("<font color='#FF0000'>" + String.format("%,d ", this.outputCouponAmount) + "</font>원"));
				}
			} else {
				this.findViewById(R.id.layoutCouponDetail).setVisibility(View.GONE);
				((ImageView) this.findViewById(R.id.imageCouponArrow)).setImageResource(R.drawable.black_down_arrow);
			}
		} else if (this.vitaminOwned == 0 && this.printCouponAmount == 0 && this.bookCouponAmount == 0 && this.calCouponAmount == 0 && this.outputCouponAmount == 0) {
			this.findViewById(R.id.layoutCouponDetail).setVisibility(View.GONE);
			((ImageView) this.findViewById(R.id.imageCouponArrow)).setImageResource(R.drawable.black_down_arrow);
			this.couponExpanded = false;
		} else {
			this.findViewById(R.id.layoutCouponDetail).setVisibility(View.VISIBLE);
			((ImageView) this.findViewById(R.id.imageCouponArrow)).setImageResource(R.drawable.black_up_arrow);
			this.couponExpanded = true;
			((TextView) this.findViewById(R.id.txtVitaminCount)).setText(Html.fromHtml("<font color='#FF0000'>" + String.format("%,d ", this.vitaminOwned) + "</font>원"));
			if (this.printCouponAmount == 0) {
				this.findViewById(R.id.layoutPrintEconomic).setVisibility(View.GONE);
			} else {
				this.findViewById(R.id.layoutPrintEconomic).setVisibility(View.VISIBLE);
				((TextView) this.findViewById(R.id.txtPrintEconomicCount)).setText(Html.fromHtml("<font color='#FF0000'>" + String.format("%,d ", this.printCouponAmount) + "</font>원"));
			}

			if (this.bookCouponAmount == 0) {
				this.findViewById(R.id.layoutIxritraEconomic).setVisibility(View.GONE);
			} else {
				this.findViewById(R.id.layoutIxritraEconomic).setVisibility(View.VISIBLE);
				((TextView) this.findViewById(R.id.txtBookEconomicCount)).setText(Html.fromHtml("<font color='#FF0000'>" + String.format("%,d ", this.bookCouponAmount) + "</font>원"));
			}

			if (this.calCouponAmount == 0) {
				this.findViewById(R.id.layoutCalEconomic).setVisibility(View.GONE);
			} else {
				this.findViewById(R.id.layoutCalEconomic).setVisibility(View.VISIBLE);
				((TextView) this.findViewById(R.id.txtCalEconomicCount)).setText(Html.fromHtml("<font color='#FF0000'>" + String.format("%,d ", this.calCouponAmount) + "</font>원"));
			}

			if (this.outputCouponAmount == 0) {
				this.findViewById(R.id.layoutOutputEconomic).setVisibility(View.GONE);
			} else {
				this.findViewById(R.id.layoutOutputEconomic).setVisibility(View.VISIBLE);
				((TextView) this.findViewById(R.id.txtOutputEconomicCount)).setText(Html.fromHtml("<font color='#FF0000'>" + String.format("%,d ", this.outputCouponAmount) + "</font>원"));
			}
		}

	}

	/**
	 * Redraws the section from its flag, then re-selects the current method so the highlight and
	 * label are refreshed, and syncs the save box.
	 */
	public final void updatePayMethodView() {
		if (this.payMethodExpanded) {
			((ImageView) this.findViewById(R.id.imagePaymentMethodArrow)).setImageResource(R.drawable.black_up_arrow);
			this.findViewById(R.id.layoutPayMethodDetail).setVisibility(View.VISIBLE);
		} else {
			((ImageView) this.findViewById(R.id.imagePaymentMethodArrow)).setImageResource(R.drawable.black_down_arrow);
			this.findViewById(R.id.layoutPayMethodDetail).setVisibility(View.GONE);
		}

		this.selectPayMethod(this.selectedPayMethod);
		((CheckBox) this.findViewById(R.id.chkSavePayMethod)).setChecked(this.savePayMethod);
	}

	public final void updatePriceView() {
		if (this.priceExpanded) {
			((ImageView) this.findViewById(R.id.imagePriceArrow)).setImageResource(R.drawable.black_up_arrow);
			this.findViewById(R.id.layoutPriceDetail).setVisibility(View.VISIBLE);
		} else {
			((ImageView) this.findViewById(R.id.imagePriceArrow)).setImageResource(R.drawable.black_down_arrow);
			this.findViewById(R.id.layoutPriceDetail).setVisibility(View.GONE);
		}

	}

	/**
	 * Highlights the layout at index and resets all the others. A negative index clears every
	 * highlight but leaves the label unchanged; a non-negative index must be below 9, the length
	 * of payMethodNames.
	 */
	public void selectPayMethod(int index) {
		for (int i = 0; i < layoutIds.length; ++i) {
			if (index == i) {
				((RelativeLayout) this.findViewById(layoutIds[i])).setBackgroundResource(R.drawable.bg_rect_border_gray_sel_9);
			} else {
				((RelativeLayout) this.findViewById(layoutIds[i])).setBackgroundResource(R.drawable.bg_rect_border_gray_9);
			}
		}

		this.selectedPayMethod = index;
		if (index >= 0) {
			((TextView) this.findViewById(R.id.txtSelectedPayMethod)).setText(payMethodNames[this.selectedPayMethod]);
		}

		// Only index 3 shows its extra description block.
		if (index == 3) {
			this.findViewById(R.id.layoutNaverDescription).setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.layoutNaverDescription).setVisibility(View.GONE);
		}

	}

	/**
	 * Request code 1 returns the chosen coupon uids, with 0 for any missing extra, and the caps
	 * are recomputed from them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 1) {
			this.printCouponUid = data.getIntExtra("SelPrintUid", 0);
			this.bookCouponUid = data.getIntExtra("SelBookUid", 0);
			this.calCouponUid = data.getIntExtra("SelCalUid", 0);
			this.outputCouponUid = data.getIntExtra("SelOutputUid", 0);
			this.computeEconomicTotals();
		}

	}

	/**
	 * Sends the order back through CartPaymentActivity's static field, along with the same extras
	 * this screen received.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, CartPaymentActivity.class);
		CartPaymentActivity.savedCart = this.order;
		intent.putExtra("DeliveryInfo", this.deliveryInfo);
		intent.putExtra("OrderMemberInfo", this.orderMember);
		intent.putExtra("Result", this.resultJson);
		this.startActivity(intent);
		this.finish();
		this.overridePendingTransition(0, 0);
	}

	/**
	 * Parcelable form of an economic coupon. The constructor must read fields in the exact order
	 * writeToParcel writes them: uid, bookType, startDate, endDate, remainMoney.
	 */
	public static class EconomicCoupon implements Parcelable {
		public static final Parcelable.Creator<PayMethodActivity.EconomicCoupon> CREATOR = new Parcelable.Creator<PayMethodActivity.EconomicCoupon>() {
			@Override
			public PayMethodActivity.EconomicCoupon[] newArray(int size) {
				return new PayMethodActivity.EconomicCoupon[size];
			}

			@Override
			public PayMethodActivity.EconomicCoupon createFromParcel(Parcel parcel) {
				return new PayMethodActivity.EconomicCoupon(parcel);
			}
		};
		public String bookType;
		public String startDate;
		public String endDate;
		public int uid;
		public int remainMoney;

		public EconomicCoupon(Parcel parcel) {
			this.uid = parcel.readInt();
			this.bookType = parcel.readString();
			this.startDate = parcel.readString();
			this.endDate = parcel.readString();
			this.remainMoney = parcel.readInt();
		}

		public EconomicCoupon() {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeInt(this.uid);
			parcel.writeString(this.bookType);
			parcel.writeString(this.startDate);
			parcel.writeString(this.endDate);
			parcel.writeInt(this.remainMoney);
		}

	}

	/**
	 * Shows a non-cancelable dialog while the price events load, then restores the pay method and
	 * performs the screen's first full repricing on the UI thread.
	 */
	public class LoadTask extends AsyncTask<Void, Void, Void> {
		public ProgressDialog progressDialog;

		public LoadTask() {
		}

		@Override
		public void onPreExecute() {
			this.progressDialog = new ProgressDialog(PayMethodActivity.this);
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			// priceData takes the server's events only when a network is available; otherwise it
			// keeps an empty list.
			if (FileDownloader.isNetworkAvailable(PayMethodActivity.this)) {
				PayMethodActivity.this.priceData = new EventChecker(PayMethodActivity.this);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
			}

			// A stored -1, or no value, means no saved choice.
			SharedPreferences sharedPreferences = PayMethodActivity.this.getSharedPreferences("gsPreferences", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				PayMethodActivity.this.selectedPayMethod = sharedPreferences.getInt("Payment_Method", -1);
			} else {
				PayMethodActivity.this.selectedPayMethod = -1;
			}

			// With no saved choice, layout 0 is preselected and the section stays open. A saved
			// choice opens collapsed, with the save box checked.
			if (PayMethodActivity.this.selectedPayMethod == -1) {
				PayMethodActivity.this.savePayMethod = false;
				PayMethodActivity.this.selectedPayMethod = 0;
				PayMethodActivity.this.payMethodExpanded = true;
			} else {
				PayMethodActivity.this.savePayMethod = true;
				PayMethodActivity.this.payMethodExpanded = false;
			}

			// Repricing happens only after priceData has been replaced, so the first totals
			// include the loaded events.
			PayMethodActivity.this.updatePayMethodView();
			PayMethodActivity.recalculatePrices(PayMethodActivity.this);
			PayMethodActivity.this.updatePriceView();
			// If the saved method is 8, it is kept only when the points plus all coupon caps cover
			// the amount due; otherwise the method falls back to 0. For example, with 12000 due,
			// 5000 in points and caps totalling 10000, the fields are filled: points get 5000 and
			// each coupon field gets its cap, and the watchers then trim any overflow from the
			// points.
			if (PayMethodActivity.this.selectedPayMethod == 8) {
				int payTotal = PayMethodActivity.this.productTotal + PayMethodActivity.this.deliveryFee - (PayMethodActivity.this.couponDiscount + PayMethodActivity.this.economicDiscount);
				int totalUsable = PayMethodActivity.this.printEconomicTotal + PayMethodActivity.this.bookEconomicTotal + PayMethodActivity.this.calEconomicMax + PayMethodActivity.this.outputEconomicMax;
				if (PayMethodActivity.this.vitaminOwned + totalUsable < payTotal) {
					PayMethodActivity.this.selectPayMethod(0);
				} else {
					if (payTotal > 0) {
						PayMethodActivity.this.vitaminInput.setText(payTotal < PayMethodActivity.this.vitaminOwned ? NumberFormatter.format(payTotal, "") : PayMethodActivity.this.vitaminOwned + "");
					}

					PayMethodActivity.this.printInput.setText("" + PayMethodActivity.this.printEconomicTotal);
					PayMethodActivity.this.bookInput.setText("" + PayMethodActivity.this.bookEconomicTotal);
					PayMethodActivity.this.calInput.setText("" + PayMethodActivity.this.calEconomicMax);
					PayMethodActivity.this.outputInput.setText("" + PayMethodActivity.this.outputEconomicMax);
				}
			}

		}
	}

}
