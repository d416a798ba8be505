package app.upload;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import fenralix.app.R;

/**
 * The main screen's menu as a popup: login, Naver login and sign-up (a member's account and logout
 * instead), notice, orders, invite, question, SNS, event, cart, review and coupon rows (the ids of
 * the side menu, which stays closed). A row closes the popup and is handed to listener, which
 * handles it as a click on the side menu's row.
 */
public class MenuPopupDialog extends Dialog implements View.OnClickListener {

    public interface Listener {
        void onClick(View view);
    }

    public static final int[] ROW_IDS = {R.id.layoutMenuCommonLogin, R.id.layoutMenuNaverLogin, R.id.layoutMenuSignup,
            R.id.layoutMenuAccountManage, R.id.layoutMenuLogout, R.id.p1_Notice, R.id.p2_Delivery, R.id.p3_Invite, R.id.p4_Question,
            R.id.p5_SNS, R.id.p8_Event, R.id.p10_Cart, R.id.p12_ReviewWrite, R.id.p13_Coupon};

    public Listener listener;

    public MenuPopupDialog(Context context) {
        super(context);
        if (context instanceof Activity) setOwnerActivity((Activity) context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_menu_popup);
        for (int id : ROW_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.btnClose).setOnClickListener(this);
        // the sign-in rows as the main screen shows them in its side menu (set on its resume)
        for (int id : new int[]{R.id.layoutMenuLoginBefore, R.id.layoutMenuLoginAfter}) {
            View side = getOwnerActivity() == null ? null : getOwnerActivity().findViewById(id);
            if (side != null) findViewById(id).setVisibility(side.getVisibility());
        }
    }

    @Override
    public void onClick(View view) {
        dismiss();
        if (view.getId() != R.id.btnClose && listener != null) {
            listener.onClick(view);
        }
    }
}
