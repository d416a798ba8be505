/*
 * Reloads the designs of the design selection screen, points its adapter at the new list and tells
 * the adapter to redraw all rows.
 */
package fenralix.app.magnet;

public class RefreshAdapterRunnable implements Runnable {
    public final MagnetDesignSelectActivity.SelectRefresher owner;

    public RefreshAdapterRunnable(final MagnetDesignSelectActivity.SelectRefresher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MagnetDesignSelectActivity.loadDesigns(this.owner.activity);
        this.owner.activity.adapter.items = this.owner.activity.designs;
        this.owner.activity.adapter.notifyDataSetChanged();
    }
}
