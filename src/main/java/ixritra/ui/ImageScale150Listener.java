/*
 * Click handler that scales the fragment's selected cell to 1.5 with mask id 0, sets selection
 * state 2 and redraws; with no cell selected a click does nothing.
 */
package ixritra.ui;

import android.view.View;

/**
 * 선택 이미지 확대/축소 - 150% 처리.
 */
public class ImageScale150Listener implements View.OnClickListener {

    public final PhotoPageFragment fragment;

    public ImageScale150Listener(PhotoPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

        if (fragment.selectedCell != null) {

            fragment.applyScale(fragment.selectedCell, 1.5f);
            fragment.selectedCell.setMaskId(0);
            fragment.selectionState = 2;
            fragment.refreshView();
        }
    }
}
