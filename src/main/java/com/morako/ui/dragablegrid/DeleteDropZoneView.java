package com.morako.ui.dragablegrid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The bin a DraggableGridView cell can be dropped on to delete it. It shows its highlight drawable
 * while a dragged cell is over it.
 */
public class DeleteDropZoneView extends ImageView {

    public Drawable highlightDrawable;

    public DeleteDropZoneView(Context context) {
        super(context);
    }

    public DeleteDropZoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHighlightDeleteDrawable(Drawable drawable) {
        highlightDrawable = drawable;
    }

    /** Shows the highlight while on is true, the normal background otherwise. */
    public void setHighlighted(boolean on) {
        setImageDrawable(on ? highlightDrawable : null);
    }
}
