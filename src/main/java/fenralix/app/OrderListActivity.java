/*
 * Lists the member's orders. LoadTask fetches the JSON list for the stored member id off the UI
 * thread, behind a progress dialog, then hands the result to OrderListRefreshTask. The orders
 * array is the state shared by LoadTask, OrderAdapter and the row click listener. It stays null
 * until the load ends, and also when the load fails, which the adapter treats as no rows. Tapping
 * a row opens OrderDetailActivity with that row's order number.
 */
package fenralix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callbacks.PaymentGuideClickListener;
import app.storage.FileDownloader;
import app.upload.ProgressDialog;

/**
 * The logged-in member's orders, newest first as the shop lists them. The reply of LIST_URL is a
 * JSON array of orders {order_no, order_date, title, price, state, pay_guide_url}; an order with a
 * pay_guide_url (a bank transfer still to be paid) shows a button to that guide. A tap on an order
 * opens its detail.
 */
public class OrderListActivity extends Activity {
    public static final String LIST_URL = "https://app.pelredor.example//service/order/list.json.asp";

    /**
     * Replaced as a whole on the UI thread; null means not loaded or not readable.
     */
    public JSONArray orders;
    public ListView orderListView;
    public OrderAdapter orderAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_list);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        orderListView = (ListView) findViewById(R.id.listOrder);
        orderAdapter = new OrderAdapter();
        orderListView.setAdapter(orderAdapter);
        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(OrderListActivity.this, OrderDetailActivity.class);
                // Positions are indexes into orders, since the adapter has no other rows.
                intent.putExtra("order_no", orders.optJSONObject(position).optString("order_no"));
                startActivity(intent);
            }
        });
        // The load starts at once; until it ends, the list has no rows.
        new LoadTask().execute();
    }

    /** Reads the orders, then OrderListRefreshTask shows them or the no-rows text. */
    public class LoadTask extends AsyncTask<Void, Void, Void> {
        public final OrderListActivity activity = OrderListActivity.this;
        public ProgressDialog progressDialog;
        /**
         * Filled on the background thread and copied to orders only in onPostExecute, so the
         * adapter never sees it change while it draws.
         */
        private JSONArray loadedOrders;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            // Not cancellable, so the user cannot close the dialog while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String loginId = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getString("autologin_userid", "");
            // The member id is "" when none is stored and is URL-encoded. A null reply, or one
            // that is not a JSON array, leaves loadedOrders null.
            String reply = FileDownloader.fetchString(activity, Uri.parse(LIST_URL).buildUpon()
                    .appendQueryParameter("login_id", loginId).build().toString());
            try {
                loadedOrders = reply == null ? null : new JSONArray(reply);
            } catch (Exception e) {
                loadedOrders = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            orders = loadedOrders;
            // onPostExecute already runs on the UI thread, so runOnUiThread runs the task at once
            // rather than posting it.
            runOnUiThread(new OrderListRefreshTask(this));
        }
    }

    public class OrderAdapter extends BaseAdapter {
        public final OrderListActivity orderListActivity = OrderListActivity.this;

        @Override
        public int getCount() {
            // There are zero rows while orders is null, so getView and getItem are not asked for
            // before a load succeeds.
            return orders == null ? 0 : orders.length();
        }

        @Override
        public Object getItem(int position) {
            return orders.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field below is set for each order and none is
            // left from an earlier one.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(orderListActivity).inflate(R.layout.order_list_item, parent, false);
            JSONObject order = orders.optJSONObject(position);
            ((TextView) row.findViewById(R.id.txtOrderNo)).setText(order.optString("order_no"));
            ((TextView) row.findViewById(R.id.txtOrderDate)).setText(order.optString("order_date"));
            ((TextView) row.findViewById(R.id.txtOrderTitle)).setText(order.optString("title"));
            ((TextView) row.findViewById(R.id.txtOrderPrice)).setText(order.optString("price"));
            ((TextView) row.findViewById(R.id.txtOrderState)).setText(order.optString("state"));
            View guide = row.findViewById(R.id.btnPayGuide);
            // A missing pay_guide_url reads as "", which hides the button.
            String guideUrl = order.optString("pay_guide_url", "");
            guide.setVisibility(guideUrl.isEmpty() ? View.GONE : View.VISIBLE);
            // The listener is cleared for orders without a guide, so a recycled row cannot open
            // the previous order's guide.
            guide.setOnClickListener(guideUrl.isEmpty() ? null : new PaymentGuideClickListener(this, guideUrl));
            return row;
        }
    }
}
