package fenralix.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.book.model.CartItem2;
import app.book.model.UploadListener;
import app.storage.BookCartTask;
import app.storage.CartItemTask;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.upload.ConfirmDialog;
import app.upload.ItemLimitDialog;
import app.upload.MessageDialog;
import app.upload.UploadDialog;
import java.util.ArrayList;
import photo.db.UploadSession;

public class CartActivity extends PhotoActivity implements View.OnClickListener {
	public static final int CHECKOUTPRODUCT = 3;

	public CartItemTask cartItemTask;

	public ArrayList<CartItem2> cartItems = new ArrayList<>();

	public UploadSession cartDatabase;

	public BookCartTask bookCartTask;

	public TextView textView;

	public CheckBox filterCartCheckBox;

	public ImageView imageView;

	// 1 이면 체크 여부와 상관없이 모든 상품을 주문한다.
	public int orderMode = 0;
	public boolean refreshing = false;
	
	public String amounts;
	public String couponCode;
	public String deliveryPrice;
	public String discountInfo;

	/**
	 * 선택된 상품이 80개를 넘는 경우 안내팝업을 띄운다.
	 */
	public final void showConfirmDialog() {
		Dialog dialog = new ItemLimitDialog(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				boolean confirmed = ((ItemLimitDialog) dialog).confirmed;
			}
		});

		dialog.show();
	}

	/**
	 * 장바구니 목록에서 체크된 항목을 이용하여 업로드 대화상자에서 업로드를 시작한다.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful result for request code 3 (CHECKOUTPRODUCT) starts an order.
		if (resultCode != RESULT_OK || requestCode != 3)
			return;

		int cnt = 0;
		boolean has = false;
		for (CartItem2 item : cartItems) {
			// An item is ordered only when its state is 0 and it is checked, or when orderMode is
			// 1. The loop in startChk must use the same filter, or the count checked here will not
			// match what is uploaded.
			if (item.state != 0
					|| (item.checked == false && orderMode != 1))
				continue;

			++cnt;
			has = true;
		}

		if (has == false) {
			MessageDialog dialog = new MessageDialog(this, "주문하실 상품을 선택해 주십시오.");
			dialog.show();
			return;
		}

		// 80개 초과일 경우 안내 표시
		if (cnt > 80)
			showConfirmDialog();
		else {
			// With the extra_event preference set, the order goes on through InitCartTask instead
			// of calling startChk directly.
			if( FileDownloader.getBooleanPref(this, "extra_event") ) {
				final InitCartTask task = new InitCartTask();
				task.continueOrder = true;
				task.execute();
			} else {
				startChk();
			}
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void onDestroy() {
		// A task's reference is cleared only when this method cancels it, with interruption
		// allowed.
		if (cartItemTask != null) {
			if (cartItemTask.isCancelled() == false) {
				cartItemTask.cancel(true);
				cartItemTask = null;
			}
		}

		if (bookCartTask != null) {
			if (bookCartTask.isCancelled() == false) {
				bookCartTask.cancel(true);
				bookCartTask = null;
			}
		}

		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public final void startChk(){

		refreshing = false;
		
		if (!ImageUtils.isStorageAvailable(this)) {
			showMessageDialog("내장메모리 연결을 해제하신후\n 사용해 주십시오.");
			return;
		}
		
		ConfirmDialog dialog = new ConfirmDialog(this, "파일을 전송합니다. \n사용하시는 요금 종류에 따라 데이터 요금이 발생할수도 있습니다.");
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				boolean confirmed = ((ConfirmDialog) dialog).confirmed;

				// Cancelling drops back to checked-only ordering, so a later order does not
				// include every item.
				if (!confirmed) {
					orderMode = 0;
					refreshOrderSummary();
					return;
				}

				SharedPreferences preference = getSharedPreferences("fenralix_photo", MODE_PRIVATE);

				// 주문 정보 UploadSettings
				UploadListener uploadListener = new UploadListener();
				UploadSession database = new UploadSession(CartActivity.this);
				database.open();
				database.begin(uploadListener, preference.getString("autologin_userid", ""));

				for (CartItem2 item : cartItems) {
					if (item.state != 0 || (item.checked == false && orderMode != 1))
						continue;

					// For pricingType 0 the price is added once whatever the quantity. Quantity 3
					// at price 1000 adds 1000 here, but 3000 otherwise.
					if (item.pricingType == 0)
						uploadListener.total += item.price;
					else
						uploadListener.total += item.quantity * item.price;

					uploadListener.items.add(item);

					database.addItem(item, uploadListener, preference.getString("autologin_userid", ""));
				}

				// The session is closed before the upload dialog opens, so every item is already
				// recorded when the upload starts.
				database.database.close();

				// 업로드 대화상자 오픈
				final UploadDialog uploadDialog = new UploadDialog(CartActivity.this);
				uploadDialog.settings = uploadListener;
				uploadDialog.userId = preference.getString("autologin_userid", "");
				uploadDialog.show();
				uploadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						UploadDialog uploadDialog = (UploadDialog) dialog;

						// 정상적으로 업로드 완료
						if (uploadDialog.finished == true) {
							FileDownloader.putStringPref(CartActivity.this, "settlement_discount_price", amounts);
							FileDownloader.putStringPref(CartActivity.this, "settlement_discount_info", discountInfo);

							FileDownloader.putStringPref(CartActivity.this, "settlement_delivery_price", deliveryPrice);
							FileDownloader.putStringPref(CartActivity.this, "settlement_delivery_info", couponCode);

							Intent payIntent = new Intent(CartActivity.this, PaymentActivity.class);

							FileDownloader.getServiceUrl(CartActivity.this);
							String loadUrl = "https://app100.ixritra.example//service_s7/payment/order_payment.v1.asp";
							
							loadUrl += "?basket_no=";
							for (int i = 0; i < uploadDialog.settings.items.size(); i++) {
								CartItem2 item = uploadDialog.settings.items.get(i);

								loadUrl += item.basketNo + ",";
							}

							// Drops the trailing comma from the basket list, so "11,12," becomes
							// "11,12".
							loadUrl = loadUrl.substring(0, loadUrl.length() - 1);
							
							SharedPreferences preference = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
							loadUrl = loadUrl + "&user_id=" + preference.getString("autologin_userid", "");
							loadUrl = loadUrl + "&sns_site=" + preference.getString("user_sns_site", "");
							loadUrl = loadUrl + "&sns_id=" + preference.getString("user_sns_id", "");
							loadUrl = loadUrl + "&sns_key=" + preference.getString("user_sns_key", "");
							
							payIntent.putExtra("loadUrl", loadUrl);
							payIntent.putExtra("isFromCart", true);
							payIntent.putExtra("isMultiShipping", filterCartCheckBox.isChecked());
							
							startActivity(payIntent);

							// PaymentActivity reads the ordered items from this static field
							// rather than from the intent.
							PaymentActivity.uploadListener = uploadListener;

							overridePendingTransition(0, 0);
							finish();
						} else if (uploadDialog.failed == true) {
							final CartItem2 currentItem = uploadDialog.currentItem;
							Handler handler = new Handler();
							// Waits 500 ms before reopening the editor on the item whose upload
							// failed.
							handler.postDelayed(new Runnable() {
								public void run() {
									openEditor(CartActivity.this, currentItem);
								}
							}, 500);
						}

						// Runs after success, failure and plain dismissal alike. On success the
						// activity is already finishing.
						if(filterCartCheckBox.isChecked())
							refreshCartItems();
						else
							loadCartItems();
					}
				});
			}
		});
	}
}
