/*
 * Builds its view in code: a title, a radio group with two buttons preselected from the keepValue
 * given to the constructor, and OK and cancel buttons. OK writes the checked button back into
 * keepValue and sets confirmed before dismissing. Cancel, back or an outside touch only dismiss,
 * leaving confirmed false and keepValue as passed in, so a caller reading both on dismissal can
 * tell a choice from a cancel.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Chooses what happens to the cart after payment (the "cart_keep" setting): 0 empties the ordered
 * items from the cart, 1 keeps them. confirmed and keepValue tell the caller the choice.
 */
public class CartKeepDialog extends Dialog {
    public boolean confirmed = false;
    public int keepValue;

    public CartKeepDialog(Context context, int keepValue) {
        super(context);
        this.keepValue = keepValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        TextView title = new TextView(getContext());
        title.setText("장바구니 설정");
        layout.addView(title);
        final RadioGroup group = new RadioGroup(getContext());
        final RadioButton clear = new RadioButton(getContext());
        // The group checks and reports buttons by id, so each button needs its own generated id.
        clear.setId(View.generateViewId());
        clear.setText("결제 후 주문한 상품을 장바구니에서 삭제");
        final RadioButton keep = new RadioButton(getContext());
        keep.setId(View.generateViewId());
        keep.setText("결제 후에도 장바구니에 보관");
        group.addView(clear);
        group.addView(keep);
        // Any value but 1 preselects clearing, so 0 or an unknown stored value both show the clear
        // option.
        group.check(keepValue == 1 ? keep.getId() : clear.getId());
        layout.addView(group);
        Button ok = new Button(getContext());
        ok.setText("확인");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group always has one button checked, so this maps keep to 1 and clear to 0.
                keepValue = group.getCheckedRadioButtonId() == keep.getId() ? 1 : 0;
                confirmed = true;
                dismiss();
            }
        });
        layout.addView(ok);
        Button cancel = new Button(getContext());
        cancel.setText("취소");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }
}
