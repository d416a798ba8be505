/*
 * Keeps a single final reference to a MainHomeActivity and has no behaviour of its own.
 */
package app.callbacks;

import fenralix.app.MainHomeActivity;

public final class MainHomeHolder {
    public final MainHomeActivity mainActivity;

    public MainHomeHolder(final MainHomeActivity activity) {
        mainActivity = activity;
    }
}
