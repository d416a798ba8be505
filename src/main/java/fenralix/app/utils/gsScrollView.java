/*
 * A ScrollView subclass with no behaviour of its own; each constructor just passes its arguments
 * to ScrollView.
 */
package fenralix.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The cart screen's vertical scroll view.
 */
public class gsScrollView extends ScrollView {

    public gsScrollView(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument constructor, which lets XML layouts declare this
     * view.
     */
    public gsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
