/*
 * Supplies page fragments for the book's ViewPager, creating a new PageFragment for each requested
 * position and keeping its view only by weak reference. Because getItemPosition returns -1, every
 * fragment is rebuilt on notifyDataSetChanged. Before that, an editable adapter releases the
 * fragment, while a read-only one only clears its selected cell and toolbar. destroyItem also
 * removes fragments lying more than one page from the current item.
 */
package app.ixritra.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import fenralix.app.drag.NewIxriTraImageCell;
import fenralix.app.newphotobook.PageFragment;

public class IxriTraPagerAdapter extends FragmentPagerAdapter {

    /**
     * getCount returns this value unchanged, so the pager shows exactly this many pages.
     */
    public int pageCount;
	public List<WeakReference<View>> pageViews;
    public boolean editable = true;
    public Context context;
    public IxriTraProject project;
    public ViewPager viewPager;

    public IxriTraPagerAdapter(FragmentManager fm, int pages, Context context, IxriTraProject project, ViewPager viewPager) {
        super(fm);
        pageViews = new ArrayList<>();
        pageCount = pages;
        this.context = context;
        this.project = project;
        this.viewPager = viewPager;
    }

    @Override
    public Fragment getItem(int position) {
        PageFragment page = new PageFragment(context,position, project, this.viewPager);
		// Entries are added on each getItem call and never removed here; the weak references let
		// the views be collected anyway.
		pageViews.add(new WeakReference<>(page.pageView));
        return page;
    }

    @Override
    public int getCount() {
        return pageCount;
    }
    
    @Override
    public int getItemPosition(Object object){
		if (object != null) {
			if (editable) ((PageFragment) object).release();
			else {
				NewIxriTraImageCell cell = ((PageFragment) object).selectedCell;
				if (cell != null) {
					cell.selectionState = 0;
					((PageFragment) object).editState.selectedIndex = 0;
					FrameLayout parent = (FrameLayout) cell.getParent();
					parent.getChildAt(1).setVisibility(View.GONE);
					((PageFragment) object).toolbar.setVisibility(View.GONE);
					((PageFragment) object).selectedCell = null;
				}
			}
		}
    	// -1 is PagerAdapter.POSITION_NONE, so every fragment is treated as gone and recreated.
    	return -1;
	}

    @Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		int curPage = viewPager.getCurrentItem();
		// With the current item at 5, positions 3 and 7 are removed from their FragmentManager,
		// while 4 and 6 are only detached by the superclass.
		if (position - curPage > 1 || position - curPage < -1) { // 현재 보이는 페이지로부터 2장 이상 떨어진 프래그먼트 삭제
			Fragment item = (Fragment) object;

			FragmentManager manager = item.getFragmentManager();
			if (manager != null) {
				FragmentTransaction trans = manager.beginTransaction();
				trans.remove(item);
				trans.commitAllowingStateLoss();
			}
		}
		super.destroyItem(container, position, object);
    }
}
