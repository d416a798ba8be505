package app.storage;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * Paging of a multi-page view (a guide dialog's pages, a ViewFlipper of previews): the screen that
 * shows the pages is told which page is now shown. As a touch listener of a ViewFlipper it flips
 * to the next page on a swipe to the left and to the previous one on a swipe to the right.
 */
public class PageSwitcher implements View.OnTouchListener {

    /** Told each time another page is shown (0 is the first). */
    public interface PageChangeListener {
        void showPage(int pageIndex);
    }

    public PageChangeListener listener;
    public ViewFlipper flipper;
    public GestureDetector detector;

    public PageSwitcher(PageChangeListener listener, ViewFlipper flipper) {
        this.listener = listener;
        this.flipper = flipper;
        this.detector = new GestureDetector(flipper.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY())) return false;
                if (e2.getX() < e1.getX()) PageSwitcher.this.flipper.showNext();
                else PageSwitcher.this.flipper.showPrevious();
                PageSwitcher.this.listener.showPage(PageSwitcher.this.flipper.getDisplayedChild());
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
