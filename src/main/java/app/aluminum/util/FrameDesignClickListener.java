/*
 * Click handler that stores the clicked view's Integer tag as the activity's selected design and
 * then calls the activity's static selection callback.
 */
package app.aluminum.util;

import android.view.View;

import fenralix.app.aluminum.AluminumFrameDesignSelectActivity;

/**
 * 클릭된 뷰의 태그로 프레임 디자인을 선택하는 리스너이다.
 */

public class FrameDesignClickListener implements View.OnClickListener {
    public final AluminumFrameDesignSelectActivity activity;

    public FrameDesignClickListener(AluminumFrameDesignSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The tag must be an Integer: another type throws ClassCastException and a null tag throws
        // NullPointerException on unboxing. The field is set before the callback runs.
        activity.selectedDesign = (Integer) view.getTag();
        AluminumFrameDesignSelectActivity.onDesignSelected(activity);
    }
}
