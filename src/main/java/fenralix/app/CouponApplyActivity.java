/*
 * Shows a dialog-style screen where the user picks one coupon for one cart item, reprices the cart
 * with that choice, and hands the choice back to the caller. onCreate reads the coupon list from
 * the intent and the cart from the static allCartItems list, then detaches any coupon already on
 * the chosen item. onResume starts CouponLoadTask, which loads event data off the UI thread and
 * then builds the coupon rows and prices. Every choice goes through selectCoupon, then
 * applyCoupons, then calculatePrices. Along the way, discount and remaining-print fields of the
 * shared CartItem2 objects are rewritten in place. The apply button returns the old and new coupon
 * indexes, while close and back return a cancelled result.
 */
package fenralix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import book.DicaBookData;
import canvas.AnimalBookInfo;
import design.BasketInfo;
import photo.db.UploadSession;
import design.DesignData;
import loader.DicaBookLoader;
import product.ActionItem;
import product.PhotoFrameProduct;
import calendar.CalendarProduct;
import app.book.model.BookData;
import app.book.model.BookData2;
import app.book.model.BookState;
import app.book.model.CartItem2;
import app.book.model.CaseDetail;
import app.book.model.CouponBook;
import app.book.model.CouponEvent;
import app.book.model.EventChecker;
import app.book.model.HeightMapFiles;
import app.book.model.IxriTraLayout;
import app.book.model.PrintSettings;
import app.book.model.TumblerLayout;
import app.cydavan.PhotoFrameLoader;
import app.ixritra.ui.IxriTraProject;
import fenralix.app.CartPaymentActivity.Coupon;
import fenralix.app.dicabook.BookItem;
import fenralix.app.fourcut.FourCutItem;
import fenralix.app.kidsgom.KidsGomItem;
import fenralix.app.mask.MaskInfo;
import fenralix.app.namesticker.NameStickerItem;
import fenralix.app.sticker.StickerItem2;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.ProductCodes;
import app.upload.ProgressDialog;
import app.aluminum.util.AluminumMathHelper;
import app.aluminum.util.ModelNameUtil;
import app.aluminum.util.ProductSelectListener;
import app.aluminum.util.ProductSelection;
import app.aluminum.util.XmlAttributes;

import java.util.ArrayList;

/**
 * Activity that is also the click listener for its own close, tab, cancel and apply buttons,
 * dispatched by view id in onClick.
 */
public class CouponApplyActivity extends PhotoActivity implements
		View.OnClickListener {
	/**
	 * Coupons from the "CouponList" extra. selectedCouponIndex, originalCouponIndex and the row
	 * tags are positions in this list. A coupon's cartItemUid holds the idx of the cart item it is
	 * attached to, and a value above 0 counts as attached.
	 */
	public ArrayList<Coupon> coupons = new ArrayList<Coupon>();
	/**
	 * Must be filled before this activity starts. onCreate points cartItems at this same list, so
	 * every appliedAmount, couponUid and remain change made here is seen by any other code holding
	 * the list.
	 */
	public static ArrayList<CartItem2> allCartItems = new ArrayList<CartItem2>();
	/**
	 * Replaced in onCreate by allCartItems. The list created here only exists until then.
	 */
	public ArrayList<CartItem2> cartItems = new ArrayList<CartItem2>();
	/**
	 * Position in cartItems of the item whose coupon is being chosen, read from "CartNo" with a
	 * default of 0.
	 */
	public int cartIndex;
	public RadioGroup couponRadioGroup;
	/**
	 * Tab buttons. populateCouponList restyles them so the tab in tabIndex shows the underline
	 * drawable and dark text.
	 */
	public Button usableTabButton, allTabButton;
	/**
	 * 0 shows only coupons that fit the edited item, as selectable rows. 1 shows every listable
	 * coupon with its radio hidden and no click handling.
	 */
	public int tabIndex = 0;
	/**
	 * Index of the coupon attached to the edited item when the screen opened, or -1 if none. It is
	 * returned unchanged as "OldCouponNo".
	 */
	public int originalCouponIndex = -1;
	/**
	 * Current choice, where -1 means no coupon. applyCoupons and the delivery event check in
	 * calculatePrices both read it.
	 */
	public int selectedCouponIndex = -1;
	/**
	 * Selectable rows that selectCoupon walks. Each row's tag is a coupon index, or -1 for the
	 * no-coupon row. Only tab 0 fills it.
	 */
	public ArrayList<View> couponViews = new ArrayList<View>();
	/**
	 * Database helper passed to CartItem2.getSize and getCover in calculatePrices. It is also
	 * opened and closed around the print settings lookup for type 5 items.
	 */
	public UploadSession dbHelper;
	/**
	 * Amounts shown in the price summary. calculatePrices resets all four to 0 and rebuilds them
	 * on every call.
	 */
	public int productTotal = 0, discountTotal = 0, deliveryPrice = 0,
			totalPrice = 0;
	/**
	 * Starts as a default EventChecker. CouponLoadTask replaces it with one built from this
	 * context, but only when the network is available, so offline the default object's event lists
	 * are used.
	 */
	public EventChecker eventChecker = new EventChecker();
	// discounts of type 4 coupons, added back for the free delivery threshold
	public int deliveryThresholdDiscount = 0;
	/**
	 * Set by applyCoupons when any applied coupon has deliveryType 1. It makes calculatePrices
	 * charge no delivery fee.
	 */
	public boolean freeDeliveryCoupon = false;
	/**
	 * Set by calculatePrices when a delivery event matches a cart item. It is the only case that
	 * shows txtDeliveryEvent.
	 */
	public boolean freeDeliveryMatched = false;

	/**
	 * Sets up the dialog window, reads the inputs and detaches the current coupon. It does no
	 * pricing; that starts from onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView adds content, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A touch outside the dialog does not close it, so the screen is left only through close,
		// back or apply.
		setFinishOnTouchOutside(false);

		setContentView(R.layout.coupon_apply);

		// A ColorDrawable of 0 is fully transparent, so only the layout's own shapes are drawn
		// around the dialog.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		getWindow().setGravity(Gravity.CENTER);

		// The cast is unchecked. The extra must be present, because the loop below calls size() on
		// it and would throw on null.
		coupons = (ArrayList<Coupon>) getIntent().getSerializableExtra(
				"CouponList");
		// Aliases the shared static list rather than copying it, so edits below affect every
		// holder of allCartItems.
		cartItems = allCartItems;
		cartIndex = getIntent().getIntExtra("CartNo", 0);

		// Looks for the coupon whose uid equals the edited item's couponUid. There is no break, so
		// if two coupons share that uid the later index wins.
		for (int i = 0; i < coupons.size(); i++) {
			if (cartItems.get(cartIndex).couponUid == coupons.get(i).uid) {
				originalCouponIndex = i;
			}
		}

		// Starting with the original coupon selected keeps it highlighted and priced when the list
		// first appears.
		selectedCouponIndex = originalCouponIndex;

		// Detaches the current coupon from both sides. After this, populateCouponList treats it
		// like a free coupon, and applyCoupons applies it only while it is the selected one, so it
		// is never counted twice.
		if (selectedCouponIndex >= 0) {
			cartItems.get(cartIndex).couponUid = 0;
			coupons.get(originalCouponIndex).cartItemUid = 0;
		}

		// Container that populateCouponList clears and refills. The rows manage their checked
		// state themselves through selectCoupon.
		couponRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);

		findViewById(R.id.btnClose).setOnClickListener(this);
		usableTabButton = (Button) findViewById(R.id.btnUsableCoupon);
		usableTabButton.setOnClickListener(this);
		allTabButton = (Button) findViewById(R.id.btnAllCoupon);
		allTabButton.setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnCouponApply).setOnClickListener(this);

		// Created once here and kept for the activity's lifetime. Callers open and close it around
		// each query.
		dbHelper = new UploadSession(this);
	}

	/**
	 * Reloads event data each time the screen comes to the front. Because populateCouponList
	 * reselects selectedCouponIndex, the user's current choice survives the reload.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// A new task is needed each time, since an AsyncTask instance can be executed only once.
		new CouponLoadTask().execute();
	}

	/**
	 * Recomputes the four totals from cartItems and the event data, then writes them into the
	 * summary text views. It touches views, so it must run on the UI thread. It depends on the
	 * appliedAmount and remainXxx values that applyCoupons sets, which is why applyCoupons always
	 * calls it last.
	 */
	public final void calculatePrices() {
		// Refills every product event's quota to its limit. Otherwise each recalculation would
		// keep using up what earlier passes had already consumed.
		for (int i = 0; i < eventChecker.events.productEvents.size(); i++) {
			eventChecker.events.productEvents.get(i).remainCount = eventChecker.events.productEvents
					.get(i).limitCount;
		}

		// Cleared so a match from an earlier pass cannot carry over into this one.
		freeDeliveryMatched = false;

		productTotal = 0;
		discountTotal = 0;
		deliveryPrice = 0;
		totalPrice = 0;

		// Visits items in list order. An event quota is shared and used up across items, so
		// earlier items get free prints first.
		for (CartItem2 cartItem : cartItems) {
			// Non-zero types are priced as quantity times price. Type 0 items add price alone and
			// are the only ones that receive the free-print events below.
			if (cartItem.type != 0) {
				productTotal += cartItem.quantity * cartItem.price;
			} else {
				productTotal += cartItem.price;
				// 기본무료이벤트
				int freeCountTotal = 0;
				// Each product event names one print size. For each event, the block for that size
				// runs: it takes the smaller of the event's remaining quota and the item's
				// remaining prints of that size, then lowers the quota by that amount.
				for (int j = 0; j < eventChecker.events.productEvents.size(); j++) {
					// Example: remainCount 5 with remain3x4 3 leaves a quota of 2 and uses 3
					// prints. remainCount 2 with remain3x4 3 uses 2 and sets the quota to 0. When
					// both are equal, the else branch gives the same result.
					if (eventChecker.events.productEvents.get(j).size.equals("3x4")
							&& eventChecker.events.productEvents.get(j).remainCount != 0) {
						int usedFreePrintCount = 0;
						if (eventChecker.events.productEvents.get(j).remainCount > cartItem.remain3x4) {
							eventChecker.events.productEvents.get(j).remainCount -= cartItem.remain3x4;

							usedFreePrintCount = cartItem.remain3x4;
						} else {
							usedFreePrintCount = eventChecker.events.productEvents.get(j).remainCount;

							eventChecker.events.productEvents.get(j).remainCount = 0;
						}

						// The used count, the size's unit price (index 0 for 3x4) and the event's
						// discountPrice go to XmlAttributes.accumulate. Its return value replaces
						// freeCountTotal for this item.
						freeCountTotal = XmlAttributes.accumulate(
								ImageUtils.getPrintUnitPrice(this, 0),
								eventChecker.events.productEvents.get(j).discountPrice, usedFreePrintCount,
								freeCountTotal);
					}
					// Same step for 3x5 prints, with unit price index 1. The remain3x5 value was
					// already reduced by any per-print coupon in applyCoupons.
					if (eventChecker.events.productEvents.get(j).size.equals("3x5")
							&& eventChecker.events.productEvents.get(j).remainCount != 0) {
						int usedFreePrintCount = 0;
						if (eventChecker.events.productEvents.get(j).remainCount > cartItem.remain3x5) {
							eventChecker.events.productEvents.get(j).remainCount -= cartItem.remain3x5;

							usedFreePrintCount = cartItem.remain3x5;
						} else {
							usedFreePrintCount = eventChecker.events.productEvents.get(j).remainCount;

							eventChecker.events.productEvents.get(j).remainCount = 0;
						}

						freeCountTotal = XmlAttributes.accumulate(
								ImageUtils.getPrintUnitPrice(this, 1),
								eventChecker.events.productEvents.get(j).discountPrice, usedFreePrintCount,
								freeCountTotal);
					}
					// D4 prints use unit price index 2. Here D4 sits between 3x5 and 4x6 in the
					// index order, which applyCoupons follows too.
					if (eventChecker.events.productEvents.get(j).size.equals("D4")
							&& eventChecker.events.productEvents.get(j).remainCount != 0) {
						int usedFreePrintCount = 0;
						if (eventChecker.events.productEvents.get(j).remainCount > cartItem.remainD4) {
							eventChecker.events.productEvents.get(j).remainCount -= cartItem.remainD4;

							usedFreePrintCount = cartItem.remainD4;
						} else {
							usedFreePrintCount = eventChecker.events.productEvents.get(j).remainCount;

							eventChecker.events.productEvents.get(j).remainCount = 0;
						}

						freeCountTotal = XmlAttributes.accumulate(
								ImageUtils.getPrintUnitPrice(this, 2),
								eventChecker.events.productEvents.get(j).discountPrice, usedFreePrintCount,
								freeCountTotal);
					}
					// 4x6 prints use unit price index 3. Example: quota 10 and remain4x6 4 leaves
					// a quota of 6 for later items in the cart.
					if (eventChecker.events.productEvents.get(j).size.equals("4x6")
							&& eventChecker.events.productEvents.get(j).remainCount != 0) {
						int usedFreePrintCount = 0;
						if (eventChecker.events.productEvents.get(j).remainCount > cartItem.remain4x6) {
							eventChecker.events.productEvents.get(j).remainCount -= cartItem.remain4x6;

							usedFreePrintCount = cartItem.remain4x6;
						} else {
							usedFreePrintCount = eventChecker.events.productEvents.get(j).remainCount;

							eventChecker.events.productEvents.get(j).remainCount = 0;
						}

						freeCountTotal = XmlAttributes.accumulate(
								ImageUtils.getPrintUnitPrice(this, 3),
								eventChecker.events.productEvents.get(j).discountPrice, usedFreePrintCount,
								freeCountTotal);
					}
					// 5x7 prints use unit price index 4.
					if (eventChecker.events.productEvents.get(j).size.equals("5x7")
							&& eventChecker.events.productEvents.get(j).remainCount != 0) {
						int usedFreePrintCount = 0;
						if (eventChecker.events.productEvents.get(j).remainCount > cartItem.remain5x7) {
							eventChecker.events.productEvents.get(j).remainCount -= cartItem.remain5x7;

							usedFreePrintCount = cartItem.remain5x7;
						} else {
							usedFreePrintCount = eventChecker.events.productEvents.get(j).remainCount;

							eventChecker.events.productEvents.get(j).remainCount = 0;
						}

						freeCountTotal = XmlAttributes.accumulate(
								ImageUtils.getPrintUnitPrice(this, 4),
								eventChecker.events.productEvents.get(j).discountPrice, usedFreePrintCount,
								freeCountTotal);
					}
					// 6x8 prints use unit price index 5.
					if (eventChecker.events.productEvents.get(j).size.equals("6x8")
							&& eventChecker.events.productEvents.get(j).remainCount != 0) {
						int usedFreePrintCount = 0;
						if (eventChecker.events.productEvents.get(j).remainCount > cartItem.remain6x8) {
							eventChecker.events.productEvents.get(j).remainCount -= cartItem.remain6x8;

							usedFreePrintCount = cartItem.remain6x8;
						} else {
							usedFreePrintCount = eventChecker.events.productEvents.get(j).remainCount;

							eventChecker.events.productEvents.get(j).remainCount = 0;
						}

						freeCountTotal = XmlAttributes.accumulate(
								ImageUtils.getPrintUnitPrice(this, 5),
								eventChecker.events.productEvents.get(j).discountPrice, usedFreePrintCount,
								freeCountTotal);
					}
					// 8x10 prints use unit price index 6.
					if (eventChecker.events.productEvents.get(j).size.equals("8x10")
							&& eventChecker.events.productEvents.get(j).remainCount != 0) {
						int usedFreePrintCount = 0;
						if (eventChecker.events.productEvents.get(j).remainCount > cartItem.remain8x10) {
							eventChecker.events.productEvents.get(j).remainCount -= cartItem.remain8x10;

							usedFreePrintCount = cartItem.remain8x10;
						} else {
							usedFreePrintCount = eventChecker.events.productEvents.get(j).remainCount;

							eventChecker.events.productEvents.get(j).remainCount = 0;
						}

						freeCountTotal = XmlAttributes
								.accumulate(ImageUtils.getPrintUnitPrice(this, 6),
										eventChecker.events.productEvents.get(j).discountPrice, usedFreePrintCount,
										freeCountTotal);
					}
					// A4 uses unit price index 10, while 10x14, 11x14 and 12x17 use 7, 8 and 9.
					// The same size-to-index mapping appears in applyCoupons and must stay in step
					// with it.
					if (eventChecker.events.productEvents.get(j).size.equals("A4")
							&& eventChecker.events.productEvents.get(j).remainCount != 0) {
						int usedFreePrintCount = 0;
						if (eventChecker.events.productEvents.get(j).remainCount > cartItem.remainA4) {
							eventChecker.events.productEvents.get(j).remainCount -= cartItem.remainA4;

							usedFreePrintCount = cartItem.remainA4;
						} else {
							usedFreePrintCount = eventChecker.events.productEvents.get(j).remainCount;

							eventChecker.events.productEvents.get(j).remainCount = 0;
						}

						freeCountTotal = XmlAttributes.accumulate(
								ImageUtils.getPrintUnitPrice(this, 10),
								eventChecker.events.productEvents.get(j).discountPrice, usedFreePrintCount,
								freeCountTotal);
					}

					// 10x14 prints use unit price index 7.
					if (eventChecker.events.productEvents.get(j).size.equals("10x14")
							&& eventChecker.events.productEvents.get(j).remainCount != 0) {
						int usedFreePrintCount = 0;
						if (eventChecker.events.productEvents.get(j).remainCount > cartItem.remain10x14) {
							eventChecker.events.productEvents.get(j).remainCount -= cartItem.remain10x14;

							usedFreePrintCount = cartItem.remain10x14;
						} else {
							usedFreePrintCount = eventChecker.events.productEvents.get(j).remainCount;

							eventChecker.events.productEvents.get(j).remainCount = 0;
						}

						freeCountTotal = XmlAttributes.accumulate(
								ImageUtils.getPrintUnitPrice(this, 7),
								eventChecker.events.productEvents.get(j).discountPrice, usedFreePrintCount,
								freeCountTotal);
					}
					// 11x14 prints use unit price index 8.
					if (eventChecker.events.productEvents.get(j).size.equals("11x14")
							&& eventChecker.events.productEvents.get(j).remainCount != 0) {
						int usedFreePrintCount = 0;
						if (eventChecker.events.productEvents.get(j).remainCount > cartItem.remain11x14) {
							eventChecker.events.productEvents.get(j).remainCount -= cartItem.remain11x14;

							usedFreePrintCount = cartItem.remain11x14;
						} else {
							usedFreePrintCount = eventChecker.events.productEvents.get(j).remainCount;

							eventChecker.events.productEvents.get(j).remainCount = 0;
						}

						freeCountTotal = XmlAttributes.accumulate(
								ImageUtils.getPrintUnitPrice(this, 8),
								eventChecker.events.productEvents.get(j).discountPrice, usedFreePrintCount,
								freeCountTotal);
					}
					// 12x17 prints use unit price index 9.
					if (eventChecker.events.productEvents.get(j).size.equals("12x17")
							&& eventChecker.events.productEvents.get(j).remainCount != 0) {
						int usedFreePrintCount = 0;
						if (eventChecker.events.productEvents.get(j).remainCount > cartItem.remain12x17) {
							eventChecker.events.productEvents.get(j).remainCount -= cartItem.remain12x17;

							usedFreePrintCount = cartItem.remain12x17;
						} else {
							usedFreePrintCount = eventChecker.events.productEvents.get(j).remainCount;

							eventChecker.events.productEvents.get(j).remainCount = 0;
						}

						freeCountTotal = XmlAttributes.accumulate(
								ImageUtils.getPrintUnitPrice(this, 9),
								eventChecker.events.productEvents.get(j).discountPrice, usedFreePrintCount,
								freeCountTotal);
					}

				}
				// The event discount is added once per type 0 item, after every event has been
				// checked against it.
				discountTotal += freeCountTotal;

			}
			// Coupon discount worked out by applyCoupons. It is added for every item type, and it
			// is 0 for items with no coupon.
			discountTotal += cartItem.appliedAmount;

			// Once any item matches a delivery event, the event search is skipped for the
			// remaining items.
			if ((freeDeliveryMatched == false)) {

				for (int j = 0; j < eventChecker.events.deliveryEvents.size(); j++) {
					CouponEvent eventItem = eventChecker.events.deliveryEvents.get(j);

					// An event matches an item only when all four tests pass: book type, size,
					// cover and the coupon-use rule. checkCount counts the passes, and check stops
					// the later tests after a book type mismatch.
					boolean check = true;
					int checkCount = 0;

					if (!eventItem.bookType.isEmpty()) {
						// A bookType containing "^" is a list. For example, "A^B" accepts an item
						// whose getBookType returns "B".
						if (eventItem.bookType.contains("^")) {
							boolean inner = false;

							String[] value = eventItem.bookType.split("\\^");
							for (String strValue : value) {
								if (strValue.equals(cartItem.getBookType(this))) {
									inner = true;
									break;
								}
							}

							if (!inner) {
								check = false;
							} else {
								checkCount++;
							}
						} else {
							if (eventItem.bookType.equals(cartItem.getBookType(this))) {
								checkCount++;
							} else {
								check = false;
							}
						}
					} else {
						// An empty bookType accepts any item and still counts as a pass.
						checkCount++;
					}

					if (check) {
						// An empty event size or cover accepts any value. Otherwise the item's
						// value from the database helper must be equal to it.
						if (eventItem.size.isEmpty()
								|| eventItem.size.equals(cartItem
										.getSize(dbHelper, this))) {
							checkCount++;

							if (eventItem.cover.isEmpty()
									|| eventItem.cover
											.equals(cartItem.getCover(dbHelper))) {
								checkCount++;

								// A couponUse other than 0 lets the event apply whatever coupons
								// are on the item. Otherwise the edited item must have no coupon
								// selected, and any other item must have couponUid 0. The edited
								// item is tested through selectedCouponIndex because its couponUid
								// reflects the selection being priced.
								if (eventItem.couponUse != 0) {
									checkCount++;
								} else if (cartItem.idx == cartItems.get(cartIndex).idx) {
									if (selectedCouponIndex == -1) {
										checkCount++;
									}
								} else if (cartItem.couponUid == 0) {
									checkCount++;
								}
							}
						}
					}

					// Four passes means every test held, so delivery is free by event and no
					// further events are checked for this item.
					if (checkCount == 4) {
						freeDeliveryMatched = true;
						break;
					}
				}
			}
		}

		// Example: productTotal 32000 and discountTotal 5000 give 27000 before any delivery fee.
		totalPrice = productTotal - discountTotal;

		// Delivery costs nothing in four cases: a free-delivery coupon, the total plus type 4
		// coupon discounts reaching 30000, an empty product total, or a matched event. Example:
		// total 27000 with 4000 from a type 4 coupon gives 31000, so delivery is free. Without
		// that coupon, 27000 stays below 30000 and 3000 is added.
		if (freeDeliveryCoupon == true || deliveryThresholdDiscount + totalPrice >= 30000
				|| productTotal == 0 || freeDeliveryMatched == true) {
			// The highlighted color and the event label appear only when the event alone made
			// delivery free. A free-delivery coupon, or reaching the threshold, uses the plain
			// color and hides the label.
			if (freeDeliveryCoupon == false && freeDeliveryMatched == true) {
				((TextView) findViewById(R.id.txtDeliveryPrice))
						.setText("무료");
				((TextView) findViewById(R.id.txtDeliveryPrice))
						.setTextColor(Color.parseColor("#FFf04124"));
				findViewById(R.id.txtDeliveryEvent).setVisibility(
						View.VISIBLE);
			} else {
				((TextView) findViewById(R.id.txtDeliveryPrice))
						.setText("무료");
				((TextView) findViewById(R.id.txtDeliveryPrice))
						.setTextColor(Color.parseColor("#FF2b2b2b"));
				findViewById(R.id.txtDeliveryEvent).setVisibility(View.GONE);
			}

			// Setting this explicitly keeps deliveryPrice at 0 after the reset above, whichever
			// free case applied.
			deliveryPrice = 0;
		} else {
			// The fee is added to totalPrice so the displayed total includes it. Example: 27000
			// becomes 30000.
			totalPrice += 3000;

			// The %,d pattern below adds the grouping separators of the default locale, so 3000 is
			// shown with a thousands separator.
			deliveryPrice = 3000;

			((TextView) findViewById(R.id.txtDeliveryPrice)).setText(String
					.format("%,d원", deliveryPrice));
			((TextView) findViewById(R.id.txtDeliveryPrice))
					.setTextColor(Color.parseColor("#FF2b2b2b"));
			findViewById(R.id.txtDeliveryEvent).setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.txtProductPrice)).setText(String.format(
				"%,d원", productTotal));
		((TextView) findViewById(R.id.txtDiscountPrice)).setText(String.format(
				"%,d원", discountTotal));

		((TextView) findViewById(R.id.txtTotalPrice)).setText(String.format(
				"%,d원", totalPrice));
	}

	/**
	 * Rebuilds the coupon rows for the current tab. In tab 0 only coupons that fit the edited item
	 * become selectable rows, followed by a no-coupon row tagged -1. In tab 1 every listable
	 * coupon is shown read-only. It ends with selectCoupon, so the highlight and every price are
	 * recomputed after each rebuild.
	 */
	public void populateCouponList() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Both the rows and their references are cleared, because each tab switch calls this
		// method again.
		couponRadioGroup.removeAllViews();
		couponViews.clear();

		// i is kept as the coupon's index in coupons, since row tags and the returned CouponNo
		// must point into that list.
		for (int i = 0; i < coupons.size(); i++) {
			Coupon coupon = coupons.get(i);

			// Hides coupons attached to other cart items. A coupon attached to the edited item
			// stays, although onCreate already set its cartItemUid to 0.
			if (coupon.cartItemUid > 0
					&& cartItems.get(cartIndex).couponUid != coupons
							.get(i).uid) {
				continue;
			}

			// Inflated without a parent, because the row is added to couponRadioGroup explicitly
			// further down.
			final View couponView = inflater.inflate(
					R.layout.coupon_apply_item, null);
			((TextView) couponView.findViewById(R.id.txtCouponName))
					.setText(coupon.name);
			((TextView) couponView.findViewById(R.id.txtCouponExt))
					.setText("~"
							+ coupon.endDate.replaceAll("-",
									"."));

			((TextView) couponView.findViewById(R.id.txtCouponPrice))
					.setText(String
							.format("%,d원", coupon.price));

			// The coupon size string holds "_"-separated fields: product codes joined by "^", then
			// size, type and typeValue. Example: "G_4x6_P_10" gives codes {"G"}, size "4x6", type
			// "P" and typeValue "10". Trailing empty fields are dropped by split, so missing
			// fields become "".
			String[] couponValues = coupon.size.split("_");

			String[] tempValues;
			// split drops trailing empty strings, so a value made only of underscores yields an
			// empty array. That case takes the else branch and leaves no product codes.
			if (couponValues.length >= 1) {
				tempValues = couponValues[0].split("\\^");
			} else {
				tempValues = new String[] {};
			}

			String size = "";
			if (couponValues.length >= 2) {
				size = couponValues[1];
			}

			String type = "";
			if (couponValues.length >= 3) {
				type = couponValues[2];
			}

			String typeValue = "";
			if (couponValues.length >= 4) {
				typeValue = couponValues[3];
			}

			// Every item type branch below resets this to false and sets it back to true only on a
			// match.
			boolean matched = true;

			// Type 0 items need a "G" code. Types "p" and "P" test every size named in the size
			// field with contains, so a coupon can list several sizes. "ALL" matches whatever
			// prints are present.
			if (cartItems.get(cartIndex).type == 0) {
				matched = false;

				for (String s : tempValues) {
					if (s.equals("G")) {
						if (type.equals("p") || type.equals("P")) {
							// Any single listed size with at least one print is enough. For
							// example, size "3x4^4x6" with only 4x6 prints matches at the 4x6
							// test.
							if (size.contains("3x4")) {
								if (cartItems.get(cartIndex).count3x4 > 0) {
									matched = true;
									break;
								}
							}

							if (size.contains("3x5")) {
								if (cartItems.get(cartIndex).count3x5 > 0) {
									matched = true;
									break;
								}
							}

							if (size.contains("4x6")) {
								if (cartItems.get(cartIndex).count4x6 > 0) {
									matched = true;
									break;
								}
							}

							if (size.contains("D4")) {
								if (cartItems.get(cartIndex).countD4 > 0) {
									matched = true;
									break;
								}
							}

							if (size.contains("5x7")) {
								if (cartItems.get(cartIndex).count5x7 > 0) {
									matched = true;
									break;
								}
							}

							if (size.contains("6x8")) {
								if (cartItems.get(cartIndex).count6x8 > 0) {
									matched = true;
									break;
								}
							}

							if (size.contains("8x10")) {
								if (cartItems.get(cartIndex).count8x10 > 0) {
									matched = true;
									break;
								}
							}

							if (size.contains("10x14")) {
								if (cartItems.get(cartIndex).count10x14 > 0) {
									matched = true;
									break;
								}
							}

							if (size.contains("11x14")) {
								if (cartItems.get(cartIndex).count11x14 > 0) {
									matched = true;
									break;
								}
							}

							if (size.contains("12x17")) {
								if (cartItems.get(cartIndex).count12x17 > 0) {
									matched = true;
									break;
								}
							}

							// "ALL" matches even when every print count is 0, unlike the per-size
							// tests above.
							if (size.equals("ALL")) {
								matched = true;
								break;
							}
						} else {
							// For other types the size must equal exactly one print size, or be
							// empty. An empty size matches any type 0 item, whatever its counts.
							if (size.equals("")) {
								matched = true;
								break;
							}

							if (size.equals("3x4")) {
								if (cartItems.get(cartIndex).count3x4 > 0) {
									matched = true;
									break;
								}
							}

							if (size.equals("3x5")) {
								if (cartItems.get(cartIndex).count3x5 > 0) {
									matched = true;
									break;
								}
							}

							if (size.equals("4x6")) {
								if (cartItems.get(cartIndex).count4x6 > 0) {
									matched = true;
									break;
								}
							}

							if (size.equals("D4")) {
								if (cartItems.get(cartIndex).countD4 > 0) {
									matched = true;
									break;
								}
							}

							if (size.equals("5x7")) {
								if (cartItems.get(cartIndex).count5x7 > 0) {
									matched = true;
									break;
								}
							}

							if (size.equals("6x8")) {
								if (cartItems.get(cartIndex).count6x8 > 0) {
									matched = true;
									break;
								}
							}

							if (size.equals("8x10")) {
								if (cartItems.get(cartIndex).count8x10 > 0) {
									matched = true;
									break;
								}
							}

							if (size.equals("10x14")) {
								if (cartItems.get(cartIndex).count10x14 > 0) {
									matched = true;
									break;
								}
							}

							if (size.equals("11x14")) {
								if (cartItems.get(cartIndex).count11x14 > 0) {
									matched = true;
									break;
								}
							}

							if (size.equals("12x17")) {
								if (cartItems.get(cartIndex).count12x17 > 0) {
									matched = true;
									break;
								}
							}
						}
					}
				}
			} else if (cartItems.get(cartIndex).type == 5) {
				// Type 5 items are matched against their PrintSettings row, which is read through
				// dbHelper, opened only for this lookup.
				dbHelper.open();
				PrintSettings printSettings = dbHelper
						.getPrintSettings(cartItems.get(cartIndex).idx);
				dbHelper.close();

				// coupons for unknown print settings are not listed at all
				if (printSettings.startPage == -1) {
					continue;
				}

				// startPage selects a product family and endPage a size within it. The coupon size
				// must equal that pair's code, or be empty. Example: startPage 2 and endPage 1
				// accept size "P4x4" or "".
				matched = false;

				for (String s : tempValues) {
					// contains rather than equals, so a code token holding "G" anywhere qualifies
					// for type 5 items.
					if (s.contains("G")) {
						if (printSettings.startPage == 0) {
							if (size.equals("")
									|| size.equals(printSettings.frameStyle.getBookSize())) {
								matched = true;
								break;
							}
						} else if (printSettings.startPage == 1) {
							if (size.equals("") || size.equals("E5x3.5")) {
								matched = true;
								break;
							}
						} else if (printSettings.startPage == 2) {
							// Each pair is (code or empty) and a matching endPage. An endPage
							// outside the listed values matches no size, not even an empty one.
							if (((size.equals("P4x3.5") || size.equals("")) && printSettings.endPage == 0)
									|| ((size.equals("P4x4") || size
											.equals("")) && printSettings.endPage == 1)
									|| ((size.equals("P5.3x4") || size
											.equals("")) && printSettings.endPage == 2)) {
								matched = true;
								break;
							}
						} else if (printSettings.startPage == 3) {
							if (((size.equals("S4x4") || size.equals("")) && printSettings.endPage == 0)
									|| ((size.equals("S5x5") || size
											.equals("")) && printSettings.endPage == 1)
									|| ((size.equals("S6x6") || size
											.equals("")) && printSettings.endPage == 2)
									|| ((size.equals("S11x11") || size
											.equals("")) && printSettings.endPage == 3)
									|| ((size.equals("S12x12") || size
											.equals("")) && printSettings.endPage == 4)) {
								matched = true;
								break;
							}
						} else if (printSettings.startPage == 4) {
							if (((size.equals("T4x6") || size.equals("")) && printSettings.endPage == 0)
									|| ((size.equals("T5x7") || size
											.equals("")) && printSettings.endPage == 1)
									|| ((size.equals("T8x10") || size
											.equals("")) && printSettings.endPage == 2)) {
								matched = true;
								break;
							}
						}
					}
				}
			} else {
				// Type 1 items never match, so the usable tab shows only the no-coupon row for
				// them.
				if (cartItems.get(cartIndex).type == 1) {
					matched = false;
				} else if (cartItems.get(cartIndex).type == 12) {
					// Type 12 items need an "H" code. An empty size matches. Otherwise the size
					// must equal the project's size code, and then an empty type, the cover code,
					// or an option listed in type decides the match.
					UploadSession database = ModelNameUtil.openDatabase(this);
					IxriTraProject project = database
							.getIxriTra(cartItems.get(cartIndex).productIdx);
					database.close();

					matched = false;

					for (String text : tempValues) {
						if (text.equals("H")) {
							if (size.equals("")) {
								matched = true;
								break;
							}

							if (size.equals(ImageUtils.getProjectSizeCode(project.productCode))) {
								if (type.equals("")) {
									matched = true;
									break;
								}

								// When type equals the cover code, the loop stops here. It matches
								// unless the project's option code is "LF", and in that case no
								// later token is checked.
								if (type.equals(ImageUtils.getProjectCoverCode(project.productCode))) {
									if (!ImageUtils.getProjectOptionCode(project.productCode,
											project.option).equals("LF")) {
										matched = true;
									}
									break;
								}

								// option list is compared from its second entry on
								String[] options = type.split("\\^");
								// Example: type "X^AB^CD" compares the option code with "AB" and
								// "CD" only. The break leaves just this inner loop.
								for (int k = 1; k < options.length; k++) {
									if (ImageUtils.getProjectOptionCode(project.productCode,
											project.option).equals(options[k])) {
										matched = true;
										break;
									}
								}
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 8) {
					// Type 8 items match on an "HS" code alone. Size and type are not compared.
					UploadSession database = ModelNameUtil.openDatabase(this);
					database.getMivaVex(cartItems.get(cartIndex).productIdx);
					database.close();

					matched = false;
					for (String ogbookText : tempValues) {
						if (ogbookText.equals("HS")) {
							matched = true;
							break;
						}
					}
				} else if (cartItems.get(cartIndex).type == 9) {
					// Type 9 items match when a code equals the item code, and the size is empty
					// or equal to the calendar code for the product.
					UploadSession database = ModelNameUtil.openDatabase(this);
					CalendarProduct itemDetail = database
							.getCalendar(cartItems.get(cartIndex).productIdx);
					database.close();

					String title = "";

					String[] titleVal = itemDetail.title.split("/n");
					for (int k = 0; k < titleVal.length; k++) {
						title += titleVal[k];
					}

					if (itemDetail.title.length() > 8) {
						title = itemDetail.title.substring(0, 8);
					}

					// The item code is "DD" for product code 33 and "CC" otherwise, except for
					// calendar type "S8", which uses the item's specialCode instead.
					String itemCode = itemDetail.productCode == 33 ? "DD" : "CC";
					String modelCode = itemDetail.calendarType;
					if (modelCode != null && modelCode.equals("S8")) {
						itemCode = itemDetail.specialCode;

					}

					matched = false;

					for (String text : tempValues) {
						if (text.equals(itemCode)
								&& (size.equals("") || size.equals(ImageUtils
										.getCalendarCode(itemDetail.productCode)))) {
							matched = true;
							break;
						}
					}
				} else if (cartItems.get(cartIndex).type == 4) {
					// Type 4 items match on a "DD" code alone.
					UploadSession database = ModelNameUtil.openDatabase(this);
					database.getDeskCalendar(cartItems.get(cartIndex).productIdx);
					database.close();

					matched = false;

					for (String text : tempValues) {
						if (text.equals("DD")) {
							matched = true;
							break;
						}
					}
				} else if (cartItems.get(cartIndex).type == 10) {
					// Type 10 items match when a code equals the album code worked out below,
					// together with the size rule in the condition.
					UploadSession database = ModelNameUtil.openDatabase(this);
					DicaBookData album = database
							.getDicaBook(cartItems.get(cartIndex).productIdx);
					database.close();

					String title = "";

					String[] titleVal = album.title.split("/n");
					for (int k = 0; k < titleVal.length; k++) {
						title += titleVal[k];
					}

					if (title.length() > 8) {
						title = album.title.substring(0, 8);
					}

					// Cover type 1 gives "HA" and any other gives "HB". The two product checks
					// override that, and "SS" wins when both apply.
					String albumCode = album.coverType == 1 ? "HA" : "HB";
					if (ImageUtils.isHcKind(album.productCode)) {
						albumCode = "HC";
					}
					if (ImageUtils.isSsKind(album.productCode)) {
						albumCode = "SS";
					}

					matched = false;

					for (String text : tempValues) {
						// Since && binds tighter than ||, an empty size matches whatever the type.
						// A given size must equal the album size code, and then the type must be
						// empty or equal the cover code.
						if (text.equals(albumCode)
								&& (size.equals("")
										|| size.equals(ImageUtils.getAlbumSizeCode(album.productCode))
										&& (type.equals("") || type.equals(ImageUtils
												.getCoverCode(album.productCode))))) {
							matched = true;
							break;
						}
					}
				} else if (cartItems.get(cartIndex).type == 18) {
					// Type 18 items read an ActionItem. Product type 22 uses the "G" rules below,
					// and every other product type uses "NA".
					UploadSession database = ModelNameUtil.openDatabase(this);
					ActionItem goods = database
							.getOutput(cartItems.get(cartIndex).productIdx);
					database.close();

					matched = false;

					// The sizeCode test is case-insensitive, and contains allows the coupon size
					// to list several codes.
					if (goods.productType == 22) {
						for (String text : tempValues) {
							if (text.equals("G")
									&& (size.equals("")
											|| size.contains(goods.sizeCode)
											|| size.toUpperCase().contains(
													goods.sizeCode.toUpperCase()))) {
								matched = true;
								break;
							}
						}
					} else {
						for (String text : tempValues) {
							if (text.equals("NA")
									&& (size.equals("") || size.equals(ProductCodes
											.actionType(goods.productType)))) {
								matched = true;
								break;
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 32) {
					// Uses the first book returned by DicaBookLoader.loadBooks. That list must not
					// be empty, or get(0) throws.
					BookItem book = (BookItem) DicaBookLoader.loadBooks(this,
							false).get(0);

					matched = false;

					for (String text : tempValues) {
						if ((text.equals("CE") || text.equals("CD^CE") || text
								.equals("CE^CD"))
								&& (size.equals("") || size.equals(book.sizeCode))) {
							matched = true;
							break;
						}
					}
				} else if (cartItems.get(cartIndex).type == 21) {
					// Type 21 items pick the accepted code token from the sticker's productType,
					// and then need an empty size or an equal size code.
					UploadSession database = ModelNameUtil.openDatabase(this);
					StickerItem2 sticker = database
							.getSticker(cartItems.get(cartIndex).productIdx);
					database.close();

					matched = false;

					for (String s : tempValues) {
						// Product type 5 takes "NQ", 8 takes "NS", 9 to 11 take "TB", 12 takes
						// "TD", 7 takes "NM", 13 takes "NJ", and any other type takes "NR".
						if (sticker.productType == 5) {
							if (s.equals("NQ") || s.equals("NP^NQ")
									|| s.equals("NQ^NP")) {
								if (size.equals("")
										|| size.equals(ProductCodes
												.stickerType(sticker.productType))) {
									matched = true;
									break;
								}
							}
						} else if (sticker.productType == 8) {
							if (s.equals("NS") || s.equals("NS^NO")
									|| s.equals("NO^NS")
									|| tempValues.equals("NS_5x8")
									|| tempValues.equals("NS_5x8_S")) {
								if (size.equals("")
										|| size.equals(ProductCodes
												.stickerType(sticker.productType))) {
									matched = true;
									break;
								}
							}
						} else if (sticker.productType == 9 || sticker.productType == 10
								|| sticker.productType == 11) {
							if (s.equals("TB") || s.equals("TB^TA")
									|| s.equals("TA^TB")) {
								if (size.equals("")
										|| size.equals(ProductCodes
												.stickerType(sticker.productType))) {
									matched = true;
									break;
								}
							}
						} else if (sticker.productType == 12) {
							if (s.equals("TD") || s.equals("TD^TC")
									|| s.equals("TC^TD")) {
								if (size.equals("")
										|| size.equals(ProductCodes
												.stickerType(sticker.productType))) {
									matched = true;
									break;
								}
							}
						} else if (sticker.productType == 7) {
							if (s.equals("NM") || s.equals("NM^NL")
									|| s.equals("NL^NM")) {
								if (size.equals("")
										|| size.equals(ProductCodes
												.stickerType(sticker.productType))) {
									matched = true;
									break;
								}
							}
						} else if (sticker.productType == 13) {
							// Product type 13 compares the size with the first sticker item's
							// sizeCode, so its items list must not be empty when the size is
							// given.
							if (s.equals("NJ") || s.equals("NI^NJ")
									|| s.equals("NJ^NI")) {
								if (size.equals("")
										|| size.equals(sticker.items.get(0).sizeCode)) {
									matched = true;
									break;
								}
							}
						} else {
							if (s.equals("NR") || s.equals("NR^NK")
									|| s.equals("NK^NR")) {
								if (size.equals("")
										|| size.equals(ProductCodes
												.stickerType(sticker.productType))) {
									matched = true;
									break;
								}
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 25) {
					// Types 25, 26 and 30 need no database read. Each checks a fixed token and a
					// fixed size, or an empty size.
					matched = false;

					for (String s : tempValues) {
						if (s.equals("ND") || s.equals("NC^ND")
								|| s.equals("ND^NC")) {
							if (size.equals("") || size.equals("3x5")) {
								matched = true;
								break;
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 26) {
					matched = false;

					for (String s : tempValues) {
						if (s.equals("NF") || s.equals("NE^NF")
								|| s.equals("NF^NE")) {
							if (size.equals("") || size.equals("3x5")) {
								matched = true;
								break;
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 30) {
					matched = false;

					for (String s : tempValues) {
						if (s.equals("NH")) {
							if (size.equals("") || size.equals("55x160")) {
								matched = true;
								break;
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 27) {
					// Type 27 needs "NV". The name sticker row is read only when a size has to be
					// compared, and that read happens once for each qualifying token.
					matched = false;

					for (String s : tempValues) {
						if (s.equals("NV") || s.equals("NN^NV")
								|| s.equals("NV^NN")) {
							if (size.equals("")) {
								matched = true;
								break;
							} else {
								UploadSession database = ModelNameUtil.openDatabase(this);
								NameStickerItem nameSticker = database
										.getNameSticker(cartItems
												.get(cartIndex).productIdx);
								database.close();

								if (size.equals(nameSticker.getSizeCode())) {
									matched = true;
									break;
								}
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 11) {
					// Type 11 items need "HK". An empty size matches. Size "8x8" matches when the
					// type is empty or equals the code for the book's cover type.
					UploadSession database = ModelNameUtil.openDatabase(this);
					KidsGomItem kidsGom = database
							.getKidsBook(cartItems
									.get(cartIndex).productIdx);
					database.close();

					String title = "";

					String[] titleVal = kidsGom.title
							.split("/n");
					for (int k = 0; k < titleVal.length; k++) {
						title += titleVal[k];
					}

					if (title.length() > 8) {
						title = kidsGom.title
								.substring(0, 8);
					}

					matched = false;

					for (String text : tempValues) {
						if (text.equals("HK")) {
							if (size.equals("")) {
								matched = true;
								break;
							}

							int mode = ImageUtils.mode;
							if (size.equals("8x8")) {
								if (type.equals("")
										|| type.equals(ImageUtils.getKidsGomTypeCode(kidsGom.coverType))) {
									matched = true;
									break;

								}
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 13) {
					// Type 13 items match when a code equals the book type derived from the
					// frame's productCode. They also need an empty size, or the paper size name
					// together with an empty type.
					UploadSession database = ModelNameUtil.openDatabase(this);
					PhotoFrameProduct dicaBook = database.getPhotoFrame(cartItems
							.get(cartIndex).idx);
					database.close();

					String title = "";

					String[] titleVal = (ImageUtils.getFrameName(dicaBook.productCode) + dicaBook.paper.sizeName)
							.split("/n");
					for (int k = 0; k < titleVal.length; k++) {
						title += titleVal[k];
					}

					if (title.length() > 8) {
						title = title.substring(0, 8);
					}

					matched = false;

					for (String text : tempValues) {
						if (text.equals(ProductCodes.bookType(dicaBook.productCode))) {
							if (size.equals("")) {
								matched = true;
								break;
							}

							if (size.equals(dicaBook.paper.sizeName)) {
								if (type.equals("")) {
									matched = true;
									break;

								}
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 20) {
					// Type 20 items need "WD". A size equal to the item's sizeCode matches only
					// with type "" or "S".
					UploadSession database = ModelNameUtil.openDatabase(this);
					AnimalBookInfo animalBook = database.getCanvasFrame(cartItems
							.get(cartIndex).idx);
					database.close();

					String title = "";

					String[] titleVal = ("캔버스 액자 " + animalBook.title).split("/n");
					for (int k = 0; k < titleVal.length; k++) {
						title += titleVal[k];
					}

					if (title.length() > 8) {
						title = title.substring(0, 8);
					}

					matched = false;

					for (String text : tempValues) {
						if (text.equals("WD")) {
							if (size.equals("")) {
								matched = true;
								break;
							}

							if (size.equals(animalBook.sizeCode)) {
								if (type.equals("")) {
									matched = true;
									break;

								}

								if (type.equals("S")) {
									matched = true;
									break;
								}
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 23) {
					// Type 23 items need "LL". The empty if and else-if bodies let types "" and
					// "S" fall through to the match, while any other type moves on to the next
					// code.
					UploadSession database = ModelNameUtil.openDatabase(this);
					DesignData design = database.getBigPrint(cartItems
							.get(cartIndex).idx);
					database.close();

					String title = "";

					String[] titleVal = ("대형출력 " + design.catalogEntry.name).split("/n");
					for (int k = 0; k < titleVal.length; k++) {
						title += titleVal[k];
					}

					if (title.length() > 8) {
						title = title.substring(0, 8);
					}

					matched = false;

					for (String text : tempValues) {
						if (text.equals("LL")) {
							if (size.equals("")) {
								matched = true;
								break;
							}

							if (size.equals(ImageUtils.getDesignSizeCode(design.product))) {
								if (type.equals("")) {
								} else if (type.equals("S")) {
								} else {
									continue;
								}

								matched = true;
								break;
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 24) {
					// Type 24 items need a code containing "LB", with the size compared to the
					// selection's label. The type rule is the same as for type 23.
					UploadSession database = ModelNameUtil.openDatabase(this);
					ProductSelection aluminumFrame = database.getAluminumFrame(cartItems.get(cartIndex).idx);
					database.close();

					String title = "";

					String[] titleVal = ("알루미늄액자 " + aluminumFrame.bookInfo.name).split("/n");
					for (int k = 0; k < titleVal.length; k++) {
						title += titleVal[k];
					}

					if (title.length() > 8) {
						title = title.substring(0, 8);
					}

					matched = false;

					for (String text : tempValues) {
						if (text.contains("LB")) {
							if (size.equals("")) {
								matched = true;
								break;
							}

							if (size.equals(aluminumFrame.label)) {
								if (type.equals("")) {
								} else if (type.equals("S")) {
								} else {
									continue;
								}

								matched = true;
								break;
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 29) {
					// Type 29 items need a code containing "TM2", with the size compared to the
					// mask title. The type rule is the same as for type 23.
					UploadSession database = ModelNameUtil.openDatabase(this);
					MaskInfo mask = database.getMask(cartItems
							.get(cartIndex).idx);
					database.close();

					String title = "";

					String[] titleVal = "마스크".split("/n");
					for (int k = 0; k < titleVal.length; k++) {
						title += titleVal[k];
					}

					if (title.length() > 8) {
						title = title.substring(0, 8);
					}

					matched = false;

					for (String text : tempValues) {
						if (text.contains("TM2")) {
							if (size.equals("")) {
								matched = true;
								break;
							}

							if (size.equals(mask.title)) {
								if (type.equals("")) {
								} else if (type.equals("S")) {
								} else {
									continue;
								}

								matched = true;
								break;
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 28) {
					// Type 28 items need a code containing "LD", with the size compared to
					// sizeName. The type rule is the same as for type 23.
					UploadSession database = ModelNameUtil.openDatabase(this);
					BasketInfo basket = database.getDiagonal(cartItems
							.get(cartIndex).idx);
					database.close();

					String title = "";

					String[] titleVal = ("원목사선액자 " + basket.name).split("/n");
					for (int k = 0; k < titleVal.length; k++) {
						title += titleVal[k];
					}

					if (title.length() > 8) {
						title = title.substring(0, 8);
					}

					matched = false;

					for (String text : tempValues) {
						if (text.contains("LD")) {
							if (size.equals("")) {
								matched = true;
								break;
							}

							if (size.equals(basket.sizeName)) {
								if (type.equals("")) {
								} else if (type.equals("S")) {
								} else {
									continue;
								}

								matched = true;
								break;
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 7) {
					// Type 7 items need "UT". A size equal to sizeCode matches when the type is
					// empty or equals the item's typeCode.
					UploadSession database = ModelNameUtil.openDatabase(this);

					new ArrayList<>();

					BookData2 calendar = database
							.getPhotoPack(cartItems.get(cartIndex).idx);
					database.close();

					matched = false;

					for (String text : tempValues) {
						if (text.equals("UT")) {
							if (size.equals("")) {
								matched = true;
								break;
							}

							if (size.equals(calendar.sizeCode)) {
								if (type.equals("")) {
								} else if (type.equals(calendar.typeCode)) {
								} else {
									continue;
								}

								matched = true;
								break;
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 17) {
					// Type 17 items match on a "UZ" code alone.
					matched = false;

					for (String text : tempValues) {
						if (text.equals("UZ")) {
							matched = true;
							break;
						}
					}
				} else if (cartItems.get(cartIndex).type == 3) {
					// Type 3 items are matched on the case model. Tokens come from a split on "^"
					// inside the first "_" field, so for a "Note9s" model only a "UU" token with
					// size "note9s" can match. Other models match on "UU".
					CaseDetail caseDetail = cartItems.get(cartIndex).getCaseDetail();

					matched = false;

					for (String text : tempValues) {
						if (caseDetail.modelName.equals("Note9s")) {
							if (text.equals("UU_note9s")
									|| text.equals("UU^U_note9s")
									|| text.equals("U^UU_note9s")
									|| text.equals("UU_note9s_H")
									|| text.equals("UU^U_note9s_H")
									|| text.equals("U^UU_note9s_H")
									|| ((text.equals("UU")
											|| text.equals("UU^U") || text
												.equals("U^UU")) && size
											.equals("note9s"))) {
								matched = true;
								break;
							}
						} else {
							if (text.equals("UU") || text.equals("UU^U")
									|| text.equals("U^UU")) {
								matched = true;
								break;
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 6) {
					// Type 6 items need a code containing "YA". A size equal to the postcard size
					// code matches with type "" or "H".
					UploadSession database = ModelNameUtil.openDatabase(this);
					BookState postCard = database.getMetalFrame(cartItems
							.get(cartIndex).idx);
					database.close();

					matched = false;

					for (String couponPostCardText : tempValues) {
						if (couponPostCardText.contains("YA")) {
							if (size.equals("")) {
								matched = true;
								break;
							}

							if (size.equals(ImageUtils.getPostcardSizeCode(postCard.sizeType))) {
								if (type.equals("")) {
								} else if (type.equals("H")) {
								} else {
									continue;
								}

								matched = true;
								break;
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 14) {
					// Type 14 items need "HX", with an empty size or one equal to the configured
					// size code. Type is ignored.
					UploadSession database = ModelNameUtil.openDatabase(this);
					CouponBook couponBook = database.getXbanner(cartItems
							.get(cartIndex).idx);
					database.close();

					matched = false;

					for (String couponCandleText : tempValues) {
						if (couponCandleText.equals("HX")) {
							if (size.equals("")) {
								matched = true;
								break;
							}

							if (size.equals(couponBook.config.sizeCode)) {
								matched = true;
								break;
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 16) {
					// Types 16, 22, 15 and 19 follow one rule: an empty size matches; otherwise
					// the size must equal the item's size code and the type must be "H" or "S".
					UploadSession database = ModelNameUtil.openDatabase(this);
					BookData yearBook = database.getMugCup(cartItems
							.get(cartIndex).idx, this);
					database.close();

					matched = false;

					for (String couponYearBookText : tempValues) {
						if (couponYearBookText.equals("YG")) {
							if (size.equals("")) {
								matched = true;
								break;
							}

							if (size.equals(yearBook.config.sizeCode)) {
								if (type.equals("H") || type.equals("S")) {
									matched = true;
									break;
								}
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 22) {
					UploadSession database = ModelNameUtil.openDatabase(this);
					TumblerLayout tumbler = database.getTumbler(cartItems
							.get(cartIndex).idx, this);
					database.close();
					matched = false;

					for (String tumblerText : tempValues) {
						if (tumblerText.equals("NU")
								|| tumblerText.equals("NU^NT")
								|| tumblerText.equals("NT^NU")) {
							if (size.equals("")) {
								matched = true;
								break;
							}

							if (size.equals(tumbler.bookState.sizeCode)) {
								if (type.equals("H") || type.equals("S")) {
									matched = true;
									break;
								}
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 15) {
					UploadSession database = ModelNameUtil.openDatabase(this);
					IxriTraLayout ixritra = database.getPhotoButton(
							cartItems.get(cartIndex).idx, this);
					database.close();

					matched = false;

					for (String ixritraText : tempValues) {
						if (ixritraText.equals("HN")) {
							if (size.equals("")) {
								matched = true;
								break;
							}

							if (size.equals(ixritra.bookState.sizeCode)) {
								if (type.equals("H") || type.equals("S")) {
									matched = true;
									break;
								}
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 2) {
					// Type 2 items need "I". The frame is looked up by the item's printSize. With
					// a non-empty size, that lookup must find a frame, since its name is read.
					matched = false;

					for (String phoneFrameText : tempValues) {
						if (phoneFrameText.equals("I")) {
							SQLiteOpenHelper helper = new UploadSession.CartDbHelper(this);
							// Opens the cart database writable with write-ahead logging enabled,
							// then closes it after the frame lookup.
							helper.getWritableDatabase().enableWriteAheadLogging();
							HeightMapFiles phoneFrame = findCouponById(cartItems
									.get(cartIndex).printSize);
							helper.close();

							if (size.equals("") || size.contains(phoneFrame.name)) {
								matched = true;
								break;
							}
						}
					}
				} else if (cartItems.get(cartIndex).type == 19) {
					UploadSession database = ModelNameUtil.openDatabase(this);
					FourCutItem fourCut = database.loadFourCut(
							cartItems.get(cartIndex).idx, this);
					database.close();

					matched = false;

					for (String fourCutText : tempValues) {
						if (fourCutText.equals("G")) {
							if (size.equals("")) {
								matched = true;
								break;
							}

							if (size.equals(fourCut.product.code)) {
								if (type.equals("H") || type.equals("S")) {
									matched = true;
									break;
								}
							}
						}
					}
				} else {
					// Any other item type never matches a coupon.
					matched = false;
				}
			}

			// The tab styling is reapplied for each coupon. Only matching coupons become rows,
			// tagged with their coupon index.
			if (tabIndex == 0) {
				usableTabButton.setBackgroundResource(R.drawable.under_bar2);
				usableTabButton.setTextColor(Color.parseColor("#000000"));

				allTabButton.setBackgroundResource(0);
				allTabButton.setTextColor(Color.parseColor("#999999"));

				if (matched) {
					couponView.setTag(i);
					// Both the row and its radio button get a listener. This way a tap on either
					// one reaches selectCoupon with the same index.
					couponView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int index = (Integer) v.getTag();

							selectCoupon(index);
						}
					});

					((RadioButton) couponView.findViewById(R.id.radioCoupon))
							.setTag(i);
					((RadioButton) couponView.findViewById(R.id.radioCoupon))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									int index = (Integer) v.getTag();

									selectCoupon(index);
								}
							});

					couponRadioGroup.addView(couponView);

					couponViews.add(couponView);
				}
			} else {
				// In the all tab, rows get no tag and no listener and are not added to
				// couponViews. selectCoupon never touches them, and they cannot be chosen.
				usableTabButton.setBackgroundResource(0);
				usableTabButton.setTextColor(Color.parseColor("#999999"));

				allTabButton.setBackgroundResource(R.drawable.under_bar2);
				allTabButton.setTextColor(Color.parseColor("#000000"));

				couponView.findViewById(R.id.radioCoupon).setVisibility(
						View.INVISIBLE);
				((Button) couponView.findViewById(R.id.radioCoupon))
						.setBackgroundResource(0);

				couponRadioGroup.addView(couponView);
			}
		}

		// The no-coupon row is added last in the group but placed first in couponViews.
		// selectCoupon finds rows by tag, so that order does not matter there.
		if (tabIndex == 0) {
			final View couponView = inflater.inflate(
					R.layout.coupon_apply_item, null);
			((TextView) couponView.findViewById(R.id.txtCouponName))
					.setText("적용안함");

			((TextView) couponView.findViewById(R.id.txtCouponExt)).setText("");

			((TextView) couponView.findViewById(R.id.txtCouponPrice))
					.setText(String.format(""));

			// Tag -1 matches the "no coupon" value of selectedCouponIndex, so choosing this row
			// clears the selection.
			couponView.setTag(-1);
			couponView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();

					selectCoupon(index);
				}
			});

			((RadioButton) couponView.findViewById(R.id.radioCoupon))
					.setTag(-1);
			((RadioButton) couponView.findViewById(R.id.radioCoupon))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int index = (Integer) v.getTag();

							selectCoupon(index);
						}
					});

			couponRadioGroup.addView(couponView);
			couponViews.add(0, couponView);
		}

		// Reselects the current choice after the rebuild, which redraws the highlight and reruns
		// applyCoupons. In tab 1 couponViews is empty, so only the pricing runs.
		selectCoupon(selectedCouponIndex);
	}

	/**
	 * Handles the five buttons wired in onCreate.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnClose:
			onBackPressed();
			break;
		// Switching tabs rebuilds the list but keeps selectedCouponIndex. The prices therefore
		// stay those of the current choice.
		case R.id.btnUsableCoupon:
			tabIndex = 0;
			populateCouponList();
			break;
		case R.id.btnAllCoupon:
			tabIndex = 1;
			populateCouponList();
			break;
		// Selects the no-coupon state and reprices without closing the screen.
		case R.id.btnCancel:
			selectCoupon(-1);
			break;
		// Returns the edited item's position, the coupon it had on opening and the coupon now
		// chosen. Both indexes point into coupons, with -1 meaning none.
		case R.id.btnCouponApply:
			Intent intent = new Intent();
			intent.putExtra("CartNo", cartIndex);
			intent.putExtra("OldCouponNo", originalCouponIndex);
			intent.putExtra("CouponNo", selectedCouponIndex);

			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		}
	}

	/**
	 * Returns a cancelled result. The couponUid, cartItemUid and appliedAmount values set in this
	 * screen stay on the shared objects. overridePendingTransition(0, 0) turns off the closing
	 * animation.
	 */
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Rebuilds every item's coupon discount from scratch. It first zeroes appliedAmount and
	 * refills every remaining print count. It then applies each coupon attached to an item, plus
	 * the selected coupon on the edited item. It ends in calculatePrices.
	 */
	public void applyCoupons() {
		for (CartItem2 cartItem : cartItems) {
			cartItem.appliedAmount = 0;

			// Remaining counts start equal to the full counts. Per-print coupons below lower them,
			// and calculatePrices gives free event prints only from what remains.
			cartItem.remain3x4 = cartItem.count3x4;
			cartItem.remain3x5 = cartItem.count3x5;
			cartItem.remainD4 = cartItem.countD4;
			cartItem.remain4x6 = cartItem.count4x6;
			cartItem.remain5x7 = cartItem.count5x7;
			cartItem.remain6x8 = cartItem.count6x8;
			cartItem.remain8x10 = cartItem.count8x10;
			cartItem.remainA4 = cartItem.countA4;
			cartItem.remain10x14 = cartItem.count10x14;
			cartItem.remain11x14 = cartItem.count11x14;
			cartItem.remain12x17 = cartItem.count12x17;
		}

		// Both delivery inputs are rebuilt from the coupons applied below.
		freeDeliveryCoupon = false;
		deliveryThresholdDiscount = 0;

		for (int i = 0; i < coupons.size(); i++) {
			Coupon coupon = coupons.get(i);

			// Coupons attached to no item are skipped, unless the coupon is the current selection.
			if (coupon.cartItemUid <= 0 && i != selectedCouponIndex) {
				continue;
			}

			CartItem2 cartItem = null;

			// An attached coupon goes to the item whose idx equals its cartItemUid. If no item has
			// that idx, cartItem stays null and the coupon is ignored.
			if (i != selectedCouponIndex) {
				for (CartItem2 ci : cartItems) {
					if (ci.idx == coupon.cartItemUid) {
						cartItem = ci;
						break;
					}
				}
			} else {
				cartItem = cartItems.get(cartIndex);
			}

			if (cartItem != null) {
				// Type 11 uses the price as a percentage: above 100 it discounts the full item
				// price, and otherwise it discounts (100 − price)% of it. Example: price 30 on an
				// item of 10000 gives (70 × 10000) / 100 = 7000. A price of 100 gives 0.
				if (coupon.type == 11) {
					if (coupon.price > 100) {
						cartItem.appliedAmount = cartItem.price;
					} else {
						cartItem.appliedAmount = (int) ((100.0F - coupon.price) * cartItem.price / 100.0F);
					}
					cartItem.couponUid = coupon.uid;
				} else {
					// Types 1 to 4 share the amount rules below. Types outside 1 to 4 and 11 leave
					// appliedAmount at 0 and couponUid untouched.
					if (coupon.type == 1 || coupon.type == 2
							|| coupon.type == 3
							|| coupon.type == 4) {
						if (cartItem.type == 0) {
							String[] couponValues = coupon.size.split("_");

							// Unlike populateCouponList, type and typeValue are read only when all
							// four fields exist. For example, "G_4x6_P" has type "" here and takes
							// the fixed-amount branch.
							String size = "";
							if (couponValues.length >= 2) {
								size = couponValues[1];
							}

							String type = "";
							String typeValue = "";
							if (couponValues.length >= 4) {
								type = couponValues[2];
								typeValue = couponValues[3];
							}

							// For per-print coupons, every size named in the size field (or "ALL")
							// that has prints gets a discount. Discounts for different sizes add
							// together, and each size's remaining count is lowered.
							if (type.equals("p") || type.equals("P")) {
								cartItem.appliedAmount = 0;

								if (size.contains("3x4") || size.equals("ALL")) {
									if (cartItem.count3x4 > 0) {
										int useCount = 0;
										int usePrice = 0;

										// typeValue caps how many prints the coupon covers, up to
										// the item's count. "ALL", or a typeValue that is not a
										// number, covers every print. Example: typeValue "10" with
										// 6 prints gives useCount 6.
										if (!typeValue.equals("ALL")) {
											useCount = 0;

											try {
												useCount = Integer
														.parseInt(typeValue);
												if (useCount > cartItem.count3x4) {
													useCount = cartItem.count3x4;
												}
											} catch (Exception ex) {
												useCount = cartItem.count3x4;
											}

											usePrice = coupon.price
													* useCount;
										} else {
											useCount = cartItem.count3x4;

											usePrice = coupon.price
													* useCount;
										}

										// The discount per print is the lower of the coupon price
										// and the unit price. Example: price 200 and unit 300 with
										// 6 prints gives min(1200, 1800) = 1200.
										if (usePrice < ImageUtils.getPrintUnitPrice(
												this, 0)
												* useCount) {
											cartItem.appliedAmount = usePrice;
										} else {
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 0)
													* useCount;
										}

										cartItem.couponUid = coupon.uid;

										// useCount never exceeds the count, so the remainder stays
										// between 0 and the count. Example: 6 prints with useCount
										// 6 leaves 0 for free events.
										if (cartItem.count3x4 >= useCount) {
											cartItem.remain3x4 = cartItem.count3x4
													- useCount;
										} else {
											cartItem.remain3x4 = 0;
										}
									}
								}

								if (size.contains("3x5") || size.equals("ALL")) {
									if (cartItem.count3x5 > 0) {
										int useCount = 0;
										int usePrice = 0;

										if (!typeValue.equals("ALL")) {
											useCount = 0;

											try {
												useCount = Integer
														.parseInt(typeValue);
												if (useCount > cartItem.count3x5) {
													useCount = cartItem.count3x5;
												}
											} catch (Exception ex) {
												useCount = cartItem.count3x5;
											}

											usePrice = coupon.price
													* useCount;
										} else {
											useCount = cartItem.count3x5;

											usePrice = coupon.price
													* useCount;
										}

										if (usePrice < ImageUtils.getPrintUnitPrice(
												this, 1)
												* useCount) {
											// From 3x5 onward the amounts are added to
											// appliedAmount. Example: 1200 from 3x4 plus 900 from
											// 3x5 gives 2100.
											cartItem.appliedAmount += usePrice;
										} else {
											cartItem.appliedAmount += ImageUtils.getPrintUnitPrice(this,
													1)
													* useCount;
										}

										cartItem.couponUid = coupon.uid;

										if (cartItem.count3x5 >= useCount) {
											cartItem.remain3x5 = cartItem.count3x5
													- useCount;
										} else {
											cartItem.remain3x5 = 0;
										}
									}
								}

								// D4 uses unit price index 2, the same as in calculatePrices.
								if (size.contains("D4") || size.equals("ALL")) {
									if (cartItem.countD4 > 0) {
										int useCount = 0;
										int usePrice = 0;

										if (!typeValue.equals("ALL")) {
											useCount = 0;

											try {
												useCount = Integer
														.parseInt(typeValue);
												if (useCount > cartItem.countD4) {
													useCount = cartItem.countD4;
												}
											} catch (Exception ex) {
												useCount = cartItem.countD4;
											}

											usePrice = coupon.price
													* useCount;
										} else {
											useCount = cartItem.countD4;

											usePrice = coupon.price
													* useCount;
										}

										if (usePrice < ImageUtils.getPrintUnitPrice(
												this, 2)
												* useCount) {
											cartItem.appliedAmount += usePrice;
										} else {
											cartItem.appliedAmount += ImageUtils.getPrintUnitPrice(this,
													2)
													* useCount;
										}

										cartItem.couponUid = coupon.uid;

										if (cartItem.countD4 >= useCount) {
											cartItem.remainD4 = cartItem.countD4
													- useCount;
										} else {
											cartItem.remainD4 = 0;
										}
									}
								}

								// Same per-print rule for 4x6 with unit price index 3. Example:
								// typeValue "4", count 10 and price 100 give useCount 4 and
								// usePrice 400, leaving 6 prints for the events.
								if (size.contains("4x6") || size.equals("ALL")) {
									if (cartItem.count4x6 > 0) {
										int useCount = 0;
										int usePrice = 0;

										if (!typeValue.equals("ALL")) {
											useCount = 0;

											try {
												useCount = Integer
														.parseInt(typeValue);
												if (useCount > cartItem.count4x6) {
													useCount = cartItem.count4x6;
												}
											} catch (Exception ex) {
												useCount = cartItem.count4x6;
											}

											usePrice = coupon.price
													* useCount;
										} else {
											useCount = cartItem.count4x6;

											usePrice = coupon.price
													* useCount;
										}

										if (usePrice < ImageUtils.getPrintUnitPrice(
												this, 3)
												* useCount) {
											cartItem.appliedAmount += usePrice;
										} else {
											cartItem.appliedAmount += ImageUtils.getPrintUnitPrice(this,
													3)
													* useCount;
										}

										cartItem.couponUid = coupon.uid;

										if (cartItem.count4x6 >= useCount) {
											cartItem.remain4x6 = cartItem.count4x6
													- useCount;
										} else {
											cartItem.remain4x6 = 0;
										}
									}
								}

								// 5x7 uses unit price index 4.
								if (size.contains("5x7") || size.equals("ALL")) {
									if (cartItem.count5x7 > 0) {
										int useCount = 0;
										int usePrice = 0;

										if (!typeValue.equals("ALL")) {
											useCount = 0;

											try {
												useCount = Integer
														.parseInt(typeValue);
												if (useCount > cartItem.count5x7) {
													useCount = cartItem.count5x7;
												}
											} catch (Exception ex) {
												useCount = cartItem.count5x7;
											}

											usePrice = coupon.price
													* useCount;
										} else {
											useCount = cartItem.count5x7;

											usePrice = coupon.price
													* useCount;
										}

										if (usePrice < ImageUtils.getPrintUnitPrice(
												this, 4)
												* useCount) {
											cartItem.appliedAmount += usePrice;
										} else {
											cartItem.appliedAmount += ImageUtils.getPrintUnitPrice(this,
													4)
													* useCount;
										}

										cartItem.couponUid = coupon.uid;

										if (cartItem.count5x7 >= useCount) {
											cartItem.remain5x7 = cartItem.count5x7
													- useCount;
										} else {
											cartItem.remain5x7 = 0;
										}
									}
								}

								// 6x8 uses unit price index 5.
								if (size.contains("6x8") || size.equals("ALL")) {
									if (cartItem.count6x8 > 0) {
										int useCount = 0;
										int usePrice = 0;

										if (!typeValue.equals("ALL")) {
											useCount = 0;

											try {
												useCount = Integer
														.parseInt(typeValue);
												if (useCount > cartItem.count6x8) {
													useCount = cartItem.count6x8;
												}
											} catch (Exception ex) {
												useCount = cartItem.count6x8;
											}

											usePrice = coupon.price
													* useCount;
										} else {
											useCount = cartItem.count6x8;

											usePrice = coupon.price
													* useCount;
										}

										if (usePrice < ImageUtils.getPrintUnitPrice(
												this, 5)
												* useCount) {
											cartItem.appliedAmount += usePrice;
										} else {
											cartItem.appliedAmount += ImageUtils.getPrintUnitPrice(this,
													5)
													* useCount;
										}

										cartItem.couponUid = coupon.uid;

										if (cartItem.count6x8 >= useCount) {
											cartItem.remain6x8 = cartItem.count6x8
													- useCount;
										} else {
											cartItem.remain6x8 = 0;
										}
									}
								}

								// 8x10 uses unit price index 6.
								if (size.contains("8x10") || size.equals("ALL")) {
									if (cartItem.count8x10 > 0) {
										int useCount = 0;
										int usePrice = 0;

										if (!typeValue.equals("ALL")) {
											useCount = 0;

											try {
												useCount = Integer
														.parseInt(typeValue);
												if (useCount > cartItem.count8x10) {
													useCount = cartItem.count8x10;
												}
											} catch (Exception ex) {
												useCount = cartItem.count8x10;
											}

											usePrice = coupon.price
													* useCount;
										} else {
											useCount = cartItem.count8x10;

											usePrice = coupon.price
													* useCount;
										}

										if (usePrice < ImageUtils.getPrintUnitPrice(
												this, 6)
												* useCount) {
											cartItem.appliedAmount += usePrice;
										} else {
											cartItem.appliedAmount += ImageUtils.getPrintUnitPrice(this,
													6)
													* useCount;
										}

										cartItem.couponUid = coupon.uid;

										if (cartItem.count8x10 >= useCount) {
											cartItem.remain8x10 = cartItem.count8x10
													- useCount;
										} else {
											cartItem.remain8x10 = 0;
										}
									}
								}

								// A4 uses unit price index 10, and its remainder feeds the A4
								// event in calculatePrices.
								if (size.contains("A4") || size.equals("ALL")) {
									if (cartItem.countA4 > 0) {
										int useCount = 0;
										int usePrice = 0;

										if (!typeValue.equals("ALL")) {
											useCount = 0;

											try {
												useCount = Integer
														.parseInt(typeValue);
												if (useCount > cartItem.countA4) {
													useCount = cartItem.countA4;
												}
											} catch (Exception ex) {
												useCount = cartItem.countA4;
											}

											usePrice = coupon.price
													* useCount;
										} else {
											useCount = cartItem.countA4;

											usePrice = coupon.price
													* useCount;
										}

										if (usePrice < ImageUtils.getPrintUnitPrice(
												this, 10)
												* useCount) {
											cartItem.appliedAmount += usePrice;
										} else {
											cartItem.appliedAmount += ImageUtils.getPrintUnitPrice(this,
													10)
													* useCount;
										}

										cartItem.couponUid = coupon.uid;

										if (cartItem.countA4 >= useCount) {
											cartItem.remainA4 = cartItem.countA4
													- useCount;
										} else {
											cartItem.remainA4 = 0;
										}
									}
								}

								// 10x14 uses unit price index 7.
								if (size.contains("10x14") || size.equals("ALL")) {
									if (cartItem.count10x14 > 0) {
										int useCount = 0;
										int usePrice = 0;

										if (!typeValue.equals("ALL")) {
											useCount = 0;

											try {
												useCount = Integer
														.parseInt(typeValue);
												if (useCount > cartItem.count10x14) {
													useCount = cartItem.count10x14;
												}
											} catch (Exception ex) {
												useCount = cartItem.count10x14;
											}

											usePrice = coupon.price
													* useCount;
										} else {
											useCount = cartItem.count10x14;

											usePrice = coupon.price
													* useCount;
										}

										if (usePrice < ImageUtils.getPrintUnitPrice(
												this, 7)
												* useCount) {
											cartItem.appliedAmount += usePrice;
										} else {
											cartItem.appliedAmount += ImageUtils.getPrintUnitPrice(this,
													7)
													* useCount;
										}

										cartItem.couponUid = coupon.uid;

										if (cartItem.count10x14 >= useCount) {
											cartItem.remain10x14 = cartItem.count10x14
													- useCount;
										} else {
											cartItem.remain10x14 = 0;
										}
									}
								}

								// 11x14 uses unit price index 8.
								if (size.contains("11x14") || size.equals("ALL")) {
									if (cartItem.count11x14 > 0) {
										int useCount = 0;
										int usePrice = 0;

										if (!typeValue.equals("ALL")) {
											useCount = 0;

											try {
												useCount = Integer
														.parseInt(typeValue);
												if (useCount > cartItem.count11x14) {
													useCount = cartItem.count11x14;
												}
											} catch (Exception ex) {
												useCount = cartItem.count11x14;
											}

											usePrice = coupon.price
													* useCount;
										} else {
											useCount = cartItem.count11x14;

											usePrice = coupon.price
													* useCount;
										}

										if (usePrice < ImageUtils.getPrintUnitPrice(
												this, 8)
												* useCount) {
											cartItem.appliedAmount += usePrice;
										} else {
											cartItem.appliedAmount += ImageUtils.getPrintUnitPrice(this,
													8)
													* useCount;
										}

										cartItem.couponUid = coupon.uid;

										if (cartItem.count11x14 >= useCount) {
											cartItem.remain11x14 = cartItem.count11x14
													- useCount;
										} else {
											cartItem.remain11x14 = 0;
										}
									}
								}

								// 12x17 uses unit price index 9.
								if (size.contains("12x17") || size.equals("ALL")) {
									if (cartItem.count12x17 > 0) {
										int useCount = 0;
										int usePrice = 0;

										if (!typeValue.equals("ALL")) {
											useCount = 0;

											try {
												useCount = Integer
														.parseInt(typeValue);
												if (useCount > cartItem.count12x17) {
													useCount = cartItem.count12x17;
												}
											} catch (Exception ex) {
												useCount = cartItem.count12x17;
											}

											usePrice = coupon.price
													* useCount;
										} else {
											useCount = cartItem.count12x17;

											usePrice = coupon.price
													* useCount;
										}

										if (usePrice < ImageUtils.getPrintUnitPrice(
												this, 9)
												* useCount) {
											cartItem.appliedAmount += usePrice;
										} else {
											cartItem.appliedAmount += ImageUtils.getPrintUnitPrice(this,
													9)
													* useCount;
										}

										cartItem.couponUid = coupon.uid;

										if (cartItem.count12x17 >= useCount) {
											cartItem.remain12x17 = cartItem.count12x17
													- useCount;
										} else {
											cartItem.remain12x17 = 0;
										}
									}
								}
							} else {
								// A fixed-amount coupon with no size covers each size that has
								// prints. It gives the lower of the coupon price and that size's
								// total print value. Each size assigns rather than adds, so with
								// several sizes the last one in this order sets appliedAmount,
								// while every size's remainder is still lowered.
								if (size.equals("")) {
									if (cartItem.count3x4 > 0) {
										if (coupon.price < ImageUtils
												.getPrintUnitPrice(this, 0)
												* cartItem.count3x4) {
											cartItem.appliedAmount = coupon.price;
										} else {
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 0)
													* cartItem.count3x4;
										}

										cartItem.couponUid = coupon.uid;
										// AluminumMathHelper.computeRemainder gets the unit price
										// index, the discount and the count, and its result
										// becomes the remaining 3x4 prints left for events.
										cartItem.remain3x4 = AluminumMathHelper.computeRemainder(
												this, 0,
												cartItem.appliedAmount, cartItem.count3x4);
									}

									if (cartItem.count3x5 > 0) {
										if (coupon.price < ImageUtils
												.getPrintUnitPrice(this, 1)
												* cartItem.count3x5) {
											cartItem.appliedAmount = coupon.price;
										} else {
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 1)
													* cartItem.count3x5;
										}

										cartItem.couponUid = coupon.uid;
										cartItem.remain3x5 = AluminumMathHelper.computeRemainder(
												this, 1,
												cartItem.appliedAmount, cartItem.count3x5);
									}

									if (cartItem.countD4 > 0) {
										if (coupon.price < ImageUtils
												.getPrintUnitPrice(this, 2)
												* cartItem.countD4) {
											cartItem.appliedAmount = coupon.price;
										} else {
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 2)
													* cartItem.countD4;
										}

										cartItem.couponUid = coupon.uid;
										cartItem.remainD4 = AluminumMathHelper.computeRemainder(
												this, 2,
												cartItem.appliedAmount, cartItem.countD4);
									}

									// 4x6 example: price 1000, unit 300 and 5 prints give 1000,
									// because 1000 is below 1500. The remainder then comes from
									// computeRemainder.
									if (cartItem.count4x6 > 0) {
										if (coupon.price < ImageUtils
												.getPrintUnitPrice(this, 3)
												* cartItem.count4x6) {
											cartItem.appliedAmount = coupon.price;
										} else {
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 3)
													* cartItem.count4x6;
										}

										cartItem.couponUid = coupon.uid;
										cartItem.remain4x6 = AluminumMathHelper.computeRemainder(
												this, 3,
												cartItem.appliedAmount, cartItem.count4x6);
									}

									if (cartItem.count5x7 > 0) {
										if (coupon.price < ImageUtils
												.getPrintUnitPrice(this, 4)
												* cartItem.count5x7) {
											cartItem.appliedAmount = coupon.price;
										} else {
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 4)
													* cartItem.count5x7;
										}

										cartItem.couponUid = coupon.uid;
										cartItem.remain5x7 = AluminumMathHelper.computeRemainder(
												this, 4,
												cartItem.appliedAmount, cartItem.count5x7);
									}

									if (cartItem.count6x8 > 0) {
										if (coupon.price < ImageUtils
												.getPrintUnitPrice(this, 5)
												* cartItem.count6x8) {
											cartItem.appliedAmount = coupon.price;
										} else {
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 5)
													* cartItem.count6x8;
										}

										cartItem.couponUid = coupon.uid;
										cartItem.remain6x8 = AluminumMathHelper.computeRemainder(
												this, 5,
												cartItem.appliedAmount, cartItem.count6x8);
									}

									if (cartItem.count8x10 > 0) {
										if (coupon.price < ImageUtils
												.getPrintUnitPrice(this, 6)
												* cartItem.count8x10) {
											cartItem.appliedAmount = coupon.price;
										} else {
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 6)
													* cartItem.count8x10;
										}

										cartItem.couponUid = coupon.uid;
										cartItem.remain8x10 = AluminumMathHelper.computeRemainder(
												this, 6,
												cartItem.appliedAmount, cartItem.count8x10);
									}

									if (cartItem.countA4 > 0) {
										if (coupon.price < ImageUtils
												.getPrintUnitPrice(this, 10)
												* cartItem.countA4) {
											cartItem.appliedAmount = coupon.price;
										} else {
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 10)
													* cartItem.countA4;
										}

										cartItem.couponUid = coupon.uid;
										cartItem.remainA4 = AluminumMathHelper.computeRemainder(
												this, 10,
												cartItem.appliedAmount, cartItem.countA4);
									}

									if (cartItem.count10x14 > 0) {
										if (coupon.price < ImageUtils
												.getPrintUnitPrice(this, 7)
												* cartItem.count10x14) {
											cartItem.appliedAmount = coupon.price;
										} else {
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 7)
													* cartItem.count10x14;
										}

										cartItem.couponUid = coupon.uid;
										cartItem.remain10x14 = AluminumMathHelper.computeRemainder(
												this, 7,
												cartItem.appliedAmount, cartItem.count10x14);
									}

									if (cartItem.count11x14 > 0) {
										if (coupon.price < ImageUtils
												.getPrintUnitPrice(this, 8)
												* cartItem.count11x14) {
											cartItem.appliedAmount = coupon.price;
										} else {
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 8)
													* cartItem.count11x14;
										}

										cartItem.couponUid = coupon.uid;
										cartItem.remain11x14 = AluminumMathHelper.computeRemainder(
												this, 8,
												cartItem.appliedAmount, cartItem.count11x14);
									}

									if (cartItem.count12x17 > 0) {
										if (coupon.price < ImageUtils
												.getPrintUnitPrice(this, 9)
												* cartItem.count12x17) {
											cartItem.appliedAmount = coupon.price;
										} else {
											cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 9)
													* cartItem.count12x17;
										}

										cartItem.couponUid = coupon.uid;
										// Prints covered are found by integer division. Example:
										// count 4, unit 5000 and discount 12000 give 12000 / 5000
										// = 2, so 2 prints remain.
										cartItem.remain12x17 = cartItem.count12x17 - cartItem.appliedAmount
												/ ImageUtils.getPrintUnitPrice(this, 9);
									}
								} else {
									// With a size given, only the sizes that contains finds in it
									// are covered. Each covered size still assigns appliedAmount
									// rather than adding to it.
									if (size.contains("3x4")) {
										if (cartItem.count3x4 > 0) {
											if (coupon.price < ImageUtils
													.getPrintUnitPrice(this, 0)
													* cartItem.count3x4) {
												cartItem.appliedAmount = coupon.price;
											} else {
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 0)
														* cartItem.count3x4;
											}

											cartItem.couponUid = coupon.uid;
											cartItem.remain3x4 = AluminumMathHelper.computeRemainder(
													this, 0,
													cartItem.appliedAmount, cartItem.count3x4);
										}
									}

									if (size.contains("3x5")) {
										if (cartItem.count3x5 > 0) {
											if (coupon.price < ImageUtils
													.getPrintUnitPrice(this, 1)
													* cartItem.count3x5) {
												cartItem.appliedAmount = coupon.price;
											} else {
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 1)
														* cartItem.count3x5;
											}

											cartItem.couponUid = coupon.uid;
											cartItem.remain3x5 = AluminumMathHelper.computeRemainder(
													this, 1,
													cartItem.appliedAmount, cartItem.count3x5);
										}
									}

									if (size.contains("D4")) {
										if (cartItem.countD4 > 0) {
											if (coupon.price < ImageUtils
													.getPrintUnitPrice(this, 2)
													* cartItem.countD4) {
												cartItem.appliedAmount = coupon.price;
											} else {
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 2)
														* cartItem.countD4;
											}

											cartItem.couponUid = coupon.uid;
											cartItem.remainD4 = AluminumMathHelper.computeRemainder(
													this, 2,
													cartItem.appliedAmount, cartItem.countD4);
										}
									}

									if (size.contains("4x6")) {
										if (cartItem.count4x6 > 0) {
											if (coupon.price < ImageUtils
													.getPrintUnitPrice(this, 3)
													* cartItem.count4x6) {
												cartItem.appliedAmount = coupon.price;
											} else {
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 3)
														* cartItem.count4x6;
											}

											cartItem.couponUid = coupon.uid;
											cartItem.remain4x6 = AluminumMathHelper.computeRemainder(
													this, 3,
													cartItem.appliedAmount, cartItem.count4x6);
										}
									}

									if (size.contains("5x7")) {
										if (cartItem.count5x7 > 0) {
											if (coupon.price < ImageUtils
													.getPrintUnitPrice(this, 4)
													* cartItem.count5x7) {
												cartItem.appliedAmount = coupon.price;
											} else {
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 4)
														* cartItem.count5x7;
											}

											cartItem.couponUid = coupon.uid;
											cartItem.remain5x7 = AluminumMathHelper.computeRemainder(
													this, 4,
													cartItem.appliedAmount, cartItem.count5x7);
										}
									}

									if (size.contains("6x8")) {
										if (cartItem.count6x8 > 0) {
											if (coupon.price < ImageUtils
													.getPrintUnitPrice(this, 5)
													* cartItem.count6x8) {
												cartItem.appliedAmount = coupon.price;
											} else {
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 5)
														* cartItem.count6x8;
											}

											cartItem.couponUid = coupon.uid;
											cartItem.remain6x8 = AluminumMathHelper.computeRemainder(
													this, 5,
													cartItem.appliedAmount, cartItem.count6x8);
										}
									}

									if (size.contains("8x10")) {
										if (cartItem.count8x10 > 0) {
											if (coupon.price < ImageUtils
													.getPrintUnitPrice(this, 6)
													* cartItem.count8x10) {
												cartItem.appliedAmount = coupon.price;
											} else {
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 6)
														* cartItem.count8x10;
											}

											cartItem.couponUid = coupon.uid;
											cartItem.remain8x10 = AluminumMathHelper.computeRemainder(
													this, 6,
													cartItem.appliedAmount, cartItem.count8x10);
										}
									}

									if (size.contains("A4")) {
										if (cartItem.countA4 > 0) {
											if (coupon.price < ImageUtils
													.getPrintUnitPrice(this, 10)
													* cartItem.countA4) {
												cartItem.appliedAmount = coupon.price;
											} else {
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 10)
														* cartItem.countA4;
											}

											cartItem.couponUid = coupon.uid;
											cartItem.remainA4 = AluminumMathHelper.computeRemainder(
													this, 10,
													cartItem.appliedAmount, cartItem.countA4);
										}
									}

									if (size.contains("10x14")) {
										if (cartItem.count10x14 > 0) {
											if (coupon.price < ImageUtils
													.getPrintUnitPrice(this, 7)
													* cartItem.count10x14) {
												cartItem.appliedAmount = coupon.price;
											} else {
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 7)
														* cartItem.count10x14;
											}

											cartItem.couponUid = coupon.uid;
											cartItem.remain10x14 = AluminumMathHelper.computeRemainder(
													this, 7,
													cartItem.appliedAmount, cartItem.count10x14);
										}
									}

									if (size.contains("11x14")) {
										if (cartItem.count11x14 > 0) {
											if (coupon.price < ImageUtils
													.getPrintUnitPrice(this, 8)
													* cartItem.count11x14) {
												cartItem.appliedAmount = coupon.price;
											} else {
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 8)
														* cartItem.count11x14;
											}

											cartItem.couponUid = coupon.uid;
											cartItem.remain11x14 = AluminumMathHelper.computeRemainder(
													this, 8,
													cartItem.appliedAmount, cartItem.count11x14);
										}
									}

									if (size.contains("12x17")) {
										if (cartItem.count12x17 > 0) {
											if (coupon.price < ImageUtils
													.getPrintUnitPrice(this, 9)
													* cartItem.count12x17) {
												cartItem.appliedAmount = coupon.price;
											} else {
												cartItem.appliedAmount = ImageUtils.getPrintUnitPrice(this, 9)
														* cartItem.count12x17;
											}

											cartItem.couponUid = coupon.uid;
											// Same integer division as above. A discount smaller
											// than one unit price covers no print, so the
											// remainder stays at the full count.
											cartItem.remain12x17 = cartItem.count12x17 - cartItem.appliedAmount
													/ ImageUtils.getPrintUnitPrice(this, 9);
										}
									}
								}
							}
						} else {
							// Non-print items get the lower of the coupon price and the item
							// price. Example: a 5000 coupon on a 3000 item gives 3000.
							if (cartItem.price > coupon.price) {
								cartItem.appliedAmount = coupon.price;
							} else {
								cartItem.appliedAmount = cartItem.price;
							}

							cartItem.couponUid = coupon.uid;
						}
					}
				}

				// Type 4 amounts are summed here. calculatePrices adds them back before the 30000
				// delivery comparison.
				if (coupon.type == 4) {
					deliveryThresholdDiscount += cartItem.appliedAmount;
				}
				// Any applied coupon with deliveryType 1 makes delivery free for the whole cart.
				if (coupon.deliveryType == 1) {
					freeDeliveryCoupon = true;
				}
			}
		}

		// Reprices with the discounts and remainders just set.
		calculatePrices();
	}

	/**
	 * Checks the radio of the row tagged couponIndex and unchecks all others. It colors the row
	 * texts through ProductSelectListener.applyColorAndFind, records the choice and reprices. An
	 * index with no row, as in tab 1, still changes the selection and the prices.
	 */
	public void selectCoupon(int couponIndex) {
		for (View couponView : couponViews) {
			// Every row in couponViews carries an Integer tag, so this unboxing is always safe to
			// compare with the index.
			if (((Integer) couponView.getTag()) == couponIndex) {
				((RadioButton) couponView.findViewById(R.id.radioCoupon))
						.setChecked(true);
				((TextView) ProductSelectListener.applyColorAndFind(
						"#FF222450",
						(TextView) ProductSelectListener.applyColorAndFind(
								"#FF222450",
								(TextView) couponView
										.findViewById(R.id.txtCouponName),
								couponView, R.id.txtCouponExt),
						couponView, R.id.txtCouponPrice)).setTextColor(
						Color.parseColor("#FF222450"));
			} else {
				((RadioButton) couponView.findViewById(R.id.radioCoupon))
						.setChecked(false);
				((TextView) ProductSelectListener.applyColorAndFind(
						"#FF9d9d9d",
						(TextView) ProductSelectListener.applyColorAndFind(
								"#FF000000",
								(TextView) couponView
										.findViewById(R.id.txtCouponName),
								couponView, R.id.txtCouponExt),
						couponView, R.id.txtCouponPrice)).setTextColor(
						Color.parseColor("#FF9d9d9d"));
			}
		}

		// Must be stored before applyCoupons, which reads it to decide which coupon goes on the
		// edited item.
		selectedCouponIndex = couponIndex;

		applyCoupons();
	}

	/**
	 * Loads event data in the background while a non-cancelable progress dialog is shown. It then
	 * builds the list and prices on the UI thread.
	 */
	public class CouponLoadTask extends AsyncTask<Void, Void, Void> {
		public ProgressDialog loadingDialog;

		/**
		 * The private constructor is still reachable from onResume, because this class is nested
		 * inside the activity.
		 */
		private CouponLoadTask() {
		}

		@Override
		public void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the dialog is visible during the
			// load.
			loadingDialog = new ProgressDialog(CouponApplyActivity.this);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			// Without a network the previous eventChecker is kept, and pricing runs on whatever
			// events it holds.
			if (FileDownloader.isNetworkAvailable(CouponApplyActivity.this)) {
				eventChecker = new EventChecker(CouponApplyActivity.this);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Dismisses the dialog before building rows. Then the list is built and applyCoupons
			// reprices against the new events.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}

			populateCouponList();

			applyCoupons();
		}
	}

	/**
	 * Loads the frame lists through PhotoFrameLoader and returns the first frame whose id equals
	 * couponId. fancyFrames is searched before normalFrames, and the result is null when neither
	 * list has that id.
	 */
	public HeightMapFiles findCouponById(int couponId) {
		PhotoFrameLoader.loadFrames();

		HeightMapFiles coupon = null;

		for (HeightMapFiles couponItem : PhotoFrameLoader.fancyFrames) {
			if (couponItem.id == couponId) {
				coupon = couponItem;
				break;
			}
		}

		// normalFrames is searched only if no fancy frame matched, so a fancy frame wins when both
		// lists share an id.
		if (coupon == null) {
			for (HeightMapFiles couponItem : PhotoFrameLoader.normalFrames) {
				if (couponItem.id == couponId) {
					coupon = couponItem;
					break;
				}
			}
		}

		return coupon;
	}
}
