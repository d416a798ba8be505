/*
 * Builds a title-less notice in code: a vertical column of a fixed multi-line message and one
 * close button that only dismisses it. Nothing is stored or returned.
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
 * The cart's "read more" notice about ordering to several delivery addresses.
 */
public class ReadMoreDialog extends Dialog {
    public ReadMoreDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is in raw pixels, so the margin looks smaller on denser screens.
        layout.setPadding(40, 40, 40, 40);
        TextView message = new TextView(getContext());
        message.setText("여러 배송지 주문 안내\n\n"
                + "여러 배송지를 선택하면 주문하신 상품을 1곳 ~ 100곳의 배송지로 나누어 보낼 수 있습니다.\n"
                + "배송지 갯수는 주문하시는 상품 총 수량보다 적어야 하며, 배송지 주소는 결제 화면에서 입력합니다.");
        layout.addView(message);
        Button close = new Button(getContext());
        close.setText("닫기");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing leaves no state behind, so a new instance shows the same notice again.
                dismiss();
            }
        });
        layout.addView(close);
        setContentView(layout);
    }
}
