/*
 * Shows an order form with two sets of fields, the orderer's and the recipient's. They are filled
 * from the incoming intent or, for a recipient with no name, from preferences. next() reads the
 * trimmed fields back into the two DeliveryInfo objects and checks them with missingField. It then
 * saves the recipient in the preferences, hands pendingCart over through
 * CartPaymentActivity.savedCart, and starts that screen with both objects as extras.
 */
package fenralix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import app.book.model.DeliveryInfo;
import app.book.model.UploadListener;

/**
 * The orderer's and the recipient's details of the order in pendingCart ("OrderMemberInfo" and
 * "DeliveryInfo"), handed on to CartPaymentActivity. The last recipient entered is kept in the
 * "pref_info_delivery_*" preferences and fills an empty form.
 */
public class DeliveryInfoInputActivity extends Activity {
    /** The cart being ordered, set by the screen that opens this one. */
    public static UploadListener pendingCart;

    /**
     * Both are filled in onCreate and sent on as serializable extras; next() overwrites each field
     * that is bound to a view.
     */
    public DeliveryInfo orderMember;
    public DeliveryInfo deliveryInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_info_input);
        // Missing extras give blank objects, so the rest of onCreate never meets null.
        orderMember = (DeliveryInfo) getIntent().getSerializableExtra("OrderMemberInfo");
        if (orderMember == null) {
            orderMember = new DeliveryInfo();
        }
        deliveryInfo = (DeliveryInfo) getIntent().getSerializableExtra("DeliveryInfo");
        if (deliveryInfo == null) {
            deliveryInfo = new DeliveryInfo();
        }
        if (android.text.TextUtils.isEmpty(deliveryInfo.name)) { // an order read back from the database has null fields
            // All stored recipient fields are replaced together, even ones the intent did set. The
            // memo and post2 are not stored, so they stay as they came.
            SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
            deliveryInfo.name = prefs.getString("pref_info_delivery_name", "");
            deliveryInfo.post1 = prefs.getString("pref_info_delivery_post1", "");
            deliveryInfo.address = prefs.getString("pref_info_delivery_address", "");
            deliveryInfo.addressDetail = prefs.getString("pref_info_delivery_addressdetail", "");
            deliveryInfo.phone1 = prefs.getString("pref_info_delivery_phone1", "");
            deliveryInfo.phone2 = prefs.getString("pref_info_delivery_phone2", "");
            deliveryInfo.phone3 = prefs.getString("pref_info_delivery_phone3", "");
            // next() writes this key with the orderer's email, so it comes back here as the
            // recipient's email, which no field on this form shows.
            deliveryInfo.email = prefs.getString("pref_info_delivery_email", "");
        }
        setText(R.id.editOrderName, orderMember.name);
        setText(R.id.editOrderPhone1, orderMember.phone1);
        setText(R.id.editOrderPhone2, orderMember.phone2);
        setText(R.id.editOrderPhone3, orderMember.phone3);
        setText(R.id.editOrderEmail, orderMember.email);
        setText(R.id.editName, deliveryInfo.name);
        setText(R.id.editPost, deliveryInfo.post1);
        setText(R.id.editAddress, deliveryInfo.address);
        setText(R.id.editAddressDetail, deliveryInfo.addressDetail);
        setText(R.id.editPhone1, deliveryInfo.phone1);
        setText(R.id.editPhone2, deliveryInfo.phone2);
        setText(R.id.editPhone3, deliveryInfo.phone3);
        setText(R.id.editMemo, deliveryInfo.memo);

        ((CheckBox) findViewById(R.id.chkSameAsOrderer)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only ticking copies anything: the orderer's current name and phone overwrite the
                // recipient's, and unticking leaves the copied text in place.
                if (isChecked) {
                    setText(R.id.editName, text(R.id.editOrderName));
                    setText(R.id.editPhone1, text(R.id.editOrderPhone1));
                    setText(R.id.editPhone2, text(R.id.editOrderPhone2));
                    setText(R.id.editPhone3, text(R.id.editOrderPhone3));
                }
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back sends nothing on and leaves the preferences untouched.
                finish();
            }
        });
        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
    }

    public final void setText(int id, String value) {
        ((EditText) findViewById(id)).setText(value);
    }

    public final String text(int id) {
        // Trimming makes a field holding only spaces count as empty in missingField.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    public final void next() {
        // Every field is read back from the screen before checking, so edits made after onCreate
        // reach the objects.
        orderMember.name = text(R.id.editOrderName);
        orderMember.phone1 = text(R.id.editOrderPhone1);
        orderMember.phone2 = text(R.id.editOrderPhone2);
        orderMember.phone3 = text(R.id.editOrderPhone3);
        orderMember.email = text(R.id.editOrderEmail);
        deliveryInfo.name = text(R.id.editName);
        deliveryInfo.post1 = text(R.id.editPost);
        deliveryInfo.post2 = ""; // one post-code field: the shop gets post1 + "-"
        deliveryInfo.address = text(R.id.editAddress);
        deliveryInfo.addressDetail = text(R.id.editAddressDetail);
        deliveryInfo.phone1 = text(R.id.editPhone1);
        deliveryInfo.phone2 = text(R.id.editPhone2);
        deliveryInfo.phone3 = text(R.id.editPhone3);
        deliveryInfo.memo = text(R.id.editMemo);
        int missing = missingField(orderMember, deliveryInfo);
        // On the first gap a toast names it, and nothing is saved or opened.
        if (missing != 0) {
            // The int overload takes a string resource id, which is what missingField returns.
            Toast.makeText(this, missing, Toast.LENGTH_SHORT).show();
            return;
        }
        // commit() writes synchronously, so the saved recipient is on disk before the next screen
        // starts.
        getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit()
                .putString("pref_info_delivery_name", deliveryInfo.name)
                .putString("pref_info_delivery_post1", deliveryInfo.post1)
                .putString("pref_info_delivery_address", deliveryInfo.address)
                .putString("pref_info_delivery_addressdetail", deliveryInfo.addressDetail)
                .putString("pref_info_delivery_phone1", deliveryInfo.phone1)
                .putString("pref_info_delivery_phone2", deliveryInfo.phone2)
                .putString("pref_info_delivery_phone3", deliveryInfo.phone3)
                .putString("pref_info_delivery_email", orderMember.email)
                .commit();
        // Set before startActivity so the payment screen finds the cart when it is created.
        CartPaymentActivity.savedCart = pendingCart;
        Intent intent = new Intent(this, CartPaymentActivity.class);
        intent.putExtra("OrderMemberInfo", orderMember);
        intent.putExtra("DeliveryInfo", deliveryInfo);
        startActivity(intent);
        // Finishing removes this form from the back stack, and the zero transition after it turns
        // off the switch animation.
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The message of the first required detail left empty, or 0 when all are there: the
     * orderer's name and phone, then the recipient's name, post code, address and phone.
     */
    public static int missingField(DeliveryInfo orderer, DeliveryInfo recipient) {
        // Fields must be non-null, which next() guarantees by reading them from the views. Only
        // the first gap is reported: a complete orderer with a recipient whose name and address
        // are both empty returns R.string.main_input_name. The emails and the memo are never
        // checked.
        if (orderer.name.isEmpty()) {
            return R.string.main_input_order_name;
        } else if (orderer.phone1.isEmpty() || orderer.phone2.isEmpty() || orderer.phone3.isEmpty()) {
            return R.string.main_input_order_phone;
        } else if (recipient.name.isEmpty()) {
            return R.string.main_input_name;
        } else if (recipient.post1.isEmpty() || recipient.address.isEmpty()) {
            return R.string.main_input_address;
        } else if (recipient.phone1.isEmpty() || recipient.phone2.isEmpty() || recipient.phone3.isEmpty()) {
            return R.string.main_input_phone;
        }
        // 0 is never a valid resource id, so it can mean that nothing is missing.
        return 0;
    }
}
