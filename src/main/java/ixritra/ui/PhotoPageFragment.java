package ixritra.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.book.model.AlbumLayout;
import fenralix.app.drag.IxriTraImageCell;
import fenralix.app.ixritra.IxriTraCurlActivity;

/**
 * One page of an ixritra theme book in IxriTraCurlActivity's pager: the page drawn as one image,
 * with the (hidden) panels of the selected photo slot.
 */
public class PhotoPageFragment extends Fragment {

    public int pageIndex;
    public AlbumLayout pageSource;

    /** The selected photo slot, or null; selectionState 2 after it was scaled. */
    public IxriTraImageCell selectedCell;
    public int selectionState = 0;
    public View maskPanel;
    public View cropPanel;
    public View controlPanel;
    public ImageView pageImage;

    public PhotoPageFragment() {
    }

    public PhotoPageFragment(Context context, int pageIndex, AlbumLayout pageSource, ViewPager pager, boolean dragEnabled) {
        this.pageIndex = pageIndex;
        this.pageSource = pageSource;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        pageImage = new ImageView(inflater.getContext());
        pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(pageImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        maskPanel = new View(inflater.getContext());
        cropPanel = new View(inflater.getContext());
        controlPanel = new View(inflater.getContext());
        for (View panel : new View[]{maskPanel, cropPanel, controlPanel}) {
            panel.setVisibility(View.GONE);
            root.addView(panel);
        }
        refreshView();
        return root;
    }

    /** Draws the page again. */
    public void refreshView() {
        if (pageImage == null || pageSource == null || pageIndex >= IxriTraCurlActivity.pageViews.size()) return;
        pageImage.setImageBitmap(IxriTraCurlActivity.renderPage(pageImage.getContext(), pageSource,
                IxriTraCurlActivity.pageViews.get(pageIndex), 3f));
    }

    /** Scales the photo of cell by scale around the slot's centre. */
    public void applyScale(IxriTraImageCell cell, float scale) {
        cell.currentMatrix.set(cell.initialMatrix);
        cell.currentMatrix.postScale(scale, scale, cell.getWidth() / 2f, cell.getHeight() / 2f);
        cell.refreshBounds();
    }
}
