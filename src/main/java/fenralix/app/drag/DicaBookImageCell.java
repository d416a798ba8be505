package fenralix.app.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** A photo cell of the photobook editor page; imageState is not 0 while the cell is selected. */
public class DicaBookImageCell extends ImageView {

    public int imageState;

    public DicaBookImageCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
