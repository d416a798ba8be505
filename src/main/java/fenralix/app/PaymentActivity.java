package fenralix.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.book.model.BookData2;
import app.book.model.CouponBook;
import app.book.model.BookState;
import model.BookPhoto;
import app.book.model.CartItem2;
import app.book.model.DeliveryInfo;
import app.book.model.ItemRecord;
import model.MagazineData;
import model.PrintFrame;
import model.PrintOption;
import app.book.model.PrintSettings;
import model.ProductSpec;
import model.StoryBook;
import fenralix.app.dicabook.BookItem;
import app.book.model.TumblerLayout;
import app.book.model.UploadListener;

import photo.db.PhotoPackThemeDbAdapter;
import photo.db.UploadSession;
import app.upload.ConfirmDialog;
import app.upload.NoticeDialog;
import app.upload.ProgressDialog;
import dialog.ReviewDialog;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.ProductCodes;
import app.storage.StoragePaths;
import product.PhotoFrameProduct;
import product.ActionItem;
import book.DicaBookData;
import fenralix.app.newphotobook.IxriTraPage;
import calendar.CalendarProduct;
import app.ixritra.ui.IxriTraProject;
import goods.GoodsDesign;
import print.PrintDesign;
import frame.FrameDesign;
import canvas.AnimalBookInfo;
import app.config.LongStickerData;
import loader.DicaBookLoader;
import net.RequestClient;
import app.net.ApiParam;
import app.net.RequestParam;
import pricing.CachePathResolver;
import data.PhotoDataUtil;
import app.elbetia.download.FileHelper;
import paths.PathResolver;
import design.DesignStorage;
import pathutil.PathUtil;
import files.FileResolver;

import fenralix.app.dicabook.DicaBookItem;
import fenralix.app.fourcut.FourCutItem;
import fenralix.app.mivavex.MivaVexModel;
import fenralix.app.kidsgom.KidsGomItem;
import fenralix.app.mask.MaskInfo;
import fenralix.app.sticker.StickerItem2;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends PhotoActivity {
	public TextView titleText;
	public RelativeLayout mTopLayout;
	public RelativeLayout webViewContainer;
	public WebView webView;
	public PaymentWebViewClient webViewClient;
	public static UploadListener pendingOrder;
	public UploadListener order;
	public DeliveryInfo deliveryInfo;
	public DeliveryInfo memberInfo;
	public FirebaseAnalytics mFirebaseAnalytics;
	public boolean popupOpen = false;
	public WebView popupWebView = null;
	public boolean paymentCompleted = false;
	public boolean paymentFailed = false;
	public boolean orderHandled = false;
	public boolean fromCart = false;
	public boolean multiShipping = false;
	public String loadUrlExtra = "";
	public int totalPrice = 0;
	public Handler cartHandler;

	public ValueCallback<Uri[]> fileUploadCallback;

	public PaymentActivity() {
		new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				PaymentWebViewClient client = webViewClient;
				WebView view = webView;
				FileDownloader.setContext(PaymentActivity.this);
				client.shouldOverrideUrlLoading(view, "https://app100.printshop.example//settlement/card_result.asp");
				return true;
			}
		});
		cartHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				goToCart();
				return true;
			}
		});
	}

	public static FirebaseAnalytics getAnalytics(PaymentActivity activity) {
		return activity.mFirebaseAnalytics;
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
		order = pendingOrder;
		
		memberInfo = (DeliveryInfo) getIntent().getSerializableExtra("OrderMemberInfo");
		deliveryInfo = (DeliveryInfo) getIntent().getSerializableExtra("DeliveryInfo");
		
		titleText = (TextView) findViewById(R.id.txtDetailTitle);
		mTopLayout = (RelativeLayout) findViewById(R.id.detailTopLayout);
		
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCancelRequested();
				}
			});
		
		findViewById(R.id.btnConfirmOrder).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean showReview = PaymentActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("fenralix_review_flag", true);
					if (showReview) {
						ReviewDialog dlg = new ReviewDialog(PaymentActivity.this, PaymentActivity.this);
						dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									Intent intent = new Intent(PaymentActivity.this, OrderListActivity.class);
									startActivity(intent);
									PaymentActivity.this.finish();
									PaymentActivity.this.overridePendingTransition(0, 0);
								}
							});
						dlg.show();
					} else {
						Intent intent = new Intent(PaymentActivity.this, OrderListActivity.class);
						startActivity(intent);
						PaymentActivity.this.finish();
						PaymentActivity.this.overridePendingTransition(0, 0);
					}
				}
			});
		findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.loadData("<html><body></body></html>", "text/html", "euc-kr");
				findViewById(R.id.webViewContainer).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutResult).setVisibility(View.GONE);
				if (fromCart) {
					FileDownloader.setContext(PaymentActivity.this);
					String orderUrl = "https://app100.printshop.example//service_s7/payment/order_payment.v1.asp?basket_no=";
					if (order != null) {
						for (int i = 0; i < order.items.size(); i++) {
							CartItem2 item = order.items.get(i);
							orderUrl += item.basketNo + ",";
						}
					}
					orderUrl = orderUrl.substring(0, orderUrl.length() - 1);
					SharedPreferences prefs = PaymentActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
					orderUrl += "&user_id=" + prefs.getString("autologin_userid", "");
					orderUrl += "&sns_site=" + prefs.getString("user_sns_site", "");
					orderUrl += "&sns_id=" + prefs.getString("user_sns_id", "");
					orderUrl += "&sns_key=" + prefs.getString("user_sns_key", "");
					if (multiShipping) { orderUrl += "&delivery_flag=1"; } else { orderUrl += "&delivery_flag=0"; }
					webView.loadUrl(orderUrl);
					
					titleText.setText("주문 결제");
				} else {
					OrderSubmitTask task = new OrderSubmitTask();
					task.execute();
				}
			}
		});
		
		webView = (WebView) findViewById(R.id.webView);
		webViewContainer = (RelativeLayout) findViewById(R.id.webViewContainer);
		
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.addJavascriptInterface(new PaymentActivity.JsBridge(), "javascriptAccessor");
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollbarOverlay(false);
		webView.setHorizontalScrollbarOverlay(false);
		webViewClient = new PaymentWebViewClient();
		webView.setWebViewClient(webViewClient);
		
		webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public   boolean   onShowFileChooser(WebView   webView, ValueCallback<Uri[]>   filePathCallback, WebChromeClient.FileChooserParams   fileChooserParams) {
					try {
						fileUploadCallback = filePathCallback;
						Intent i = fileChooserParams.createIntent();
						startActivityForResult(i, 4);
						return  true;
					} catch(Exception  e) {
						Log.e(logTag, "onShowFileChooser: " + e.getMessage());
						return  false;
					}
				}

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
				}
				
				@Override
				public void onReceivedTitle(WebView view, String title) {
					
				}
				

				@Override
				public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

					popupWebView = new WebView(PaymentActivity.this);
					popupWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					popupWebView.getSettings().setDefaultTextEncodingName("utf-8");
					popupWebView.getSettings().setJavaScriptEnabled(true);
					popupWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
					popupWebView.getSettings().setLoadsImagesAutomatically(true);
					popupWebView.getSettings().setDefaultTextEncodingName("utf-8");
					popupWebView.getSettings().setAllowFileAccess(false);
					popupWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
					popupWebView.getSettings().setSupportMultipleWindows(true);
					popupWebView.addJavascriptInterface(new PaymentActivity.JsBridge(), "javascriptAccessor");
					popupWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
					CookieManager.getInstance().setAcceptCookie(true);
					CookieManager.getInstance().setAcceptThirdPartyCookies(popupWebView, true);
					popupWebView.setVerticalScrollBarEnabled(false);
					popupWebView.setHorizontalScrollBarEnabled(false);
					popupWebView.setVerticalScrollbarOverlay(false);
					popupWebView.setHorizontalScrollbarOverlay(false);
					popupWebView.setWebViewClient(new PaymentActivity.PopupWebViewClient());
					webViewContainer.addView(popupWebView);
					WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
					transport.setWebView(popupWebView);
					resultMsg.sendToTarget();
					return true;
				}
				
				@Override
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
					new AlertDialog.Builder(view.getContext())
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
					    		public void onClick(DialogInterface dialog, int which) {
					    			result.confirm();
					    		}
				    		}
				    	)
				    	.setCancelable(true)
				    	.setOnCancelListener(
				    		new DialogInterface.OnCancelListener() {
					    		public void onCancel(DialogInterface dialog) {
					    			result.cancel();
					    		}
				    		}
				    	)
				    	.create()
				    	.show();
					return true;
				}
				@Override
				public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
					new AlertDialog.Builder(view.getContext())
						.setMessage(message)
						.setCancelable(true)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					                result.confirm();
					            }
					        }
					    )
				        .setNegativeButton(android.R.string.cancel, 
				        	new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                	result.cancel();
				                }
				            }
				        )
				        .setOnCancelListener(
				        	new DialogInterface.OnCancelListener() {
				                public void onCancel(DialogInterface dialog) {
				                	result.cancel();
				                }
				            }
				        )
				        .create()
				        .show();
					return true;
				}
				
				@Override
				public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result) {
					result.confirm();
					return true;
				}
		});
		
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("알림")
			.setMessage("모바일 ISP 어플리케이션이 설치되어 있지 않습니다. \n설치를 눌러 진행 해 주십시요.\n취소를 누르면 결제가 취소 됩니다.")
			.setPositiveButton("설치",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { 
						webView.loadUrl("https://mobile.vpay.co.kr/jsp/MISP/andown.jsp");
					}
				}
			)
			.setNegativeButton("취소",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Toast.makeText(PaymentActivity.this, "결제를 취소 하셨습니다.", Toast.LENGTH_SHORT).show();
						paymentFailed = true;
						orderHandled = true;
						
						UploadSession.CartDbHelper dbHelper = new UploadSession.CartDbHelper(PaymentActivity.this);
						SQLiteDatabase mDb = dbHelper.getWritableDatabase();
						mDb.enableWriteAheadLogging();
						
						UploadListener orderTmp = order;
						ContentValues updateValues = new ContentValues();
						updateValues.put("status", -1);
						mDb.update("ORDER_INFO", updateValues, "idx=" + orderTmp.idx, null);
						
						dbHelper.close();
						
						findViewById(R.id.webViewContainer).setVisibility(View.GONE);
						findViewById(R.id.layoutResult).setVisibility(View.VISIBLE);
						findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
						findViewById(R.id.btnConfirmOrder).setVisibility(View.GONE);
						
						((TextView) findViewById(R.id.txtPayResult)).setText("결제가 실패하였습니다.");
						((ImageView) findViewById(R.id.imgAiroPayment)).setImageDrawable(getResources().getDrawable(R.drawable.airo_payment_fail));
						titleText.setText("결제하기");
					}
				}
			)
			.create();
		
		
		fromCart = getIntent().getBooleanExtra("isFromCart", false);
		multiShipping = getIntent().getBooleanExtra("isMultiShipping", false);
		loadUrlExtra = getIntent().getStringExtra("loadUrl");

		String deepUrl = getIntent().getDataString();
		UploadListener e = null;
		if (deepUrl != null && deepUrl.contains("fenralix://")) {
			findViewById(R.id.btnRetry).setVisibility(View.GONE);
			findViewById(R.id.btnConfirmOrder).setVisibility(View.GONE);
			((TextView) findViewById(R.id.txtPayResult)).setText("");

			Intent intent = getIntent();
			intent.getStringExtra("");
			intent.getExtras();
			intent.getStringExtra("");

			deepUrl = deepUrl.substring(25);
			HashMap<String, String> map = new HashMap<String, String>();
			String paramList[] = deepUrl.split("&");
			int nLength;
			int nIdx;
			String strLeft = null;
			String strRight = null;

			// parse the deep link's name=value parameters
			for (int i=0; i<paramList.length; i++) {
				if(paramList[i] != null) {
					nLength = paramList[i].length();
					if (nLength > 0) {
						nIdx = paramList[i].indexOf("=");
						if (nIdx>-1) {
							strLeft = paramList[i].substring(0, nIdx) ;
							strLeft = strLeft.trim();
							nIdx++;

							if (nLength == nIdx) {
								strRight ="";
							} else {
								strRight = paramList[i].substring(nIdx);
								strRight = strRight.trim();
							}
							map.put(strLeft, strRight);
						}
					}
				}
			}

			UploadSession uploadSession = new UploadSession(this);
			uploadSession.open();

			String paramOrderNo = map.get("P_OID").toString();
			String selection = " order_no = ?";
			ArrayList<UploadListener> list = new ArrayList<UploadListener>();
			Cursor mCursor = uploadSession.database.query("ORDER_INFO", new String[] { "idx", "order_no", "orderdate", "totalprice", "status", "userid", "username", "post1",
					"post2", "address", "addressdetail", "phone1", "phone2", "phone3", "email", "paymethod", "deliveryprice", "economic_photo_price", "economic_book_price", "vitamin_price", "coupon_price" }, selection, new String[] { paramOrderNo }, null, null, " idx desc");

			if (mCursor != null) {
				mCursor.moveToFirst();

				try {
					e = new UploadListener();
					e.idx = mCursor.getInt(mCursor.getColumnIndex("idx"));
					e.orderNo = mCursor.getString(mCursor.getColumnIndex("order_no"));
					e.orderDate = mCursor.getLong(mCursor.getColumnIndex("orderdate"));
					e.totalPrice = mCursor.getInt(mCursor.getColumnIndex("totalprice"));
					mCursor.getInt(mCursor.getColumnIndex("status"));
					e.deliveryInfo.name = mCursor.getString(mCursor.getColumnIndex("username"));
					e.deliveryInfo.post1 = mCursor.getString(mCursor.getColumnIndex("post1"));
					e.deliveryInfo.post2 = mCursor.getString(mCursor.getColumnIndex("post2"));
					e.deliveryInfo.address = mCursor.getString(mCursor.getColumnIndex("address"));
					e.deliveryInfo.addressDetail = mCursor.getString(mCursor.getColumnIndex("addressdetail"));
					e.deliveryInfo.phone1 = mCursor.getString(mCursor.getColumnIndex("phone1"));
					e.deliveryInfo.phone2 = mCursor.getString(mCursor.getColumnIndex("phone2"));
					e.deliveryInfo.phone3 = mCursor.getString(mCursor.getColumnIndex("phone3"));
					e.deliveryInfo.email = mCursor.getString(mCursor.getColumnIndex("email"));
					e.deliveryInfo.payMethod = mCursor.getInt(mCursor.getColumnIndex("paymethod"));
					e.userId = mCursor.getString(mCursor.getColumnIndex("userid"));
					e.deliveryPrice = mCursor.getInt(mCursor.getColumnIndex("deliveryprice"));
					e.economicPhotoPrice = mCursor.getInt(mCursor.getColumnIndex("economic_photo_price"));
					e.economicBookPrice = mCursor.getInt(mCursor.getColumnIndex("economic_book_price"));
					e.vitaminPrice = mCursor.getInt(mCursor.getColumnIndex("vitamin_price"));
					e.couponPrice = mCursor.getInt(mCursor.getColumnIndex("coupon_price"));
					e.items = uploadSession.getOrderItems(Long.valueOf(e.idx).intValue());
					list.add(e);
				} catch (Exception ex) {
					ex.printStackTrace();
					e = null;
				}

				mCursor.close();
			}
			order = e;
			if (order == null) {
				paymentFailed = true;
				orderHandled = true;
			}
			deliveryInfo = order != null ? order.deliveryInfo : null;
			uploadSession.dbHelper.close();
			Handler handler = new Handler();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					SettlementCheckTask task = new PaymentActivity.SettlementCheckTask();
					task.execute();
				}
			};
			if (order != null) {
			handler.postDelayed(runnable, 5000);
			}

		} else {
			if (fromCart) {
				FileDownloader.setContext(this);
				String orderUrl = "https://app100.printshop.example//service_s7/payment/order_payment.v1.asp?basket_no=";
				if (order != null) {
					for (int i = 0; i < order.items.size(); i++) {
						CartItem2 item = order.items.get(i);
						orderUrl += item.basketNo + ",";
					}
				}
				orderUrl = orderUrl.substring(0, orderUrl.length() - 1);
				SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
				orderUrl += "&user_id=" + prefs.getString("autologin_userid", "");
				orderUrl += "&sns_site=" + prefs.getString("user_sns_site", "");
				orderUrl += "&sns_id=" + prefs.getString("user_sns_id", "");
				orderUrl += "&sns_key=" + prefs.getString("user_sns_key", "");
				if (multiShipping) {
					orderUrl += "&delivery_flag=1";
				} else {
					orderUrl += "&delivery_flag=0";
				}
				webView.loadUrl(orderUrl);
			} else {
				if (loadUrlExtra.isEmpty()) {
					OrderSubmitTask task = new OrderSubmitTask();
					task.execute();
				} else {
					webView.loadUrl(loadUrlExtra);
				}
			}
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4) {
			if (data != null) {
				Uri[] type = null;
				try {
					if (fileUploadCallback != null && resultCode == RESULT_OK) {
						// 선택된 사진들이 ClipData에 들어오고, getClipData로 가져올 수 있다.
						String strUri = data.getDataString();
						ClipData images = data.getClipData();
						if (images != null) {
							type = new Uri[images.getItemCount()];
							for (int i = 0; i < images.getItemCount(); i++) {
								type[i] = images.getItemAt(i).getUri();
							}
						} else if (strUri != null) {
							type = new Uri[] { Uri.parse(strUri) };
						} else {
							type = null;
						}
					} else {
						type = new Uri[] { };
					}
				} catch(Exception  e) {
					Log.e(logTag, "handleUploadMessages: " + e.getMessage());
				}

				if (fileUploadCallback != null) {
					fileUploadCallback.onReceiveValue(type); fileUploadCallback = null;
				}
			} else {
				fileUploadCallback.onReceiveValue(null);
			}
		}

	}

	@Override
	public void onBackPressed() {
		onCancelRequested();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.d("dd", "onNewIntent()");
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	public void onResume() {

		if (fromCart == false) {
			if (deliveryInfo != null && deliveryInfo.payMethod == 10) { // 카카오페이
				Log.d("dd", "onResume()");
				if (getIntent() != null) {
					Uri uri = getIntent().getData();
					if (uri != null) {
						String scheme = uri.toString();
						if (scheme.contains("ok")) {
							webView.loadUrl("javascript:kakaopayDlp.getAuthInfo()");
						} else {
							webView.loadUrl("javascript:kakaopayDlp.closeServerDlp()");
						}
					}
				}
			}
		}
		super.onResume();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	public final void onCancelRequested() {
		if (fromCart) {
			if (popupOpen) {
				webViewContainer.removeView(popupWebView);
				popupOpen = false;
			} else {
				ConfirmDialog cDlg = new ConfirmDialog(this, "결제를 취소 하시겠습니까?");
				cDlg.show();
				cDlg.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if (((ConfirmDialog)dialog).confirmed) {
								goToCart();
							}
						}
					}
				);
			}
		} else if (paymentCompleted) {
			NoticeDialog aDlg = new NoticeDialog(PaymentActivity.this, "결제가 성공적으로 진행되었습니다.\n주문배송에서 배송현황을 조회할수 있습니다.", cartHandler);
			aDlg.show();
		} else if (paymentFailed) {
			goToCart();
		} else {
			ConfirmDialog cDlg = new ConfirmDialog(this, "결제를 취소 하시겠습니까?");
			cDlg.show();
			cDlg.setOnDismissListener(
				new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if (((ConfirmDialog)dialog).confirmed) {
							if (orderHandled) {
								goToCart();
							} else {
								Intent intent = new Intent(PaymentActivity.this, CartPaymentActivity.class);
								CartPaymentActivity.savedCart = order;
								intent.putExtra("DeliveryInfo", deliveryInfo);
								intent.putExtra("OrderMemberInfo", memberInfo);
								startActivity(intent);
								finish();
								overridePendingTransition(0, 0);
							}
						}
					}
				}
			);
		}
	}
	
	public void goToCart() {
		Intent intent = new Intent(PaymentActivity.this, CartActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}
	
	public class PaymentWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.e("Payment start url", url);
			if ((url.contains("payment/order_payment") && url.contains("multiple_delivery_fg=Y"))
				|| url.contains("payment/app.account.form")
				|| url.contains("order_multiple_delivery_form")
				|| url.contains("order_multiple_delivery_address_excel_form")
				|| url.contains("payment/order_multiple_delivery_choice")) {
				mTopLayout.setVisibility(View.GONE);
			} else {
				mTopLayout.setVisibility(View.VISIBLE);
			}
			boolean isComplete = url.contains("app.printshop.example/service/settlement/complete.asp") ||
				url.contains("and1.printshop.example/service/settlement/complete.asp") ||
				url.contains("and2.printshop.example/service/settlement/complete.asp") ||
				url.contains("app.printshop.example/service_s7/settlement/complete.asp") ||
				url.contains("and1.printshop.example/service_s7/settlement/complete.asp") ||
				url.contains("and2.printshop.example/service_s7/settlement/complete.asp");
			if (!isComplete) {
				FileDownloader.setContext(view.getContext());
				isComplete = url.contains("https://app100.printshop.example/service/settlement/complete.asp") ||
					url.contains("service/settlement/complete.asp");
			}
			if (isComplete) {
				paymentCompleted = true;
				orderHandled = true;
				UploadSession tempSession = new UploadSession(PaymentActivity.this);
				tempSession.open();
				tempSession.completeOrder(order, deliveryInfo, 1);
				tempSession.dbHelper.close();
				
				findViewById(R.id.webViewContainer).setVisibility(View.GONE);
				findViewById(R.id.layoutResult).setVisibility(View.VISIBLE);
				findViewById(R.id.btnRetry).setVisibility(View.GONE);
				findViewById(R.id.btnConfirmOrder).setVisibility(View.VISIBLE);
				
				((TextView) findViewById(R.id.txtPayResult)).setText("주문이 완료되었습니다.");
				((ImageView) findViewById(R.id.imgAiroPayment)).setImageDrawable(getResources().getDrawable(R.drawable.airo_payment));
				titleText.setText("결제완료");
			}
			if (!url.contains("app.printshop.example/service/settlement/card_failed.asp")) {
				FileDownloader.setContext(view.getContext());
				if (!url.contains("https://app100.printshop.example/service/settlement/card_failed.asp")
					&& !url.contains("service/settlement/card_failed.asp")) {
					return;
				}
			}
			paymentFailed = true;
			orderHandled = true;
			
			UploadSession.CartDbHelper dbHelper = new UploadSession.CartDbHelper(PaymentActivity.this);
			SQLiteDatabase mDb = dbHelper.getWritableDatabase();
			mDb.enableWriteAheadLogging();
			
			UploadListener orderTmp = order;
			ContentValues updateValues = new ContentValues();
			updateValues.put("status", -1);
			mDb.update("ORDER_INFO", updateValues, "idx=" + orderTmp.idx, null);
			
			dbHelper.close();
			if (findViewById(R.id.webView) == null) {
				return;
			}
			findViewById(R.id.webViewContainer).setVisibility(View.GONE);
			findViewById(R.id.layoutResult).setVisibility(View.VISIBLE);
			webView.loadUrl("about:blank");
			findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
			findViewById(R.id.btnConfirmOrder).setVisibility(View.GONE);
			
			((TextView) findViewById(R.id.txtPayResult)).setText("결제가 실패하였습니다.");
			((ImageView) findViewById(R.id.imgAiroPayment)).setImageDrawable(getResources().getDrawable(R.drawable.airo_payment_fail));
			titleText.setText("결제하기");
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("Payment url", url);
			
			Log.e("TEST", url);
			if(url.startsWith("kakaotalk:")) {
				Log.d("TEST", "A");

				Intent intent = new Intent(Intent.ACTION_VIEW); 
				intent.setData(Uri.parse(url)); 

				try { 
					startActivity(intent); 
				} catch(ActivityNotFoundException e) { 
					goToPlayStore2(url);
				}
			} else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) {
				Log.d("TEST", "C");
				boolean isComplete = url.contains("app.printshop.example/service/settlement/complete.asp") ||
					url.contains("and1.printshop.example/service/settlement/complete.asp") ||
					url.contains("app.printshop.example/service_s7/settlement/complete.asp") ||
					url.contains("and1.printshop.example/service_s7/settlement/complete.asp");
				if (!isComplete) {
					FileDownloader.setContext(view.getContext());
					isComplete = url.contains("https://app100.printshop.example/service/settlement/complete.asp") ||
						url.contains("service/settlement/complete.asp");
				}
				boolean isFailed = false;
				if (!isComplete) {
					isFailed = url.contains("app.printshop.example/service/settlement/card_failed.asp");
					if (!isFailed) {
						FileDownloader.setContext(view.getContext());
						isFailed = url.contains("https://app100.printshop.example/service/settlement/card_failed.asp") ||
							url.contains("service/settlement/card_failed.asp");
					}
				}
				if (isComplete) {
					paymentCompleted = true;
					orderHandled = true;
					
					for (int i = 0; i < order.items.size(); i++) {
						int couponPrice = order.items.get(i).appliedAmount;
					}
					
					int cartKeep = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getInt("cart_keep", 0);
					UploadSession session = new UploadSession(PaymentActivity.this);
					session.open();
					session.completeOrder(order, deliveryInfo, cartKeep);
					if (cartKeep == 0) {
						session.clearCart(order);
					}
					session.dbHelper.close();
					
					TextView txtPayResult = (TextView) findViewById(R.id.txtPayResult);
					if (txtPayResult != null) {txtPayResult.setText("주문이 완료되었습니다.");}
					titleText.setText("결제완료");
					View v = findViewById(R.id.webViewContainer);
					if (v != null) {v.setVisibility(View.GONE);}
					v = findViewById(R.id.layoutResult);
					if (v != null) {v.setVisibility(View.VISIBLE);}
					Button btn = (Button) findViewById(R.id.btnRetry);
					if (btn != null) {btn.setVisibility(View.GONE);}
					btn = (Button) findViewById(R.id.btnConfirmOrder);
					if (btn != null) {btn.setVisibility(View.VISIBLE);}
					ImageView img = (ImageView) findViewById(R.id.imgAiroPayment);
					if (img != null) {img.setImageDrawable(getResources().getDrawable(R.drawable.airo_payment));}
				} else if (isFailed) {
					paymentFailed = true;
					orderHandled = true;
					
					UploadSession.CartDbHelper dbHelper = new UploadSession.CartDbHelper(PaymentActivity.this);
					SQLiteDatabase mDb = dbHelper.getWritableDatabase();
					mDb.enableWriteAheadLogging();
					
					UploadListener orderTmp = order;
					ContentValues updateValues = new ContentValues();
					updateValues.put("status", -1);
					mDb.update("ORDER_INFO", updateValues, "idx=" + orderTmp.idx, null);
					
					dbHelper.close();
					
					TextView txtPayResult = (TextView) findViewById(R.id.txtPayResult);
					if (txtPayResult != null) {txtPayResult.setText("결제가 실패하였습니다.");}
					titleText.setText("결제하기");
					View v = findViewById(R.id.webViewContainer);
					if (v != null) {v.setVisibility(View.GONE);}
					v = findViewById(R.id.layoutResult);
					if (v != null) {v.setVisibility(View.VISIBLE);}
					webView.loadUrl("about:blank");
					Button btn = (Button) findViewById(R.id.btnRetry);
					if (btn != null) {btn.setVisibility(View.VISIBLE);}
					btn = (Button) findViewById(R.id.btnConfirmOrder);
					if (btn != null) {btn.setVisibility(View.GONE);}
					ImageView img = (ImageView) findViewById(R.id.imgAiroPayment);
					if (img != null) {img.setImageDrawable(getResources().getDrawable(R.drawable.airo_payment_fail));}
				} else if (url.equals("http://m.naver.com/")) {
					paymentFailed = true;
					orderHandled = true;
					
					UploadSession.CartDbHelper dbHelper = new UploadSession.CartDbHelper(PaymentActivity.this);
					SQLiteDatabase mDb = dbHelper.getWritableDatabase();
					mDb.enableWriteAheadLogging();
					
					UploadListener orderTmp = order;
					ContentValues updateValues = new ContentValues();
					updateValues.put("status", -1);
					mDb.update("ORDER_INFO", updateValues, "idx=" + orderTmp.idx, null);
					
					dbHelper.close();
					
					TextView txtPayResult = (TextView) findViewById(R.id.txtPayResult);
					if (txtPayResult != null) {txtPayResult.setText("결제가 실패하였습니다.");}
					titleText.setText("결제하기");
					View v = findViewById(R.id.webViewContainer);
					if (v != null) {v.setVisibility(View.GONE);}
					v = findViewById(R.id.layoutResult);
					if (v != null) {v.setVisibility(View.VISIBLE);}
					webView.loadUrl("about:blank");
					Button btn = (Button) findViewById(R.id.btnRetry);
					if (btn != null) {btn.setVisibility(View.VISIBLE);}
					btn = (Button) findViewById(R.id.btnConfirmOrder);
					if (btn != null) {btn.setVisibility(View.GONE);}
					ImageView img = (ImageView) findViewById(R.id.imgAiroPayment);
					if (img != null) {img.setImageDrawable(getResources().getDrawable(R.drawable.airo_payment_fail));}
				} else {
					webView.loadUrl(url);
				}
			} else {

				 
				Intent intent = null;
 
				try {
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					Log.d("<INICIS_TEST>", "intent getDataString : " + intent.getDataString());
				} catch (URISyntaxException e) {
					Log.e("<INICIS_TEST>", "URI syntax error : " + url + ":" + e.getMessage());
					return false;
				}

				Uri uri = Uri.parse(intent.getDataString());
				intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {

					// 설치되지 않았을 경우, 인텐트를 추출하여 마켓에서 검색한다.
					if (url.startsWith("ispmobile://")) {
						return false;
					}
					if (url.startsWith("intent:")) {
						try {
							Intent excepIntent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
							String excepPackage = excepIntent.getPackage();
							Log.d("<INIPAYMOBILE>", "excepIntent getPackage : " + excepPackage);
							Intent marketIntent = new Intent(Intent.ACTION_VIEW);
							marketIntent.setData(Uri.parse("market://search?q="+ excepPackage));
							startActivity(marketIntent);
							

						} catch (URISyntaxException e1) {
							Log.e("<INIPAYMOBILE>","INTENT:// 인입될시 예외 처리  오류 : " + e1);
						}
					}
				}
			}
			
			return true;
		}
	}
	
	public class PopupWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.e("Payment start url", url);
			boolean isComplete = url.contains("app.printshop.example/service/settlement/complete.asp") ||
				url.contains("and1.printshop.example/service/settlement/complete.asp") ||
				url.contains("and2.printshop.example/service/settlement/complete.asp") ||
				url.contains("app.printshop.example/service_s7/settlement/complete.asp") ||
				url.contains("and1.printshop.example/service_s7/settlement/complete.asp") ||
				url.contains("and2.printshop.example/service_s7/settlement/complete.asp");
			if (!isComplete) {
				FileDownloader.setContext(view.getContext());
				isComplete = url.contains("https://app100.printshop.example/service/settlement/complete.asp");
			}
			if (isComplete) {
				paymentCompleted = true;
				orderHandled = true;
				
				if (popupWebView != null) {
					webViewContainer.removeView(popupWebView);
					popupOpen = false;
					popupWebView = null;
				}
				
				UploadSession tempSession = new UploadSession(PaymentActivity.this);
				tempSession.open();
				tempSession.completeOrder(order, deliveryInfo, 1);
				tempSession.dbHelper.close();
				
				findViewById(R.id.webViewContainer).setVisibility(View.GONE);
				findViewById(R.id.layoutResult).setVisibility(View.VISIBLE);
				findViewById(R.id.btnRetry).setVisibility(View.GONE);
				findViewById(R.id.btnConfirmOrder).setVisibility(View.VISIBLE);
				
				((TextView) findViewById(R.id.txtPayResult)).setText("주문이 완료되었습니다.");
				((ImageView) findViewById(R.id.imgAiroPayment)).setImageDrawable(getResources().getDrawable(R.drawable.airo_payment));
				titleText.setText("결제완료");
			}
			if (!url.contains("app.printshop.example/service/settlement/card_failed.asp")) {
				FileDownloader.setContext(view.getContext());
				if (!url.contains("https://app100.printshop.example/service/settlement/card_failed.asp")) {
					return;
				}
			}
			paymentFailed = true;
			orderHandled = true;
			
			UploadSession.CartDbHelper dbHelper = new UploadSession.CartDbHelper(PaymentActivity.this);
			SQLiteDatabase mDb = dbHelper.getWritableDatabase();
			mDb.enableWriteAheadLogging();
			
			UploadListener orderTmp = order;
			ContentValues updateValues = new ContentValues();
			updateValues.put("status", -1);
			mDb.update("ORDER_INFO", updateValues, "idx=" + orderTmp.idx, null);
			
			dbHelper.close();
			
			if (findViewById(R.id.webView) == null) {
				return;
			}
			findViewById(R.id.webViewContainer).setVisibility(View.GONE);
			findViewById(R.id.layoutResult).setVisibility(View.VISIBLE);
			webView.loadUrl("about:blank");
			findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
			findViewById(R.id.btnConfirmOrder).setVisibility(View.GONE);
			
			((TextView) findViewById(R.id.txtPayResult)).setText("결제가 실패하였습니다.");
			((ImageView) findViewById(R.id.imgAiroPayment)).setImageDrawable(getResources().getDrawable(R.drawable.airo_payment_fail));
			titleText.setText("결제하기");
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("Payment url", url);
			
			Log.e("TEST", url);
			if(url.startsWith("kakaotalk:")) {
				Log.d("TEST", "A");
				
				Intent intent = new Intent(Intent.ACTION_VIEW); 
				intent.setData(Uri.parse(url)); 

				try { 
					startActivity(intent); 
				} catch(ActivityNotFoundException e) { 
					goToPlayStore2(url);
				}
			} else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) {
				Log.d("TEST", "C");
				boolean isComplete = url.contains("app.printshop.example/service/settlement/complete.asp") ||
					url.contains("and1.printshop.example/service/settlement/complete.asp") ||
					url.contains("app.printshop.example/service_s7/settlement/complete.asp") ||
					url.contains("and1.printshop.example/service_s7/settlement/complete.asp");
				if (!isComplete) {
					FileDownloader.setContext(view.getContext());
					isComplete = url.contains("https://app100.printshop.example/service/settlement/complete.asp") ||
						url.contains("service/settlement/complete.asp");
				}
				if (isComplete) {
					paymentCompleted = true;
					orderHandled = true;
					
					for (int i = 0; i < order.items.size(); i++) {
						int couponPrice = order.items.get(i).appliedAmount;
					}
					
					int cartKeep = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getInt("cart_keep", 0);
					UploadSession session = new UploadSession(PaymentActivity.this);
					session.open();
					session.completeOrder(order, deliveryInfo, cartKeep);
					if (cartKeep == 0) {
						session.clearCart(order);
					}
					session.dbHelper.close();
					
					((TextView) findViewById(R.id.txtPayResult)).setText("주문이 완료되었습니다.");
					titleText.setText("결제완료");
					findViewById(R.id.webViewContainer).setVisibility(View.GONE);
					findViewById(R.id.layoutResult).setVisibility(View.VISIBLE);
					findViewById(R.id.btnRetry).setVisibility(View.GONE);
					findViewById(R.id.btnConfirmOrder).setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.imgAiroPayment)).setImageDrawable(getResources().getDrawable(R.drawable.airo_payment));
					if (popupWebView != null) {
						webViewContainer.removeView(popupWebView);
						popupOpen = false;
						popupWebView = null;
					}
					
				} else if (url.contains("app.printshop.example/service/settlement/card_failed.asp") ||
					url.contains("service/settlement/card_failed.asp")) {
					paymentFailed = true;
					orderHandled = true;
					
					if (popupWebView != null) {
						webViewContainer.removeView(popupWebView);
						popupOpen = false;
						popupWebView = null;
					}
					
					UploadSession.CartDbHelper dbHelper = new UploadSession.CartDbHelper(PaymentActivity.this);
					SQLiteDatabase mDb = dbHelper.getWritableDatabase();
					mDb.enableWriteAheadLogging();
					
					UploadListener orderTmp = order;
					ContentValues updateValues = new ContentValues();
					updateValues.put("status", -1);
					mDb.update("ORDER_INFO", updateValues, "idx=" + orderTmp.idx, null);
					
					dbHelper.close();
					
					((TextView) findViewById(R.id.txtPayResult)).setText("결제가 실패하였습니다.");
					titleText.setText("결제하기");
					findViewById(R.id.webViewContainer).setVisibility(View.GONE);
					findViewById(R.id.layoutResult).setVisibility(View.VISIBLE);
					webView.loadUrl("about:blank");
					findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
					findViewById(R.id.btnConfirmOrder).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imgAiroPayment)).setImageDrawable(getResources().getDrawable(R.drawable.airo_payment_fail));
				} else if (url.equals("http://m.naver.com/")) {
					paymentFailed = true;
					orderHandled = true;
					
					if (popupWebView != null) {
						webViewContainer.removeView(popupWebView);
						popupOpen = false;
						popupWebView = null;
					}
					
					UploadSession.CartDbHelper dbHelper = new UploadSession.CartDbHelper(PaymentActivity.this);
					SQLiteDatabase mDb = dbHelper.getWritableDatabase();
					mDb.enableWriteAheadLogging();
					
					UploadListener orderTmp = order;
					ContentValues updateValues = new ContentValues();
					updateValues.put("status", -1);
					mDb.update("ORDER_INFO", updateValues, "idx=" + orderTmp.idx, null);
					
					dbHelper.close();
					
					((TextView) findViewById(R.id.txtPayResult)).setText("결제가 실패하였습니다.");
					titleText.setText("결제하기");
					findViewById(R.id.webViewContainer).setVisibility(View.GONE);
					findViewById(R.id.layoutResult).setVisibility(View.VISIBLE);
					webView.loadUrl("about:blank");
					findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
					findViewById(R.id.btnConfirmOrder).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imgAiroPayment)).setImageDrawable(getResources().getDrawable(R.drawable.airo_payment_fail));
				} else {
					popupWebView.loadUrl(url);
					popupOpen = true;
				}
			} else {
				Intent intent = null;

				try {
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					Log.d("<INICIS_TEST>", "intent getDataString : " + intent.getDataString());
				} catch (URISyntaxException e) {
					Log.e("<INICIS_TEST>", "URI syntax error : " + url + ":" + e.getMessage());
					return false;
				}

				Uri uri = Uri.parse(intent.getDataString());
				intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// 설치되지 않았을 경우, 인텐트를 추출하여 마켓에서 검색한다.
					if (url.startsWith("ispmobile://")) {
						return false;
					}
					if (url.startsWith("intent:")) {
						try {
							Intent excepIntent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
							String excepPackage = excepIntent.getPackage();
							Log.d("<INIPAYMOBILE>", "excepIntent getPackage : " + excepPackage);
							Intent marketIntent = new Intent(Intent.ACTION_VIEW);
							marketIntent.setData(Uri.parse("market://search?q="+ excepPackage));
							startActivity(marketIntent);


						} catch (URISyntaxException e1) {
							Log.e("<INIPAYMOBILE>","INTENT:// 인입될시 예외 처리  오류 : " + e1);
						}
					}
				}
			}

			return true;
		}
	}
	
	public class JsBridge {
		@JavascriptInterface
		public void getClickData(final String json) {
			Log.v(logTag, json);

			// 장바구니 이동
			if (json.equals("go_to_basket")) {
				goToCart();
			} else {
				try {
					JSONObject json_data = new JSONObject(json);
					String result_url = json_data.getString("url");
					Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(result_url));
					startActivity(view);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
	public void goToPlayStore2(String url) {
		Log.d(logTag, "goToPlayStore()");
 
		Intent intent = null;
 
		if (url.startsWith("kakaotalk:")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk")); 
		} else if (url.startsWith("intent:")) {
			String getPackage = "package=";
			int startIndex = url.indexOf(getPackage) + getPackage.length();
			int endIndex = url.indexOf(";end");
			Log.d(logTag, "packageStartIndex : " + startIndex + ", packageEndIndex : " + endIndex);
			String inPackageName = url.substring(startIndex, endIndex < 0 ? url.length() : endIndex);
			Log.d(logTag, "packageName : " + inPackageName);
 
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+inPackageName)); 
		}
 
		startActivity(intent);
 
	}

		
	public class OrderSubmitTask extends AsyncTask<Void, Void, Void> {
		public String result = "";
		public String errMsg = "";
		public String orderUrl;
		public int errCode = 0;
		public ProgressDialog dialog;
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			result = "";
			orderUrl = "";
			errCode = 0;
			errMsg = "";
			dialog = new ProgressDialog(PaymentActivity.this);
			dialog.show();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			JSONObject json_data;
			FileDownloader.setContext(PaymentActivity.this);
			orderUrl = "https://app100.printshop.example//api/order.no.class.asp?mode=app_order_no";

			Log.e("Payment Progress 1:", orderUrl);

			try {
				String jsonResponse = FileDownloader.fetchStringChecked(PaymentActivity.this, orderUrl);
				json_data = new JSONObject(jsonResponse);
				order.orderNo = json_data.getString("order_no");
				
				if (order.orderNo == null) {
					errCode = 1;
					errMsg = "주문이 실패하였습니다. 주문번호가 정확치 않습니다. 다시 시도해 보시고 고객센터에 문의해주세요.";
					return null;					
				}
						
				UploadSession.CartDbHelper dbHelper = new UploadSession.CartDbHelper(PaymentActivity.this);
				SQLiteDatabase mDb = dbHelper.getWritableDatabase();
				mDb.enableWriteAheadLogging();
				
				UploadListener dummyOrder = order;
				ContentValues updateValues = new ContentValues();
				updateValues.put("order_no", dummyOrder.orderNo);
				mDb.update("ORDER_INFO", updateValues, "idx=" + dummyOrder.idx, null);
				
				dbHelper.close();
			} catch (IOException e) {
				e.printStackTrace();
				errCode = 1;
				errMsg = "주문이 실패하였습니다. 주문번호가 정확치 않습니다. 다시 시도해 보시고 고객센터에 문의해주세요.";
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
				errCode = 1;
				errMsg = "주문이 실패하였습니다. 주문번호가 정확치 않습니다. 다시 시도해 보시고 고객센터에 문의해주세요.";
				return null;
			}
			
			FileDownloader.setContext(PaymentActivity.this);
			orderUrl = "https://app100.printshop.example//api/settlement.class.7.asp?mode=app_order_settlement_start_check";
			SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			orderUrl += "&sns_site=" + prefs.getString("user_sns_site", "");
			orderUrl += "&sns_id=" + prefs.getString("user_sns_id", "");
			orderUrl += "&sns_key=" + prefs.getString("user_sns_key", "");
			orderUrl += "&frkey=" + prefs.getString("friend_invitation", "");
			Log.e("Payment Progress 2:", orderUrl);
			
			try {

				new RequestClient();
				String requestUrl = orderUrl;
				new ArrayList<>(16);
				new ReentrantLock();
				URI.create(requestUrl);

				ArrayList<RequestParam> data = new ArrayList<RequestParam>();
				data.add(new ApiParam("user_id", order.userId));
				
				String strBasketNo = "";
				String strServerNo = "";
				String strBookType = "";
				String strInfo = "";
				String strContentInfo = "";

				for (int i = 0; i < order.items.size(); i++) {
					if (!strBasketNo.equals("")) {
						strBasketNo += "^^^";
						strServerNo += "^^^";
						strBookType += "^^^";
						strInfo += "^^^";
						strContentInfo += "^^^";
					}
					
					CartItem2 item = order.items.get(i);

					strBasketNo += item.basketNo;
					strServerNo += item.serverNo;
					

					if (item.type == 13) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						PhotoFrameProduct tempBook = tempSession.getPhotoFrame(item.idx);
						tempSession.close();
						strBookType += ProductCodes.bookType(tempBook.productCode);
					} else {
						if(item.type == 35) {
							String arrbt[] = item.optionInfo.split("\\^");
							orderUrl += "&book_type=" + arrbt[3]; 
						}else if(item.type == 36){
							String arrbt[] = item.optionInfo.split("\\^");
							orderUrl += "&book_type=" + arrbt[3]; 
						}else {
							 strBookType  += item.getBookType(PaymentActivity.this);
						} 
						
					}
					
					// product_info / content_info entry for this item
					if (item.type == 0) {
						item.loadOptions();
						int[][] optionCounts = new int[11][16];
						for (int sizeIdx = 0; sizeIdx < 11; sizeIdx++) {
							for (int optIdx = 0; optIdx < 16; optIdx++) {
								optionCounts[sizeIdx][optIdx] = 0;
							}
						}
						for (PrintOption option : item.printOptions) {
							String bits = "" + (option.bit3 == 1 ? "1" : "0");
							bits += (option.bit2 == 1 ? "1" : "0");
							bits += (option.bit1 == 1 ? "1" : "0");
							int optionIndex = Integer.parseInt(bits + (option.bit0 == 1 ? "1" : "0"), 2);
							optionCounts[option.sizeIndex][optionIndex] += option.quantity;
						}
						String calendarInfo = "";
						for (int sizeIdx = 0; sizeIdx < 11; sizeIdx++) {
							for (int optIdx = 0; optIdx < 16; optIdx++) {
								if (optionCounts[sizeIdx][optIdx] != 0) {
									if (!calendarInfo.equals("")) {
										calendarInfo += "|";
									}
									String entry = calendarInfo + "G," + ImageUtils.getCalendarSizeCode(sizeIdx) + ",";
									String binary = String.format("%04d", Integer.valueOf(Integer.parseInt(Integer.toBinaryString(optIdx))));
									for (int k = 0; k < binary.length(); k++) {
										if (binary.substring(k, k + 1).equals("1")) {
											entry += "1,";
										} else {
											entry += "0,";
										}
									}
									calendarInfo = entry + optionCounts[sizeIdx][optIdx];
								}
							}
						}
						strInfo += calendarInfo;
					} else if (item.type == 12) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						IxriTraProject project = item.getIxriTra(tempSession);
						tempSession.close();
						strInfo += "H," + ImageUtils.getIxriTraSizeCode(project.productCode) + ","
								+ ImageUtils.getIxriTraPaperCode(project.productCode) + "," + project.pageCount + ","
								+ project.copies + ",0," + item.quantity;
						boolean oneTouch = false;
						for (int p = 0; p < project.pages.size(); p++) {
							for (int q = 0; q < project.pages.get(p).size(); q++) {
								BookPhoto photo = project.pages.get(p).get(q);
								if (photo != null && (photo.hasPhoto() && photo.oneTouch)) {
									oneTouch = true;
									break;
								}
							}
						}
						data.add(oneTouch ? new ApiParam("onetouch_info", "1") : new ApiParam("onetouch_info", "0"));
						if (project.airoEnabled) {
							data.add(project.airoPremium ? new ApiParam("airo_info", "2") : new ApiParam("airo_info", "1"));
						}
					} else if (item.type == 9) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						CalendarProduct calItem = item.loadCalendar(tempSession);
						tempSession.close();
						String typeCode = calItem.productCode == 33 ? "DD," : "CC,";
						String head;
						if (calItem.specialCode != null && !calItem.specialCode.equals("")) {
							head = calItem.specialCode + "," + ImageUtils.getSpecialCalendarCode(calItem.productCode);
						} else {
							head = typeCode + ImageUtils.getCalendarCode(calItem.productCode);
						}
						String info = head + "," + "N," + calItem.pages.size() + "," + calItem.designId + ",0," + item.quantity;
						String content = calItem.designId + ",";
						String formatCode = calItem.calendarType;

						if (formatCode != null && formatCode.equals("S8")) {
							int monthsPerPage = ImageUtils.getCalendarPagesPerMonth(calItem.productCode);
							int months = (calItem.pageCount - 2) / monthsPerPage;
							int lastMonthIndex = calItem.startMonth + months - 1 - 1;
							int endMonth = lastMonthIndex % 12 + 1;
							int startYear = calItem.startYear;
							int endYear = lastMonthIndex / 12 + startYear;
							content += String.format("%d-%02d-01^%d-%02d-01", Integer.valueOf(startYear),
									Integer.valueOf(calItem.startMonth), Integer.valueOf(endYear), Integer.valueOf(endMonth));
						} else if (ImageUtils.getCalendarMaterial(calItem.productCode).equals("wood")) {
							content += "wood";
						}
						strInfo += info;
						strContentInfo += content;
					} else if (item.type == 10) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						DicaBookData bookData = item.getDicaBookData(tempSession);
						tempSession.close();
						String code;
						if (bookData.coverStyle == 1) {
							code = "HA,";
						} else {
							code = "HB,";
						}
						if (ImageUtils.isHcBook(bookData.bookType)) {
							code = "HC,";
						}
						if (ImageUtils.isSsBook(bookData.bookType)) {
							code = "SS,";
						}
						String info;
						String content;
						if (ImageUtils.getBindingType(bookData.bookType).equals("H")) {
							info = code + ImageUtils.getBookSizeCode(bookData.bookType) + ",H," + bookData.pageCount + "," + bookData.copies + ",0,";
							content = "";
						} else if (!ImageUtils.getBindingType(bookData.bookType).equals("S")) {
							info = code + ImageUtils.getBookSizeCode(bookData.bookType) + ",L," + bookData.pageCount + "," + bookData.copies + ",0,";
							content = bookData.designId + ",";
						} else {
							info = code + ImageUtils.getBookSizeCode(bookData.bookType) + ",S," + bookData.pageCount + "," + bookData.copies + ",0,";
							content = "";
						}
						if (ImageUtils.isSsBook(bookData.bookType)) {
							content = "00_" + bookData.seriesCode + "_" + String.format("%d",
									Integer.valueOf(Integer.parseInt(bookData.episode))) + "_" + bookData.volume + "_" + bookData.edition;
						}
						strInfo += info + item.quantity;
						strContentInfo += content;
						boolean oneTouch = false;
						for (int p = 0; p < bookData.pageImages.size(); p++) {
							for (int q = 0; q < bookData.pageImages.get(p).size(); q++) {
								app.mivavex.page.ImageItem page = bookData.pageImages.get(p).get(q);
								if (page != null && (page.hasPhoto() && page.oneTouch)) {
									oneTouch = true;
									break;
								}
							}
						}
						data.add(oneTouch ? new ApiParam("onetouch_info", "1") : new ApiParam("onetouch_info", "0"));
					} else if (item.type == 18) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						ActionItem sticker = item.getActionItem(tempSession);
						tempSession.close();
						if (sticker.productType == 22) {
							strInfo += "G," + sticker.sizeCode + "," + sticker.paperCode + ",0,0," + sticker.pageCount + "," + item.quantity;
						} else {
							strInfo += "NA," + ProductCodes.actionType(sticker.productType) + ",S," + sticker.quantity + ",0,0," + item.quantity;
						}
						strContentInfo += sticker.designId + ",";
					} else if (item.type == 21) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						StickerItem2 sticker = item.getSticker(tempSession);
						tempSession.close();
						int kind = sticker.productType;
						String code;
						if (kind == 5) {
							code = "NQ,";
						} else if (kind == 8) {
							code = "NS,";
						} else if (kind != 9 && kind != 10 && kind != 11) {
							if (kind == 7) {
								code = "NM,";
							} else if (kind == 12) {
								code = "TD,";
							} else if (kind == 13) {
								code = "NJ,";
							} else {
								code = "NR,";
							}
						} else {
							code = "TB,";
						}
						if (kind == 13) {
							strInfo += code + sticker.items.get(0).code + ",S," + sticker.sheetCount + ",0,0," + item.quantity;
						} else {
							strInfo += code + ProductCodes.stickerType(sticker.productType) + ",S," + sticker.sheetCount + ",0,0," + item.quantity;
						}
						String content = sticker.designCodes.get(0) + ",";
						if (sticker.productType == 9 || sticker.productType == 10 || sticker.productType == 11) {
							content += sticker.pages.get(0).code;
						}
						strContentInfo += content;
					} else if (item.type == 25) {
						strInfo += "ND,3x5,S,1,0,0," + item.quantity;
						strContentInfo += "trans01,";
					} else if (item.type == 26) {
						strInfo += "NF,3x5,S,17,0,0," + item.quantity;
						strContentInfo += "pcard01,";
					} else if (item.type == 30) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						LongStickerData label = item.getLongSticker(tempSession);
						tempSession.close();
						strInfo += "NH,55x160,S,3,0,0," + item.quantity;
						strContentInfo += label.designId + ",";
					} else if (item.type == 27) {
						strInfo += "NV,30x10,S,17,0,0," + item.quantity;
						strContentInfo += "nstic01,";
					} else if (item.type == 11) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						KidsGomItem kidsBook = item.getKidsBook(tempSession);
						tempSession.close();
						String code = "HK,";
						if (kidsBook.coverType == 1) {
							code = "HK," + "8x8,H," + kidsBook.pageCount + "," + kidsBook.design + ",0,";
						} else if (kidsBook.coverType == 2) {
							code = "HK," + "8x8,S," + kidsBook.pageCount + "," + kidsBook.design + ",0,";
						}
						strInfo += code + item.quantity;
					} else if (item.type == 8) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						MivaVexModel instaBook = item.getMivaVex(tempSession);
						tempSession.close();
						String code = "HS,";
						if (instaBook.coverType == 1) {
							code = "HS," + "8x6,H," + instaBook.pageCount + ",";
						} else if (instaBook.coverType == 2) {
							code = "HS," + "8x6,S," + instaBook.pageCount + ",";
						}
						strInfo += code + "0,0," + item.quantity;
					} else if (item.type == 13) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						PhotoFrameProduct bookInfo = tempSession.getPhotoFrame(item.idx);
						tempSession.close();
						strInfo += ProductCodes.bookType(bookInfo.productCode) + "," + bookInfo.paper.sizeName + ",H,1,0,0," + item.quantity;
						strContentInfo += bookInfo.itemCode + ",";
					} else if (item.type == 20) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						AnimalBookInfo cover = item.getAnimalBook(tempSession);
						tempSession.close();
						strInfo += item.getBookType(PaymentActivity.this) + "," + cover.sizeCode + ",S,1,0,0," + item.quantity;
						strContentInfo += cover.themeCode + ",";
					} else if (item.type == 23) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						design.DesignData frame = item.getDesignData(tempSession);
						tempSession.close();
						strInfo += item.getBookType(PaymentActivity.this) + "," + ImageUtils.getFrameSizeCode(frame.sizeCode) + ",S,1,0,0," + item.quantity;
						strContentInfo += frame.designId + "," + ImageUtils.getDesignCode(frame.productOption);
					} else if (item.type == 24) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						common.AluminumFrame printDesign = item.getAluminum(tempSession);
						tempSession.close();
						strInfo += item.getBookType(PaymentActivity.this) + "," + printDesign.bookSize + ",S,1,0,0," + item.quantity;
						strContentInfo += printDesign.code + "," + printDesign.name;
					} else if (item.type == 29) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						MaskInfo mask = tempSession.getMask(item.idx);
						tempSession.close();
						strInfo += item.getBookType(PaymentActivity.this) + "," + mask.sizeCode + ",S,1,0,0," + item.quantity;
						strContentInfo += mask.designId + "," + mask.title + "^" + mask.option;
					} else if (item.type == 28) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						design.BasketInfo goods = item.getBasketInfo(tempSession);
						tempSession.close();
						strInfo += item.getBookType(PaymentActivity.this) + "," + goods.sizeName + ",S,1,0,0," + item.quantity;
						strContentInfo += goods.code + "," + goods.name;
					} else if (item.type == 2) {
						app.book.model.HeightMapFiles note = item.getHeightMapFiles();
						String info = "I," + note.baseName + "," + note.baseName + "_i" + note.index + ",0,0,0," + item.quantity;
						if (item.pageCount > 0) {
							info = info + "," + item.pageCount;
						}
						strInfo += info;
					} else if (item.type == 3) {
						app.book.model.CaseDetail spec = item.getCaseDetail();
						strInfo += "UU," + spec.model + "," + spec.color + ",1,0,0," + item.quantity;
					} else if (item.type == 4) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						BookData2 bookData = item.getDeskCalendar(tempSession);
						tempSession.close();
						String prefix;
						if (bookData.productCode == 11) {
							prefix = "CC,8x6,N,32,";
						} else if (bookData.productCode != 33) {
							prefix = "";
						} else {
							prefix = "DD,4x5,N,32,";
						}
						strInfo += prefix + bookData.pageCount + ",0," + item.quantity;
					} else if (item.type == 5) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						PrintSettings printSetting = tempSession.getPrintSettings(item.idx);
						tempSession.close();
						int printType = printSetting.startPage;
						String paperCode;
						if (printType == 0) {
							paperCode = printSetting.frameStyle.getBookSize();
							if (paperCode == null) {
								paperCode = "id_1";
							}
						} else if (printType == 1) {
							paperCode = "E5x3.5";
						} else if (printType == 2 || printType == 3 || printType == 4) {
							paperCode = printSetting.frameStyle.getCategoryNo();
						} else {
							paperCode = "";
						}
						strInfo += "G," + paperCode + "," + (printSetting.pageScale == 1 ? "1," : "0,") + "0," + "0,"
								+ (printSetting.copies == 1 ? "1," : "0,") + item.quantity;
						if (printSetting.startPage == 4 && !printSetting.textStyle.code.equals("") && !printSetting.textStyle.label.equals("")) {
							strContentInfo += printSetting.frameStyle.getId() + "," + printSetting.textStyle.code;
						} else {
							strContentInfo += printSetting.frameStyle.getId() + ",";
						}
					} else if (item.type == 6) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						BookState squarePhoto = tempSession.getMetalFrame(item.idx);
						tempSession.close();
						strInfo += "YA," + ProductCodes.bookStateType(squarePhoto.sizeType) + ",1,0,0,0," + item.quantity;
						strContentInfo += squarePhoto.design.code + ",";
					} else if (item.type == 14) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						CouponBook photoPackInfo = tempSession.getXbanner(item.idx); // the x-banner, as the cart and upload read it
						tempSession.close();
						strInfo += "HX," + photoPackInfo.config.code + ",S,1,0,0," + item.quantity;
						strContentInfo += photoPackInfo.config.bookContent + "," + (photoPackInfo.printMode.equals("출력만") ? "prt" : "crd");
					} else if (item.type == 19) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						FourCutItem fourCutInfo = tempSession.loadFourCut(item.idx, PaymentActivity.this);
						tempSession.close();
						strInfo += "G," + fourCutInfo.product.code + "," + fourCutInfo.option + ",0,1," + fourCutInfo.quantity + "," + item.quantity;
						strContentInfo += fourCutInfo.product.bookContent + ",";
					} else if (item.type == 16) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						app.book.model.BookData bookData = tempSession.getMugCup(item.idx, PaymentActivity.this);
						tempSession.close();
						strInfo += "YG," + bookData.config.code + ",S,1,0,0," + item.quantity;
						strContentInfo += bookData.config.bookContent + ",";
					} else if (item.type == 22) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						TumblerLayout tumblerData = tempSession.getTumbler(item.idx, PaymentActivity.this);
						tempSession.close();
						strInfo += "NU," + tumblerData.bookState.code + ",S,1,0,0," + item.quantity;
						strContentInfo += tumblerData.bookState.bookContent + ",";
					} else if (item.type == 15) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						app.book.model.IxriTraLayout magazineData = tempSession.getPhotoButton(item.idx, PaymentActivity.this);
						tempSession.close();
						strInfo += "HN," + magazineData.bookState.code + ",S,1,0,0," + item.quantity;
						strContentInfo += magazineData.bookState.bookContent + "," + util.Constants.photoBtnOptions[magazineData.option];
					} else if (item.type == 7 || item.type == 17) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						BookData2 stickerIxriTraItem = tempSession.getPhotoPack(item.idx);
						tempSession.close();
						PhotoPackThemeDbAdapter themeDatabase = new PhotoPackThemeDbAdapter(PaymentActivity.this);
						themeDatabase.open();
						BookItem theme = themeDatabase.loadItem(stickerIxriTraItem.themeId);
						themeDatabase.close();
						String strTTemp;
						if (item.type == 7) {
							strTTemp = "UT,";
						} else if (item.type != 17) {
							strTTemp = "";
						} else {
							strTTemp = "UZ,";
						}
						strInfo += strTTemp + stickerIxriTraItem.code + "," + stickerIxriTraItem.quantity + ","
								+ theme.spreadCount * 2 + ",0,0," + item.quantity;
						strContentInfo += theme.code + ",";
					} else if (item.type == 32) {
						DicaBookItem dicaItem = DicaBookLoader.loadBooks(PaymentActivity.this, false).get(0);
						strInfo += "CE," + dicaItem.code + ",S,1,0,0," + item.quantity;
						strContentInfo += dicaItem.bookContent + ",";
					} else if (item.type == 35 || item.type == 36) {
						String parts[] = item.optionInfo.split("\\^");
						String pageList = "";
						try {
							String pages[] = parts[4].split(",");
							pageList = "";
							for (int k = 0; k < pages.length - 1; k++) {
								pageList = pageList + pages[k];
								pageList = pageList + ",";
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						strInfo += pageList + item.quantity;
						strContentInfo += parts[5];
					}
				}
				
				data.add(new ApiParam("basket_no", strBasketNo));
				data.add(new ApiParam("server_no", strServerNo));
				data.add(new ApiParam("book_type", strBookType));
				data.add(new ApiParam("product_info", strInfo));
				data.add(new ApiParam("content_info", strContentInfo));

				result = FileDownloader.postRequest(PaymentActivity.this, orderUrl, data);

				if (new JSONObject(result).getString("result").equals("fail")) {
					errCode = 1;
					errMsg = "장바구니에 담긴 상품 중에 오류가 발생하여 결제에 실패하였습니다.\n고객센터에 문의해 주시기 바랍니다.";
					return null;
				}
			} catch (IOException e) {
				e.printStackTrace();
				errCode = 1;
				errMsg = "장바구니에 담긴 상품 중에 오류가 발생하여 결제에 실패하였습니다.\n고객센터에 문의해 주시기 바랍니다.";
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
				errCode = 1;
				errMsg = "장바구니에 담긴 상품 중에 오류가 발생하여 결제에 실패하였습니다.\n고객센터에 문의해 주시기 바랍니다.";
				return null;
			}
			
			

			FileDownloader.setContext(PaymentActivity.this);
			orderUrl = "https://app100.printshop.example//api/settlement.class.7.asp?mode=app_order_settlement7";
			String strCouponInfo = "";

			if (prefs.getString("user_sns_site", "").equals("naver")) {
				orderUrl += "&sns_site=" + prefs.getString("user_sns_site", "");
				orderUrl += "&sns_id=" + prefs.getString("user_sns_id", "");
				orderUrl += "&sns_key=" + prefs.getString("user_sns_key", "");
			} else {
				orderUrl += "&sns_site=";
				orderUrl += "&sns_id=";
				orderUrl += "&sns_key=";
			}
			orderUrl += "&frkey=" + prefs.getString("friend_invitation", "");

			new RequestClient();
			String requestUrl = orderUrl;
			new ArrayList<>(16);
			new ReentrantLock();
			URI.create(requestUrl);

			ArrayList<RequestParam> data = new ArrayList<RequestParam>();
			data.add(new ApiParam("order_no", order.orderNo));
			data.add(new ApiParam("user_id", order.userId));

			int totalCoupon = 0;
			order.totalPrice = 0;

			String strBasketNo = "";

			for (int i = 0; i < order.items.size(); i++) {
				if (!strBasketNo.equals("")) {
					strBasketNo += "|";
				}
				
				CartItem2 item = order.items.get(i);

				strBasketNo += item.basketNo;

				if (item.appliedAmount > 0) { // 쿠폰 적용됨.
					if (!strCouponInfo.equals("")) {
						strCouponInfo += "|";
					}
					
					strCouponInfo += String.valueOf(item.couponUid) + "\u0004" + item.basketNo + "\u0004" + item.appliedAmount;
					totalCoupon += item.appliedAmount;
				}

				// unit price is computed only when it is not set yet
				if (item.price == 0) {
					if (item.type == 0) {
						item.loadOptions();

						item.price = item.count3x4 * ImageUtils.getPrintUnitPrice(PaymentActivity.this, 0);
						item.price += item.count3x5 * ImageUtils.getPrintUnitPrice(PaymentActivity.this, 1);
						item.price += item.countD4 * ImageUtils.getPrintUnitPrice(PaymentActivity.this, 2);
						item.price += item.count4x6 * ImageUtils.getPrintUnitPrice(PaymentActivity.this, 3);
						item.price += item.count5x7 * ImageUtils.getPrintUnitPrice(PaymentActivity.this, 4);
						item.price += item.count6x8 * ImageUtils.getPrintUnitPrice(PaymentActivity.this, 5);
						item.price += item.count8x10 * ImageUtils.getPrintUnitPrice(PaymentActivity.this, 6);
						item.price += item.countA4 * ImageUtils.getPrintUnitPrice(PaymentActivity.this, 10);
						item.price += item.count10x14 * ImageUtils.getPrintUnitPrice(PaymentActivity.this, 7);
						item.price += item.count11x14 * ImageUtils.getPrintUnitPrice(PaymentActivity.this, 8);
						item.price += item.count12x17 * ImageUtils.getPrintUnitPrice(PaymentActivity.this, 9);

					} else if (item.type == 1) {

					} else if (item.type == 2) {
						item.price = item.getHeightMapFiles().revision;
						ItemRecord itemRecord = item.getItemRecord();
						if (itemRecord != null) {
							item.price += itemRecord.price;
						}
					} else if (item.type == 3) {
						item.price = Integer.parseInt(item.getProductOption(PaymentActivity.this).discountPrice);
					} else if (item.type == 4) {
						item.price = ImageUtils.getBookPrice(PaymentActivity.this, item.bookKind, item.pageCount);
					} else if (item.type == 5) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						PrintSettings printSetting = tempSession.getPrintSettings(item.idx);
						tempSession.close();
						if (printSetting.startPage == -1) {
							continue;
						}
						if (printSetting.startPage == 0) {
							String basePath = StoragePaths.rootPath;
							boolean existEzPhoto = ImageUtils.isAppInstalled(PaymentActivity.this, "com.abyz.ezphoto");
							final String PaperType = printSetting.frameStyle.getBookSize();
							if (existEzPhoto) {
								item.price = (int) CachePathResolver.getPaperPrice(PaymentActivity.this, PaperType).getAppPrice();
							} else {
								item.price = (int) CachePathResolver.getPaperPrice(PaymentActivity.this, PaperType).getPrice();
							}
						} else if (printSetting.startPage == 1) {
							final String PaperType = "E5x3.5";
							item.price = (int) CachePathResolver.getPaperPrice(PaymentActivity.this, PaperType).getPrice();
						} else if (printSetting.startPage == 2) {
							item.price = (int) CachePathResolver.getSheetPrice(PaymentActivity.this, printSetting.frameStyle.getCategoryNo()).getPrice();
						} else if (printSetting.startPage == 3) {
							item.price = (int) PhotoDataUtil.getPriceInfo(PaymentActivity.this, printSetting.frameStyle.getCategoryNo()).getPrice();
						} else if (printSetting.startPage == 4) {
							item.price = (int) FileHelper.getPrice(PaymentActivity.this, printSetting.frameStyle.getCategoryNo()).getPrice();
							if(!printSetting.textStyle.code.equals("") && !printSetting.textStyle.label.equals("")){
								item.price = (int) (printSetting.textStyle.getScore() + (double) item.price);
							}
						}
					} else if (item.type == 6) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						BookState squarePhoto = tempSession.getMetalFrame(item.idx);
						tempSession.close();
						item.price = (int) FileResolver.getPrice(PaymentActivity.this, ProductCodes.bookStateType(squarePhoto.sizeType)).getPrice();
					} else if (item.type == 14) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						CouponBook photoPackInfo = tempSession.getXbanner(item.idx);
						tempSession.close();
						int isPrintOnly = photoPackInfo.printMode.equals("출력만") ? 1 : 0;
						item.price = PathUtil.getPrice(PaymentActivity.this, photoPackInfo.config.code, isPrintOnly);
					} else if (item.type == 16) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						app.book.model.BookData storyBook = tempSession.getMugCup(item.idx, PaymentActivity.this);
						tempSession.close();
						item.price = PathResolver.getPrice(PaymentActivity.this, storyBook.config.code);
					} else if (item.type == 22) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						TumblerLayout tumblerData = tempSession.getTumbler(item.idx, PaymentActivity.this);
						tempSession.close();
						item.price = DesignStorage.getPrice(PaymentActivity.this, tumblerData.bookState.code);
					} else if (item.type == 15) {
						UploadSession tempSession = new UploadSession(PaymentActivity.this);
						tempSession.open();
						app.book.model.IxriTraLayout magazineData = tempSession.getPhotoButton(item.idx, PaymentActivity.this);
						tempSession.close();
						item.price = PathUtil.getPrice(PaymentActivity.this, magazineData.bookState.code, magazineData.option);
					}
				}
				
				if (item.type == 0) {
					order.totalPrice += item.price;
				} else {
					order.totalPrice += (item.quantity * item.price);
				}
			}

			data.add(new ApiParam("basket_no", strBasketNo));

			data.add(new ApiParam("settlement_method", "" + deliveryInfo.payMethod));

			String strDeliveryPrice;
			String totalPriceString;

			if (order.deliveryPrice > 0) {
				totalPriceString = "" + (order.totalPrice + 3000 - order.discountPrice);
				strDeliveryPrice = "3000";
			} else {
				totalPriceString = "" + (order.totalPrice - order.discountPrice);
				strDeliveryPrice = "0";
			}

			totalPrice = order.totalPrice + order.deliveryPrice - order.economicPhotoPrice - order.economicBookPrice - order.economicCalendarPrice - order.economicGiftPrice - order.vitaminPrice - totalCoupon - order.discountPrice;

			data.add(new ApiParam("settlement_subtraction_price", "" + totalPrice));
			data.add(new ApiParam("settlement_price", totalPriceString));
			data.add(new ApiParam("delivery_price", strDeliveryPrice));
			data.add(new ApiParam("settlement_economic_photo_price", "" + order.economicPhotoPrice));
			data.add(new ApiParam("settlement_economic_book_price", "" + order.economicBookPrice));
			data.add(new ApiParam("settlement_economic_calendar_price", "" + order.economicCalendarPrice));
			data.add(new ApiParam("settlement_economic_gift_price", "" + order.economicGiftPrice));
			data.add(new ApiParam("settlement_vitamin_price", "" + order.vitaminPrice));
			data.add(new ApiParam("settlement_coupon_price", totalCoupon + ""));
			data.add(new ApiParam("settlement_coupon_info", strCouponInfo));
			data.add(new ApiParam("settlement_tid", ""));
			data.add(new ApiParam("name", deliveryInfo.name));
			data.add(new ApiParam("post", deliveryInfo.post1 + "-" + deliveryInfo.post2));
			data.add(new ApiParam("address1", deliveryInfo.address));
			data.add(new ApiParam("address2", deliveryInfo.addressDetail));
			data.add(new ApiParam("mobile", deliveryInfo.phone1 + "-" + deliveryInfo.phone2 + "-" + deliveryInfo.phone3)); // 배송처 연락처
			data.add(new ApiParam("email", deliveryInfo.email));
			data.add(new ApiParam("memo", deliveryInfo.memo));
			data.add(new ApiParam("member_name", memberInfo.name)); // 주문자 정보
			data.add(new ApiParam("member_mobile", memberInfo.phone1 + "-" + memberInfo.phone2 + "-" + memberInfo.phone3));
			data.add(new ApiParam("delivery_method", String.valueOf(order.deliveryMethod)));
			
			data.add(new ApiParam("settlement_discount_price", FileDownloader.getPreference(PaymentActivity.this, "settlement_discount_price")));
			data.add(new ApiParam("settlement_discount_info", FileDownloader.getPreference(PaymentActivity.this, "settlement_discount_info")));
			data.add(new ApiParam("settlement_delivery_price", FileDownloader.getPreference(PaymentActivity.this, "settlement_delivery_price")));
			data.add(new ApiParam("settlement_delivery_info", FileDownloader.getPreference(PaymentActivity.this, "settlement_delivery_info")));

			Log.e("Payment url ", "order_no=" + order.orderNo + ", basket_no=" + strBasketNo + ", total price = " + totalPriceString + ", delivery Price = " + strDeliveryPrice + ", strCouponInfo =" + strCouponInfo);

			String strBasket = "";
			for (int i = 0; i < order.items.size(); i++) {
				CartItem2 item = order.items.get(i);
				if (!strBasket.equals("")) {
					strBasket += ",";
				}
				strBasket += item.getDisplayName(PaymentActivity.this);
			}
			
			Bundle paramInfo = new Bundle();
			paramInfo.putString(FirebaseAnalytics.Param.CURRENCY, "KRW");
			paramInfo.putString(FirebaseAnalytics.Param.VALUE, String.valueOf(totalPrice));
			paramInfo.putString(FirebaseAnalytics.Param.ITEM_NAME, strBasket);
			paramInfo.putString(FirebaseAnalytics.Param.ITEM_ID, order.orderNo);

			getAnalytics(PaymentActivity.this).logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, paramInfo);

			try {
				result = FileDownloader.postRequest(PaymentActivity.this, orderUrl, data);
				json_data = new JSONObject(result);
				
				if (json_data.getString("result").equals("fail")) {
					errCode = 1;
					errMsg = json_data.getString("result_msg");
				}
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				errCode = 1;
				errMsg = "장바구니에 담긴 상품 중에 오류가 발생하여 결제에 실패하였습니다.\n고객센터에 문의해 주시기 바랍니다.";
				return null;
			} catch (JSONException e) {
				// an answer that is no JSON is the payment page itself, shown in onPostExecute
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			dialog.dismiss();
			if (errCode == 1) {
				Toast.makeText(PaymentActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(PaymentActivity.this, CartPaymentActivity.class);
				CartPaymentActivity.savedCart = order;
				intent.putExtra("DeliveryInfo", deliveryInfo);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			} else {
				Log.e("payment page content", result);
				String baseUrl = orderUrl;
				webView.loadDataWithBaseURL(baseUrl, result, "text/html", "utf8", baseUrl);
			}
		}
	}
	
	public class SettlementCheckTask extends AsyncTask<Void, Void, Void> {
		public ProgressDialog dialog;
		public boolean complete = false;
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(PaymentActivity.this);
			dialog.show();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			FileDownloader.setContext(PaymentActivity.this);
			String orderCheckUrl = "https://app100.printshop.example//api/settlement.class.7.asp?mode=app_order_settlement_check&order_no=" + order.orderNo;
			Log.e("Payment Check Url", orderCheckUrl);
			try {
				String jsonResponse = FileDownloader.fetchString(PaymentActivity.this, orderCheckUrl);
				JSONObject jsonData = new JSONObject(jsonResponse);
				String strResult = jsonData.getString("result");
				if (strResult.equals("success")) {
					complete = true;
				}
			} catch (Exception e) {

			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (complete) {
				FileDownloader.setContext(PaymentActivity.this);
				webViewClient.shouldOverrideUrlLoading(webView, "https://app100.printshop.example//service/settlement/complete.asp");
			} else {
				FileDownloader.setContext(PaymentActivity.this);
				webViewClient.shouldOverrideUrlLoading(webView, "https://app100.printshop.example//settlement/card_result.asp");
			}
		}
	}

}
