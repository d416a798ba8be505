package dragdrop;

import android.content.Context;
import android.view.View;

/** The view that stands for the dragged item; drop targets get it with each callback. */
public class DragInfo extends View {

    public DragInfo(Context context) {
        super(context);
    }
}
