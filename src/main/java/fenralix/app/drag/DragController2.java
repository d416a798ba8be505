package fenralix.app.drag;

import android.content.Context;
import android.view.View;

/**
 * The drag state of the ixritra editor's photo cells (NewIxriTraImageCell): the view a long
 * press picked up and where it sits on screen.
 */
public class DragController2 {

    public View dragView;
    public int[] coordinatesTemp = new int[2];
    public int viewScreenX;
    public int viewScreenY;

    public DragController2(Context context) {
    }
}
