package fenralix.app;

import android.os.AsyncTask;

/**
 * The check MainHomeActivity's menu runs before opening the big print productCode
 * ("big_print_a1_make"…): whether the server has a newer version of their files.
 * BigPrintDismissListener opens the product once the download is done.
 */
public abstract class BigPrintTask extends AsyncTask<Void, Void, Void> {
    public final MainHomeActivity.JsBridge frameTasks;
    public final String productCode;

    public BigPrintTask(MainHomeActivity.JsBridge frameTasks, String productCode) {
        this.frameTasks = frameTasks;
        this.productCode = productCode;
    }
}
