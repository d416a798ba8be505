/*
 * Finishes an order-list load on the UI. It closes the progress dialog, then either refreshes the
 * adapter or, when orders is null or empty, hides the list and shows the no-rows text.
 */
package fenralix.app;

import android.view.View;

public class OrderListRefreshTask implements Runnable {
    public final OrderListActivity.LoadTask owner;

    public OrderListRefreshTask(OrderListActivity.LoadTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.progressDialog.dismiss();
        if (owner.activity.orders != null && owner.activity.orders.length() > 0) {
            owner.activity.findViewById(R.id.txtNoRow).setVisibility(View.GONE);
            owner.activity.orderAdapter.notifyDataSetChanged();
        } else {
            owner.activity.orderListView.setVisibility(View.GONE);
            owner.activity.findViewById(R.id.txtNoRow).setVisibility
                    (View.VISIBLE);
        }
    }
}
