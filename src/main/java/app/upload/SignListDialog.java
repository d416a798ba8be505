package app.upload;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fenralix.app.KakaoLoginActivity;
import fenralix.app.LoginActivity;
import fenralix.app.R;
import fenralix.app.apple.AppleLoginActivity;

/**
 * The ways to sign in before writing a review: member, Kakao or Apple sign-in. A choice closes the
 * list and owner opens that sign-in screen (with "openpage" "review") for its login result (2).
 */
public class SignListDialog extends Dialog {

    public static final Class<?>[] SCREENS = {LoginActivity.class, KakaoLoginActivity.class, AppleLoginActivity.class};

    public final Activity owner;

    public SignListDialog(Context context, Activity owner) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_sign_list);
        ListView list = (ListView) findViewById(R.id.listSign);
        Context context = getContext();
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[]{
                context.getString(R.string.main2_sign_member), context.getString(R.string.main2_sign_kakao),
                context.getString(R.string.main2_sign_apple)}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(position);
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void choose(int position) {
        dismiss();
        Intent intent = new Intent(owner, SCREENS[position]);
        intent.putExtra("openpage", "review");
        if (SCREENS[position] != LoginActivity.class) {
            // Kakao and Apple hand their account back only as a result: the login page starts them for
            // that result (RC_KAKAO, RC_APPLE) and signs the member in, then answers the owner's login
            // request.
            intent.setClass(owner, LoginActivity.class)
                    .putExtra(SCREENS[position] == KakaoLoginActivity.class ? "kakaologin" : "applelogin", true);
        }
        owner.startActivityForResult(intent, 2);
    }
}
