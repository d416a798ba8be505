/*
 * Builds a three-button review request in code. Writing a review and refusing for good both call
 * stopAsking, which writes false under the review key in the app's shared preferences. "Later"
 * only dismisses and leaves that setting as it was, so the request may appear again.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks for a store review after an order. Writing one, or declining for good, clears the
 * "fenralix_review_flag" setting so the request is not shown again.
 */
public class ReviewDialog extends Dialog {
    /**
     * Kept apart from the dialog's context: it launches the store page and provides the
     * preferences that stopAsking writes.
     */
    public final Activity activity;

    public ReviewDialog(Context context, Activity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        TextView message = new TextView(getContext());
        message.setText("주문해 주셔서 감사합니다.\n앱 리뷰를 남겨 주시면 더 좋은 서비스로 보답하겠습니다.");
        layout.addView(message);
        Button review = new Button(getContext());
        review.setText("리뷰 작성하기");
        review.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before the store is opened, so the request stops even if no app can open
                // the store link.
                stopAsking();
                try {
                    // The market: scheme is handled by an installed app store, and the package
                    // name makes the link point at this app's own page.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // With no app for the link, the failure is only logged and the dialog still
                    // closes.
                    e.printStackTrace();
                }
                dismiss();
            }
        });
        layout.addView(review);
        Button never = new Button(getContext());
        never.setText("다시 보지 않기");
        never.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAsking();
                dismiss();
            }
        });
        layout.addView(never);
        Button later = new Button(getContext());
        later.setText("다음에");
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the preference untouched.
                dismiss();
            }
        });
        layout.addView(later);
        setContentView(layout);
    }

    public void stopAsking() {
        // apply() writes asynchronously, so the dialog closes without waiting for the disk.
        activity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit().putBoolean("fenralix_review_flag", false).apply();
    }
}
