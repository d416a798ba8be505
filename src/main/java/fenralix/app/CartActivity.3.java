package fenralix.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import app.book.model.CartItem2;
import app.book.model.EventChecker;
import app.callbacks.FilterCheckListener;
import app.callbacks.LayoutChangeListener;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.upload.HelpDialog;
import app.upload.MessageDialog;
import photo.db.UploadSession;
import java.util.ArrayList;
import fenralix.app.dicabook.BookItem;
import fenralix.app.utils.gsScrollView;
import fenralix.app.worker.SendCartInfoWorker;

/**
 * 장바구니 화면(Activity)
 */
public class CartActivity extends PhotoActivity implements View.OnClickListener {
    public boolean accumulateExtra;
    public boolean skipSelectAll;
    public CheckBox filterCartCheckBox;
    public ImageView thumbnailView;
    public gsScrollView scrollView;
    public LinearLayout cartItemList;
    public ArrayList<CartItem2> cartItems;
    public EventChecker cartData;
    public UploadSession cartDatabase;
    public boolean busy;
    public RelativeLayout topBar;
    public RelativeLayout landscapeContainer;
    public RelativeLayout portraitContainer;
    public RelativeLayout contentContainer;
    public TextView totalPriceText;
    public TextView countText;
    public TextView deliveryFeeText;
    public TextView discountText;
    public EditText codeField;
    public RelativeLayout footerLayout;
    public EditText multiDeliveryCountInput;
    public LinearLayout bottomBar;
    public View dividerView;
    public ArrayList<ArrayList<BookItem>> bookGroups;

    public CartActivity() {
        cartItems = new ArrayList<CartItem2>();
        accumulateExtra = false;
        new ArrayList<>();
        bookGroups = new ArrayList<>();
        skipSelectAll = false;
    }

    /**
     * Binds views and handlers first, then returns early on missing storage or network. Only if
     * both checks pass does it reset the discount cache, start loading the cart and queue
     * SendCartInfoWorker.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart);
        SharedPreferences sharedPref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        // The help dialog appears when HELP_CART is absent, because the default is true.
        if (sharedPref.getBoolean("HELP_CART", true)) {
            HelpDialog dlg = new HelpDialog(this);
            dlg.show();
        }

        countText = (TextView) findViewById(R.id.tv_issuing_quotataion);
        landscapeContainer = (RelativeLayout) findViewById(R.id.issuing_quotation_layout);
        portraitContainer = (RelativeLayout) findViewById(R.id.option_multi_option_layout);
        totalPriceText = (TextView) findViewById(R.id.tv_multi_shipping);
        topBar = (RelativeLayout) findViewById(R.id.multi_shipping_layout);
        filterCartCheckBox = (CheckBox) findViewById(R.id.cb_filter_cart);
        deliveryFeeText = (TextView) findViewById(R.id.tv_read_more);
        discountText = (TextView) findViewById(R.id.tv_show_quotation);
        codeField = (EditText) findViewById(R.id.edt_request_company);
        multiDeliveryCountInput = (EditText) findViewById(R.id.edt_multi_delivery_count);
        TextView optionLabel = (TextView) findViewById(R.id.tv_option);
        LinearLayout optionLayout = (LinearLayout) findViewById(R.id.ll_option);
        bottomBar = optionLayout;
        thumbnailView = (ImageView) findViewById(R.id.iv_collapse_expand);
        View divider = findViewById(R.id.highest_layout);
        dividerView = divider;
        contentContainer = (RelativeLayout) findViewById(R.id.root);

        countText.setOnClickListener(this);
        totalPriceText.setOnClickListener(this);
        deliveryFeeText.setOnClickListener(this);
        discountText.setOnClickListener(this);
        codeField.setOnClickListener(this);
        optionLayout.setOnClickListener(this);
        divider.setOnClickListener(this);

        filterCartCheckBox.setOnCheckedChangeListener(new FilterCheckListener(this));

        ViewTreeObserver viewTreeObserver = contentContainer.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new LayoutChangeListener(this));

        scrollView = (gsScrollView) findViewById(R.id.scrollView);
        cartItemList = (LinearLayout) findViewById(R.id.layoutList);
        // One local variable is reused for every button. Each one shares this activity's onClick.
        View button = findViewById(R.id.btnBack);
        button.setOnClickListener(this);
        button = findViewById(R.id.btnDelete);
        button.setOnClickListener(this);
        button = findViewById(R.id.btnOrderAll);
        button.setOnClickListener(this);
        button = findViewById(R.id.btnOrderSel);
        button.setOnClickListener(this);
        button = findViewById(R.id.btnSetting);
        button.setOnClickListener(this);

        CheckBox selectAllCheckBox = (CheckBox) findViewById(R.id.chkAllSelect);
        CompoundButton.OnCheckedChangeListener selectAllListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton chkBtn, boolean bSelect) {
                // When a programmatic change set this flag, the handler clears it and leaves the
                // item boxes alone if any item is already selected. It only cascades the new state
                // when nothing is selected.
                if (skipSelectAll) {
                    skipSelectAll = false;
                    int selectedCount = 0;
                    for (CartItem2 item : cartItems) {
                        if (item.selected) {
                            ++selectedCount;
                        }
                    }
                    if (selectedCount != 0) {
                        return;
                    }
                }
                // With no rows, nothing is toggled, accumulateExtra is left unchanged and the
                // summary is not refreshed.
                if (cartItemList.getChildCount() == 0) {
                    MessageDialog dlg = new MessageDialog(CartActivity.this, "주문하실 상품이 없습니다.");
                    dlg.show();
                    return;
                }
                // This is set before the loop, so it is already true while each item box changes.
                accumulateExtra = true;
                for (int i = 0; i < cartItemList.getChildCount(); i++) {
                    CheckBox itemCheckBox = (CheckBox) cartItemList.getChildAt(i).findViewById(R.id.chkSelected);
                    if (bSelect) {
                        itemCheckBox.setChecked(true);
                    } else {
                        itemCheckBox.setChecked(false);
                    }
                }
                refreshOrderSummary();
            }
        };
        selectAllCheckBox.setOnCheckedChangeListener(selectAllListener);

        button = this.findViewById(R.id.btnHelp);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent webIntent = new Intent(CartActivity.this, LoginActivity.class);
                webIntent.putExtra("Where", 4);
                // The web session is prepared before the help page is launched.
                FileDownloader.prepareWebSession(CartActivity.this);
                webIntent.putExtra("URL", "https://app100.photoshop.example//service/help/basket.asp");
                startActivity(webIntent);
            }
        });

        // This check runs after every view and listener is wired, so finish() leaves a fully
        // set-up activity that never loads data.
        if (!ImageUtils.isStorageAvailable(this)) {
            Toast.makeText(this,
                    "내장 메모리 연결을 해제하신후 사용해 주십시오.",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Without a network the screen stays open but unloaded. cartData and cartDatabase remain
        // null, no load task runs and no worker is queued.
        if (!FileDownloader.isNetworkConnected(this)) {
            Toast.makeText(this,
                    "네트워크상태가 원할하지 못합니다.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Mode 0 equals MODE_PRIVATE, so this is the same preferences file read for HELP_CART.
        SharedPreferences settings = getSharedPreferences("fenralix_photo", 0);
        SharedPreferences.Editor spEditor = settings.edit();
        spEditor.putString("discount_event_xml", "");
        // commit writes synchronously, so the key is already empty before CartLoadTask starts.
        spEditor.commit();
        cartData = new EventChecker();
        cartDatabase = new UploadSession(this);
        new CartLoadTask(null).execute();

        // A fresh one-time request is queued on every creation that gets past both checks. Nothing
        // here de-duplicates earlier requests.
        WorkRequest sendCartWorkRequest =
                new OneTimeWorkRequest.Builder(SendCartInfoWorker.class)
                        .build();
        WorkManager
                .getInstance(getApplicationContext())
                .enqueue(sendCartWorkRequest);
    }

}
