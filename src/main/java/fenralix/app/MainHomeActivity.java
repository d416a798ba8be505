/*
 * Runs the app's home screen: a WebView showing server pages, with a toolbar, a bottom navigation
 * bar, a locked side drawer and a search box around it. A JavaScript bridge lets those pages ask
 * the native side to open product editors, write cart rows, sign out or change alarm settings.
 * onCreate wires the views, builds the shared Retrofit service once, and picks the first page from
 * intent extras: deep-link JSON, a direct URL, or the main page. loadMainPage builds the main URL
 * from keys in the "fenralix_photo" SharedPreferences file, which signOut, onClick and the bridge
 * also read and clear. Results from login, web, file-chooser and settings screens return through
 * onActivityResult under request codes 1, 2, 4 and 33. Background AsyncTasks compare product data
 * versions or write cart rows, then show a download dialog or start an editor.
 */
package fenralix.app;


import app.aluminum.util.AluminumDownloadDialog;
import app.aluminum.util.CatalogXmlParser;
import app.aluminum.util.MathHelper;
import app.aluminum.util.TextJoiner;

import app.api.ApiCallback;
import app.api.ApiService;
import app.api.RequestInterceptor;
import app.api.ResponseInterceptor;

import app.bigprint.BigPrintCatalog;
import app.bigprint.BigPrintDownloadDialog;

import app.book.model.CartItem2;
import app.book.model.ContentItem;
import app.book.model.SelectedPhotos;

import app.callbacks.DeepLinkParser;
import app.callbacks.EventInviteHandler;
import app.callbacks.KeyboardLayoutListener;
import app.callbacks.MainBadgeDismissListener;
import app.callbacks.MainHandler;
import app.callbacks.MainHomeHolder;
import app.callbacks.MainScrollTouchListener;
import app.callbacks.MainSignOutLogger;
import app.callbacks.MainSignOutLoggerAlt;
import app.callbacks.MainSignOutLoggerSecond;
import app.callbacks.MainSignOutLoggerThird;
import app.callbacks.SearchEditorActionListener;
import app.callbacks.SearchFocusChangeListener;
import app.callbacks.SearchHistoryUpdater;
import app.callbacks.SearchResultTouchListener;

import app.cardsleeve.CardSleeveLoader;

import app.config.UrlBuilder;

import app.designid.DesignIdDownloadDialog;

import app.diagonal.util.DiagonalCatalog;
import app.diagonal.util.DiagonalDownloadDialog;

import app.fcm.FcmMessageDialog;

import app.fourcut.FourCutCatalog;
import app.fourcut.FourCutDownloadDialog;

import app.namesticker.NameStickerStore;

import app.cydavan.CaseDataLoader;
import app.cydavan.CydaVanUpdater;
import app.cydavan.PhotoFrameLoader;
import app.cydavan.ui.CydaVanDownloadDialog;
import app.cydavan.ui.CydaVanDownloadDialog2;

import app.photoframe.ui.PhotoFrameDownloadDialog;

import app.printid.IdPhotoDownloadDialog;

import app.elbetia.download.PartitionDataHelper;

import app.norvevex.DownloadDialog;
import app.norvevex.FormatConverter;

import app.search.SearchHistoryAdapter;

import app.stickercatalog.StickerCatalog;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.toast.AppToast;

import app.upload.AlarmSettingDialog;
import app.upload.ConfirmDialog3;
import app.upload.ExitConfirmDialog;
import app.upload.MenuPopupDialog;
import app.upload.MessageDialog;
import app.upload.ProgressDialog;
import app.upload.SignListDialog;

import photo.db.UploadSession;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.kakao.sdk.user.UserApiClient;
import com.nhn.android.naverlogin.OAuthLogin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fenralix.app.airophotobook.AiroDesignSelectActivity;
import fenralix.app.aluminum.AluminumFrameDesignSelectActivity;
import fenralix.app.apparel.ApparelMakeProductActivity;
import fenralix.app.bigprint.BigPrintDesignSelectActivity;
import fenralix.app.canvas.CanvasFrameDesignSelectActivity;
import fenralix.app.diagonal.DiagonalFrameDesignSelectActivity;
import fenralix.app.dicabook.BookItem;
import fenralix.app.dicabook.probook.DicaBookDesignSelectActivity;
import fenralix.app.fourcut.FourCutSelectActivity;
import fenralix.app.mivavex.MivaVexThemeMainActivity;
import fenralix.app.kidsgom.KidsBookDesignSelectActivity;
import fenralix.app.longsticker.LongStickerDesignSelectActivity;
import fenralix.app.mask.MaskDownloadDialog;
import fenralix.app.mask.MaskLayoutHelper;
import fenralix.app.mask.MaskSelectImageActivity;
import fenralix.app.metalframe.MetalFrameDesignSelectActivity;
import fenralix.app.mugcup.MugCupDesignSelectActivity;
import fenralix.app.namesticker.NameStickerEditActivity;
import fenralix.app.namesticker.NameStickerSizeLayoutActivity;
import fenralix.app.newcalendar.CalendarDesignSelectActivity;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_DesignSelectActivity;
import fenralix.app.newphotobook.IxriTraDesignSelectActivity;
import fenralix.app.newphotoframe.PhotoFrameDesignSelectActivity;
import fenralix.app.output.OutputDesignSelectActivity;
import fenralix.app.output.designid.DesignIDSelectActivity;
import fenralix.app.cydavan.CydaVan9SelectActivity;
import fenralix.app.cydavan.CydaVanSelectActivity;
import fenralix.app.photobtn.PhotoBtnDesignSelectActivity;
import fenralix.app.photocard.PhotocardOptionActivity;
import fenralix.app.photoframe.PhotoFrameMainActivity;
import fenralix.app.photopack.PhotoPackThemeMainActivity;
import fenralix.app.pelredor.PelreDorBaseActivity;
import fenralix.app.pelredor.PhotoSelectMainActivity;
import fenralix.app.pelredor.id.ProductIDSelectActivity;
import fenralix.app.pelredor.partition.ProductPartitionSelectActivity;
import fenralix.app.pelredor.polaroid.ProductPolaroidSelectActivity;
import fenralix.app.pelredor.square.ProductSquareSelectActivity;
import fenralix.app.pelredor.wallet.ProductWalletSelectActivity;
import fenralix.app.sticker.StickerDesignSelectActivity;
import fenralix.app.sticker.StickerDesignUpdateActivity;
import fenralix.app.sticker.StickerItem2;
import fenralix.app.sticker.smattok.SmarttokDesignSelectActivity;
import fenralix.app.sticker.tincase.StickerTincaseDesignSelectActivity;
import fenralix.app.transparentphotocard.TransparentPhotoCardOptionActivity;
import fenralix.app.tumbler.TumblerDesignSelectActivity;
import fenralix.app.xbanner.XbannerDesignSelectActivity;
import text.TextBuilder;
import app.cart.CartTextBuilder;
import app.api.ApiServiceHolder;
import app.storage.PreferenceWriter;
import app.pelredor.ProductDownloadCheck;
import fenralix.app.metalframe.MetalFrameProducts;

/**
 * Acts as the click listener for every toolbar, drawer and menu view registered in onCreate, and
 * as the touch listener that closes the drawer. It also serves as the MenuPopupDialog listener, so
 * the popup opened from the menu icon reports back here.
 */
public class MainHomeActivity extends PelreDorBaseActivity implements View.OnClickListener, View.OnTouchListener, MenuPopupDialog.Listener {

	public static final int REQUEST_INTERNAL_STORAGE = 0;

	/**
	 * Side-menu panel inside the drawer; isDrawerOpen and closeDrawer calls pass this view to test
	 * and close the drawer.
	 */
	public LinearLayout menuLayout;
	/**
	 * Toolbar hidden on certain editor start-up pages and for directly loaded URLs, and shown
	 * again on later progress updates of other pages.
	 */
	public RelativeLayout toolbar;

	public RelativeLayout cartMenu;

	public	LinearLayout contentLayout;
	public LinearLayout searchLayout;
	public LinearLayout bottomNavigation;

	public  LinearLayout deliveryMenu;
	public  LinearLayout questionMenu;
	public  LinearLayout snsMenu;
	public  LinearLayout eventMenu;

	//메뉴
	public DrawerLayout drawerLayout;
	public LinearLayout commonLoginMenu;
	public LinearLayout signupMenu;
	public LinearLayout loginBeforeLayout;
	public LinearLayout loginAfterLayout;
	public LinearLayout accountManageMenu;
	public LinearLayout logoutMenu;
	
	//WebView
	public WebView webView;

	/**
	 * SharedPreferences file "fenralix_photo", opened once in onCreate; several methods also
	 * reopen the same file by name, so they all see the same keys.
	 */
	public SharedPreferences prefs;
	/**
	 * Set by the first back press outside editor pages; a second press while it is still true
	 * finishes the activity. flagHandler clears it 2000 ms later.
	 */
	public boolean backPressed = false;
	/**
	 * Same two-press window as backPressed, but for pages whose URL contains "pcms". flagHandler
	 * clears it 1000 ms after the first press.
	 */
	public boolean pcmsBackPressed = false;
	/**
	 * Mirrors whether bottomNavigation should show; loadMainPage and
	 * MainWebViewClient.onPageStarted keep it in step with the view's visibility.
	 */
	public boolean bottomNavVisible = true;
	public float dragOffset = 0;
	/**
	 * Set just before signOut when a login result asks for re-login. The next loadMainPage reads
	 * it, clears it, and skips appending the saved "post_data" for that one load.
	 */
	public boolean loginReturn = false;
	/**
	 * Deep-link JSON from the "DeeplinkData" extra, or a "ClickData" string returned by another
	 * screen. While it is non-empty, onResume clears it instead of reloading the main page, so the
	 * deep-linked page is not replaced.
	 */
	public String clickData = "";

	/**
	 * Search box; its hint comes from the "ads_banner" preference, and search() reads its text
	 * when the search icon is pressed.
	 */
	public EditText searchEdit;
	public RecyclerView searchHistoryList;
	/**
	 * Adapter for the search-history list. The delete-all click clears its items after the
	 * SEARCH_HISTORY rows are deleted, so the list matches the table.
	 */
	public SearchHistoryAdapter searchAdapter;
	public TextView notificationCount;
	/**
	 * Opened in onCreate and closed in onDestroy. Holds the message count shown on the badge and
	 * the SEARCH_HISTORY table.
	 */
	public UploadSession database;

	/**
	 * Taken from the "fromcart" extra. When an editor page is closed or cancelled, this flag sends
	 * the user back to CartActivity and finishes this activity, instead of stepping back through
	 * web history.
	 */
	public boolean fromCart;
	/**
	 * Taken from the "ixriTraIdx" extra. CartSaveTask uses it as the preview image file name when
	 * it is non-zero, and the current time in milliseconds otherwise.
	 */
	public long ixriTraIdx;

	//WebChromeClient
	public ValueCallback<Uri[]> fileUploadCallback;
	//BroadcastReceiver
	public BroadcastReceiver messageReceiver;
	//webview
	public Handler flagHandler;

	/**
	 * Single bridge instance. It is registered with the WebView, and native code also calls it
	 * directly from onActivityResult and handleDeepLink.
	 */
	public JsBridge jsBridge = new JsBridge();

	public List<Object> dataList = new ArrayList<>();
	/**
	 * Order matters here. The database is opened before the badge count is read, the layout is set
	 * before any findViewById, and the WebView is configured before the first page loads. The
	 * local broadcast receiver is registered last so badge refreshes can find the views already
	 * bound.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in the prefs field, so search() can later read "ads_url" through it.
		prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		// Opened here and closed in onDestroy; getMessageCount below needs it open.
		database = new UploadSession(MainHomeActivity.this);
		database.open();

		// If the storage root still equals the device's external storage root, the data is
		// migrated and the paths are re-initialised. If the root is still unchanged after that, a
		// message dialog shows the path.
		if(StoragePaths.externalRootDir.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
			StoragePaths.migrateStorage(this);
			StoragePaths.initialize(this);
			if(StoragePaths.externalRootDir.equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
				showMessageDialog(StoragePaths.externalRootDir + "루트 경로를 찾을수 업습니다.");
		}

		setContentView(R.layout.main);

		// An event launch opens WebViewActivity at once, with request code 1 and no transition
		// animation. The rest of onCreate still runs, so the home page is prepared underneath it.
		if(getIntent().getBooleanExtra("FROM_EVENT_WEB", false)) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("TITLE", "이벤트");
			intent.putExtra("URL", getIntent().getStringExtra("URL"));
			intent.putExtra("ISROOT", true);
			startActivityForResult(intent, 1);
			overridePendingTransition(0, 0);
		}
		// Page selector passed to loadMainPage. The default 1 selects the book main page.
		int where = getIntent().getIntExtra("Where", 1);

		// Handed to ApiCallback, so the response of the main-list request is applied through this
		// holder.
		MainHomeHolder holder = new MainHomeHolder(this);
		// API 서비스는 한 번만 만든다
		if (ApiServiceHolder.service == null) {
			// Second null check inside the lock: two threads that both saw null build the service
			// only once, because the later one finds it already set.
			synchronized (ApiService.class) {
				if (ApiServiceHolder.service == null) {
					// Interceptors run in the order they are added: body-level logging first, then
					// RequestInterceptor, then ResponseInterceptor.
					okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
					okhttp3.logging.HttpLoggingInterceptor logging = new okhttp3.logging.HttpLoggingInterceptor();
					logging.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.BODY);
					clientBuilder.addInterceptor(logging);
					clientBuilder.addInterceptor(RequestInterceptor.INSTANCE);
					clientBuilder.addInterceptor(ResponseInterceptor.INSTANCE);
					retrofit2.Retrofit.Builder retrofitBuilder = new retrofit2.Retrofit.Builder();
					retrofitBuilder.baseUrl("https://app.pelredor.example/");
					retrofitBuilder.client(clientBuilder.build());
					Gson gson = new Gson();
					retrofit2.converter.gson.GsonConverterFactory converter = retrofit2.converter.gson.GsonConverterFactory.create(gson);
					retrofitBuilder.addConverterFactory(converter);
					Object service = retrofitBuilder.build().create(ApiService.class);
					// Throws with the given message if create returned null, so the holder never
					// receives a null service from this path.
					kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(service, "builder.create(ApiService::class.java)");
					ApiServiceHolder.service = (ApiService) service;
				}
			}
		}
		ApiService repo = ApiServiceHolder.service;
		if (repo != null) {
			// Sent asynchronously with enqueue, so onCreate goes on at once. The list arrives
			// later through ApiCallback on its own schedule.
			retrofit2.Call<List<Object>> target = repo.getMainList();
			if (target != null) {
				target.enqueue(new ApiCallback(holder));
			}
		}

		// The drawer's menu panel is made visible here; the drawer itself stays locked closed
		// below.
		menuLayout = (LinearLayout)findViewById(R.id.menu);
		menuLayout.setVisibility(View.VISIBLE);
		contentLayout = (LinearLayout) findViewById(R.id.content);
		// click listener
		((LinearLayout)findViewById(R.id.p1_Notice)).setOnClickListener(this);
		// Delivery, question, SNS, event and cart entries are kept in fields; all of them route to
		// onClick through this activity.
		deliveryMenu = (LinearLayout)findViewById(R.id.p2_Delivery);
		deliveryMenu.setOnClickListener(this);
		((LinearLayout)findViewById(R.id.p3_Invite)).setOnClickListener(this);
		questionMenu = (LinearLayout)findViewById(R.id.p4_Question);
		questionMenu.setOnClickListener(this);
		snsMenu = (LinearLayout)findViewById(R.id.p5_SNS);
		snsMenu.setOnClickListener(this);
		eventMenu = (LinearLayout)findViewById(R.id.p8_Event);
		eventMenu.setOnClickListener(this);
		cartMenu = (RelativeLayout)findViewById(R.id.p10_Cart);
		cartMenu.setOnClickListener(this);
		// review
		findViewById(R.id.p12_ReviewWrite).setOnClickListener(this);
		// Coupon entry; onClick opens LoginActivity with Where=5 for result code 2.
		findViewById(R.id.p13_Coupon).setOnClickListener(this);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		// Locked closed, so a swipe cannot open the drawer. Programmatic closeDrawer calls still
		// work.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		// 로그인 전 메뉴
		commonLoginMenu = (LinearLayout)findViewById(R.id.layoutMenuCommonLogin);
		// Common-login entry. onClick signs out of any social provider first, then opens
		// LoginActivity.
		findViewById(R.id.layoutMenuCommonLogin).setOnClickListener(this);
		LinearLayout naverLoginLayout = (LinearLayout)findViewById(R.id.layoutMenuNaverLogin);
		findViewById(R.id.layoutMenuNaverLogin).setOnClickListener(this);
		signupMenu = (LinearLayout)findViewById(R.id.layoutMenuSignup);
		findViewById(R.id.layoutMenuSignup).setOnClickListener(this);

		// 로그인 후 메뉴
		loginBeforeLayout = (LinearLayout)findViewById(R.id.layoutMenuLoginBefore);
		// The before-login and after-login headers are swapped by onResume, signOut and the logout
		// menu, so exactly one of them is visible.
		loginAfterLayout = (LinearLayout)findViewById(R.id.layoutMenuLoginAfter);
		accountManageMenu = (LinearLayout)findViewById(R.id.layoutMenuAccountManage);
		// Account management opens LoginActivity with Where=2 for result code 2.
		findViewById(R.id.layoutMenuAccountManage).setOnClickListener(this);
		logoutMenu = (LinearLayout)findViewById(R.id.layoutMenuLogout);
		// Logout menu entry. onClick repeats the signOut steps inline and then reloads the main
		// page.
		findViewById(R.id.layoutMenuLogout).setOnClickListener(this);
		// toolbar
		toolbar = (RelativeLayout)findViewById(R.id.rl_main_toolbar);
		
		((ImageView)findViewById(R.id.iv_home)).setOnClickListener(this);
		((ImageView)findViewById(R.id.iv_menu)).setOnClickListener(this);
		((ImageView)findViewById(R.id.iv_messsage)).setOnClickListener(this);
		((ImageView)findViewById(R.id.iv_seach)).setOnClickListener(this);
		((ImageView)findViewById(R.id.iv_contact)).setOnClickListener(this);
		((ImageView)findViewById(R.id.iv_gift)).setOnClickListener(this);

		// Hidden on any page that MainWebViewClient does not list as a main page.
		bottomNavigation = findViewById(R.id.bottom_navigation);
		notificationCount = findViewById(R.id.tv_notification_count);

		// The badge is hidden when there are no messages, but its text is still set. The receiver
		// below toggles visibility both ways when a refresh broadcast arrives.
		if(database.getMessageCount() == 0) notificationCount.setVisibility(View.GONE);
		notificationCount.setText(""+database.getMessageCount());

		searchEdit = (EditText)findViewById(R.id.edit_search);
		searchLayout = (LinearLayout)findViewById(R.id.search_layout);
		((TextView)findViewById(R.id.tv_delete_all)).setOnClickListener(this);
		// The listener returns false, so the drawer declines drag-and-drop events.
		drawerLayout.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View view, DragEvent dragEvent) {
				return false;
			}
		});

		((ImageView)findViewById(R.id.fenralix_logo)).setOnClickListener(this);
		// Vertical list of past search keywords, driven by searchAdapter.
		searchHistoryList = findViewById(R.id.rcv_search_history);

		// The hint text comes from the "ads_banner" preference. An empty search then loads the
		// page stored under "ads_url".
		String searchHint = prefs.getString("ads_banner", "");
		searchEdit.setHint(searchHint);

		// 검색창 처리
		searchEdit.setOnTouchListener(new SearchResultTouchListener(this));
		// Editor actions and focus changes are handled by separate listener classes that receive
		// this activity.
		searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
		searchEdit.setOnFocusChangeListener(new SearchFocusChangeListener(this));

		// The adapter's item callbacks go through SearchHistoryUpdater, which is given this
		// activity.
		searchAdapter = new SearchHistoryAdapter(new SearchHistoryUpdater(this));
		searchHistoryList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		searchHistoryList.setAdapter(searchAdapter);

		//장바구니
		findViewById(R.id.cart_button).setOnClickListener(new View.OnClickListener() {
			// The cart button opens CartActivity without a result code, so onActivityResult is not
			// involved on return.
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainHomeActivity.this, CartActivity.class);
				startActivity(intent);
			}
		});

		//WebView
		webView = (WebView)findViewById(R.id.webView);
		// JavaScript must be on for the "javascriptAccessor" bridge below to be reachable from
		// page scripts.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setTextZoom(100);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setLoadsImagesAutomatically(true);
		// File access is enabled only up to Android 10 (API 29) and turned off on later versions.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
			webView.getSettings().setAllowFileAccess(true);
		else
			webView.getSettings().setAllowFileAccess(false);
		// Pages may open windows by script, and multiple windows are supported; both are set
		// before the clients are attached.
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		
		// Page scripts reach the JsBridge object under the name "javascriptAccessor". Only its
		// methods annotated with @JavascriptInterface are callable, and WebView calls them on a
		// background thread, not the UI thread.
		webView.addJavascriptInterface(jsBridge, "javascriptAccessor");
		
		// Page starts drive bottom-navigation visibility, and URL overrides are delegated to
		// ImageUtils.handleUrl.
		webView.setWebViewClient(new MainWebViewClient());
		// Form data is not saved. DOM storage and geolocation are enabled. File URLs may not read
		// other files or other origins.
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		// The chrome client auto-confirms unload prompts, hides the toolbar on four editor
		// start-up pages, and routes file chooser requests to request code 4.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
				// Confirming at once means a page's beforeunload prompt never shows, so navigation
				// leaves the page without asking the user.
				result.confirm();
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Checked on every progress update: the toolbar is hidden on any of the four pcms
				// startup pages and shown again on all other pages.
				if(view.getUrl() != null && (view.getUrl().contains("service_s7/pcms/pcms_GAK2_startup.asp") || view.getUrl().contains("service_s7/pcms/pcms_GAB2_startup.asp") ||
						view.getUrl().contains("service_s7/pcms/pcms_GDK2_startup.asp") || view.getUrl().contains("service_s7/pcms/pcms_GAT2_startup.asp")))
					toolbar.setVisibility(View.GONE);
				else
					toolbar.setVisibility(View.VISIBLE);
				
				super.onProgressChanged(view, progress);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				// The callback is kept in fileUploadCallback until onActivityResult delivers the
				// chosen Uris for request code 4. Returning false when launching fails tells the
				// WebView that no chooser is open.
				try {
					fileUploadCallback = filePathCallback;

					// 파일 선택기 생성 및 호출
					Intent intent = fileChooserParams.createIntent();
					startActivityForResult(intent, 4);

					return true;
				} catch (Exception e) {
					Log.e(logTag, "onShowFileChooser: " + e.getMessage());
					return false;
				}
			}
		});

		// Both scrollbars are turned off and not overlaid, so the page content fills the view.
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollbarOverlay(false);
		webView.setHorizontalScrollbarOverlay(false);
		
		// Touches on the WebView go to MainScrollTouchListener, which is given this activity.
		webView.setOnTouchListener(new MainScrollTouchListener(this));

		// A non-empty deep link wins. Otherwise a "LoadingUrl" extra is loaded directly with the
		// toolbar hidden. If there is neither, the main page for "Where" is loaded.
		if (getIntent() != null) {
			String data = getIntent().getStringExtra("DeeplinkData");
			clickData = data;

			if(clickData != null && !clickData.isEmpty()) {
				handleDeepLink(clickData);
			} else {
				String loadUrl = getIntent().getStringExtra("LoadingUrl");
				// Read only on the non-deep-link path. A deep-link launch leaves ixriTraIdx at 0
				// and fromCart false.
				ixriTraIdx = getIntent().getLongExtra("ixriTraIdx", 0);
				fromCart = getIntent().getBooleanExtra("fromcart", false);
				// A direct URL skips loadMainPage, so none of the version, social-login or
				// invitation parameters are appended.
				if (loadUrl != null && !loadUrl.equals("")) {
					toolbar.setVisibility(View.GONE);
					webView.loadUrl(loadUrl);
				} else loadMainPage(where);
			}
		}
		getIntent().getIntExtra("MAIN_TAB", 0);
		// Message 0 clears both back-press flags. onBackPressed posts it delayed by 1000 ms on
		// editor pages and 2000 ms elsewhere, which closes the double-press window.
		flagHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 0){
					backPressed = false;
					pcmsBackPressed = false;
					Log.d("", "handleMessage mFlag : "+backPressed);
				}
			}
		};

		// A Firebase token is requested only when none is stored under "gcm_reg_id". A failed task
		// leaves the key empty, so the next onCreate tries again.
		SharedPreferences tokenPrefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		String  regId = tokenPrefs.getString("gcm_reg_id", "");
		if(regId.equals(""))
		{
			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(new OnCompleteListener<String>() {
						@Override
						public void onComplete(Task<String> task) {
							if (!task.isSuccessful()) {
								Log.w(logTag, "getInstanceId failed", task.getException());
								return;
							}
							SharedPreferences tokenPrefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
							String token = task.getResult();
							Log.w("Firebase token: ", "received");
							SharedPreferences.Editor edit = tokenPrefs.edit();
							edit.putString("gcm_reg_id", token);
							// commit writes synchronously, so the token is stored before the
							// listener returns.
							edit.commit();
						}
					});
		}

		// Updates the badge only for intents carrying refresh_data=true. Visibility is toggled in
		// both directions here, unlike the one-way hide in onCreate.
		messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean refreshData = intent.getBooleanExtra("refresh_data", false);
				if(refreshData) {
					if(database.getMessageCount() == 0) notificationCount.setVisibility(View.GONE);
					else notificationCount.setVisibility(View.VISIBLE);
					notificationCount.setText(""+database.getMessageCount());
				}
			}
		};

		// Registered with LocalBroadcastManager for "APP_MESSAGE_BROADCAST", and unregistered in
		// onDestroy with the same receiver instance.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("APP_MESSAGE_BROADCAST"));
		// PreloadTask calls prepareData(1) off the UI thread; its pre and post steps do nothing.
		new PreloadTask().execute();

		// Layout changes of the content area, such as the soft keyboard opening or closing, are
		// passed to KeyboardLayoutListener.
		contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardLayoutListener(this));

		SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		// A pending "go_activity" value of "event" or "menu" starts the matching handler after 500
		// ms. Any other non-empty value is ignored here.
		if(!prefs.getString("go_activity", "").isEmpty()) {
			Handler modeHandler;
			if(prefs.getString("go_activity", "").equals("event")) {
				modeHandler = new EventInviteHandler(this);
				modeHandler.sendEmptyMessageDelayed(0, 500);
			} else if(prefs.getString("go_activity", "").equals("menu")) {
				modeHandler = new MainHandler(this);
				modeHandler.sendEmptyMessageDelayed(0, 500);
			}
		}
	}

	/**
	 * Runs prepareData(1) on a worker thread once per onCreate; its pre and post hooks are empty.
	 */
	public class PreloadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			prepareData(1);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

		}
 	}

	/**
	 * Closes the helper behind the database opened in onCreate, and unregisters the badge receiver
	 * so no broadcast reaches this destroyed activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		database.dbHelper.close();
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
	}

	/**
	 * Clears stored credentials, signs out of the social provider recorded in "user_sns_site",
	 * wipes social and delivery fields, updates the drawer and resets user rows in UploadSession.
	 * It does not reload the page. The drawer update is posted with runOnUiThread because bridge
	 * calls can reach here from the WebView's background thread.
	 */
	public final void signOut() {
		// Marks the download helper as logged out before any preferences change.
		FileDownloader.setLoggedIn(this, false);
		
		// This editor clears the user ID, password and name. It is passed to
		// PreferenceWriter.putTwoAndCommit along with the email and mobile keys, which the name
		// indicates also commits it.
		SharedPreferences.Editor userEdit = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit();
		userEdit.putString("autologin_userid", "");
		userEdit.putString("login_password", "");
		userEdit.putString("username", "");
		PreferenceWriter.putTwoAndCommit(userEdit, "user_email", "", "user_mobile", "");
		
		// A second editor on the same file; its changes are committed together at the end of the
		// method.
		SharedPreferences photoPrefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = photoPrefs.edit();
		edit.putBoolean("autologin", false);
		edit.putString("saveID", "0");
		edit.putString("guest", "0");
		
		// The provider is read here, before "user_sns_site" is cleared below. If the order were
		// reversed, no provider would ever be signed out.
		if ((photoPrefs.getString("user_sns_site", ""))
				.equals("naver")) {
			// The Naver logout call runs on a background AsyncTask and is not waited for.
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] objects) {
					OAuthLogin.getInstance().logout(MainHomeActivity.this);
					return null;
				}
			}.execute();
		} else if ((photoPrefs.getString("user_sns_site", ""))
				.equals("google")) {
			// Builds sign-in options from the defaults, with a server client ID and the
			// drive.appdata scope added, then signs that client out. checkArgument throws
			// IllegalArgumentException if the defaults already carry a different server client ID.
			GoogleSignInOptions gso = GoogleSignInOptions.DEFAULT_SIGN_IN;
			new HashSet<>();
			new HashMap<>();
			Objects.requireNonNull(gso, "null reference");
			Set scopeSet = new HashSet<>(gso.getScopes());
			boolean codeRequested = gso.isServerAuthCodeRequested();
			boolean forceCode = gso.isForceCodeForRefreshToken();
			String existingClientId = gso.getServerClientId();
			Account account = gso.getAccount();
			String domain = gso.A;
			Map extensions = GoogleSignInOptions.Y0(gso.getExtensions());
			String sessionId = gso.getLogSessionId();
			String SERVERCLIENTID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
			Preconditions.checkNotEmpty(SERVERCLIENTID);
			Preconditions.checkArgument(existingClientId == null || existingClientId.equals(SERVERCLIENTID),
					"two different server client ids provided");
			Scope driveScope = new Scope("https://www.googleapis.com/auth/drive.appdata");
			Scope[] extraScopes = new Scope[0];
			scopeSet.add(driveScope);
			scopeSet.addAll(Arrays.asList(extraScopes));
			scopeSet.add(GoogleSignInOptions.F);
			if (scopeSet.contains(GoogleSignInOptions.I)) {
				Scope removable = GoogleSignInOptions.H;
				if (scopeSet.contains(removable)) {
					scopeSet.remove(removable);
				}
			}
			if (account == null || !scopeSet.isEmpty()) {
				scopeSet.add(GoogleSignInOptions.G);
			}
			// The first constructor argument is 3, and the scope list is a copy of the adjusted
			// set. The completion listener only logs the result.
			GoogleSignInOptions gsoo = new GoogleSignInOptions(3, new ArrayList<>(scopeSet), account, true, codeRequested, forceCode,
					SERVERCLIENTID, domain, extensions, sessionId);
			GoogleSignIn.getClient(this, gsoo).signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
					Log.d(logTag, "Google:Sign Out Success");
				}});
		} else if ((photoPrefs.getString("user_sns_site", ""))
				.equals("facebook")) {
			// Facebook logout is synchronous; only a debug log follows it.
			com.facebook.login.LoginManager.getInstance().logOut();
			Log.d(logTag, "Facebook:Sign Out Success");
		} else if ((photoPrefs.getString("user_sns_site", ""))
				.equals("kakao")) {
			// Kakao logout here uses MainSignOutLogger. The drawer menus use unlink with other
			// loggers instead.
			UserApiClient.getInstance().logout(new MainSignOutLogger(this));
		} 

		// All social identity and saved delivery fields are emptied in one commit, so nothing from
		// the old account is left for the next user.
		edit.putString("user_sns_site", "");
		edit.putString("user_sns_id", "");
		edit.putString("user_sns_name", "");
		edit.putString("user_sns_key", "");
		edit.putString("user_sns_birth", "");
		edit.putString("user_sns_gender", "");
		edit.putString("pref_info_delivery_name", "");
		edit.putString("pref_info_delivery_address", "");
		edit.putString("pref_info_delivery_addressdetail", "");
		edit.putString("pref_info_delivery_phone1", "");
		edit.putString("pref_info_delivery_phone2", "");
		edit.putString("pref_info_delivery_phone3", "");
		edit.putString("pref_info_delivery_email", "");
		edit.putString("pref_info_delivery_post1", "");
		edit.putString("pref_info_delivery_post2", "");
		// Commits the autologin, saveID and guest flags together with the cleared fields.
		edit.commit();

		// The toast and header changes touch views, so they are posted to the UI thread whatever
		// thread called signOut.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppToast.make(MainHomeActivity.this, "로그아웃 되었습니다.", 4000).show();
				drawerLayout.closeDrawer(menuLayout);

				loginBeforeLayout.setVisibility(View.VISIBLE);
				loginAfterLayout.setVisibility(View.GONE);
				((TextView)findViewById(R.id.txtLoginAlert)).setText("로그인하고 다양한 서비스를 이용해보세요.");
			}
		});

		// A separate UploadSession is opened and closed just for resetUserData, so the activity's
		// own database handle stays open.
		UploadSession session = new UploadSession(this);
		session.open();
		session.resetUserData();
		session.dbHelper.close();
	}

	/**
	 * Entry point the bridge uses for the "fenralix_app_logout" message.
	 */
	public static void requestSignOut(MainHomeActivity activity) {
		activity.signOut();
	}
	
	/**
	 * Reloads the main page when the login state has changed since the page was built, then
	 * updates the drawer header and the cart badges.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		// 로그인 상태가 바뀌면 메인 페이지를 다시 로드
		if(!prefs.getString("guest", "0").equals("1")) {
			// "pref_key_login_status_mainpage" records the login state loadMainPage last built
			// with. A mismatch means the user logged in or out meanwhile. If clickData is null or
			// non-empty, it is reset to "" instead of reloading, so a deep-linked page survives
			// once.
			if(getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("pref_key_login_status_mainpage", false) != prefs.getBoolean("loginstatus", false)) {
				if (clickData != null && clickData.isEmpty()) loadMainPage(1);
				else clickData = "";
			}
		}

		// Guest mode takes priority over "loginstatus"; the header greets with the stored user ID
		// only for signed-in members.
		if(prefs.getString("guest", "0").equals("1")) {
			loginBeforeLayout.setVisibility(View.VISIBLE);
			loginAfterLayout.setVisibility(View.GONE);
			((TextView)findViewById(R.id.txtLoginAlert)).setText("비회원으로 이용중입니다.");
		}
		else if(prefs.getBoolean("loginstatus", false)) {
			loginBeforeLayout.setVisibility(View.GONE);
			loginAfterLayout.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txtLoginAlert)).setText(prefs.getString("autologin_userid", "") + "님 안녕하세요!");
		} 
		else {
			loginBeforeLayout.setVisibility(View.VISIBLE);
			loginAfterLayout.setVisibility(View.GONE);
			((TextView)findViewById(R.id.txtLoginAlert)).setText("로그인하고 다양한 서비스를 이용해보세요.");
		}

		//Cart count
		UploadSession.CartDbHelper dbHelper = new UploadSession.CartDbHelper(this);
		// Cart rows with status 0 are counted through a fresh CartDbHelper, which is closed right
		// after.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.enableWriteAheadLogging();
		String query = "select count(*) from CART_INFO where status = 0";
		Cursor c = db.rawQuery(query, null);
		// A count(*) query always returns exactly one row, so moveToFirst and getInt(0) can be
		// read without a check.
		c.moveToFirst(); 
		int result = c.getInt(0);
		c.close();
		dbHelper.close();

		// Both the tab badge and the submenu badge show only when at least one pending cart row
		// exists.
		if(result > 0) {
			findViewById(R.id.txtTabCartCnt).setVisibility(View.VISIBLE);
			findViewById(R.id.txtSubMenuCartCnt).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.txtTabCartCnt).setVisibility(View.GONE);
			findViewById(R.id.txtSubMenuCartCnt).setVisibility(View.GONE);
		}
		updateBadgeCount(result);
	}
	
	/**
	 * Builds the main page URL and loads it. The parts are added in this order: login_id,
	 * page_content, version, sns_site, sns_id, sns_key, app_alarm_flag, an optional go_activity,
	 * frkey, and finally any saved post_data. Example: a logged-out user with where=2 gets an
	 * empty login_id, then "&page_content=photo_main", then the rest.
	 */
	public final void loadMainPage(int where) {
		bottomNavVisible = true;
		bottomNavigation.setVisibility(View.VISIBLE);
		FileDownloader.setContext(this);
		SharedPreferences photoPrefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		
		String main = "";
		
		String kidsbook = "";

		FileDownloader.setContext(this);
		boolean loginstatus = photoPrefs.getBoolean("loginstatus", false);
		// The login state used here is saved as "pref_key_login_status_mainpage", which onResume
		// compares with "loginstatus" to decide whether to reload.
		if(loginstatus){
			main = "https://app.pelredor.example//service/menu/main/main_s52.asp?login_id="
					+ photoPrefs.getString("autologin_userid", "");
			kidsbook = "https://app.pelredor.example//service/menu/kidsbook.asp?login_id="
					+ photoPrefs.getString("autologin_userid", "");

			SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("pref_key_login_status_mainpage", true);
			edit.commit();
		}else{
			main = "https://app.pelredor.example//service/menu/main/main_s52.asp?login_id=";
			kidsbook = "https://app.pelredor.example//service/menu/kidsbook.asp?login_id=";

			SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("pref_key_login_status_mainpage", false);
			edit.commit();
		}
		
		// where 1-5, 7 and 8 add a page_content value. 6 and 10 replace the URL with a fixed page.
		// 12 and 13 use the kidsbook URL. Any other value, for example 9, keeps the base URL with
		// no page_content.
		if (where == 1) {
			main = main + "&page_content=book_main";
		} else if (where == 2) {
			main = main + "&page_content=photo_main";
		} else if (where == 3) {
			main = main + "&page_content=calendar_main";
		} else if (where == 4) {
			main = main + "&page_content=phone_case_main";
		} else if (where == 10) {
			FileDownloader.setContext(this);
			main = "https://app.pelredor.example//service/menu/main.asp";
		} else if (where == 5) {
			main = main + "&page_content=photopack_main";
		}else if (where == 6){
			FileDownloader.setContext(this);
			main = "https://app.pelredor.example//service/event/list.s2.asp";
		}else if (where == 7) {
			main = main + "&page_content=metalframe_main";
		}else if (where == 8) {
			main = main + "&page_content=photoframe_main";
		} else if ((where == 12) || (where == 13)) {
			main = kidsbook;
		}
		
		// where 17 loads the deep-link menu page with the stored "frkey_go_activity" value. It
		// clears both go_activity keys first, and returns before any version or social parameters
		// are appended.
		if(where == 17){
			FileDownloader.setContext(this);
			main = FormatConverter.appendPreference(photoPrefs, "frkey_go_activity", "", new StringBuilder().append("https://app.pelredor.example//include/class/deep.link.asp?go_activity=menu").append("&frkey="));
			
			SharedPreferences.Editor edit = photoPrefs.edit();
			edit.putString("go_activity", "");
			edit.putString("frkey_go_activity", "");
			edit.commit();
			webView.scrollTo(0, 0);
			webView.loadUrl(main);
			return;
		}
		
		// Each FormatConverter.appendPreference call gets a builder ending in a parameter name, a
		// preference key, and a default of "" for that parameter's value. The nesting therefore
		// yields version, sns_site, sns_id and sns_key in that order.
		main = FormatConverter.appendPreference(photoPrefs, "user_sns_key", "", UrlBuilder.concat(FormatConverter.appendPreference(photoPrefs, "user_sns_id", "", UrlBuilder.concat(FormatConverter.appendPreference(photoPrefs, "user_sns_site", "", UrlBuilder.concat(UrlBuilder.concat(main, "&version=").append(StoragePaths.rootPath).toString(), "&sns_site=")), "&sns_id=")), "&sns_key="));
		// The flag is 1 when notifications are enabled for the app at system level, otherwise 0.
		// The settings screen under request code 33 reloads this page, so the flag stays current.
		boolean agree = androidx.core.app.NotificationManagerCompat.from(this).areNotificationsEnabled();
		main = new StringBuilder(String.valueOf(main)).append(agree?"&app_alarm_flag=1":"&app_alarm_flag=0").toString();

		String result = main;
		// go_activity is appended only when one is pending. It is not cleared here, so it stays
		// set until the where=17 path clears it.
		if(!photoPrefs.getString("go_activity", "").isEmpty())
			result = FormatConverter.appendPreference(photoPrefs, "go_activity", "", UrlBuilder.concat(main, "&go_activity="));

		// frkey always follows, taken from "friend_invitation" and empty by default.
		String url = FormatConverter.appendPreference(photoPrefs, "friend_invitation", "", UrlBuilder.concat(result, "&frkey="));
		// A login-triggered reload consumes loginReturn and skips post_data, so saved post data
		// waits for the next load.
		if(loginReturn)
			loginReturn = false;
		else if(!photoPrefs.getString("post_data", "").isEmpty()) {
			url = FormatConverter.appendPreference(photoPrefs, "post_data", "", UrlBuilder.concat(url, "&"));
			SharedPreferences.Editor edit = photoPrefs.edit();
			edit.putString("post_data", "");
			edit.commit();
		}
		
		webView.scrollTo(0, 0);
		final String loadUrl = url;
		// The load is posted to the view's queue after scrolling to the top, so the WebView runs
		// it in order on the UI thread.
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(loadUrl);
			}
		});
	}

	/**
	 * Request 4 answers the WebView file chooser. Request 33 returns from notification settings.
	 * For other requests, RESULT_OK with data is required; codes 1 and 2 may ask for re-login or
	 * pass click data, and the "MENU" extra (default 1) picks the main page.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4) {
			// The WebView is told no file was chosen when the chooser returns no intent.
			if(data == null) fileUploadCallback.onReceiveValue(null);
			else {
				Uri[] result = null;
				try {
					// A cancelled chooser or a missing callback yields an empty array. Multiple
					// picks come through ClipData, a single pick through the data string.
					if (fileUploadCallback != null && resultCode == RESULT_OK) {
						String dataString = data.getDataString();
						ClipData clipData = data.getClipData();

						if (clipData != null) {
							// One Uri per clip item. For example, three selected photos give a
							// three-element array in the chooser's order.
							result = new Uri[clipData.getItemCount()];
							for (int i = 0; i < clipData.getItemCount(); i++) {
								result[i] = clipData.getItemAt(i).getUri();
							}
						} else if (dataString != null) {
							result = new Uri[]{Uri.parse(dataString)};
						}
					} else {
						result = new Uri[]{};
					}
				} catch (Exception e) {
					Log.e(logTag, "handleUploadMessages: " + e.getMessage());
				}
				// Each chooser request gets one answer; the callback is then dropped so a later
				// chooser starts with a new one.
				if (fileUploadCallback != null) {
					fileUploadCallback.onReceiveValue(result);
					fileUploadCallback = null;
				}
			}
			return;
		}
		// Returning from notification settings reloads page 1, so app_alarm_flag reflects the new
		// setting.
		if (requestCode == 33) {
			loadMainPage(1);
			return;
		}
		if (resultCode != RESULT_OK) {
			return;
		}

		if (data == null) {
			return;
		}

		int productMode;
		// MENU 15 signs out and reopens LoginActivity with reqresult; MENU 16 signs out and opens
		// it with Where=3. loginReturn is set first, so the next main page load skips post_data.
		// Both reopen under code 2 and return here again.
		if (requestCode == 1 || requestCode == 2) {
			if (drawerLayout.isDrawerOpen(menuLayout)) {
				drawerLayout.closeDrawer(menuLayout);
			}
			productMode = data.getIntExtra("MENU", 1);
			if (productMode == 15 || productMode == 16) {
				loginReturn = true;
				signOut();
				Intent intent2;
				if(productMode == 15) {
					intent2 = new Intent(MainHomeActivity.this, LoginActivity.class);
					intent2.putExtra("reqresult", true);
				}
				else {
					intent2 = new Intent(this, LoginActivity.class);
					intent2.putExtra("Where", 3);
				}
				startActivityForResult(intent2, 2);
				overridePendingTransition(0, 0);
				
				return;
			}
			// A ClickData string returned by another screen goes to the bridge as if a page had
			// sent it, instead of reloading the main page.
			clickData = data.getStringExtra("ClickData");
			if (clickData != null && !clickData.isEmpty()) {
				jsBridge.getClickData(clickData);
				return;
			}
		} else {
			if (drawerLayout.isDrawerOpen(menuLayout)) {
				drawerLayout.closeDrawer(menuLayout);
			}
			productMode = data.getIntExtra("MENU", 1);
		}

		// For code 1, 2 and other codes alike, MENU chooses the main page variant; for example
		// MENU 3 loads the calendar main page.
		loadMainPage(productMode);
	}

	/**
	 * Does no background work. Its onPostExecute runs on the UI thread, which lets the bridge's
	 * "pcms_close" message change screens from the WebView's script thread.
	 */
	public class PcmsCloseTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			webView.getUrl();
			// From the cart, the user goes back to CartActivity and this activity finishes.
			// Otherwise history rewinds to entry 1: at index 4, goBackOrForward(-3) lands on index
			// 1. At index 1 or below nothing happens.
			if(fromCart) {
				Intent intent = new Intent(MainHomeActivity.this, CartActivity.class);
				startActivity(intent);
				MainHomeActivity.this.finish();
				fromCart = false;
				MainHomeActivity.this.overridePendingTransition(0, 0);
			} else {
				WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
				if ( mWebBackForwardList.getCurrentIndex() > 1) {
					webView.goBackOrForward(-(mWebBackForwardList.getCurrentIndex() - 1));
				}
			}
		}
	}

	/**
	 * Writes one HTML5 editor item to the cart. The string is '^'-separated: field 4 is a comma
	 * list whose seventh item is the temp flag, field 8 is the preview image URL, field 9 is an
	 * integer, and field 1 is passed through. Then the cart opens.
	 */
	public class CartSaveTask extends AsyncTask<Void, Void, Void> {
		String cartData = "";

		public CartSaveTask(String cartData) {
			this.cartData = cartData;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			long ts = System.currentTimeMillis();

			String[] strCartData = cartData.split("\\^");
			// At least nine fields are required; shorter strings write nothing, but onPostExecute
			// still opens the cart.
			if (strCartData.length > 8) {
				String[] isTempCheck = strCartData[4].split(",");
				int tempCheck = Integer.parseInt(isTempCheck[6]);

				String strBtmUrl = strCartData[8];
				// The preview is saved under the keyring directory, named after ixriTraIdx when it
				// is set and after this call's timestamp when it is 0.
				String strFilePath = String.format("%s%s.png", StoragePaths.keyringPrefixDir, ixriTraIdx == 0 ? ts : ixriTraIdx);
				FileDownloader.download(strBtmUrl, strFilePath);

				String[] strOptionCode = strCartData[5].split(",");
				if( strOptionCode.length > 1) {
					strOptionCode[1].replaceAll(" ", "");
				}

					// A fresh UploadSession is opened here, and its helper is closed on both the
					// success and the exception path.
					UploadSession database = new UploadSession(MainHomeActivity.this);
					database.open();
				try {
					database.addHtml5Cart(ts, Integer.parseInt(strCartData[9]), tempCheck, cartData, strCartData[1]);
					database.dbHelper.close();
				} catch (Exception e) {
					e.printStackTrace();
					database.dbHelper.close();
				}
			}

			return null;
		}

		/**
		 * Opens the cart whether or not a row was written.
		 */
		@Override
		protected void onPostExecute(Void result) {
			Intent intent = new Intent(MainHomeActivity.this, CartActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Adds a fixed-price item to the cart from a '^'-separated string. The last field is the
	 * preview URL, field 3 selects the product JSON, and the second comma item of field 5 is the
	 * option. The price is taken from the product's discount list at the option's position. A
	 * confirmation dialog follows only when a row was written.
	 */
	public class CartAddTask extends AsyncTask<Void, Void, Void> {
		public final MainHomeActivity activity = MainHomeActivity.this;
		String cartData = "";
		boolean added = false;

		public CartAddTask(String cartData) {
			this.cartData = cartData;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			JSONObject json;
			long ts = System.currentTimeMillis();

			String[] strCartData = cartData.split("\\^");
			// At least eight fields are needed. Shorter strings leave added false, so no dialog
			// appears.
			if (strCartData.length > 7) {
				String[] isTempCheck = strCartData[4].split(",");
				int tempCheck = Integer.parseInt(isTempCheck[6]);

				String strBtmUrl = strCartData[strCartData.length-1];
				FileDownloader.download(strBtmUrl, String.format("%s%s.png", StoragePaths.accessaryPrefixDir, String.valueOf(ts)));

				String[] strOptionCode = strCartData[5].split(",");
				String strOptionName = "";
				// The option name is the second comma item with spaces removed; with only one item
				// it stays "".
				if(strOptionCode.length > 1) {
					strOptionName = strOptionCode[1].replaceAll(" ", "");
				}

					UploadSession database = new UploadSession(MainHomeActivity.this);
					database.open();
				try {
					json = ImageUtils.loadProductJson(MainHomeActivity.this, strCartData[3]);
					String[] data = null;
					int price = 0;
					String priceData;
					int idx2 = 0;

					data = json.getString("option_uid").split("\\^");
					// Finds the option's position in "option_uid". No match leaves idx2 at 0, so
					// the first price is used.
					for (int i = 0; i < data.length; i++) {
						if (strOptionName.equals(data[i])) {
							idx2 = i;
							break;
						}
					}

					if(json.has("discount_price")) {
						priceData = json.getString("discount_price");
						if(priceData != null && !priceData.isEmpty()) {
							// Example: option_uid "A^B^C", option "B" and discount_price
							// "9000^12000^15000" give idx2 1 and a price of 12000.
							price = Integer.parseInt(priceData.split("\\^")[idx2]); // 판매가격
							database.addManualCart(ts, price, tempCheck, cartData);
							added = true;
						}
					}
					database.dbHelper.close();
					return null;
				} catch (JSONException e) {
					e.printStackTrace();
					database.dbHelper.close();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Nothing is shown when no row was written. The dialog is skipped if the activity is
			// finishing, because showing a dialog then is not possible.
			if(!added) return;
			ExitConfirmDialog dialog = new ExitConfirmDialog(MainHomeActivity.this,
					"장바구니에 담겼습니다.\n장바구니로 이동할까요?");
			dialog.setOnDismissListener(new CartRedirectDismissListener(this));
			if(!MainHomeActivity.this.isFinishing()) dialog.show();
		}
	}

	/**
	 * Loads the card-sleeve catalog, downloads the first product's first preview into the
	 * card-sleeve directory, and adds a cart row with that product's option data. The confirmation
	 * dialog is shown even when the catalog is empty.
	 */
	public class CardSleeveSaveTask extends AsyncTask<Void, Void, Void> {
		public final MainHomeActivity activity = MainHomeActivity.this;
		@Override
		protected Void doInBackground(Void... params) {
			long ts = System.currentTimeMillis();

			// The first call passes true and its result is discarded; the second call passes false
			// and supplies the product list.
			CardSleeveLoader.loadProducts(MainHomeActivity.this, true);
			ArrayList<BookItem> products = CardSleeveLoader.loadProducts(MainHomeActivity.this, false);
			if(products.size() > 0) {
				FileDownloader.setContext(MainHomeActivity.this);

				String strFileUrl = "https://app.pelredor.example//download/cardsleeve_s1/preview/"+products.get(0).pages.get(0).previewFile;
				FileDownloader.download(strFileUrl, String.format("%s%s.png", StoragePaths.cardSleevePrefixDir, String.valueOf(ts)));

				UploadSession database = new UploadSession(MainHomeActivity.this);
				database.open();
				database.addCardSleeveCart(ts, products.get(0).optionData);
				database.dbHelper.close();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ExitConfirmDialog dialog = new ExitConfirmDialog(MainHomeActivity.this, "장바구니에 담겼습니다.\n장바구니로 이동할까요?");
			dialog.setOnDismissListener(new CartActivityDismissListener(this));
			dialog.show();
		}
	}
	
	/**
	 * Editor pages ("pcms" in the URL) ask before leaving; a second press within 1000 ms steps
	 * back without asking. Other pages need two presses within 2000 ms: the first shows a toast,
	 * the second marks the download helper logged out and finishes through the default behaviour.
	 */
	@Override
	public void onBackPressed() {
		String webUrl = webView.getUrl();
		if (webUrl != null && webUrl.contains("pcms")) {
			if(!pcmsBackPressed) {
				pcmsBackPressed = true;
				flagHandler.sendEmptyMessageDelayed(0, 1000);
				String message = "";
				// The question names the destination. With fromCart it is the cart, otherwise the
				// main page.
				if(fromCart) message = "편집을 취소하고\n장바구니로 이동하시겠습니까?";
				else message = "편집을 취소하고\n메인페이지로 이동하시겠습니까?";
				ConfirmDialog3 dialog = new ConfirmDialog3(this, message, "예", "아니오");
				dialog.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Only a confirmed dialog acts. With history deeper than entry 1 it
						// rewinds there; otherwise it reloads main page 1.
						if(((ConfirmDialog3)dialog).confirmed) {
							if(fromCart) {
								Intent intent = new Intent(MainHomeActivity.this, CartActivity.class);
								startActivity(intent);
								MainHomeActivity.this.finish();
								fromCart = false;
								overridePendingTransition(0, 0);
							} else {
								WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
								if ( mWebBackForwardList.getCurrentIndex() > 1) {
									webView.goBackOrForward(-(mWebBackForwardList.getCurrentIndex() - 1));
								} else {
									loadMainPage(1);
								}
							}
						}
					}
				});
			} else {
				// Reached on a second press within the 1000 ms window. The rewind happens without
				// the dialog, and with history at index 1 or below nothing happens.
				WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
				if ( mWebBackForwardList.getCurrentIndex() > 1) {
					webView.goBackOrForward(-(mWebBackForwardList.getCurrentIndex() - 1));
				}
			}
		} else {
			if (!backPressed) {
				String message ="'뒤로'버튼을 한번 더 누르시면 종료됩니다.";
				AppToast.make(this, message, 4000).show();
				backPressed = true;
				flagHandler.sendEmptyMessageDelayed(0, 2000);
			} else {
				// Logged-out state is set before the activity finishes.
				FileDownloader.setLoggedIn(this, false);
				
				super.onBackPressed();
			}
		}
	}
	
	//NavigationDrawer back
	@Override
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		// With the drawer open, back only closes it and the key is consumed. Every other key and
		// state goes to the default handling.
		if ((paramInt == KeyEvent.KEYCODE_BACK) && (drawerLayout.isDrawerOpen(menuLayout))) {
			drawerLayout.closeDrawer(menuLayout);
			return true;
		}

		return super.onKeyDown(paramInt, paramKeyEvent);
	}

	/**
	 * Cases that end with break fall through to the no-animation transition at the end. Cases that
	 * return skip it, including every case that shows a dialog or reloads the WebView.
	 */
	@Override
	public void onClick(View v) {
		// Home and logo clicks reload main page 1 through this value.
		int menu = 1;
		
		SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		Intent intent;
		switch (v.getId()) {
		// The popup cannot be cancelled, and reports back through this activity as its listener.
		// It is not shown while the activity is finishing.
		case R.id.iv_menu:
			if (!isFinishing()) {
				MenuPopupDialog mMenuPop = new MenuPopupDialog(MainHomeActivity.this);
				mMenuPop.listener = MainHomeActivity.this;
				mMenuPop.setCancelable(false);
				mMenuPop.show();
			}
			return;
		case R.id.iv_contact:
		case R.id.p4_Question:
			// Members and guests open the question list directly. Anyone else gets LoginActivity
			// with the same "openpage" and "reqresult" extras as the delivery menu.
			if(prefs.getBoolean("loginstatus", false) || prefs.getString("guest", "0").equals("1")) {
				intent = new Intent(MainHomeActivity.this, QuestionListActivity.class);
			} else {
				intent = new Intent(MainHomeActivity.this, LoginActivity.class);
				intent.putExtra("openpage", "orderlist");
				intent.putExtra("reqresult", true);
				startActivity(intent);
				overridePendingTransition(0, 0);
				
				return;
			}
			
			startActivity(intent);
			break;
		case R.id.p1_Notice:
			intent = new Intent(MainHomeActivity.this, NoticeActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_home:
		case R.id.fenralix_logo:
			loadMainPage(menu);

			if(prefs.getBoolean("loginstatus", false)) {
				// After reloading, signed-in users with "toast_update" set see a formatted
				// greeting built from the stored username and string resources.
				if(prefs.getBoolean("toast_update", false)) {
					String message = String.format(getString(R.string.format_update), prefs.getString("username", ""), getString(R.string.hello_user), getString(R.string.new_version_available), getString(R.string.content_update), getString(R.string.tutorial));
					AppToast.make(this, message, 4000).show();
				}
			}
			// The search box is hidden and emptied, so the home page opens clean.
			hideSearchBox();
			searchEdit.setText("");
			return;
		case R.id.p2_Delivery:
			if(prefs.getBoolean("loginstatus", false) || prefs.getString("guest", "0").equals("1")) {
				intent = new Intent(MainHomeActivity.this, OrderListActivity.class);
			} else {
				intent = new Intent(MainHomeActivity.this, LoginActivity.class);
				intent.putExtra("openpage", "orderlist");
				intent.putExtra("reqresult", true);
				startActivity(intent);
				overridePendingTransition(0, 0);
				
				return;
			}
			
			startActivity(intent);
			break;
		// Builds the event page URL with go_direct for the friend event. login_id is added only
		// for members or guests with a stored user ID; version, social fields and frkey follow.
		// The page is opened under code 1, so its result returns to onActivityResult.
		case R.id.p3_Invite: {
			intent = new Intent(MainHomeActivity.this, WebViewActivity.class);
			intent.putExtra("TITLE", "이벤트");
			
			prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			String friendInvitedUrl = "https://app.pelredor.example//service/event/list.s2.asp?go_direct=recommend_frd_event&login_id=";
			// The user ID is appended directly after "login_id=", so anyone else gets an empty
			// login_id.
			if((prefs.getBoolean("loginstatus", false) || prefs.getString("guest", "0").equals("1")) && !prefs.getString("autologin_userid", "").equals(""))
				friendInvitedUrl = FormatConverter.appendPreference(prefs, "autologin_userid", "", TextBuilder.startingWith(friendInvitedUrl));
			friendInvitedUrl = UrlBuilder.concat(friendInvitedUrl, "&version=").append(StoragePaths.rootPath).toString();
			StringBuilder inviteBuilder = UrlBuilder.concat(FormatConverter.appendPreference(prefs, "user_sns_key", "", UrlBuilder.concat(FormatConverter.appendPreference(prefs, "user_sns_id", "", UrlBuilder.concat(FormatConverter.appendPreference(prefs, "user_sns_site", "", UrlBuilder.concat(friendInvitedUrl, "&sns_site=")), "&sns_id=")), "&sns_key=")), "&frkey=");
			intent.putExtra("URL", inviteBuilder.append(prefs.getString("friend_invitation", "")).toString());
			intent.putExtra("ISROOT", true);
			startActivityForResult(intent, 1);
			break;
		}
		case R.id.p5_SNS:
			intent = new Intent(MainHomeActivity.this, SNSSettingActivity.class);
			startActivity(intent);
			break;
		// Same event list URL and parameter order as the invite entry, without go_direct.
		case R.id.p8_Event: {
			intent = new Intent(MainHomeActivity.this, WebViewActivity.class);
			intent.putExtra("TITLE", "이벤트");
			
			FileDownloader.setContext(MainHomeActivity.this);
			String eventUrl = "https://app.pelredor.example//service/event/list.s2.asp?login_id=";
			if((prefs.getBoolean("loginstatus", false) || prefs.getString("guest", "0").equals("1")) && !prefs.getString("autologin_userid", "").equals(""))
				eventUrl = FormatConverter.appendPreference(prefs, "autologin_userid", "", TextBuilder.startingWith(eventUrl));
			eventUrl = UrlBuilder.concat(eventUrl, "&version=").append(StoragePaths.rootPath).toString();
			intent.putExtra("URL", FormatConverter.appendPreference(prefs, "friend_invitation", "", UrlBuilder.concat(FormatConverter.appendPreference(prefs, "user_sns_key", "", UrlBuilder.concat(FormatConverter.appendPreference(prefs, "user_sns_id", "", UrlBuilder.concat(FormatConverter.appendPreference(prefs, "user_sns_site", "", UrlBuilder.concat(eventUrl, "&sns_site=")), "&sns_id=")), "&sns_key=")), "&frkey=")));
			intent.putExtra("ISROOT", true);
			startActivityForResult(intent, 1);
			break;
		}
		case R.id.p10_Cart:
			intent = new Intent(MainHomeActivity.this, CartActivity.class);
			startActivity(intent);
			return;
		// SignListDialog receives this activity both as its context and as its second argument.
		case R.id.p12_ReviewWrite: {
			SignListDialog signListDialog = new SignListDialog(MainHomeActivity.this, MainHomeActivity.this);
			signListDialog.show();
			return;
		}
		// Opens LoginActivity with Where=5 under code 2, so the returned MENU decides which main
		// page reloads.
		case R.id.p13_Coupon:
			intent = new Intent(MainHomeActivity.this, LoginActivity.class);
			intent.putExtra("Where", 5);
			startActivityForResult(intent, 2);
			break;
		// search() reads the box's text and loads either the search page or the ads page.
		case R.id.iv_seach:
			hideSearchBox();
			search();
			return;
		// Empties SEARCH_HISTORY and then the adapter. A failed delete is only logged, and the
		// list is cleared anyway.
		case R.id.tv_delete_all:
			hideSearchBox();
			try {
				database.database.execSQL("DELETE FROM SEARCH_HISTORY");
			} catch (Exception e) {
				e.printStackTrace();
			}
			searchAdapter.items.clear();
			searchAdapter.notifyDataSetChanged();
			return;
		// Plays the click animation, then opens the message dialog with a DeepLinkParser. Its
		// dismissal is handled by MainBadgeDismissListener.
		case R.id.iv_messsage: {
			Animation btnAnim = AnimationUtils.loadAnimation(this, R.anim.anim_click_button);
			v.startAnimation(btnAnim);

			FcmMessageDialog dialog = new FcmMessageDialog(this, new DeepLinkParser(this));
			dialog.setOnDismissListener(new MainBadgeDismissListener(this));
			dialog.show();
			return;
		}
		// Same event list URL construction as the event menu, opened under code 1.
		case R.id.iv_gift: {
			intent = new Intent(MainHomeActivity.this, WebViewActivity.class);
			intent.putExtra("TITLE", "이벤트");

			FileDownloader.setContext(this);
			prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			String giftUrl = "https://app.pelredor.example//service/event/list.s2.asp?login_id=";
			if((prefs.getBoolean("loginstatus", false) || prefs.getString("guest", "0").equals("1")) && !prefs.getString("autologin_userid", "").equals(""))
				giftUrl = FormatConverter.appendPreference(prefs, "autologin_userid", "", TextBuilder.startingWith(giftUrl));
			giftUrl = UrlBuilder.concat(giftUrl, "&version=").append(StoragePaths.rootPath).toString();
			StringBuilder giftBuilder = UrlBuilder.concat(FormatConverter.appendPreference(prefs, "user_sns_key", "", UrlBuilder.concat(FormatConverter.appendPreference(prefs, "user_sns_id", "", UrlBuilder.concat(FormatConverter.appendPreference(prefs, "user_sns_site", "", UrlBuilder.concat(giftUrl, "&sns_site=")), "&sns_id=")), "&sns_key=")), "&frkey=");
			intent.putExtra("URL", giftBuilder.append(prefs.getString("friend_invitation", "")).toString());
			intent.putExtra("ISROOT", true);
			startActivityForResult(intent, 1);
			break;
		}
		// Before a fresh login, signs out of whichever social provider is recorded, clears the six
		// social keys, and opens LoginActivity for result code 2. Kakao is unlinked here rather
		// than logged out.
		case R.id.layoutMenuCommonLogin: {
			// Naver
			if((prefs.getString("user_sns_site", "")).equals("naver")){
				new AsyncTask() {
					@Override
					protected Object doInBackground(Object[] objects) {
						OAuthLogin.getInstance().logout(MainHomeActivity.this);
						return null;
					}
				}.execute();
			}
			// Google
			else if((prefs.getString("user_sns_site", "")).equals("google")){
				// Same options rebuild as in signOut: defaults plus the server client ID and
				// drive.appdata scope, then sign-out with a log-only listener.
				GoogleSignInOptions gso = GoogleSignInOptions.DEFAULT_SIGN_IN;
				new HashSet<>();
				new HashMap<>();
				Objects.requireNonNull(gso, "null reference");
				HashSet scopeSet = new HashSet<>(gso.getScopes());
				boolean codeRequested = gso.isServerAuthCodeRequested();
				boolean forceCode = gso.isForceCodeForRefreshToken();
				String existingClientId = gso.getServerClientId();
				Account account = gso.getAccount();
				String domain = gso.A;
				Map extensions = GoogleSignInOptions.Y0(gso.getExtensions());
				String sessionId = gso.getLogSessionId();
				String SERVERCLIENTID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
				Preconditions.checkNotEmpty(SERVERCLIENTID);
				Preconditions.checkArgument(existingClientId == null || existingClientId.equals(SERVERCLIENTID),
						"two different server client ids provided");
				Scope driveScope = new Scope("https://www.googleapis.com/auth/drive.appdata");
				Scope[] extraScopes = new Scope[0];
				scopeSet.add(driveScope);
				scopeSet.addAll(Arrays.asList(extraScopes));
				scopeSet.add(GoogleSignInOptions.F);
				if (scopeSet.contains(GoogleSignInOptions.I)) {
					Scope removable = GoogleSignInOptions.H;
					if (scopeSet.contains(removable)) {
						scopeSet.remove(removable);
					}
				}
				if (account == null || !scopeSet.isEmpty()) {
					scopeSet.add(GoogleSignInOptions.G);
				}
				GoogleSignInOptions gsoo = new GoogleSignInOptions(3, new ArrayList<>(scopeSet), account, true, codeRequested, forceCode,
						SERVERCLIENTID, domain, extensions, sessionId);
				GoogleSignIn.getClient(MainHomeActivity.this, gsoo).signOut().addOnCompleteListener(MainHomeActivity.this, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						Log.d(logTag, "Google:Sign Out Success");
					}});
			}
			// Facebook
			else if((prefs.getString("user_sns_site", "")).equals("facebook")){
				com.facebook.login.LoginManager.getInstance().logOut();
				Log.d(logTag, "Facebook:Sign Out Success");
			}
			// Kakao
			else if((prefs.getString("user_sns_site", "")).equals("kakao")){
				UserApiClient mKakaoTalkClient = UserApiClient.getInstance();
				MainSignOutLoggerSecond kakaoCallback = new MainSignOutLoggerSecond(MainHomeActivity.this);
				mKakaoTalkClient.unlink(kakaoCallback);
			}

			// Only the social keys are cleared. User ID, password and delivery fields stay, unlike
			// signOut.
			edit.putString("user_sns_site", "");
			edit.putString("user_sns_id", "");
			edit.putString("user_sns_name", "");
			edit.putString("user_sns_key", "");
			edit.putString("user_sns_birth", "");
			edit.putString("user_sns_gender", "");
			edit.commit();

			intent = new Intent(MainHomeActivity.this, LoginActivity.class);
			intent.putExtra("reqresult", true);
			startActivityForResult(intent, 2);
			break;
		}
		// Identical provider sign-out and key clearing to the common login entry. The extra
		// "naverlogin" flag is what tells LoginActivity to take the Naver path.
		case R.id.layoutMenuNaverLogin: {
			// Naver
			if((prefs.getString("user_sns_site", "")).equals("naver")){
				new AsyncTask() {
					@Override
					protected Object doInBackground(Object[] objects) {
						OAuthLogin.getInstance().logout(MainHomeActivity.this);
						return null;
					}
				}.execute();
			}
			// Google
			else if((prefs.getString("user_sns_site", "")).equals("google")){
				GoogleSignInOptions gso = GoogleSignInOptions.DEFAULT_SIGN_IN;
				new HashSet<>();
				new HashMap<>();
				Objects.requireNonNull(gso, "null reference");
				HashSet scopeSet = new HashSet<>(gso.getScopes());
				boolean codeRequested = gso.isServerAuthCodeRequested();
				boolean forceCode = gso.isForceCodeForRefreshToken();
				String existingClientId = gso.getServerClientId();
				Account account = gso.getAccount();
				String domain = gso.A;
				Map extensions = GoogleSignInOptions.Y0(gso.getExtensions());
				String sessionId = gso.getLogSessionId();
				String SERVERCLIENTID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
				Preconditions.checkNotEmpty(SERVERCLIENTID);
				Preconditions.checkArgument(existingClientId == null || existingClientId.equals(SERVERCLIENTID),
						"two different server client ids provided");
				Scope driveScope = new Scope("https://www.googleapis.com/auth/drive.appdata");
				Scope[] extraScopes = new Scope[0];
				scopeSet.add(driveScope);
				scopeSet.addAll(Arrays.asList(extraScopes));
				scopeSet.add(GoogleSignInOptions.F);
				if (scopeSet.contains(GoogleSignInOptions.I)) {
					Scope removable = GoogleSignInOptions.H;
					if (scopeSet.contains(removable)) {
						scopeSet.remove(removable);
					}
				}
				if (account == null || !scopeSet.isEmpty()) {
					scopeSet.add(GoogleSignInOptions.G);
				}
				GoogleSignInOptions gsoo = new GoogleSignInOptions(3, new ArrayList<>(scopeSet), account, true, codeRequested, forceCode,
						SERVERCLIENTID, domain, extensions, sessionId);
				GoogleSignIn.getClient(MainHomeActivity.this, gsoo).signOut().addOnCompleteListener(MainHomeActivity.this, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						Log.d(logTag, "Google:Sign Out Success");
					}});
			}
			// Facebook
			else if((prefs.getString("user_sns_site", "")).equals("facebook")){
				com.facebook.login.LoginManager.getInstance().logOut();
				Log.d(logTag, "Facebook:Sign Out Success");
			}
			// Kakao
			else if((prefs.getString("user_sns_site", "")).equals("kakao")){
				UserApiClient mKakaoTalkClient = UserApiClient.getInstance();
				MainSignOutLoggerAlt kakaoCallback = new MainSignOutLoggerAlt(MainHomeActivity.this);
				mKakaoTalkClient.unlink(kakaoCallback);
			}

			edit.putString("user_sns_site", "");
			edit.putString("user_sns_id", "");
			edit.putString("user_sns_name", "");
			edit.putString("user_sns_key", "");
			edit.putString("user_sns_birth", "");
			edit.putString("user_sns_gender", "");
			edit.commit();

			intent = new Intent(MainHomeActivity.this, LoginActivity.class);
			intent.putExtra("reqresult", true);
			intent.putExtra("naverlogin", true);
			startActivityForResult(intent, 2);
			break;
		}
		// Sign-up opens LoginActivity with Where=3, not for result, so nothing returns here when
		// it ends.
		case R.id.layoutMenuSignup:
			intent = new Intent(MainHomeActivity.this, LoginActivity.class);
			intent.putExtra("Where", 3);
			startActivity(intent);
			break;
		case R.id.layoutMenuAccountManage:
			intent = new Intent(MainHomeActivity.this, LoginActivity.class);
			intent.putExtra("Where", 2);
			startActivityForResult(intent, 2);
			break;
		// Repeats signOut's clearing inline on the UI thread, then reloads main page 1, which
		// signOut does not do. Kakao is unlinked here instead of logged out.
		case R.id.layoutMenuLogout: {
			FileDownloader.setLoggedIn(this, false);
			
			SharedPreferences.Editor userEdit = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit();
			userEdit.putString("autologin_userid", "");
			userEdit.putString("login_password", "");
			userEdit.putString("username", "");
			PreferenceWriter.putTwoAndCommit(userEdit, "user_email", "", "user_mobile", "");
			
			edit.putBoolean("autologin", false);
			edit.putString("saveID", "0");
			edit.putString("guest", "0");
			
			if((prefs.getString("user_sns_site", "")).equals("naver")){
				new AsyncTask() {
					@Override
					protected Object doInBackground(Object[] objects) {
						OAuthLogin.getInstance().logout(MainHomeActivity.this);
						return null;
					}
				}.execute();
			}
			else if((prefs.getString("user_sns_site", "")).equals("google")){
				GoogleSignInOptions gso = GoogleSignInOptions.DEFAULT_SIGN_IN;
				new HashSet<>();
				new HashMap<>();
				Objects.requireNonNull(gso, "null reference");
				HashSet scopeSet = new HashSet<>(gso.getScopes());
				boolean codeRequested = gso.isServerAuthCodeRequested();
				boolean forceCode = gso.isForceCodeForRefreshToken();
				String existingClientId = gso.getServerClientId();
				Account account = gso.getAccount();
				String domain = gso.A;
				Map extensions = GoogleSignInOptions.Y0(gso.getExtensions());
				String sessionId = gso.getLogSessionId();
				String SERVERCLIENTID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
				Preconditions.checkNotEmpty(SERVERCLIENTID);
				Preconditions.checkArgument(existingClientId == null || existingClientId.equals(SERVERCLIENTID),
						"two different server client ids provided");
				Scope driveScope = new Scope("https://www.googleapis.com/auth/drive.appdata");
				Scope[] extraScopes = new Scope[0];
				scopeSet.add(driveScope);
				scopeSet.addAll(Arrays.asList(extraScopes));
				scopeSet.add(GoogleSignInOptions.F);
				if (scopeSet.contains(GoogleSignInOptions.I)) {
					Scope removable = GoogleSignInOptions.H;
					if (scopeSet.contains(removable)) {
						scopeSet.remove(removable);
					}
				}
				if (account == null || !scopeSet.isEmpty()) {
					scopeSet.add(GoogleSignInOptions.G);
				}
				GoogleSignInOptions gsoo = new GoogleSignInOptions(3, new ArrayList<>(scopeSet), account, true, codeRequested, forceCode,
						SERVERCLIENTID, domain, extensions, sessionId);
				GoogleSignIn.getClient(MainHomeActivity.this, gsoo).signOut().addOnCompleteListener(MainHomeActivity.this, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						Log.d(logTag, "Google:Sign Out Success");
					}});
			}
			else if((prefs.getString("user_sns_site", "")).equals("facebook")){
				com.facebook.login.LoginManager.getInstance().logOut();
				Log.d(logTag, "Facebook:Sign Out Success");
			}
			else if((prefs.getString("user_sns_site", "")).equals("kakao")){
				UserApiClient mKakaoTalkClient = UserApiClient.getInstance();
				MainSignOutLoggerThird kakaoCallback = new MainSignOutLoggerThird(MainHomeActivity.this);
				mKakaoTalkClient.unlink(kakaoCallback);
			}

			edit.putString("user_sns_site", "");
			edit.putString("user_sns_id", "");
			edit.putString("user_sns_name", "");
			edit.putString("user_sns_key", "");
			edit.putString("user_sns_birth", "");
			edit.putString("user_sns_gender", "");
			edit.putString("pref_info_delivery_name", "");
			edit.putString("pref_info_delivery_address", "");
			edit.putString("pref_info_delivery_addressdetail", "");
			edit.putString("pref_info_delivery_phone1", "");
			edit.putString("pref_info_delivery_phone2", "");
			edit.putString("pref_info_delivery_phone3", "");
			edit.putString("pref_info_delivery_email", "");
			// The last two delivery keys go through PreferenceWriter.putTwoAndCommit, which is
			// where this editor's changes are committed.
			PreferenceWriter.putTwoAndCommit(edit, "pref_info_delivery_post1", "", "pref_info_delivery_post2", "");

			String message = "로그아웃 되었습니다.";
			AppToast.make(this, message, 4000).show();

			drawerLayout.closeDrawer(menuLayout);
			loginBeforeLayout.setVisibility(View.VISIBLE);
			loginAfterLayout.setVisibility(View.GONE);
			((TextView)findViewById(R.id.txtLoginAlert)).setText("로그인하고 다양한 서비스를 이용해보세요.");

			// User rows are reset through a separate session, so the activity's own database stays
			// open.
			UploadSession upload = new UploadSession(MainHomeActivity.this);
			upload.open();
			upload.resetUserData();
			upload.dbHelper.close();
			loadMainPage(1);
			return;
		}
		default:
			return;
		}
		// Only cases ending with break get here; they start the next screen without a transition
		// animation.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Any touch on a view using this listener closes an open drawer. Returning false lets the
	 * touch continue to the view.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if((drawerLayout.isDrawerOpen(menuLayout))) {
			drawerLayout.closeDrawer(menuLayout);
		}
		return false;
	}

	/**
	 * Exposed to pages as "javascriptAccessor". Bridge methods may run on the WebView's script
	 * thread, so WebView calls inside them are posted to the UI thread, and longer work goes
	 * through AsyncTasks.
	 */
	public class JsBridge {
		public final MainHomeActivity activity = MainHomeActivity.this;

		@SuppressLint("StaticFieldLeak")
		@JavascriptInterface
		public void getClickData(final String menuId) {
			Log.d("Menu Id", menuId);
			Log.i("ClickWebView", menuId);
			// When non-empty, the shared tail passes the full menuId as an extra under this name.
			String productName = "";
			Intent intent = null;

			// Photobook IDs: any ID containing "makebook", or one of the named book_make sizes.
			// The inner checks map size and cover letter to a Product code; for example
			// "makebook_6x8^S" and "book_make_soft_6x8" both give 7.
			if (menuId.contains("makebook") || menuId.equals("book_make_soft_5x7")|| menuId.equals("book_make_soft_6x6")
					|| menuId.equals("book_make_hard_6x6")|| menuId.equals("book_make_soft_6x8")
					|| menuId.equals("book_make_hard_6x8")|| menuId.equals("book_make_soft_8x8")
					|| menuId.equals("book_make_hard_8x8")|| menuId.equals("book_make_soft_8x11")
					|| menuId.equals("book_make_hard_8x11")|| menuId.equals("book_make_hard_10x10")
					|| menuId.equals("book_make_hard_12x12")) {
				intent = new Intent(MainHomeActivity.this, IxriTraDesignSelectActivity.class);

				if (menuId.equals("book_make") || menuId.contains("makebook_8x8^H") || menuId.equals("book_make_hard_8x8")) {
					intent.putExtra("Product", 3);
					productName = "Product_Name";
				} else if (menuId.contains("makebook_8x8^S") || menuId.equals("book_make_soft_8x8")) {
					intent.putExtra("Product", 9);
					productName = "Product_Name";
				} else if (menuId.contains("makebook_6x8^H") ||menuId.equals("book_make_hard_6x8")) {
					intent.putExtra("Product", 2);
					productName = "Product_Name";
				} else if (menuId.contains("makebook_6x8^S")||menuId.equals("book_make_soft_6x8")) {
					intent.putExtra("Product", 7);
					productName = "Product_Name";
				} else if (menuId.contains("makebook_6x6^H") || menuId.equals("book_make_hard_6x6")) {
					intent.putExtra("Product", 6);
					productName = "Product_Name";
				} else if (menuId.contains("makebook_6x6^S") || menuId.equals("book_make_soft_6x6")) {
					intent.putExtra("Product", 4);
					productName = "Product_Name";
				} else if (menuId.contains("makebook_8x11^H") || menuId.equals("book_make_hard_8x11")) {
					intent.putExtra("Product", 10);
					productName = "Product_Name";
				} else if (menuId.contains("makebook_8x11^S") || menuId.equals("book_make_soft_8x11")) {
					intent.putExtra("Product", 11);
					productName = "Product_Name";
				} else if (menuId.contains("makebook_10x10^H") || menuId.equals("book_make_hard_10x10")) {
					intent.putExtra("Product", 5);
					productName = "Product_Name";
				} else if (menuId.contains("makebook_12x12^H") || menuId.equals("book_make_hard_12x12")) {
					intent.putExtra("Product", 8);
					productName = "Product_Name";
				} else if (menuId.contains("makebook_5x7^S") || menuId.equals("book_make_soft_5x7")) {
					intent.putExtra("Product", 1);
					productName = "Product_Name";
				} else {
					productName = "Product_Name";
				}
			} else if (menuId.equals("ai_ixritra_make")) {
				intent = new Intent(MainHomeActivity.this, AiroDesignSelectActivity.class);
				intent.putExtra("Product", 3);
			} else if(menuId.contains("makeprobook")) {
				intent = new Intent(MainHomeActivity.this, DicaBookDesignSelectActivity.class);
				int product = 22;
				if(menuId.equals("makeprobook_12x12")) product = 23;
				else if(menuId.equals("makeprobook_14x11")) product = 22;
				intent.putExtra("Product", product);
				productName = "OptionCode";
			} else if(menuId.equals("dicabook_make_8x8")) {
				intent = new Intent(MainHomeActivity.this, fenralix.app.dicabook.DicaBookDesignSelectActivity.class);
				intent.putExtra("Product", 1);
			} else if(menuId.contains("simplebook_make")) {
				intent = new Intent(MainHomeActivity.this, fenralix.app.dicabook.simplebook.DicaBookDesignSelectActivity.class);
				int index = 3;
				switch(menuId) {
					case "simplebook_make_A4":
						index = 0;
						break;
					case "simplebook_make_B5":
						index = 1;
						break;
					case "simplebook_make_4x6":
						index = 2;
						break;
					case "simplebook_make_5x7":
						break;
					default:
						index = -1;
						break;
				}
				int product = 18;
				switch(index) {
					case 0: product = 21; break;
					case 1: product = 20; break;
					case 3: product = 19; break;
				}
				intent.putExtra("Product", product);
				productName = "OptionCode";
			} else if(menuId.equals("dicabook_make_6x6")) {
				intent = new Intent(MainHomeActivity.this, fenralix.app.dicabook.DicaBookDesignSelectActivity.class);
				intent.putExtra("Product", 3);
			} else if(menuId.equals("dicabook_make_7x5")) {
				intent = new Intent(MainHomeActivity.this, fenralix.app.dicabook.DicaBookDesignSelectActivity.class);
				intent.putExtra("Product", 7);
			} else if(menuId.equals("dicabook_make_10x8")) {
				intent = new Intent(MainHomeActivity.this, fenralix.app.dicabook.DicaBookDesignSelectActivity.class);
				intent.putExtra("Product", 9);
			} else if(menuId.equals("dicabook_make_10x10")) {
				intent = new Intent(MainHomeActivity.this, fenralix.app.dicabook.DicaBookDesignSelectActivity.class);
				intent.putExtra("Product", 11);
			} else if (menuId.equals("kidsbook_make_hard_8x8") || menuId.equals("kidsbook_make_soft_8x8")) {
				ImageUtils.checkPackage(MainHomeActivity.this, "com.samsungcard.kids");

				String kidsgomKey = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getString("kidsgomkey","");

				if(kidsgomKey.equals("")) {
					new MessageDialog(MainHomeActivity.this, "키즈곰곰앱으로 참여한 내역이 없습니다.\n\n키즈곰곰앱으로 아이의 생각을 기록하신후\n다시 참가해주세요.").show();
					return;
				}

				if(menuId.equals("kidsbook_make_hard_8x8")) {
					intent = new Intent(MainHomeActivity.this, KidsBookDesignSelectActivity.class);
					intent.putExtra("Product", 1);
				}
				else if(menuId.equals("kidsbook_make_soft_8x8")) {
					intent = new Intent(MainHomeActivity.this, KidsBookDesignSelectActivity.class);
					intent.putExtra("Product", 2);
				}
			} else if (menuId.equals("photo_make_3x4")
					|| menuId.equals("photo_make_3x5")
					|| menuId.equals("photo_make_4x6") || menuId.equals("photo_make_d4")
					|| menuId.equals("photo_make_5x7") || menuId.equals("photo_make_6x8")
					|| menuId.equals("photo_make_8x10") || menuId.equals("photo_make_a4")
					|| menuId.equals("photo_make_10x14")
					|| menuId.equals("photo_make_11x14") || menuId.equals("photo_make_12x17")) {

				// PRINT_SIZE codes are not in size order: d4 is 2, 4x6 is 3, 10x14 is 7, 11x14 is
				// 8, 12x17 is 9, a4 is 10. An empty CartItem2 is passed as PRINT_INFO, and the
				// selection is cleared before the screen starts.
				intent = new Intent(MainHomeActivity.this, PhotoSelectMainActivity.class);
				CartItem2 cartItem = new CartItem2();
				if (menuId.equals("photo_make") || menuId.equals("photo_make_3x4")) {
					intent.putExtra("PRINT_SIZE", 0);
				} else if (menuId.equals("photo_make_3x5")) {
					intent.putExtra("PRINT_SIZE", 1);
				} else if (menuId.equals("photo_make_4x6")) {
					intent.putExtra("PRINT_SIZE", 3);
				} else if (menuId.equals("photo_make_d4")) {
					intent.putExtra("PRINT_SIZE", 2);
				} else if (menuId.equals("photo_make_5x7")) {
					intent.putExtra("PRINT_SIZE", 4);
				} else if (menuId.equals("photo_make_6x8")) {
					intent.putExtra("PRINT_SIZE", 5);
				} else if (menuId.equals("photo_make_8x10")) {
					intent.putExtra("PRINT_SIZE", 6);
				} else if (menuId.equals("photo_make_10x14")) {
					intent.putExtra("PRINT_SIZE", 7);
				} else if (menuId.equals("photo_make_a4")) {
					intent.putExtra("PRINT_SIZE", 10);
				} else if (menuId.equals("photo_make_11x14")) {
					intent.putExtra("PRINT_SIZE", 8);
				} else if (menuId.equals("photo_make_12x17")) {
					intent.putExtra("PRINT_SIZE", 9);
				}
				intent.putExtra("PRINT_INFO", cartItem);

				SelectedPhotos.selected.clear();
				startActivity(intent);
				return;
			} else if (menuId.equals("identi_make")) {
				// The same pattern is used for several products: if local data needs a download, a
				// dialog runs first, and the editor opens on dismiss only when the dialog reports
				// success. The early return keeps the shared tail from starting the editor twice.
				if(ProductDownloadCheck.needsIdPhotoDownload(MainHomeActivity.this)) {
					Dialog downloadDialog = new IdPhotoDownloadDialog(MainHomeActivity.this);
					downloadDialog.show();
					downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if(((IdPhotoDownloadDialog)dialog).completed) {
								Intent intent = new Intent(MainHomeActivity.this, ProductIDSelectActivity.class);
								startActivity(intent);
								SelectedPhotos.selected.clear();
							}
						}
					});
					return;
				} else {
					intent = new Intent(MainHomeActivity.this, ProductIDSelectActivity.class);
				}
			} else if (menuId.equals("designid_make")) {
				// Design ID photos follow the same download-then-open pattern, using the dialog's
				// "completed" flag.
				if(DesignIdDownloadDialog.needsDownload(MainHomeActivity.this)) {
					Dialog downloadDialog = new DesignIdDownloadDialog(MainHomeActivity.this);
					downloadDialog.show();
					downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if(((DesignIdDownloadDialog)dialog).completed) {
								Intent intent = new Intent(MainHomeActivity.this, DesignIDSelectActivity.class);
								startActivity(intent);
								SelectedPhotos.selected.clear();
							}
						}
					});
					return;
				} else {
					intent = new Intent(MainHomeActivity.this, DesignIDSelectActivity.class);
				}
			} else if (menuId.equals("wallet_make")) {
				// Wallet prints check "downloadDone" on their dialog before opening.
				if(ProductDownloadCheck.needsWalletDownload(MainHomeActivity.this)) {
					Dialog downloadDialog = new DownloadDialog(MainHomeActivity.this);
					downloadDialog.show();
					downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if(((DownloadDialog)dialog).downloadDone) {
								Intent intent = new Intent(MainHomeActivity.this, ProductWalletSelectActivity.class);
								startActivity(intent);
								SelectedPhotos.selected.clear();
							}
						}
					});
					return;
				} else {
					intent = new Intent(MainHomeActivity.this, ProductWalletSelectActivity.class);
				}
			} else if (menuId.equals("polaroid_make")) {
				// Polaroid prints use the pelredor package's download dialog and its "completed"
				// flag.
				if(ProductDownloadCheck.needsPolaroidDownload(MainHomeActivity.this)) {
					Dialog downloadDialog = new app.pelredor.ProductDownloadDialog(MainHomeActivity.this);
					downloadDialog.show();
					downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if(((app.pelredor.ProductDownloadDialog)dialog).completed) {
								Intent intent = new Intent(MainHomeActivity.this, ProductPolaroidSelectActivity.class);
								startActivity(intent);
								SelectedPhotos.selected.clear();
							}
						}
					});
					return;
				} else {
					intent = new Intent(MainHomeActivity.this, ProductPolaroidSelectActivity.class);
				}
			} else if (menuId.equals("square_make")) {
				// Square prints use the printsquare dialog, whose success flag is named
				// "finished".
				if(ProductDownloadCheck.needsSquareDownload(MainHomeActivity.this)) {
					Dialog downloadDialog = new app.printsquare.ProductDownloadDialog(MainHomeActivity.this);
					downloadDialog.show();
					downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if(((app.printsquare.ProductDownloadDialog)dialog).finished) {
								Intent intent = new Intent(MainHomeActivity.this, ProductSquareSelectActivity.class);
								startActivity(intent);
								SelectedPhotos.selected.clear();
							}
						}
					});
					return;
				} else {
					intent = new Intent(MainHomeActivity.this, ProductSquareSelectActivity.class);
				}
			} else if (menuId.equals("division_make"))
            {
                // Partition prints ask PartitionDataHelper whether a download is needed, then use
                // the elbetia dialog.
                if(PartitionDataHelper.needsDownload(MainHomeActivity.this)) {
                    Dialog downloadDialog = new app.elbetia.download.ProductDownloadDialog(MainHomeActivity.this);
                    downloadDialog.show();
                    downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(((app.elbetia.download.ProductDownloadDialog)dialog).completed) {
                                Intent intent = new Intent(MainHomeActivity.this, ProductPartitionSelectActivity.class);
                                startActivity(intent);
                                SelectedPhotos.selected.clear();
                            }
                        }
                    });
                    return;
                } else {
                    intent = new Intent(MainHomeActivity.this, ProductPartitionSelectActivity.class);
                }
			} else if (menuId.equals("frame_photo_make") || menuId.equals("frame_mat_make")) {
				// The loader is built off the UI thread. Its static needsDownload decides between
				// the download dialog and opening the frame editor, with the menuId passed as
				// FRAME_TYPE.
				new PhotoFrameTask(this, menuId) {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

					@Override
					protected Void doInBackground(Void... params) {
						new PhotoFrameLoader(MainHomeActivity.this);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						if(PhotoFrameLoader.needsDownload) {
							Dialog downloadDialog = new PhotoFrameDownloadDialog(MainHomeActivity.this);
							downloadDialog.show();
							downloadDialog.setOnDismissListener(new PhotoFrameDismissListener(this));
							return;
						} else {
							Intent frameIntent = new Intent(MainHomeActivity.this, PhotoFrameMainActivity.class);
							frameIntent.putExtra("FRAME_TYPE", menuId);
							SelectedPhotos.selected.clear();
							startActivity(frameIntent);
						}
					}
				}.execute();

				return;
			} else if (menuId.equals("simple_lineframe_make")) {
				// Design-select frames differ only by Product code: 1 simple, 11 jumbo, 21 mat, 31
				// diasec, 41 solid, 51 crystal.
				intent = new Intent(MainHomeActivity.this, PhotoFrameDesignSelectActivity.class);
				intent.putExtra("Product", 1);
			} else if (menuId.equals("jumbo_lineframe_make")) {
				intent = new Intent(MainHomeActivity.this, PhotoFrameDesignSelectActivity.class);
				intent.putExtra("Product", 11);
			} else if (menuId.equals("mat_lineframe_make")) {
				intent = new Intent(MainHomeActivity.this, PhotoFrameDesignSelectActivity.class);
				intent.putExtra("Product", 21);
			} else if (menuId.equals("cp_solidframe_make")) {
				intent = new Intent(MainHomeActivity.this, PhotoFrameDesignSelectActivity.class);
				intent.putExtra("Product", 41);
			} else if (menuId.equals("cp_diasecframe_make")) {
				intent = new Intent(MainHomeActivity.this, PhotoFrameDesignSelectActivity.class);
				intent.putExtra("Product", 31);
			} else if (menuId.equals("cp_crystalframe_make")) {
				intent = new Intent(MainHomeActivity.this, PhotoFrameDesignSelectActivity.class);
				intent.putExtra("Product", 51);
			} else if (menuId.equals("aluminum_make"))
            {
				// Downloads the aluminum config and reads the "update_version" child of its root.
				// If that is newer than "aluminum_local_version", it loads the products and frames
				// and shows the download dialog; otherwise the editor opens. Example: local 5,
				// remote 7 gives the dialog. A failed download or parse leaves the local value, so
				// the editor opens.
				new AluminumFrameTask(this) {
					ArrayList<BookItem> books = new ArrayList<>();
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

					@Override
					protected Void doInBackground(Void... params) {

						int updateVersion = FileDownloader.getIntPref(MainHomeActivity.this, "aluminum_local_version");
						FileDownloader.setContext(MainHomeActivity.this);
						String configPath = CatalogXmlParser
								.buildXmlPath("https://app.pelredor.example//download/aluminum_s1/config.asp");
						FileDownloader.download("https://app.pelredor.example//download/aluminum_s1/config.asp", configPath);
						try (FileInputStream inputStream = new FileInputStream(new File(configPath))) {
							DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
							// Entity references are not expanded while the downloaded config is
							// parsed.
							documentBuilderFactory.setExpandEntityReferences(false);
							DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
							Document document = documentBuilder.parse(inputStream);
							Element element = document.getDocumentElement();
							NodeList nodeList = element.getChildNodes();
							for (int i = 0; i < nodeList.getLength(); ++i) {
								// Node type 1 is an element node; text and comment nodes between
								// elements are skipped.
								if (nodeList.item(i).getNodeType() != 1)
									continue;
								String jobType = nodeList.item(i).getNodeName();
								if (jobType.equals("update_version")) {
									updateVersion = Integer.parseInt(nodeList.item(i).getTextContent());
								}
							}
						} catch (IOException | ParserConfigurationException | SAXException e) {
							e.printStackTrace();
						}

						remoteVersion = updateVersion;
						if(remoteVersion > FileDownloader.getIntPref(MainHomeActivity.this, "aluminum_local_version")) {
							books = CatalogXmlParser.loadBookProducts(MainHomeActivity.this, false);
							CatalogXmlParser.loadFrames(MainHomeActivity.this, true);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// The comparison is repeated on the UI thread against the stored version,
						// using remoteVersion saved by doInBackground.
						if(remoteVersion > FileDownloader.getIntPref(MainHomeActivity.this, "aluminum_local_version")) {
							AluminumDownloadDialog downloadDialog = new AluminumDownloadDialog(MainHomeActivity.this);
							downloadDialog.products = books;
							downloadDialog.show();
							downloadDialog.setOnDismissListener(new AluminumFrameDismissListener(this));
							return;
						} else {
							Intent aluminumIntent = new Intent(MainHomeActivity.this, AluminumFrameDesignSelectActivity.class);
							startActivity(aluminumIntent);
							SelectedPhotos.selected.clear();
						}
					}
				}.execute();

				return;
			} else if (menuId.contains("makemask"))
            {
				// Like the aluminum flow, but a newer layout version from MaskLayoutHelper also
				// triggers the download dialog. Otherwise MaskSelectImageActivity opens with the
				// task's productCode.
				new MaskTask(this, menuId) {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

					@Override
					protected Void doInBackground(Void... params) {

						int updateVersion = FileDownloader.getIntPref(MainHomeActivity.this, "mask_config_local_version");
						FileDownloader.setContext(MainHomeActivity.this);
						String configPath = StoragePaths.maskDir + "config.asp";
						FileDownloader.download("https://app.pelredor.example/download/mask_s1/config.asp", configPath);
						try (FileInputStream inputStream = new FileInputStream(new File(configPath))) {
							DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
							documentBuilderFactory.setExpandEntityReferences(false);
							DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
							Document document = documentBuilder.parse(inputStream);
							Element element = document.getDocumentElement();
							NodeList nodeList = element.getChildNodes();
							for (int i = 0; i < nodeList.getLength(); ++i) {
								if (nodeList.item(i).getNodeType() != 1)
									continue;
								String jobType = nodeList.item(i).getNodeName();
								if (jobType.equals("update_version")) {
									updateVersion = Integer.parseInt(nodeList.item(i).getTextContent());
								}
							}
						} catch (IOException | ParserConfigurationException | SAXException e) {
							e.printStackTrace();
						}

						remoteVersion = updateVersion;
						layoutVersion = MaskLayoutHelper.getLayoutVersion(MainHomeActivity.this);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						if(remoteVersion > FileDownloader.getIntPref(MainHomeActivity.this, "mask_config_local_version") || layoutVersion > FileDownloader.getIntPref(MainHomeActivity.this, "mask_layout_local_version")) {
							Dialog settingDialog = new MaskDownloadDialog(MainHomeActivity.this);
							settingDialog.show();
							settingDialog.setOnDismissListener(new MaskDismissListener(this));
						} else {
							Intent intent = new Intent(MainHomeActivity.this, MaskSelectImageActivity.class);
							intent.putExtra("ProductCode", productCode);
							startActivity(intent);
							SelectedPhotos.selected.clear();
						}
					}
				}.execute();

				return;
			} else if (menuId.equals("diagonal_make"))
            {
				// Same version check as the aluminum flow, using DiagonalCatalog and
				// "diagonal_local_version"; the download dialog receives the loaded books.
				new DiagonalFrameTask(this) {
					ArrayList<BookItem> books = new ArrayList<>();
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

					@Override
					protected Void doInBackground(Void... params) {

						int updateVersion = FileDownloader.getIntPref(MainHomeActivity.this, "diagonal_local_version");
						FileDownloader.setContext(MainHomeActivity.this);
						String configPath = DiagonalCatalog
								.getConfigPath("https://app.pelredor.example/download/diagonal_s1/config.asp");
						FileDownloader.download("https://app.pelredor.example/download/diagonal_s1/config.asp", configPath);
						try (FileInputStream inputStream = new FileInputStream(new File(configPath))) {
							DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
							documentBuilderFactory.setExpandEntityReferences(false);
							DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
							Document document = documentBuilder.parse(inputStream);
							Element element = document.getDocumentElement();
							NodeList nodeList = element.getChildNodes();
							for (int i = 0; i < nodeList.getLength(); ++i) {
								if (nodeList.item(i).getNodeType() != 1)
									continue;
								String jobType = nodeList.item(i).getNodeName();
								if (jobType.equals("update_version")) {
									updateVersion = Integer.parseInt(nodeList.item(i).getTextContent());
								}
							}
						} catch (IOException | ParserConfigurationException | SAXException e) {
							e.printStackTrace();
						}

						remoteVersion = updateVersion;
						if(remoteVersion > FileDownloader.getIntPref(MainHomeActivity.this, "diagonal_local_version")) {
							books = DiagonalCatalog.loadBookProducts(MainHomeActivity.this, false);
							DiagonalCatalog.loadFrames(MainHomeActivity.this, true);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						if(remoteVersion > FileDownloader.getIntPref(MainHomeActivity.this, "diagonal_local_version")) {
							DiagonalDownloadDialog downloadDialog = new DiagonalDownloadDialog(MainHomeActivity.this);
							downloadDialog.products = books;
							downloadDialog.show();
							downloadDialog.setOnDismissListener(new DiagonalFrameDismissListener(this));
							return;
						} else {
							Intent intent = new Intent(MainHomeActivity.this, DiagonalFrameDesignSelectActivity.class);
							startActivity(intent);
							SelectedPhotos.selected.clear();
						}
					}
				}.execute();

				return;
			} else if (menuId.equals("frame_metal_make") || menuId.equals("metal_square_make") || menuId.equals("metal_rectangle_make")) {

				// MetalFrameProducts reports whether an update exists and fetches the items. Both
				// are stored on the task, so onPostExecute can pass the items to the download
				// dialog.
				new MetalFrameTask(this) {
					boolean hasUpdate = false;
					ArrayList<ContentItem> items = new ArrayList<>();
					@Override
					protected ArrayList<ContentItem> doInBackground(String... noUse) {
						Context context = MainHomeActivity.this;
						hasUpdate = MetalFrameProducts.hasUpdate(context);
						items = MetalFrameProducts.fetch(context);
						return items;
					}

					@Override
					protected void onPostExecute(ArrayList<ContentItem> contentItems) {
						if(hasUpdate) {
							product.download.ProductDownloadDialog dialog = new product.download.ProductDownloadDialog(MainHomeActivity.this);
							dialog.products = items;
							dialog.show();
							dialog.setOnDismissListener(new MetalFrameDismissListener(this));
						} else {
							Intent intent = new Intent(MainHomeActivity.this, MetalFrameDesignSelectActivity.class);
							startActivity(intent);
							SelectedPhotos.selected.clear();
						}
					}
				}.execute();

				return;
			} else if (menuId.equals("photopack_3x5_H_make") || menuId.equals("photopack_5x5_H_make"))
            {
				// Photo packs pass cover type "H" or "S". The "i_" soft variant also sets
				// PRIVATE_IC to 1.
				intent = new Intent(MainHomeActivity.this, PhotoPackThemeMainActivity.class);
				intent.putExtra("PACK_COVER_TYPE","H");
			} else if (menuId.equals("photopack_3x5_S_make") || menuId.equals("photopack_5x5_S_make"))
            {
				intent = new Intent(MainHomeActivity.this, PhotoPackThemeMainActivity.class);
				intent.putExtra("PACK_COVER_TYPE","S");
			} else if (menuId.equals("i_photopack_3x5_S_make"))
			{
				intent = new Intent(MainHomeActivity.this, PhotoPackThemeMainActivity.class);
				intent.putExtra("PRIVATE_IC",1);
				intent.putExtra("PACK_COVER_TYPE","S");
			} else if (menuId.equals("case_hard_make") || menuId.equals("case_tough_make")) {
				// caseType is 1 for hard cases and 2 for tough cases. It is set the same way on
				// both the download path and the direct path.
				if (CydaVanUpdater.needsUpdate(MainHomeActivity.this)) {
					Dialog downloadDialog = new CydaVanDownloadDialog2(MainHomeActivity.this);
					downloadDialog.show();
					downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (((CydaVanDownloadDialog2) dialog).downloadDone) {
								Intent intent = new Intent(MainHomeActivity.this, CydaVanSelectActivity.class);
								if (menuId.equals("case_hard_make")) {
									intent.putExtra("caseType", 1);
								} else if (menuId.equals("case_tough_make")) {
									intent.putExtra("caseType", 2);
								}
								startActivity(intent);
								SelectedPhotos.selected.clear();
							}
						}
					});
					return;
				} else {
					intent = new Intent(MainHomeActivity.this, CydaVanSelectActivity.class);
					if (menuId.equals("case_hard_make")) {
						intent.putExtra("caseType", 1);
					} else if (menuId.equals("case_tough_make")) {
						intent.putExtra("caseType", 2);
					}
				}
			} else if (menuId.equals("case_note9_make")) {
				// This case type opens CydaVan9SelectActivity with caseType 1 after
				// CaseDataLoader's update check.
				if(CaseDataLoader.needsUpdate(MainHomeActivity.this)) {
					Dialog downloadDialog = new CydaVanDownloadDialog(MainHomeActivity.this);
					downloadDialog.show();
					downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if(((CydaVanDownloadDialog)dialog).downloadDone) {
								Intent intent = new Intent(MainHomeActivity.this, CydaVan9SelectActivity.class);
								intent.putExtra("caseType", 1);
								startActivity(intent);
								SelectedPhotos.selected.clear();
							}
						}
					});
					return;
				} else {
					intent = new Intent(MainHomeActivity.this, CydaVan9SelectActivity.class);
				}
				intent.putExtra("caseType", 1);
			} else if (menuId.equals("calendar_s8_make_8x6") || menuId.equals("calendar_make_8x6")
					|| menuId.equals("calendar_make_8x6_desk") || menuId.equals("calendar_s8_make_8x6_desk")) {
				// Calendar IDs containing "s8" open the S8 design screen, others the older one.
				// Each size group has its own Product code, from 21 for 8x6 up to 34 for 20x28.
				if(menuId.contains("s8")) {
					intent = new Intent(MainHomeActivity.this, CalendarS8_DesignSelectActivity.class);
				} else {
					intent = new Intent(MainHomeActivity.this, CalendarDesignSelectActivity.class);
				}
				intent.putExtra("Product", 21);
			} else if (menuId.equals("calendar_s8_make_6x8") || menuId.equals("calendar_make_6x8")) {
				if(menuId.contains("s8"))
					intent = new Intent(MainHomeActivity.this, CalendarS8_DesignSelectActivity.class);
				else
					intent = new Intent(MainHomeActivity.this, CalendarDesignSelectActivity.class);
				intent.putExtra("Product", 25);
			} else if (menuId.equals("calendar_make_11x8D") || menuId.equals("calendar_s8_make_11x8D")
					|| menuId.equals("calendar_make_11x8_desk") || menuId.equals("calendar_s8_make_11x8_desk")) {
				if(menuId.contains("s8"))
					intent = new Intent(MainHomeActivity.this, CalendarS8_DesignSelectActivity.class);
				else
					intent = new Intent(MainHomeActivity.this, CalendarDesignSelectActivity.class);
				intent.putExtra("Product", 22);
			} else if (menuId.equals("calendar_make_8x4") || menuId.equals("calendar_s8_make_8x4")) {
				if(menuId.contains("s8"))
					intent = new Intent(MainHomeActivity.this, CalendarS8_DesignSelectActivity.class);
				else
					intent = new Intent(MainHomeActivity.this, CalendarDesignSelectActivity.class);
				intent.putExtra("Product", 26);
			} else if (menuId.equals("calendar_make_11x8W") || menuId.equals("calendar_s8_make_11x8W")
					|| menuId.equals("calendar_make_11x8_wall") || menuId.equals("calendar_s8_make_11x8_wall")) {
				if(menuId.contains("s8"))
					intent = new Intent(MainHomeActivity.this, CalendarS8_DesignSelectActivity.class);
				else
					intent = new Intent(MainHomeActivity.this, CalendarDesignSelectActivity.class);
				intent.putExtra("Product", 23);
			} else if (menuId.equals("calendar_make_15x10") || menuId.equals("calendar_s8_make_15x10")
					|| menuId.equals("calendar_make_15x10_wall") || menuId.equals("calendar_s8_make_15x10_wall")) {
				if(menuId.contains("s8"))
					intent = new Intent(MainHomeActivity.this, CalendarS8_DesignSelectActivity.class);
				else
					intent = new Intent(MainHomeActivity.this, CalendarDesignSelectActivity.class);
				intent.putExtra("Product", 24);
			} else if (menuId.equals("calendar_make_8x6_wood") || menuId.equals("calendar_s8_make_8x6_wood")) {
				if(menuId.contains("s8"))
					intent = new Intent(MainHomeActivity.this, CalendarS8_DesignSelectActivity.class);
				else
					intent = new Intent(MainHomeActivity.this, CalendarDesignSelectActivity.class);
				intent.putExtra("Product", 27);
			} else if (menuId.equals("calendar_make_8x4_wood") || menuId.equals("calendar_s8_make_8x4_wood")) {
				if(menuId.contains("s8"))
					intent = new Intent(MainHomeActivity.this, CalendarS8_DesignSelectActivity.class);
				else
					intent = new Intent(MainHomeActivity.this, CalendarDesignSelectActivity.class);
				intent.putExtra("Product", 28);
			} else if (menuId.equals("calendar_make_11x16_wood") || menuId.equals("calendar_s8_make_11x16_wood")) {
				if(menuId.contains("s8"))
					intent = new Intent(MainHomeActivity.this, CalendarS8_DesignSelectActivity.class);
				else
					intent = new Intent(MainHomeActivity.this, CalendarDesignSelectActivity.class);
				intent.putExtra("Product", 29);
			} else if (menuId.equals("calendar_make_11x16") || menuId.equals("calendar_s8_make_11x16")) {
				if(menuId.contains("s8"))
					intent = new Intent(MainHomeActivity.this, CalendarS8_DesignSelectActivity.class);
				else
					intent = new Intent(MainHomeActivity.this, CalendarDesignSelectActivity.class);
				intent.putExtra("Product", 30);
			} else if (menuId.equals("calendar_make_15x22") || menuId.equals("calendar_s8_make_15x22")) {
				if(menuId.contains("s8"))
					intent = new Intent(MainHomeActivity.this, CalendarS8_DesignSelectActivity.class);
				else
					intent = new Intent(MainHomeActivity.this, CalendarDesignSelectActivity.class);
				intent.putExtra("Product", 31);
			} else if (menuId.equals("calendar_s8_make_20x28")) {
				// This ID always contains "s8", so the S8 screen is always chosen.
				if(menuId.contains("s8"))
					intent = new Intent(MainHomeActivity.this, CalendarS8_DesignSelectActivity.class);
				else
					intent = new Intent(MainHomeActivity.this, CalendarDesignSelectActivity.class);
				intent.putExtra("Product", 34);
			} else if (menuId.equals("calendar_make_11x8S") || menuId.equals("calendar_s8_make_11x8S")) {
				if(menuId.contains("s8"))
					intent = new Intent(MainHomeActivity.this, CalendarS8_DesignSelectActivity.class);
				else
					intent = new Intent(MainHomeActivity.this, CalendarDesignSelectActivity.class);
				intent.putExtra("Product", 32);
			} else if (menuId.equals("calendar_make") || menuId.equals("calendar_s8_make")) {
				// 크기가 없는 달력은 상품 번호 없이 연다
				if(menuId.contains("s8"))
					intent = new Intent(MainHomeActivity.this, CalendarS8_DesignSelectActivity.class);
				else
					intent = new Intent(MainHomeActivity.this, CalendarDesignSelectActivity.class);
			} else if (menuId.equals("calendar_make_4x5_mini") || menuId.equals("calendar_s8_make_4x5_mini")
					|| menuId.equals("calendar_make_4x5") || menuId.equals("calendar_s8_make_4x5")) {
				if(menuId.contains("s8"))
					intent = new Intent(MainHomeActivity.this, CalendarS8_DesignSelectActivity.class);
				else
					intent = new Intent(MainHomeActivity.this, CalendarDesignSelectActivity.class);
				intent.putExtra("Product", 33);
			} else if (menuId.equals("instagram_make_hard_8x6")) {
				// Instagram books pass a Cover value: 1 for hard, 2 for soft. They start directly
				// without clearing the photo selection.
				intent = new Intent(MainHomeActivity.this, MivaVexThemeMainActivity.class);
				intent.putExtra("Cover", 1);
				startActivity(intent);
				return;
			} else if (menuId.equals("instagram_make_soft_8x6")) {
				intent = new Intent(MainHomeActivity.this, MivaVexThemeMainActivity.class);
				intent.putExtra("Cover", 2);
				startActivity(intent);
				return;
			} else if(menuId.indexOf("event_list") == 0) {
				// Rebuilds the event list URL with user, version, social and invitation
				// parameters. Text after the 11-character prefix is appended as extra query text;
				// for example "event_list_go=3" adds "&go=3". The WebView is opened under code 1
				// with FROM_EVENT_WEB.
				Intent eventIntent = new Intent(MainHomeActivity.this, WebViewActivity.class);
				eventIntent.putExtra("TITLE", "이벤트");
				FileDownloader.setContext(MainHomeActivity.this);
				SharedPreferences eventPrefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
				String eventUrl = "https://app.pelredor.example//service/event/list.s2.asp?login_id=";
				if((eventPrefs.getBoolean("loginstatus", false) || eventPrefs.getString("guest", "0").equals("1")) && !eventPrefs.getString("autologin_userid", "").equals(""))
					eventUrl = FormatConverter.appendPreference(eventPrefs, "autologin_userid", "", TextBuilder.startingWith(eventUrl));
				eventUrl = UrlBuilder.concat(eventUrl, "&version=").append(StoragePaths.rootPath).toString();
				eventUrl =  FormatConverter.appendPreference(eventPrefs, "friend_invitation", "", UrlBuilder.concat(FormatConverter.appendPreference(eventPrefs, "user_sns_key", "", UrlBuilder.concat(FormatConverter.appendPreference(eventPrefs, "user_sns_id", "", UrlBuilder.concat(FormatConverter.appendPreference(eventPrefs, "user_sns_site", "", UrlBuilder.concat(eventUrl, "&sns_site=")), "&sns_id=")), "&sns_key=")), "&frkey="));
				if(!menuId.equals("event_list")) eventUrl  = UrlBuilder.concat(eventUrl, "&").append(menuId.substring(11)).toString();

				eventIntent.putExtra("URL", eventUrl);
				eventIntent.putExtra("ISROOT", true);
				eventIntent.putExtra("FROM_EVENT_WEB", true);
				startActivityForResult(eventIntent, 1);
				overridePendingTransition(0, 0);
				return;
			} else if(menuId.indexOf("xbanner_make_6x13") == 0) {
				// The remaining product IDs are matched as prefixes with indexOf(...) == 0, so any
				// suffix after the product name still selects it.
				intent = new Intent(MainHomeActivity.this, XbannerDesignSelectActivity.class);
				intent.putExtra("selected_category", 0);
			} else if(menuId.indexOf("xbanner_make_7.5x16.5") == 0) {
				intent = new Intent(MainHomeActivity.this, XbannerDesignSelectActivity.class);
				intent.putExtra("selected_category", 1);
			} else if(menuId.indexOf("photobtn_make") == 0) {
				intent = new Intent(MainHomeActivity.this, PhotoBtnDesignSelectActivity.class);
				intent.putExtra("selected_category", 0);
			}else if(menuId.indexOf("mugcup_make_8x3") == 0) {
				intent = new Intent(MainHomeActivity.this, MugCupDesignSelectActivity.class);
			} else if(menuId.indexOf("slogan_make_12x3.5") == 0) {
				intent = new Intent(MainHomeActivity.this, OutputDesignSelectActivity.class);
				intent.putExtra("Product", 1);
			} else if(menuId.indexOf("slogan_make_14x4") == 0) {
				intent = new Intent(MainHomeActivity.this, OutputDesignSelectActivity.class);
				intent.putExtra("Product", 2);
			} else if(menuId.indexOf("slogan_make_18x5") == 0) {
				intent = new Intent(MainHomeActivity.this, OutputDesignSelectActivity.class);
				intent.putExtra("Product", 3);
			} else if(menuId.indexOf("poster_make_a4") == 0) {
				intent = new Intent(MainHomeActivity.this, OutputDesignSelectActivity.class);
				intent.putExtra("Product", 11);
			} else if(menuId.indexOf("poster_make_a3") == 0) {
				intent = new Intent(MainHomeActivity.this, OutputDesignSelectActivity.class);
				intent.putExtra("Product", 12);
			} else if(menuId.indexOf("poster_make_a2") == 0) {
				intent = new Intent(MainHomeActivity.this, OutputDesignSelectActivity.class);
				intent.putExtra("Product", 13);
			} else if(menuId.indexOf("photocard_make_5x7") == 0) {
				intent = new Intent(MainHomeActivity.this, OutputDesignSelectActivity.class);
				intent.putExtra("Product", 21);
			} else if(menuId.indexOf("sticker_make_5x5") == 0) {
				intent = new Intent(MainHomeActivity.this, StickerDesignSelectActivity.class);
				intent.putExtra("Product", 1);
			} else if(menuId.indexOf("sticker_make_2x2") == 0) {
				intent = new Intent(MainHomeActivity.this, StickerDesignSelectActivity.class);
				intent.putExtra("Product", 2);
			} else if(menuId.indexOf("sticker_make_1x1") == 0) {
				intent = new Intent(MainHomeActivity.this, StickerDesignSelectActivity.class);
				intent.putExtra("Product", 3);
			} else if(menuId.indexOf("sticker_make_3x2") == 0) {
				intent = new Intent(MainHomeActivity.this, StickerDesignSelectActivity.class);
				intent.putExtra("Product", 4);
			} else if(menuId.indexOf("sticker_make_9x8") == 0) {
				// Builds a type-6 sticker with sheetCount taken from the first catalog size, and
				// every sheet set to the first design. The first design code is recorded. A
				// non-cancellable progress dialog stays up until the editor is started.
				new AsyncTask<Void, Void, Void>() {
					StickerItem2 stickerItem;
					ProgressDialog progressDialog;
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progressDialog = new ProgressDialog(MainHomeActivity.this);
						progressDialog.setCancelable(false);
						progressDialog.show();

						stickerItem = new StickerItem2();
						stickerItem.productType = 6;
					}

					@Override
					protected Void doInBackground(Void... params) {
						StickerItem2 item = stickerItem;
						StickerCatalog catalogData = new StickerCatalog(6, MainHomeActivity.this);
						item.sheetCount = catalogData.sizes.get(0).count;
						for (int i = 0; i <stickerItem.sheetCount; i++) {
							stickerItem.designs.add(catalogData.designs.get(0));
						}
						stickerItem.designCodes.add(stickerItem.designs.get(0).code);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						progressDialog.dismiss();
						Intent stickerIntent = new Intent(MainHomeActivity.this, StickerDesignUpdateActivity.class);
						stickerIntent.putExtra("Sticker", stickerItem);
						// The item is both passed as an extra and set as
						// StickerDesignUpdateActivity.currentSticker.
						StickerDesignUpdateActivity.currentSticker = stickerItem;
						startActivity(stickerIntent);
						SelectedPhotos.selected.clear();
					}
				}.execute();

				return;
			} else if(menuId.indexOf("long_sticker_make") == 0) {
				intent = new Intent(MainHomeActivity.this, LongStickerDesignSelectActivity.class);
				intent.putExtra("Product", 5);
			} else if(menuId.indexOf("custom_sticker_make") == 0) {
				intent = new Intent(MainHomeActivity.this, StickerDesignSelectActivity.class);
				intent.putExtra("Product", 5);
			} else if(menuId.indexOf("tincase_make_small") == 0) {
				intent = new Intent(MainHomeActivity.this, StickerTincaseDesignSelectActivity.class);
				intent.putExtra("Product", 9);
				intent.putExtra("selcategorycode", "small");
			} else if(menuId.indexOf("tincase_make_middle") == 0) {
				intent = new Intent(MainHomeActivity.this, StickerTincaseDesignSelectActivity.class);
				intent.putExtra("Product", 10);
				intent.putExtra("selcategorycode", "middle");
			} else if(menuId.indexOf("tincase_make_large") == 0) {
				intent = new Intent(MainHomeActivity.this, StickerTincaseDesignSelectActivity.class);
				intent.putExtra("Product", 11);
				intent.putExtra("selcategorycode", "large");
			} else if(menuId.contains("makemagnet")) {
				// Magnet IDs are accepted and ignored.
				return;
			} else if(menuId.indexOf("smarttok_make") == 0) {
				intent = new Intent(MainHomeActivity.this, SmarttokDesignSelectActivity.class);
				intent.putExtra("Product", 12);
			} else if(menuId.indexOf("tattoo_sticker_make") == 0) {
				intent = new Intent(MainHomeActivity.this, StickerDesignSelectActivity.class);
				intent.putExtra("Product", 7);
			} else if(menuId.indexOf("card_sticker_make") == 0) {
				intent = new Intent(MainHomeActivity.this, StickerDesignSelectActivity.class);
				intent.putExtra("Product", 8);
			} else if(menuId.indexOf("4cut_make_U5x7") == 0) {
				// Needs a download when the catalog's updateVersion exceeds
				// "printFourCutPhotoUpdate", or when any design's version exceeds its own
				// "printFourCutPhotoDesignUpdate_" plus code value. Example: stored 3, catalog 3,
				// one design at version 2 with stored 1 gives the dialog.
				new FourCutTask(this) {
					boolean hasUpdate = false;
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

					@Override
					protected Void doInBackground(Void... params) {
						// 전체 버전이나 디자인별 버전 중 하나라도 새로우면 다운로드가 필요하다
						Context context = MainHomeActivity.this;
						ArrayList<BookItem> designs = new ArrayList<>();
						designs.addAll(FourCutCatalog.loadDesigns(context, true));

						int photoUpdate = FileDownloader.getIntPref(context, "printFourCutPhotoUpdate");
						if(FourCutCatalog.updateVersion <= photoUpdate) {
							for(BookItem book : designs) {
								int designUpdate = FileDownloader.getIntPref(context, "printFourCutPhotoDesignUpdate_" + book.code);
								if(book.version > designUpdate) {
									hasUpdate = true;
									break;
								}
							}
						} else hasUpdate = true;

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						if(hasUpdate) {
							Dialog downloadDialog = new FourCutDownloadDialog(MainHomeActivity.this);
							downloadDialog.show();
							downloadDialog.setOnDismissListener(new FourCutDismissListener(this));
						} else {
							Intent fourCutIntent = new Intent(MainHomeActivity.this, FourCutSelectActivity.class);
							startActivity(fourCutIntent);
							SelectedPhotos.selected.clear();
						}
					}
				}.execute();

				return;
			} else if(menuId.indexOf("cp_canvas_make") == 0) {
				intent = new Intent(MainHomeActivity.this, CanvasFrameDesignSelectActivity.class);
				intent.putExtra("Product", 1);
			} else if(menuId.indexOf("tumbler_make") == 0) {
				intent = new Intent(MainHomeActivity.this, TumblerDesignSelectActivity.class);
				intent.putExtra("selected_category", 0);
			} else if(menuId.indexOf("photocard_make_3x5") == 0) {
				// Photocards open their option screen with TYPE 26; transparent cards use TYPE 25.
				intent = new Intent(MainHomeActivity.this, PhotocardOptionActivity.class);
				intent.putExtra("TYPE", 26);
			} else if (menuId.indexOf("transparency_card_make") == 0) {
				intent = new Intent(MainHomeActivity.this, TransparentPhotoCardOptionActivity.class);
				intent.putExtra("TYPE", 25);
			} else if (menuId.indexOf("namesticker_make_39x13") == 0 || menuId.indexOf("namesticker_make_30x10") == 0) {
				// The two name-sticker sizes share one screen. The edit item is reset, and the
				// store is initialised before it opens.
				intent = new Intent(MainHomeActivity.this, NameStickerSizeLayoutActivity.class);
				NameStickerEditActivity.editItem = null;
				String size = "30x10";
				if(menuId.indexOf("namesticker_make_39x13") == 0)
					size = "39x13";
				intent.putExtra("size", size);
				NameStickerStore.init(MainHomeActivity.this, true);
				startActivity(intent);
				return;
			} else if (menuId.indexOf("big_print_a3_make") == 0 ||
					menuId.indexOf("big_print_a2_make") == 0 ||
					menuId.indexOf("big_print_a1_make") == 0) {
				// BigPrintCatalog.load sets serverVersion and products. A server version above
				// "pref_key_big_pring_local_version" shows the dialog; otherwise the editor opens
				// with Product 0 for a1, 1 for a2 and 2 for a3, matched by exact ID.
				new BigPrintTask(this, menuId) {
					boolean hasUpdate = false;
					String menuIdBig = menuId;
					@Override
					protected void onPreExecute() {

					}

					@Override
					protected Void doInBackground(Void... params) {
						Context context = MainHomeActivity.this;
						BigPrintCatalog.load(context);
						int savedVersion = FileDownloader.getIntPref(context, "pref_key_big_pring_local_version");
						hasUpdate = BigPrintCatalog.serverVersion > savedVersion;
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						if(hasUpdate) {
							BigPrintDownloadDialog downloadDialog = new BigPrintDownloadDialog(MainHomeActivity.this);
							downloadDialog.products = BigPrintCatalog.products;
							downloadDialog.serverVersion = BigPrintCatalog.serverVersion;
							downloadDialog.setOnDismissListener(new BigPrintDismissListener(this));
							downloadDialog.show();
						} else {
							Intent bigPrintIntent = new Intent(MainHomeActivity.this, BigPrintDesignSelectActivity.class);
							if(menuIdBig.equals("big_print_a1_make")) bigPrintIntent.putExtra("Product", 0);
							else if(menuIdBig.equals("big_print_a2_make")) bigPrintIntent.putExtra("Product", 1);
							else if(menuIdBig.equals("big_print_a3_make")) bigPrintIntent.putExtra("Product", 2);
							startActivity(bigPrintIntent);
							SelectedPhotos.selected.clear();
						}
					}
				}.execute();
				return;
			} else if (menuId.equals("card_sleeve_make")) {
				// Card sleeves are added straight to the cart through CardSleeveSaveTask.
				new CardSleeveSaveTask().execute();
				return;
			} else if(menuId.contains("manual_to_basket")) {
				// Manual cart items go through CartAddTask, which looks up the price before
				// writing.
				new CartAddTask(menuId).execute();
				return;
			} else if (menuId.contains("apparel_basket")) {
				return;
			} else if (menuId.contains("apparel_make")) {
				// Apparel IDs open the make screen with the full ID passed as "code".
				intent = new Intent(MainHomeActivity.this, ApparelMakeProductActivity.class);
				intent.putExtra("code", menuId);
			} else if (menuId.contains("go_to_basket")) {
				return;
			} else if (menuId.equals("fenralix_app_logout")) {
				// Runs the full signOut, which clears credentials and updates the drawer but does
				// not reload the page.
				MainHomeActivity.requestSignOut(MainHomeActivity.this);
				return;
			} else if (menuId.equals("fenralix_app_alarm_no")) {
				// The push flag is stored first, then AlarmSettingDialog is shown with the same
				// value, for both "no" and "yes".
				SharedPreferences alarmPrefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = alarmPrefs.edit();
				edit.putBoolean("pushNotificationFlag", false);
				edit.commit();

				new AlarmSettingDialog(MainHomeActivity.this, Boolean.FALSE).show();
				return;
			} else if (menuId.equals("fenralix_app_alarm_yes")) {
				SharedPreferences alarmPrefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = alarmPrefs.edit();
				edit.putBoolean("pushNotificationFlag", true);
				edit.commit();
				new AlarmSettingDialog(MainHomeActivity.this, Boolean.TRUE).show();
				return;
			} else if (menuId.equals("fenralix_app_alarm_call")) {
				// Opens the app's notification settings, passing the package in both the older
				// extras and the provider extra. Request code 33 reloads the main page on return.
				Intent settingsIntent = new Intent();
				settingsIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
				settingsIntent.putExtra("app_package", getPackageName());
				settingsIntent.putExtra("app_uid", getApplicationInfo().uid);
				settingsIntent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
				startActivityForResult(settingsIntent, 33);
				return;
			} else if(menuId.contains("html5_to_basket")) {
				// HTML5 editor cart strings go to CartSaveTask, which writes the row and then
				// opens the cart.
				new CartSaveTask(menuId).execute();
				return;
			} else if(menuId.contains("pcms_close")) {
				// PcmsCloseTask does the navigation in onPostExecute, on the UI thread.
				new PcmsCloseTask().execute();
				return;
			} else if (menuId.contains("html5editor")) {
				// Everything except the "html5editor" marker is used as the URL. It is loaded on
				// the UI thread, because this method may run on the WebView's script thread.
				final String url = menuId.replace("html5editor", "");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				webView.loadUrl(url);
					}
				});
				return;
			} else if (menuId.contains("Payment")) {
				// The text after removing "Payment" is joined to the service base URL and passed
				// to PaymentActivity as "loadUrl".
				intent = new Intent(MainHomeActivity.this, PaymentActivity.class);

				FileDownloader.setContext(getApplication());
				String url = "https://app.pelredor.example/"+menuId.replace("Payment", "");

				intent.putExtra("loadUrl", url);
				startActivity(intent);
				return;
			} else if (menuId.contains("OrderList")) {
				intent = new Intent(MainHomeActivity.this, OrderListActivity.class);
				startActivity(intent);
				return;
			} else if (menuId.contains("OrderDetail")) {
				// Text left after removing "OrderDetail" is passed as "order_no"; handleDeepLink
				// builds such IDs for logged-out users.
				intent = new Intent(MainHomeActivity.this, OrderDetailActivity.class);

				String detailtUrl = menuId.replace("OrderDetail", "");
				intent.putExtra("order_no", detailtUrl);
				startActivity(intent);
				return;
			}
			else {
				return;
			}

			// The shared tail for branches that only built an intent: it adds the menuId under
			// productName when one is set, starts the screen and clears the photo selection.
			if (!productName.isEmpty()) intent.putExtra(productName, menuId);
			startActivity(intent);
			SelectedPhotos.selected.clear();
		}	
		
		@JavascriptInterface
		public void getClickData2(String url) {
			Log.i("ClickWebView", url);
			
			if(!url.startsWith("http://") && !url.startsWith("https://")) {
				url = MathHelper.concat("https://", url);
			}
			
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}
		
		@JavascriptInterface 
		public void callFenralixAppMsg(String callUrl, String data2) {
			SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			
			edit.putString("post_data", data2);
			edit.commit();
			
			if(callUrl.equals("main"))
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				loadMainPage(1);
					}
				});
			else if(callUrl.equals("event")) {
				Intent intent = new Intent(MainHomeActivity.this, WebViewActivity.class);
				intent.putExtra("TITLE", "이벤트");

				FileDownloader.setContext(MainHomeActivity.this);
				SharedPreferences eventPrefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
				String eventUrl = "https://app.pelredor.example//service/event/list.s2.asp?login_id=";
				if((eventPrefs.getBoolean("loginstatus", false) || eventPrefs.getString("guest", "0").equals("1")) && !eventPrefs.getString("autologin_userid", "").equals(""))
					eventUrl = FormatConverter.appendPreference(eventPrefs, "autologin_userid", "", TextBuilder.startingWith(eventUrl));
				// This event URL carries sns_site, sns_key and frkey but no version or sns_id,
				// unlike the menu's event URL.
				eventUrl = FormatConverter.appendPreference(eventPrefs, "friend_invitation", "", UrlBuilder.concat(FormatConverter.appendPreference(eventPrefs, "user_sns_key", "", UrlBuilder.concat(FormatConverter.appendPreference(eventPrefs, "user_sns_site", "", UrlBuilder.concat(eventUrl, "&sns_site=")), "&sns_key=")), "&frkey="));
				if(!prefs.getString("post_data", "").isEmpty()) {
					eventUrl = FormatConverter.appendPreference(prefs, "post_data", "", UrlBuilder.concat(eventUrl, "&"));
					edit.putString("post_data", "");
					edit.commit();
				}
				intent.putExtra("URL", eventUrl);
				intent.putExtra("ISROOT", true);
				intent.putExtra("FROM_EVENT_WEB", true);
				startActivityForResult(intent, 1);
			} else if(callUrl.equals("member_login")) {
				signOut();

				Intent intent = new Intent(MainHomeActivity.this, LoginActivity.class);
				intent.putExtra("reqresult", true);
				startActivityForResult(intent, 2);
				overridePendingTransition(0, 0);
			} else if(callUrl.equals("member_regist")) {
				signOut();
				
				Intent intent = new Intent(MainHomeActivity.this, LoginActivity.class);
				intent.putExtra("Where", 3);
				startActivity(intent);
				overridePendingTransition(0, 0);
			} else if(callUrl.equals("kakao_plus_friend")) {

			} else if(callUrl.equals("kakao_chatting")) {

			}
		}
	}
	
	/**
	 * Shows the bottom navigation only on the main pages and their section pages listed below, and
	 * hides it elsewhere. URL overrides are left to ImageUtils.handleUrl.
	 */
	public class MainWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Checked when each page starts loading. Section pages match only if the URL contains
			// both "service/menu/main" and the mode marker.
			if(url.contains("/service/menu/main/main_s52.asp?")
					|| (url.contains("service/menu/main") && url.contains("content.calendar.asp?mode=calendar_main&"))
					|| (url.contains("service/menu/main") && url.contains("content.ixritra.asp?mode=ixritra_main&"))
					|| (url.contains("service/menu/main") && url.contains("content.sticker.asp?mode=sticker_main&"))
					|| (url.contains("service/menu/main") && url.contains("content.gift.asp?mode=photopack_main&"))
					|| (url.contains("service/menu/main") && url.contains("content.print.asp?mode=photo_main&"))
					|| (url.contains("service/menu/main") && url.contains("content.frame.renewal.asp?mode=phone_case_main&"))
					|| (url.contains("service/menu/main") && url.contains("content.cydavan.asp?mode=cydavan_main&"))
					|| (url.contains("service/menu/main") && url.contains("content.placard.asp?mode=placard_main&"))
					|| (url.contains("service/menu/main") && url.contains("content.accessory.asp?mode=accessory_main&"))
					|| (url.contains("service_s7/event/sub_kids_2023/section.asp?"))) {
				bottomNavVisible = true;
				bottomNavigation.setVisibility(View.VISIBLE);
			} else {
				bottomNavVisible = false;
				bottomNavigation.setVisibility(View.GONE);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The returned boolean tells the WebView whether the URL was handled outside this
			// view.
			return ImageUtils.handleUrl(url, getApplication(), view);
		}

	}

	/**
	 * An empty box loads the "ads_url" page. Otherwise the keyword is URL-encoded as UTF-8 and
	 * appended to the photo search URL, and saved to history.
	 */
	public final void search() {
		bottomNavVisible = false;
		String keyWord = searchEdit.getText().toString();
		if(keyWord.isEmpty()) {
			webView.loadUrl("https://app.pelredor.example/"+prefs.getString("ads_url", ""));
			return;
		}

		StringBuilder searchUrl = new StringBuilder().append(StoragePaths.photoSearchUrl);
		String encodedKeyWord;
		try {
			encodedKeyWord = URLEncoder.encode(keyWord, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java runtime must support, so this exception cannot occur
			// in practice.
			throw new RuntimeException(e);
		}
		webView.loadUrl(searchUrl.append(encodedKeyWord).toString());
		try {
			// 같은 검색어는 지우고 다시 넣어 최근 기록으로 남긴다
			database.database.delete("SEARCH_HISTORY", "key_word=?", new String[]{keyWord});
			ContentValues values = new ContentValues();
			values.put("key_word", keyWord);
			database.database.insert("SEARCH_HISTORY", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The keyboard is hidden through the search layout before the layout is removed from view.
	 */
	public final void hideSearchBox() {
		ImageUtils.hideKeyboard(searchLayout);
		searchLayout.setVisibility(View.GONE);
	}

	/**
	 * Opens LoginActivity without a result code or extras and with no transition animation.
	 */
	public final void openLoginPage() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * Reads "mode" and "directLink" from the JSON. event, cart, main, payment, order_list,
	 * order_detail and html_editor each get their own action. Screens that need login send
	 * logged-out users to LoginActivity with a ClickData value; any unknown mode reloads main page
	 * 1 and passes the mode to the bridge as a menu ID.
	 */
	public final void handleDeepLink(String clickData) {
		try {
			JSONObject json = new JSONObject(clickData);
			String mode = json.optString("mode");
			String directLink = json.optString("directLink");

			int modeCode = -1;
			switch (mode) {
				case "event": modeCode = 1; break;
				case "cart": modeCode = 2; break;
				case "main": modeCode = 3; break;
				case "payment": modeCode = 4; break;
				case "order_list": modeCode = 5; break;
				case "order_detail": modeCode = 6; break;
				case "html_editor": modeCode = 0; break;
			}

			// Example: {"mode":"order_detail","directLink":"123"} opens OrderDetailActivity with
			// order_no "123". A logged-out user instead gets login with ClickData
			// "OrderDetail123", which onActivityResult hands to the bridge's OrderDetail branch.
			switch (modeCode) {
				//event page
				case 1:
					Intent eventIntent = new Intent(this, WebViewActivity.class);
					eventIntent.putExtra("TITLE", "이벤트");

					FileDownloader.setContext(getBaseContext());
					String eventUrl = "https://app.pelredor.example/" + directLink;
					eventIntent.putExtra("URL", eventUrl);
					eventIntent.putExtra("ISROOT", true);
					startActivityForResult(eventIntent, 1);
					break;
				//cart
				case 2:
					if(FileDownloader.isLoggedIn(getApplication())) {
						Intent cartIntent = new Intent(this, CartActivity.class);
						startActivity(cartIntent);
					} else {
						Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
						loginIntent.putExtra("ClickData", "Cart");
						loginIntent.putExtra("reqresult", true);
						startActivityForResult(loginIntent, 2);
					}
					break;
				//main page
				case 3:
					FileDownloader.setContext(getApplication());
					// The main and HTML editor modes both load the link relative to the service
					// base URL in this WebView.
					webView.loadUrl("https://app.pelredor.example/" + directLink);
					break;
				//payment page
				case 4:
					if(FileDownloader.isLoggedIn(getApplication())) {
						Intent paymentIntent = new Intent(this, PaymentActivity.class);
						FileDownloader.setContext(getApplication());
						String paymentUrl = "https://app.pelredor.example/" + directLink;
						paymentIntent.putExtra("loadUrl", paymentUrl);
						startActivity(paymentIntent);
					} else {
						Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
						FileDownloader.setContext(getApplication());
						String paymentUrl = "https://app.pelredor.example/" + directLink;
						loginIntent.putExtra("ClickData", "Payment" + paymentUrl);
						loginIntent.putExtra("reqresult", true);
						startActivityForResult(loginIntent, 2);
					}
					break;
				//order list
				case 5:
					if(FileDownloader.isLoggedIn(getApplication())) {
						Intent listIntent = new Intent(this, OrderListActivity.class);
						startActivity(listIntent);
					} else {
						Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
						loginIntent.putExtra("ClickData", "OrderList");
						loginIntent.putExtra("reqresult", true);
						startActivityForResult(loginIntent, 2);
					}
					break;
				//order detail
				case 6:
					if(FileDownloader.isLoggedIn(getApplication())) {
						Intent detailIntent = new Intent(this, OrderDetailActivity.class);
						detailIntent.putExtra("order_no", directLink);
						startActivity(detailIntent);
					} else {
						Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
						loginIntent.putExtra("ClickData", "OrderDetail" + directLink);
						loginIntent.putExtra("reqresult", true);
						startActivityForResult(loginIntent, 2);
					}
					break;
				//html editor
				case 0:
					FileDownloader.setContext(getApplication());
					webView.loadUrl("https://app.pelredor.example/" + directLink);
					break;
				// An empty or unknown mode keeps modeCode -1, so the main page loads and the mode
				// string goes through getClickData.
				default:
					loadMainPage(1);
					jsBridge.getClickData(mode);
					break;
			}
		} catch (JSONException e) {
			// A deep link that is not valid JSON makes JSONObject throw, and the exception is
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns login and social parameters as query text in this order: login_id, sns_site,
	 * sns_key, sns_id. Example: user "abc" on kakao with key "K" and ID "I" gives
	 * "login_id=abc&sns_site=kakao&sns_key=K&sns_id=I".
	 */
	public final String buildLoginParams() {
		SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		String autoLoginId = prefs.getString("autologin_userid", "");
		String siteCode = prefs.getString("user_sns_site", "");
		String memberKey = prefs.getString("user_sns_key", "");
		String memberId = prefs.getString("user_sns_id", "");

		return TextJoiner.append(CartTextBuilder.concat("login_id=", autoLoginId, "&sns_site=", siteCode, "&sns_key="), memberKey, "&sns_id=", memberId);
	}

}
