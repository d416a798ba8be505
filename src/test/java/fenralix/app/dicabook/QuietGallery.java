package fenralix.app.dicabook;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * AbsSpinner as Android runs it: setSelection tells the listener only once the selection has
 * changed, at layout (Robolectric's own shadow tells it at once, every time, so the book screens'
 * page gallery, whose listener selects the page again, would recurse without end).
 */
@Implements(AbsSpinner.class)
public class QuietGallery extends ShadowAbsSpinner {
    @RealObject
    private AbsSpinner real;

    @Implementation
    @Override
    protected void setSelection(int position) {
        reflector(SpinnerReflector.class, real).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
