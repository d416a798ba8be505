/*
 * Click handler that returns the fragment's selected cell to scale 1.0 with mask id 1, sets
 * selection state 2 and redraws; with no selection a click does nothing.
 */
package ixritra.ui;

import android.view.View;

/**
 * 선택 이미지 확대/축소 - 100% 처리.
 */
public class ImageResetMaskListener implements View.OnClickListener {

    public final PhotoPageFragment fragment;

    public ImageResetMaskListener(PhotoPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

        if (fragment.selectedCell != null) {

            fragment.applyScale(fragment.selectedCell, 1.0f);
            fragment.selectedCell.setMaskId(1);
            fragment.selectionState = 2;
            fragment.refreshView();
        }
    }
}
