/*
 * Pager adapter that builds one PhotoPageFragment per page index from a shared album layout, pager
 * and drag flag. The page count is set at construction and read from the public pageCount field.
 * When the pager asks for item positions, useRefresh chooses between redrawing each fragment and
 * clearing its cell selection. Every object the pager passes in is cast to PhotoPageFragment.
 */
package ixritra.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.book.model.AlbumLayout;

public class IxriTraPagerAdapter extends FragmentPagerAdapter {

    public Context context = null;
    public int pageCount = 0;
    public AlbumLayout pageSource = null;
    public ViewPager pager = null;
    public boolean useRefresh = true;
    public boolean dragEnabled = false;

    public IxriTraPagerAdapter(FragmentManager fm, int pageCount, Context context,
                                 AlbumLayout pageSource, ViewPager pager, boolean dragEnabled) {
        super(fm);
        this.pageCount = pageCount;
        this.pageSource = pageSource;
        this.context = context;
        this.pager = pager;
        this.dragEnabled = dragEnabled;
    }

    @Override
    public int getItemPosition(Object object) {
        if (object != null) {
            if (useRefresh) {
                ((PhotoPageFragment) object).refreshView();
            } else {
                PhotoPageFragment a_current = ((PhotoPageFragment) object);
                // Clearing sets the selected cell's mask index and the selection state to 0. It
                // hides the second child of the cell's parent FrameLayout and all three panels,
                // then drops the cell reference. A fragment with no selection is left untouched.
                if (a_current.selectedCell != null) {
                    a_current.selectedCell.maskIndex = 0;
                    a_current.selectionState = 0;
                    ((FrameLayout) a_current.selectedCell.getParent()).getChildAt(1).setVisibility(View.GONE);

                    a_current.maskPanel.setVisibility(View.GONE);
                    a_current.cropPanel.setVisibility(View.GONE);
                    a_current.controlPanel.setVisibility(View.GONE);

                    a_current.selectedCell = null;
                }
            }
        }

        // 항상 다시 생성되도록 한다.
        return -1;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int i) {
        // Each call constructs a fresh fragment for index i with the same context, layout source,
        // pager and drag flag.
        return new PhotoPageFragment(context, i, pageSource, pager, dragEnabled);
    }
}
