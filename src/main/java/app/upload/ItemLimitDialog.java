package app.upload;

import android.content.Context;

/**
 * The cart's notice when more than 80 items are selected for one order: an order takes at most 80,
 * the person is asked to select fewer. confirmed as in ConfirmDialog.
 */
public class ItemLimitDialog extends ConfirmDialog {
    public ItemLimitDialog(Context context) {
        super(context, "한 번에 주문할 수 있는 상품은 최대 80개입니다.\n선택하신 상품 수를 줄여 주십시오.");
    }
}
