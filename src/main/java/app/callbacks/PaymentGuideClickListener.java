/*
 * Click handler that, from the order list activity owned by the adapter, opens WebViewActivity on
 * the URL fixed at construction, with a payment-guide title.
 */
package app.callbacks;

import android.content.Intent;
import android.view.View;

import java.util.Objects;

import fenralix.app.OrderListActivity;
import fenralix.app.WebViewActivity;

public final class PaymentGuideClickListener implements View.OnClickListener {
    public final OrderListActivity.OrderAdapter owner;
    public final String url;

    public PaymentGuideClickListener(final OrderListActivity.OrderAdapter owner, final String url) {
        this.owner = owner;
        // The URL is captured once per listener, so separate instances can carry different links.
        this.url = url;
    }

    @Override
    public final void onClick(View v) {
        Objects.requireNonNull(owner);
        Intent intent = new Intent(owner.orderListActivity, WebViewActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("TITLE", "입금 안내");
        owner.orderListActivity.startActivity(intent);
    }
}
