package fenralix.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.book.model.CartItem;
import app.book.model.CartItem2;
import app.book.model.CouponEvent;
import app.book.model.EventChecker;
import model.OrderItem;
import model.OrderRequest;
import app.config.CountText;
import config.TextJoiner;
import app.config.UrlBuilder;
import app.norvevex.FormatConverter;
import query.ParamAppender;
import query.ParamJoiner;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import dialog.CartConfirmDialog;
import dialog.CartKeepDialog;
import app.upload.ConfirmDialog;
import app.upload.MessageDialog;
import dialog.NoticeDialog;
import dialog.ReadMoreDialog;
import app.callbacks.CartDismissListener;
import photo.db.UploadSession;

import sync.OrderUploader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class CartActivity extends PhotoActivity implements View.OnClickListener {
	public static final int DEFAULT_REQUEST_CODE = 0;
	public LinearLayout cartItemList;
	public UploadSession cartDatabase;
	public boolean busy;
	public String amounts;
	public String discountInfo;
	public String deliveryPrice;
	public String couponCode;
	public CouponEvent cartSettings;
	public TextView totalPriceText;
	public TextView countText;
	public EditText codeField;
	public EditText multiDeliveryCountInput;
	public RelativeLayout headerLayout;
	public RelativeLayout checkoutLayout;
	public RelativeLayout emptyLayout;
	public CheckBox filterCartCheckBox;
	public ImageView thumbnailView;
	public View dividerView;
	public EventChecker cartData;
	public ArrayList<CartItem2> cartItems = new ArrayList<>();

	public int orderMode = 0;
	public boolean isRefreshing = false;
	public boolean isPending = false;
	public boolean isLoaded = false;


	/**
	 * Recomputes the totals from scratch on every call, so all coupon and discount state is reset
	 * first. It goes on to order submission only when isRefreshing is set and no new discount has
	 * to be confirmed.
	 */
	public void refreshOrderSummary()
	{
		int w;

		if (isFinishing())
		{
			return;
		}
		// Kept so the end of this pass can tell whether discountInfo grew, which means a discount
		// newly applied by this pass.
		String previousDiscount = this.discountInfo;
		
		this.amounts = "";
		this.discountInfo = "";
		this.deliveryPrice = "";
		this.couponCode = "";
		this.busy = false;
		
		// Every cart entry goes back to its base value with nothing applied, so
		// applyOrderQuantities starts clean and repeated calls do not stack discounts.
		for (int i = 0; i < ((ArrayList) this.cartData.events.cartEntries)
				.size(); i = i + 1)
		{
			((CartItem) ((ArrayList) this.cartData.events.cartEntries)
					.get(i)).currentValue = ((CartItem) ((ArrayList) this.cartData.events.cartEntries)
							.get(i)).baseValue;
			((CartItem) ((ArrayList) this.cartData.events.cartEntries)
					.get(i)).appliedValue = 0;
		}
		Iterator it1 = this.cartItems.iterator();
		int sum = 0;
		int discountTotal = 0;
		while (it1.hasNext())
		{
			CartItem2 item = (CartItem2) it1.next();
			// Only status 0 items count. In orderMode 1 (order all) every such item counts,
			// whether selected or not.
			if (item.status == 0)
			{
				if ((item.selected) || (this.orderMode == 1))
				{
					// For productType 0 the quantity field alone is added. Other types add
					// unitPrice times quantity, e.g. 2 × 12,000 = 24,000.
					if (item.productType == 0)
					{
						sum += item.quantity;
					}
					else
					{
						sum += item.unitPrice * item.quantity;
					}
					
					if (item.productType == 0)
					{
						discountTotal += applyOrderQuantities(item);
					}
					
					// Once one item matches a coupon, later items skip the search, so the first
					// match sets deliveryPrice, couponCode and cartSettings.
					if (!this.busy)
					{
						// look for a coupon event that gives free delivery for this item
						boolean matched = false;
						Iterator it2 = ((ArrayList) this.cartData.events.couponEvents)
								.iterator();
						while (it2.hasNext())
						{
							CouponEvent coupon = (CouponEvent) it2.next();
							// An empty bookType, size or cover matches anything. A bookType
							// containing "^" matches if any of its "^"-separated parts equals the
							// item's book type.
							if (!coupon.bookType.isEmpty())
							{
								if (coupon.bookType.contains("^"))
								{
									boolean flag1 = false;
									for (String bookType : coupon.bookType.split("\\^"))
									{
										if (bookType.equals(item.getBookType(this)))
										{
											flag1 = true;
											break;
										}
									}
									if (!flag1)
									{
										continue;
									}
								}
								else
								{
									if (!coupon.bookType.equals(item.getBookType(this)))
									{
										continue;
									}
								}
							}
							if (((coupon.size.isEmpty())
									|| (coupon.size.equals(item.getSize(
											this.cartDatabase, this))))
									&& ((coupon.cover.isEmpty())
									|| (coupon.cover.equals(item
											.getCover(this.cartDatabase)))))
							{
								this.deliveryPrice = "3000";
								this.couponCode = TextJoiner.join(new StringBuilder().append(coupon.bookType)
										.append("^").append(coupon.size).append("^"), coupon.cover, "^3000");
								this.cartSettings = coupon;
								matched = true;
								break;
							}
						}
						this.busy = matched;
					}
				}
			}
		}
		// Without the price view in the layout, nothing is shown and submission is never reached.
		if(findViewById (fenralix.app.R.id.txtOrderPrice) == null)
			return;
			
		((TextView) findViewById(fenralix.app.R.id.txtOrderPrice))
				.setText(String.format("%,d", new Object[] { Integer
						.valueOf(sum) })
						+ "원");
		// Delivery is charged only for a non-empty order under 30,000 with no matching coupon. The
		// 3,000 is added after txtOrderPrice is set, so that view never includes it, e.g. 25,000
		// shown and 28,000 carried forward.
		if ((sum < 30000) && (sum != 0) && (!this.busy))
		{
			TextView localTextView2 = (TextView) findViewById(fenralix.app.R.id.txtDeliveryPrice);
			sum += 3000;
			localTextView2.setText("3,000원");
			((TextView) findViewById(fenralix.app.R.id.txtDeliveryEvent))
					.setVisibility(8);
			
			w = Color.parseColor("#FF2b2b2b");
			((TextView) findViewById(fenralix.app.R.id.txtDeliveryPrice))
					.setTextColor(w);
		}
		else
			if ((sum < 30000) && (this.busy))
			{
				((TextView) findViewById(fenralix.app.R.id.txtDeliveryPrice))
						.setText("무료");
				((TextView) findViewById(fenralix.app.R.id.txtDeliveryEvent))
						.setVisibility(0);
				w = Color.parseColor("#FFff0000");
				((TextView) findViewById(fenralix.app.R.id.txtDeliveryPrice))
						.setTextColor(w);
			}
			else
			{
				TextView localTextView1 = (TextView) findViewById(fenralix.app.R.id.txtDeliveryPrice);
				localTextView1.setText("무료");
				((TextView) findViewById(fenralix.app.R.id.txtDeliveryEvent))
						.setVisibility(8);
				w = Color.parseColor("#FF2b2b2b");
				((TextView) findViewById(fenralix.app.R.id.txtDeliveryPrice))
						.setTextColor(w);
			}

		if (discountTotal > 0)
		{
			((TextView) findViewById(fenralix.app.R.id.txtDiscountPrice))
					.setText(String.format("%,d",
							new Object[] { Integer.valueOf(discountTotal * -1) })
							+ "원");
			findViewById(fenralix.app.R.id.layout_discount)
					.setVisibility(0);
		}
		else
		{
			findViewById(fenralix.app.R.id.layout_discount)
					.setVisibility(8);
		}
		// Total is sum (fee included) minus discounts, e.g. 25,000 + 3,000 − 2,000 = 26,000.
		int total = sum;
		total -= discountTotal;
		((TextView) findViewById(fenralix.app.R.id.txtTotalPrice))
				.setText(String.format("%,d",
						new Object[] { Integer.valueOf(total) }) + "원");
		
		// discountInfo was cleared at the top, so any text here was set during this pass.
		if (!this.discountInfo.isEmpty())
		{
			String currentDiscount = this.discountInfo;
			if (currentDiscount.length() > previousDiscount.length())
			{
				// Lists the entries whose value moved off the base value; these are the ones the
				// dialog presents. Submission waits for that dialog instead of running here.
				ArrayList<CartItem> coupon = new ArrayList<>();
				for (CartItem item : ((ArrayList<CartItem>) this.cartData.events.cartEntries)) {
					if (item.currentValue != item.baseValue)
					{
						coupon.add(item);
					}
				}
				Dialog dialog = new CartConfirmDialog(this, coupon, cartSettings);
				dialog.setOnDismissListener(new CartDismissListener(this));
				dialog.show();
				return;
			}
			else
			if (!this.isRefreshing)
			{
				return;
			}
		}
		else
			if (!this.isRefreshing)
			{
				return;
			}

		// Reached only when isRefreshing is set, which the order buttons do just before calling
		// this.
		startOrderSubmission();
	}


	@Override
	public void onClick(View view)
	{
		SharedPreferences prefs = getSharedPreferences("fenralix_photo", 0);
		
		if (view.getId() == fenralix.app.R.id.btnBack)
		{
			returnToHome();
		}
		else
		{
			Dialog dialog;
			if (view.getId() == fenralix.app.R.id.btnDelete)
			{
				int selectCount = 0;
				Iterator it = this.cartItems.iterator();
				while (it.hasNext())
				{
					CartItem2 item = (CartItem2) it.next();
					if (item.selected)
					{
						selectCount++;
					}
				}
				// Nothing is deleted, and no dialog is asked, unless at least one item is
				// selected.
				if (selectCount == 0)
				{
					MessageDialog msg = new MessageDialog(this, "삭제하실 상품을 선택해 주십시오.");
					msg.show();
					return;
				}
				else
				{
					dialog = new ConfirmDialog(this, "선택하신 상품을 장바구니에서 삭제 합니다");
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							ConfirmDialog cDialog = (ConfirmDialog) dialog;
							// Only a confirmed dismissal deletes; cancelling leaves the cart as it
							// was.
							if (cDialog.confirmed)
							{
								ArrayList<CartItem2> deleterList = new ArrayList<>();
								CartItem2 item;
								UploadSession session = new UploadSession(CartActivity.this);
								session.open();

								for (Iterator it = cartItems.iterator(); it.hasNext(); )
								{
									item = (CartItem2) it.next();
									
									if (item.selected)
									{
										deleterList.add(item);
										// The CART_INFO row goes for every type, plus the rows or
										// the png file that belong to the item's productType.
										session.database.delete("CART_INFO", "idx = " + item.cartIdx, null);
										
										if (item.productType == 4) {
											session.database.delete("CALENDAR", "idx = " + item.itemIdx, null);
										}else if (item.productType == 3) {
											session.database.delete("CYDAVAN_FILE", "cartidx = " + item.cartIdx, null);
										}else if (item.productType == 5) {
											session.database.delete("PRINT_PRODUCT_INFO", "cartidx = " + item.cartIdx, null);
											session.database.delete("PRINT_PRODUCT_FILE", "cartidx = " + item.cartIdx, null);
										} else if (item.productType == 9) {
											File imgFile;
											
											try
											{
												imgFile = new File(String.format("%s%s.png", new Object[] { StoragePaths.ixritraPrefixDir, String
														.valueOf(item.itemIdx) }));
												
												if (imgFile.exists())
												{
													imgFile.delete();
												}
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}
            	
										}
									}
								}
								// A delete request is sent only when something was removed. Each
								// removed item is also stored with syncState "delete".
								if (deleterList.size() > 0)
								{
									Context context = getApplicationContext();
									OrderRequest request = ImageUtils.createOrderRequest(context);
									ArrayList<OrderItem> list = new ArrayList<>();
									for (Iterator it = deleterList.iterator(); it.hasNext(); )
									{
										item = (CartItem2) it.next();
										list.add(ImageUtils.createOrderItem(item, "", context, session, "delete"));
										item.syncState = "delete";
										session.updateItem(item);
									}
									request.addItems(list);

									OrderUploader.send(request);
								}
								// Closed after both the deletions and the updateItem calls, which
								// need the open session.
								session.helper.close();

								// The reload path follows the filter checkbox, so the list keeps
								// its current filtering.
								if (filterCartCheckBox.isChecked())
								{
									refreshCartItems();
								}
								else
								{
									reloadCartData();
								}
							}
						}
					});
				}
			}
			else if (view.getId() == fenralix.app.R.id.btnOrderSel)
			{
				// orderMode 0 limits the summary to selected items. It stays set for later
				// quotation requests.
				this.orderMode = 0;
				boolean loggedIn = prefs.getBoolean("loginstatus", false);
				if (!loggedIn)
				{
					// A guest flag of "1" counts as logged in. Otherwise login opens with request
					// code 3.
					if (prefs.getString("guest", "0").equals("1"))
					{
						loggedIn = true;
					}
				}
				if (!loggedIn)
				{
					Toast.makeText(this, "회원 로그인을 진행해 주십시오.", 0).show();
					Intent loginIntent = new Intent(this, LoginActivity.class);
					loginIntent.putExtra("reqresult", true);
					startActivityForResult(loginIntent, 3);
				}
				else
				{
					boolean hasSelection = false;
					int selCount = 0;
					for (CartItem2 item : this.cartItems)
					{
						if ((item.status == 0) && (item.selected))
						{
							hasSelection = true;
							selCount++;
						}
					}
					if (!hasSelection)
					{
						MessageDialog msg = new MessageDialog(this, "주문하실 상품을 선택해 주십시오.");
						msg.show();
					}
					else if (!FileDownloader.isNetworkAvailable(this))
					{
						Toast.makeText(this, "네트워크상태가 원활하지 못합니다.", 0).show();
					}
					else if (selCount > 80)
					{
						showConfirmDialog();
					}
					else
					{
						// This flag lets refreshOrderSummary continue into startOrderSubmission.
						this.isRefreshing = true;
						refreshOrderSummary();
					}
				}
			}
			else if (view.getId() == fenralix.app.R.id.btnOrderAll)
			{
				// orderMode 1 makes the summary and the quotation include every status 0 item.
				this.orderMode = 1;
				boolean loggedIn = prefs.getBoolean("loginstatus", false);
				if (!loggedIn)
				{
					if (prefs.getString("guest", "0").equals("1"))
					{
						loggedIn = true;
					}
				}
				if (!loggedIn)
				{
					Toast.makeText(this, "회원 로그인을 진행해 주십시오.", 0).show();
					Intent loginIntent = new Intent(this, LoginActivity.class);
					loginIntent.putExtra("reqresult", true);
					startActivityForResult(loginIntent, 3);
				}
				else
				{
					boolean hasItems = false;
					int itemCount = 0;
					for (CartItem2 item : this.cartItems)
					{
						if (item.status == 0)
						{
							hasItems = true;
							itemCount++;
						}
					}
					if (!hasItems)
					{
						MessageDialog msg = new MessageDialog(this, "주문하실 상품이 없습니다.");
						msg.show();
					}
					else if (itemCount > 80)
					{
						showConfirmDialog();
					}
					else
					{
						this.isRefreshing = true;
						refreshOrderSummary();
					}
				}
			} else if (view.getId() != fenralix.app.R.id.btnSetting)
			{
				if (view.getId() == fenralix.app.R.id.tv_issuing_quotataion)
				{
					// Opening this panel closes the header panel and swaps the highlight; the two
					// are not shown together.
					if (checkoutLayout.getVisibility() == View.VISIBLE){

						checkoutLayout.setVisibility (View.GONE);
						countText.setTextColor(getResources().getColor(fenralix.app.R.color.text_bold_color));
						countText.setBackgroundResource(fenralix.app.R.drawable.bg_stroke_black);
					}	
					else{
					
						checkoutLayout.setVisibility (View.VISIBLE);
						headerLayout.setVisibility(View.GONE);

						countText.setBackgroundResource(fenralix.app.R.color.primary_black);
						countText.setTextColor(getResources().getColor(fenralix.app.R.color.white));
						totalPriceText.setTextColor(getResources().getColor(fenralix.app.R.color.text_bold_color));
						totalPriceText.setBackgroundResource(fenralix.app.R.drawable.bg_stroke_black);
						scrollToBottom ();
					}
				}
				else if (view.getId() == fenralix.app.R.id.tv_show_quotation)
				{
					Intent intent = new Intent(this, WebViewActivity.class);
					FileDownloader.prepare(this);
					int count = 0;
					int quantity = 0;
					String price2 = "";
					String qty2 = "";
					String title2 = "";

					for (CartItem2 item : this.cartItems)
					{
						// The same inclusion rule as refreshOrderSummary, so the quotation covers
						// the items being ordered.
						if ((item.status == 0) && ((item.selected) || (this.orderMode == 1)))
						{
							price2 = CountText.append(android.support.v4.media.a_2.b(price2), item.quantity, ",");
							// Reads the title from the child view at the item's index, so
							// cartItemList children must stay in cartItems order.
							RelativeLayout layout = (RelativeLayout) this.cartItemList.getChildAt(this.cartItems.indexOf(item));
							String title = ((TextView) layout.findViewById(fenralix.app.R.id.txtTitle)).getText().toString().trim();
							qty2 = CountText.append(android.support.v4.media.a_2.b(qty2), item.unitPrice, ",");

							// quantity totals unitPrice. It is the limit the delivery count is
							// checked against below.
							quantity = quantity + item.unitPrice;
							try
							{
								// Encoding turns commas in titles into %2C, so they cannot split
								// the comma-separated basketArr.
								title = URLEncoder.encode(title, "UTF-8");
							}
							catch (UnsupportedEncodingException e)
							{
								throw new RuntimeException(e);
							}
							title2 = title2 + title + ",";
							count++;
						}
					}

					// count is at least 1 here, so title2 ends in a comma that the substring calls
					// below drop.
					if (count != 0)
					{
						String eventNumber = multiDeliveryCountInput.getText().toString().trim();
						String param;

						SharedPreferences prefs2 = getSharedPreferences("fenralix_photo", 0);
						String url = FormatConverter.appendString(prefs2, "autologin_userid", "",
								UrlBuilder.join("https://www.shop.example//service/multi_delivery/estimate.asp?basket_uid=", "&cust_id="));
						url = ParamAppender.append(url, "&mode=estimate_print");
						url = UrlBuilder.join(url, "&estimate_name=").append(codeField.getText()).toString();
						url = ParamJoiner.join(url, "&multiple_delivery_cnt=", eventNumber);
						param = ((TextView) findViewById(fenralix.app.R.id.txtOrderPrice)).getText().toString().replace("원", "");
						// the shown price carries thousands separators, so compare it as a number
						String priceDigits = param.replaceAll("[^0-9]", "");
						long orderPrice = priceDigits.isEmpty() ? 0 : Long.parseLong(priceDigits);
						// Uses the same 30,000 rule as the summary, e.g. "25,000" gives 25000 and
						// a fee of 3000.
						url = UrlBuilder.join(url, "&shippingFee=").append(orderPrice >= 30000 ? "0" : "3000").toString();
						url = UrlBuilder.join(url, "&multiple_delivery_fg=").append(this.filterCartCheckBox.isChecked() ? "Y" : "N").toString();
						url = UrlBuilder.join(url, "&priceArr=").append(price2.substring(0, price2.length() - 1)).toString();
						url = UrlBuilder.join(url, "&basketArr=").append(title2.substring(0, title2.length() - 1)).toString();
						url = UrlBuilder.join(url, "&basket_qlt=").append(qty2.substring(0, qty2.length() - 1)).toString();
						intent.putExtra("URL", url);

						intent.putExtra("TITLE", "견적서");
						// The count check applies only to multi-delivery: it must be 1 to 100 and
						// not above quantity.
						if (!this.filterCartCheckBox.isChecked())
						{
							startActivity(intent);
						}
						else if ((eventNumber.isEmpty()) || (eventNumber.equals("0")) || (Integer.parseInt(eventNumber) > 100))
						{
							NoticeDialog notice = new NoticeDialog(this, "알림", "배송지는 1곳 ~ 100곳 사이만 입력 가능합니다.");
							notice.show();
						}
						else if (Integer.parseInt(eventNumber) > quantity)
						{
							NoticeDialog notice2 = new NoticeDialog(this, "알림", "배송지 갯수는, 주문하시는 상품 총 수량보다 적어야 합니다.");
							notice2.show();
						}
						else
						{
							startActivity(intent);
						}
					}
					else
					{
						NoticeDialog notice = new NoticeDialog(this, "알림", "견적서를 발급할 상품에 체크를 해 주십시오.");
						notice.show();
					}
				}
				else if (view.getId() == fenralix.app.R.id.tv_multi_shipping)
				{

					if (headerLayout.getVisibility() == View.VISIBLE){
						headerLayout.setVisibility(View.GONE);
						totalPriceText.setTextColor (getResources().getColor(fenralix.app.R.color.text_bold_color));
						totalPriceText.setBackgroundResource(fenralix.app.R.drawable.bg_stroke_black);
						
						
					}else{
						
						checkoutLayout.setVisibility (View.GONE);
						headerLayout.setVisibility(View.VISIBLE);

						totalPriceText.setBackgroundResource(fenralix.app.R.color.primary_black);
						totalPriceText.setTextColor(getResources().getColor(fenralix.app.R.color.white));
						countText.setTextColor (getResources().getColor(fenralix.app.R.color.text_bold_color));
						countText.setBackgroundResource(fenralix.app.R.drawable.bg_stroke_black);
						scrollToBottom ();
					}
				}
				else if (view.getId() == fenralix.app.R.id.tv_read_more)
				{
					ReadMoreDialog dialog3 = new ReadMoreDialog(this);
					dialog3.show();
				}
				else if (view.getId() == fenralix.app.R.id.ll_option)
				{
					if (isLoaded)
					{
						thumbnailView.setImageResource(fenralix.app.R.drawable.ic_collapse);
						emptyLayout.setVisibility(View.GONE); 
						
					}else{
						
						thumbnailView.setImageResource(fenralix.app.R.drawable.ic_expand);
						emptyLayout.setVisibility(View.VISIBLE); 					
						scrollToBottom ();
					
					}
					
					// Flips after the view change, so the next tap does the opposite.
					isLoaded = (!isLoaded);
				}
				else if (view.getId() == fenralix.app.R.id.highest_layout)
				{
					ImageUtils.hideKeyboard(view);
					dividerView.setVisibility(View.GONE);
				}
			}
			else
			{
				// Saved only on a confirmed dismissal. commit writes synchronously before
				// returning.
				dialog = new CartKeepDialog(this, prefs.getInt("cart_keep", 0));
				dialog.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog)
					{
						CartKeepDialog cDialog = (CartKeepDialog) dialog;
						if (cDialog.confirmed)
						{
							SharedPreferences.Editor editor = CartActivity.this.getSharedPreferences(
									"fenralix_photo", 0).edit();
							editor.putInt("cart_keep", cDialog.keepValue);
							editor.commit();
						}
					}
				});
			}
		}
	}
}
