/*
 * Runnable that tells the design list's adapter its data changed, so the grid redraws from the
 * current data when run.
 */
package fenralix.app.kidsgom;

public class DesignRefresher implements Runnable {
	public final KidsBookDesignSelectActivity.DesignScreenState host;
	public DesignRefresher(KidsBookDesignSelectActivity.DesignScreenState inHost) {
	    this.host = inHost;

	}

	@Override
	public void run() {
		host.activity.designAdapter.notifyDataSetChanged();
	}

}
