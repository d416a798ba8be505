package fenralix.app.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A photo cell of the output (poster, postcard, slogan) editor page. selectable says whether a
 * tap opens the photo picker; hitValue is not 0 while the cell is selected, and then the pager
 * does not take its swipes.
 */
public class OutputImageCell extends ImageView {

    public boolean selectable = true;
    public int hitValue;

    public OutputImageCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
