package fenralix.app.dicabook;

import android.view.View;

/**
 * View ids of the DicaBook editor page's photo cells, as DicaBookDragLayer reads them: for cell i,
 * its FrameLayout (cellFrameIds[i], the DicaBookImageCell as child 0) and the spacers before it
 * on the left (leftSpacerIds[i], width = the cell's left) and above it (topSpacerIds[i], height =
 * the cell's top).
 */
public class DicaBookIds {
    public static final int MAX_CELLS = 32;
    public static final int[] cellFrameIds = newIds();
    public static final int[] leftSpacerIds = newIds();
    public static final int[] topSpacerIds = newIds();

    static int[] newIds() {
        int[] ids = new int[MAX_CELLS];
        for (int i = 0; i < MAX_CELLS; i++) ids[i] = View.generateViewId();
        return ids;
    }
}
