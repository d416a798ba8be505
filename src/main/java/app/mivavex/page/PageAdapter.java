/*
 * Supplies the ViewPager with a new MivaVexPageFragment for each position, up to the count fixed
 * at construction, each given the same context, editor model, pager and looping flag. destroyItem
 * also removes fragments more than one step from the current page from their fragment manager.
 * getItemPosition makes every page count as changed, refreshing it when enabled or clearing its
 * selection when not. viewRefs gathers weak references to the root views of the fragments it
 * creates.
 */
package app.mivavex.page;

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

import fenralix.app.drag.MivaVexImageCell;
import fenralix.app.mivavex.MivaVexModel;
import fenralix.app.mivavex.MivaVexPageFragment;

public class PageAdapter extends FragmentPagerAdapter {
    public Context context;
    public int count;
    /**
     * Chooses what getItemPosition does with each page: refresh it when true, drop its cell
     * selection when false.
     */
    public boolean enabled = true;
    public boolean looping = false;

    public MivaVexModel editor;
    public ViewPager viewPager;

    public List<WeakReference<View>> viewRefs = new ArrayList<>();

    // Removes pages that are more than one position away from the current one
    public void destroyItem(ViewGroup container, int position, Object object) {
        // With the pager on page 5, position 7 gives 2 and is removed; positions 4 and 6 give -1
        // and 1 and are left in the manager.
        int relativePosition = position - this.viewPager.getCurrentItem();
        if (relativePosition > 1 || relativePosition < -1) {
            Fragment fragment = (Fragment) object;
            FragmentManager manager = fragment.getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }

        // Runs for every position, whether or not the fragment was removed above.
        super.destroyItem(container, position, object);
    }

    /**
     * Always returns -1. When enabled the page is refreshed. Otherwise any selected cell is
     * deselected: edit state reset, its overlay and the text, image and detail menus hidden.
     */
    public int getItemPosition(Object object) {
        if (object != null) {
            if (this.enabled) {
                ((MivaVexPageFragment) object).refreshPage();
            } else {
                MivaVexPageFragment fragment = (MivaVexPageFragment) object;
                MivaVexImageCell view = fragment.selectedCell;
                if (view != null) {
                    view.selectionMode = 0;
                    fragment.editState = 0;
                    ((FrameLayout) view.getParent()).getChildAt(1).setVisibility(View.GONE);
                    fragment.textMenu.setVisibility(View.GONE);
                    fragment.imageMenu.setVisibility(View.GONE);
                    fragment.detailMenu.setVisibility(View.GONE);
                    fragment.selectedCell = null;
                }
            }
        }
        // -1 is PagerAdapter.POSITION_NONE, so on notifyDataSetChanged the ViewPager drops and
        // re-creates each page, passing through destroyItem above.
        return -1;
    }

    public PageAdapter(FragmentManager fm, int photoCount, Context context, MivaVexModel editor, ViewPager viewPager, boolean looping) {
        super(fm);
        this.count = photoCount;
        this.editor = editor;
        this.context = context;
        this.viewPager = viewPager;
        this.looping = looping;
    }

    public int getCount() {
        return this.count;
    }

    public Fragment getItem(int position) {
        MivaVexPageFragment fragment = new MivaVexPageFragment(this.context, position, this.editor, this.viewPager, this.looping);
        // Entries are only ever added, one per getItem call; holding them weakly lets the views be
        // collected.
        this.viewRefs.add(new WeakReference<>(fragment.rootView));
        return fragment;
    }
}
