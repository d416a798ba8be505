/*
 * Click handler that scales the fragment's selected cell to 0.56 with mask id 0, sets selection
 * state 2 and redraws; with no cell selected a click does nothing.
 */
package ixritra.ui;

import android.view.View;

/**
 * 선택 이미지 확대/축소 - 56% 처리.
 */
public class ImageScale056Listener implements View.OnClickListener {

    public final PhotoPageFragment fragment;

    public ImageScale056Listener(PhotoPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

        if (fragment.selectedCell != null) {

            fragment.applyScale(fragment.selectedCell, 0.56f);
            fragment.selectedCell.setMaskId(0);
            fragment.selectionState = 2;
            fragment.refreshView();
        }
    }
}
