package fenralix.app.newphotobook;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.ixritra.ui.IxriTraProject;
import fenralix.app.drag.NewIxriTraImageCell;

/**
 * One page of IxriTraEditActivity's pager: the page drawn as an image. selectedCell is the photo
 * cell being edited (set by the cells themselves), toolbar the cell tool bar shown for it.
 */
public class PageFragment extends Fragment {

    /** Which cell of the page is selected; -1 for none. */
    public static class EditState {
        public int selectedIndex = -1;
    }

    public Context context;
    public int position;
    public IxriTraProject project;

    public View pageView;
    public ImageView pageImage;
    public View toolbar;
    public NewIxriTraImageCell selectedCell;
    public EditState editState = new EditState();

    public PageFragment() {
    }

    public PageFragment(Context context, int position, IxriTraProject project, ViewPager viewPager) {
        this.context = context;
        this.position = position;
        this.project = project;
        FrameLayout root = new FrameLayout(context);
        pageImage = new ImageView(context);
        pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(pageImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        toolbar = new View(context);
        toolbar.setVisibility(View.GONE);
        root.addView(toolbar);
        pageView = root;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (pageView == null) return new View(inflater.getContext());
        if (pageView.getParent() != null) ((ViewGroup) pageView.getParent()).removeView(pageView);
        if (position < IxriTraEditActivity.pages.size()) {
            pageImage.setImageBitmap(PageRenderer.renderPage(context, project, IxriTraEditActivity.pages.get(position), IxriTraEditActivity.pages.get(0), 2f));
        }
        return pageView;
    }

    /** Drops the page image and the selection so the page is drawn afresh next time. */
    public void release() {
        if (pageImage != null) pageImage.setImageDrawable(null);
        selectedCell = null;
        editState.selectedIndex = -1;
    }
}
