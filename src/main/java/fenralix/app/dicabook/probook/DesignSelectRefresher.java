/*
 * Runnable that redraws the design list: it tells the adapter its data changed, then asks the
 * activity to refresh its designs.
 */
package fenralix.app.dicabook.probook;

public class DesignSelectRefresher implements Runnable {
  public final DicaBookDesignSelectActivity.DesignLoader callback;
  public DesignSelectRefresher(DicaBookDesignSelectActivity.DesignLoader callback) {
    this.callback = callback;
  }

  public void run() {
    this.callback.activity.adapter.notifyDataSetChanged();
    this.callback.activity.refreshDesigns();
  }
}
