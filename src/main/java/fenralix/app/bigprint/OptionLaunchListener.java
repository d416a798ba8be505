/*
 * Opens the option screen for a tapped design, passing the design, the currently selected category
 * and the product option as intent extras. It then closes the selection screen.
 */
package fenralix.app.bigprint;

import android.content.Intent;
import android.view.View;

public class OptionLaunchListener implements View.OnClickListener {
    public final BigPrintDesignSelectActivity.DesignSelectHost designSelectHost;

    public OptionLaunchListener(BigPrintDesignSelectActivity.DesignSelectHost host) {
        this.designSelectHost = host;
    }

    @Override
    public void onClick(View view) {
        // Each design view's tag is its Integer index into designList; for example, tag 2 sends
        // designList.get(2).
        int tag = (Integer) view.getTag();
        Intent intent = new Intent(designSelectHost.activity, BigPrintOptionActivity.class);
        intent.putExtra("designInfo", designSelectHost.activity.designList.get(tag));
        intent.putExtra("categoryInfo", designSelectHost.activity.categoryList.get(designSelectHost.activity.selectedCategoryIndex));
        intent.putExtra("productOption", designSelectHost.activity.productOption);
        designSelectHost.activity.startActivity(intent);
        designSelectHost.activity.finish();
    }
}
