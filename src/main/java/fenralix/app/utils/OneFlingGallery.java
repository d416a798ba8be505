package fenralix.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery that moves exactly one item per fling, whatever the fling's speed.
 */
public class OneFlingGallery extends Gallery {

    public OneFlingGallery(Context context) {
        super(context);
    }

    public OneFlingGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling to the right shows the previous item, a fling to the left the next one.
        if (e1 != null && e2 != null && e2.getX() > e1.getX())
            onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        else
            onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        return true;
    }
}
