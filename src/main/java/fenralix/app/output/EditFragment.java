package fenralix.app.output;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import product.ActionItem;

/** One page of the output editor: the output being edited and the model of the shown page. */
public class EditFragment extends Fragment {
    /**
     * View ids of each photo slot, by slot index (OutputDragLayer looks them up): the slot frame
     * holding the OutputImageCell, a width spacer (photoIds, the slot's left) and a height spacer
     * (iconIds, its top).
     */
    public static final int MAX_SLOTS = 40;
    public static final int[] frameIds = new int[MAX_SLOTS];
    public static final int[] photoIds = new int[MAX_SLOTS];
    public static final int[] iconIds = new int[MAX_SLOTS];

    static {
        for (int i = 0; i < MAX_SLOTS; i++) {
            frameIds[i] = View.generateViewId();
            photoIds[i] = View.generateViewId();
            iconIds[i] = View.generateViewId();
        }
    }

    public Context context;
    public ActionItem actionItem;
    public BookPageModel pageModel;
}
