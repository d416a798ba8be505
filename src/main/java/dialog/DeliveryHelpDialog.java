/*
 * Builds a text view from buildMessage and a close button that only dismisses. onCreate runs on
 * the first show, so the fields must be set before that show; later changes are not shown.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Explains the delivery methods of the payment screen: the order amounts above which parcel and
 * lightning delivery are free, and the lightning delivery notice. The caller sets the fields
 * before show().
 */
public class DeliveryHelpDialog extends Dialog {
    public int epostLimitPrice = 0;
    public int lightningLimitPrice = 0;
    public String lightningNotice = "";

    public DeliveryHelpDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which comes last here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        TextView message = new TextView(getContext());
        message.setText(buildMessage(epostLimitPrice, lightningLimitPrice, lightningNotice));
        layout.addView(message);
        Button close = new Button(getContext());
        close.setText("닫기");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(close);
        setContentView(layout);
    }

    /**
     * For example, buildMessage(30000, 50000, "") gives "배송 안내", a blank line, "택배: 30,000원 이상 주문시
     * 무료배송" and "번개배송: 50,000원 이상 주문시 무료배송". The %,d format groups digits with the default
     * locale's separator, and a limit left at 0 prints as "0원".
     */
    public static String buildMessage(int epostLimitPrice, int lightningLimitPrice, String lightningNotice) {
        StringBuilder text = new StringBuilder("배송 안내\n\n");
        text.append(String.format("택배: %,d원 이상 주문시 무료배송", epostLimitPrice));
        text.append(String.format("\n번개배송: %,d원 이상 주문시 무료배송", lightningLimitPrice));
        // A null or empty notice adds nothing, so no trailing blank lines.
        if (lightningNotice != null && !lightningNotice.isEmpty()) {
            text.append("\n\n").append(lightningNotice);
        }
        return text.toString();
    }
}
