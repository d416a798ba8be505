package fenralix.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.book.model.CartItem2;

/**
 * Tapping a cart row's count asks for the quantity. The count view carries the row's price view
 * under KEY_PARAM_1 and itself under KEY_PARAM_2; like the +/- buttons, the quantity stays within
 * 1 to 9999, the row and the totals are updated and the count is saved.
 */
public class QuantityClickListener implements View.OnClickListener {
    public final CartActivity cartActivity;
    public final CartItem2 item;

    public QuantityClickListener(CartActivity cartActivity, CartItem2 item) {
        this.cartActivity = cartActivity;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        final TextView priceView = (TextView) view.getTag(R.string.KEY_PARAM_1);
        final TextView countView = (TextView) view.getTag(R.string.KEY_PARAM_2);
        final EditText input = new EditText(cartActivity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(item.quantity));
        new AlertDialog.Builder(cartActivity)
                .setTitle("수량 입력")
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        if (text.isEmpty()) {
                            return;
                        }
                        long typed;
                        try {
                            typed = Long.parseLong(text);
                        } catch (NumberFormatException e) {
                            typed = Long.MAX_VALUE;
                        }
                        item.quantity = clampQuantity(typed);
                        priceView.setText(String.format("%,d원", item.price * item.quantity));
                        countView.setText(String.valueOf(item.quantity));
                        cartActivity.refreshOrderSummary();
                        CartActivity.updateCartCount(cartActivity, item);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** A typed quantity is held between 1 and 9999, as the +/- buttons hold it. */
    public static int clampQuantity(long quantity) {
        if (quantity < 1) {
            return 1;
        }
        return (int) Math.min(quantity, 9999);
    }
}
