package model;

import android.content.Context;

import java.util.ArrayList;

/**
 * A change of the cart to report to the shop's server, with the items it concerns.
 */
public class OrderRequest {
    public final Context context;
    public final ArrayList<OrderItem> items = new ArrayList<>();

    public OrderRequest(Context context) {
        this.context = context;
    }

    public void addItems(ArrayList<OrderItem> list) {
        items.addAll(list);
    }
}
