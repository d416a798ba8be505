package dd;

import android.view.View;

/**
 * Taps on the pinned date header that decoration.DividerDecoration draws over a photo grid.
 * id is the id of the tapped view, position the adapter position of the header.
 */
public interface ItemActionListener {

    void onHeaderClick(View view, int id, int position);

    void onHeaderLongClick(View view, int id, int position);
}
