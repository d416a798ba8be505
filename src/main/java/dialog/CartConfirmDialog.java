package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.book.model.CartItem;
import app.book.model.CouponEvent;

/**
 * Tells the user which discount events the order summary just applied: the print events whose
 * count was used and, when one matched, the free delivery event. Closing it lets the order go on.
 */
public class CartConfirmDialog extends Dialog {
    public final ArrayList<CartItem> events;
    public final CouponEvent deliveryEvent;

    public CartConfirmDialog(Context context, ArrayList<CartItem> events, CouponEvent deliveryEvent) {
        super(context);
        this.events = events;
        this.deliveryEvent = deliveryEvent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        TextView message = new TextView(getContext());
        message.setText(buildMessage(events, deliveryEvent));
        layout.addView(message);
        Button ok = new Button(getContext());
        ok.setText("확인");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }

    /** One line per event with the prints it covers, e.g. "4x6 할인 이벤트 3장 적용". */
    public static String buildMessage(ArrayList<CartItem> events, CouponEvent deliveryEvent) {
        StringBuilder text = new StringBuilder("할인 이벤트가 적용되었습니다.");
        for (CartItem event : events) {
            text.append("\n").append(event.size).append(" 할인 이벤트 ")
                    .append(event.limitCount - event.remainCount).append("장 적용");
        }
        if (deliveryEvent != null) {
            text.append("\n무료배송 이벤트 적용");
        }
        return text.toString();
    }
}
