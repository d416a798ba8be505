/*
 * Shows one photo cell of a calendar page, using the cell's own bitmap as a shape drawn over a
 * source photo placed by imageMatrix, with an optional coloured outline. On the first layout after
 * an image is set, onLayout builds that matrix from saved matrix values, from crop bounds
 * (optionally sliding into place through a Handler animation), or by centring the image. The
 * bounds path and the end of the animation write the result back into the shared CalendarCellState
 * through syncState. Taps select or deselect the cell on the owning CalendarPageFragment, which
 * tracks one selected cell. Long clicks snapshot the view and record its screen origin on the
 * DragController.
 */
package fenralix.app.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import dragdrop.DragInfo;
import dragdrop.DragSource;
import dragdrop.DropTarget;

import logging.TouchLogger;

import calendar.CalendarCellState;

import fenralix.app.R;
import fenralix.app.newcalendar.CalendarPage;
import fenralix.app.newcalendar.CalendarPageFragment;
import fenralix.app.ixritra.IxritraColors;

public class CalendarImageCell extends ImageView implements DragSource, DropTarget, View.OnTouchListener,
        View.OnLongClickListener {

    /**
     * Set through setDragController; onLongClick uses it without a null check.
     */
    public DragController dragController = null;
    public Context context;

    /**
     * When true, onDraw falls back to plain ImageView drawing and onTouch ignores every event.
     */
    public boolean locked;

    /**
     * 1 while this cell is the fragment's selected cell, 0 otherwise; CalendarDragLayer reads it
     * to keep the pager from intercepting touches on the selected cell.
     */
    public int selected;

    public CalendarPage.Slot slot;

    /**
     * Slot edges in page units, set in onLayout from the slot's x, y, width and height.
     */
    public float srcLeft, srcTop, srcRight, srcBottom;
    /**
     * The same edges multiplied by scale, giving view pixels.
     */
    public float scaledLeft, scaledTop, scaledRight, scaledBottom;
    /**
     * View width divided by slot width, e.g. a 300-px view showing a 150-unit slot gives 2; it
     * stays 0 while slot is null.
     */
    public float scale;

    /**
     * syncState multiplies these by the matrix scale to get the image's extent in view pixels.
     */
    public int imageWidth, imageHeight;

    /**
     * ImageItem info
     */
    public CalendarCellState state;

    public CalendarImageCell(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;
        setOnTouchListener(this);

        // The MATRIX scale type makes the view draw with whatever setImageMatrix supplies.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Current placement of the photo in view pixels; onDraw paints sourceBitmap through it.
     */
    public Matrix imageMatrix = new Matrix();
    /**
     * Copy of imageMatrix taken after each placement.
     */
    public Matrix savedMatrix = new Matrix();

    public PointF downPoint = new PointF();

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Placement runs once per image: the setImage overrides clear this flag and it is set at
        // the end, so later relayouts keep the current position.
        if (layoutDone) {
            return;
        }
        if (slot != null) {
            srcLeft = slot.x;
            srcTop = slot.y;
            srcRight = srcLeft + slot.width;
            srcBottom = srcTop + slot.height;

            scale = getWidth() / slot.width;

            scaledLeft = srcLeft * scale;
            scaledRight = srcRight * scale;
            scaledTop = srcTop * scale;
            scaledBottom = srcBottom * scale;
        }
        // Saved values hold a placement in slot units; postScale turns it into view pixels,
        // scaling the translation too, e.g. a translate of 10 with scale 2 becomes 20.
        if (state != null && state.hasMatrix) {
            float[] values = new float[9];
            for (int i = 0; i < 9; i++) {
                values[i] = state.savedValues[i];
            }
            imageMatrix.setValues(values);
            imageMatrix.postScale(scale, scale);
            setImageMatrix(imageMatrix);
            float p1 = values[Matrix.MSCALE_X];
            float p2 = values[Matrix.MSCALE_Y];
            float sc = state.extraScale;
            float p3 = values[Matrix.MSCALE_X];
            float p4 = values[Matrix.MTRANS_X];
            float p5 = values[Matrix.MSCALE_Y];
            float p6 = values[Matrix.MTRANS_Y];
            float p7 = values[Matrix.MTRANS_X];
            float p8 = values[Matrix.MSCALE_X];
            float p9 = values[Matrix.MTRANS_Y];
            float p10 = values[Matrix.MSCALE_Y];

            savedMatrix.set(imageMatrix);

        } else if (state != null && state.hasBounds) {
            setImageMatrix(imageMatrix);

            // Kept in a field because animHandler keeps changing the same array between steps.
            matrixValues = new float[9];
            imageMatrix.getValues(matrixValues);

            // set scales
            int viewWidth = getWidth();
            int viewHeight = getHeight();

            // now check the aspect ratio of the image in comparison to the view
            Drawable drawable = getDrawable();
            if (drawable != null) {
                int bitmapWidth = drawable.getIntrinsicWidth();
                int bitmapHeight = drawable.getIntrinsicHeight();

                float x = 0f;
                float y = 0f;

                // start position and scale of the bitmap
                matrixValues[Matrix.MTRANS_X] = 0;
                matrixValues[Matrix.MTRANS_Y] = 0;

                // If the image is relatively taller than the view, it is fitted to the view width
                // and overflows vertically; otherwise it is fitted to the height. E.g. a 200x300
                // view and a 1000x2000 image: 1.5 < 2, so the scale is 0.2, giving 200x400.
                if (((float) viewHeight / (float) viewWidth) < ((float) bitmapHeight / (float) bitmapWidth)) {
                    // scale width
                    matrixValues[Matrix.MSCALE_X] = ((float) viewWidth / (float) bitmapWidth) * 1;
                    matrixValues[Matrix.MSCALE_Y] = matrixValues[Matrix.MSCALE_X];
                } else {
                    // scale height
                    matrixValues[Matrix.MSCALE_Y] = ((float) viewHeight / (float) bitmapHeight) * 1;
                    matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y];
                }

                int scaledWidthNew = (int) (bitmapWidth * matrixValues[Matrix.MSCALE_X]);
                int scaledHeightNew = (int) (bitmapHeight * matrixValues[Matrix.MSCALE_Y]);

                // centered start position, and the target position taken from the bounds
                if (((float) viewHeight / (float) viewWidth) < ((float) bitmapHeight / (float) bitmapWidth)) {
                    y = viewHeight / 2.0F - (scaledHeightNew / 2.0F);
                    // The bounds offset, taken as a fraction of the bounds size, is applied to the
                    // scaled overflowing side and negated to move the image up or left; e.g.
                    // scaled height 400 with offsetY 50 of height 200 gives -100. Only the
                    // overflowing axis is set, so the other target keeps its previous value.
                    targetY = (-1 * scaledHeightNew * state.bounds.offsetY / state.bounds.height);
                } else {
                    targetX = (-1 * scaledWidthNew * state.bounds.offsetX / state.bounds.width);
                    x = viewWidth / 2.0F - (scaledWidthNew / 2.0F);
                }

                // Without animation the target is applied at once and written back to
                // state.savedValues and the crop edges.
                if (!state.needsAnimation) {
                    matrixValues[Matrix.MTRANS_X] = targetX;
                    matrixValues[Matrix.MTRANS_Y] = targetY;
                    imageMatrix.setValues(matrixValues);
                    setImageMatrix(imageMatrix);
                    savedMatrix.set(imageMatrix);

                    for (int i = 0; i < 9; i++) {
                        state.savedValues[i] = matrixValues[i];
                    }
                    syncState();

                } else {
                    // start centered and slide to the target position
                    state.needsAnimation = false;
                    matrixValues[Matrix.MTRANS_X] = x;
                    matrixValues[Matrix.MTRANS_Y] = y;
                    imageMatrix.setValues(matrixValues);
                    setImageMatrix(imageMatrix);

                    currentStep = 0;
                    // Magnitudes of the distance are split over stepCount steps; from x 0 to
                    // targetX -100, stepX is 10.
                    stepX = (Math.abs(targetX) - Math.abs(x)) / stepCount;
                    stepY = (Math.abs(targetY) - Math.abs(y)) / stepCount;

                    // Sends the first step at once; each later step is posted 100 ms after the one
                    // before it.
                    animHandler.sendEmptyMessage(0);
                }
            }
        } else {
            // With no saved matrix or bounds, the image is fitted by the same aspect rule and
            // centred on its overflowing axis.
            setImageMatrix(imageMatrix);

            float[] values = new float[9];
            imageMatrix.getValues(values);
            // set scales
            int viewWidth = getWidth();
            int viewHeight = getHeight();

            // now check the aspect ratio of the image in comparison to the view
            Drawable drawable = getDrawable();
            if (drawable != null) {
                int bitmapWidth = drawable.getIntrinsicWidth();
                int bitmapHeight = drawable.getIntrinsicHeight();

                // start position and scale of the bitmap
                values[Matrix.MTRANS_X] = 0;
                values[Matrix.MTRANS_Y] = 0;

                if (((float) viewHeight / (float) viewWidth) < ((float) bitmapHeight / (float) bitmapWidth)) {
                    // scale width
                    values[Matrix.MSCALE_X] = ((float) viewWidth / (float) bitmapWidth) * 1;
                    values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X];
                } else {
                    // scale height
                    values[Matrix.MSCALE_Y] = ((float) viewHeight / (float) bitmapHeight) * 1;
                    values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y];
                }

                int scaledWidthNew = (int) (bitmapWidth * values[Matrix.MSCALE_X]);
                int scaledHeightNew = (int) (bitmapHeight * values[Matrix.MSCALE_Y]);

                // center the scaled bitmap in the view
                if (((float) viewHeight / (float) viewWidth) < ((float) bitmapHeight / (float) bitmapWidth)) {
                    // Half the leftover space, e.g. view height 300 and scaled height 400 give
                    // -50, moving the image up by 50 px.
                    values[Matrix.MTRANS_Y] = viewHeight / 2.0F - (scaledHeightNew / 2.0F);
                } else {
                    values[Matrix.MTRANS_X] = viewWidth / 2.0F - (scaledWidthNew / 2.0F);
                }

                imageMatrix.setValues(values);
                setImageMatrix(imageMatrix);
            }

            savedMatrix.set(imageMatrix);
        }
        layoutDone = true;
    }

    /**
     * cellBitmap is the shape and must be set before the first unlocked draw; sourceBitmap is the
     * photo and comes from setImageBitmap.
     */
    public Bitmap cellBitmap, sourceBitmap;

    public Paint maskPaint = new Paint();
    public Paint bitmapPaint = new Paint();

    /**
     * Chooses which outline shape onDraw strokes around a coloured cell.
     */
    public int maskId = R.drawable.mask_rect;// default;

    public int borderWidth = 2;
    public int borderInset = 1;

    @Override
    public void onDraw(Canvas canvas) {
        if (locked) {
            super.onDraw(canvas);
            return;
        }

        // copy the cell bitmap first
        Bitmap bm2 = Bitmap.createBitmap(getWidth(),
                getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c2 = new Canvas(bm2);
        // Resizes the shape to the current view size; after the first draw cellBitmap has the
        // view's dimensions.
        Rect rectSrc = new Rect(0, 0, cellBitmap.getWidth(), cellBitmap.getHeight());
        Rect rectDst = new Rect(0, 0, getWidth(), getHeight());
        c2.drawBitmap(cellBitmap, rectSrc, rectDst, null);
        // replace cell with the copy
        cellBitmap = bm2;

        // create a bitmap as a temporary overlay
        Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // The overlay is built in order: first the photo through imageMatrix, then the shape drawn
        // over it with maskPaint.
        Canvas c = new Canvas(bm);

        // clear the overlay
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        // Paints the bitmap.
        c.drawBitmap(sourceBitmap, imageMatrix, null);
        // Paint with the shape
        c.drawBitmap(cellBitmap, 0, 0, maskPaint);

        // paint the image fully opaque
        bitmapPaint.setAlpha(255);

        // With a colour, the image is inset by borderWidth on each side and an outline is stroked
        // around a rect inset by borderInset. With width 2 and inset 1 the stroke covers 0..2 px
        // from the edge. Only the rect and ellipse masks get an outline, and colorIndex must index
        // IxritraColors.colors.
        if (state.colorIndex > -1) {
            // The overlay is squeezed into the inset rect, e.g. a 100-px wide view draws it across
            // 2 to 98.
            canvas.drawBitmap(bm,
                    new Rect(0, 0, bm.getWidth(), bm.getHeight()),
                    new Rect(borderWidth, borderWidth, getWidth() - borderWidth, getHeight() - borderWidth), bitmapPaint);

            Paint p = new Paint();
            Rect r = new Rect(borderInset, borderInset, getWidth() - borderInset, getHeight() - borderInset);
            p.setStyle(Paint.Style.STROKE);
            p.setAntiAlias(true);
            p.setStrokeWidth(borderWidth);

            p.setColor(IxritraColors.colors[state.colorIndex]);

            if (maskId == R.drawable.mask_rect) {// rect
                canvas.drawRect(r, p);
            } else if (maskId == R.drawable.mask_ellips) {// ellips
                canvas.drawOval(new RectF(r), p);
            }

        } else {
            // or we are showing the cell with the image inserted
            canvas.drawBitmap(bm, 0, 0, bitmapPaint);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);

        // A new image invalidates the placement so the next onLayout recomputes it; sourceBitmap
        // changes only through this override.
        layoutDone = false;
        sourceBitmap = bitmap;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Clearing the flag here too means any image change is repositioned, though sourceBitmap
        // stays as it was.
        layoutDone = false;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        layoutDone = false;
    }

    public void setMaskId(int maskId) {
        this.maskId = maskId;
        // Also recorded in state, which must be non-null here.
        state.maskId = maskId;
    }

    /**
     * Shared between the bounds path of onLayout and the animation steps.
     */
    public float[] matrixValues;

    public float targetX;
    public float targetY;
    public float stepX;
    public float stepY;
    public int stepCount = 10;
    public int currentStep = 0;
    /**
     * Bound to the thread that builds the view. Each step sets translation to target plus
     * remaining steps times step size; with targetX -100 and stepX 10, step 1 gives -10 and step
     * 10 lands exactly on -100.
     */
    public Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            currentStep++;
            matrixValues[Matrix.MTRANS_X] = targetX + ((stepCount - currentStep) * stepX);
            matrixValues[Matrix.MTRANS_Y] = targetY + ((stepCount - currentStep) * stepY);
            imageMatrix.setValues(matrixValues);
            setImageMatrix(imageMatrix);
            savedMatrix.set(imageMatrix);

            for (int i = 0; i < 9; i++) {
                state.savedValues[i] = matrixValues[i];
            }

            // The crop edges are synchronised once, after the final step.
            if (currentStep < stepCount) {
                animHandler.sendEmptyMessageDelayed(0, 100);
            } else {
                syncState();
            }
        }
    };

    /**
     * Time of the last ACTION_DOWN, used to recognise taps.
     */
    public long downTime = 0;

    @Override
    public boolean onLongClick(View v) {
        // The view passed in must implement DragSource.
        DragSource source = (DragSource) v;
        DragController controller = dragController;
        if (source.isDragEnabled()) {
            controller.originator = v;
            // take a snapshot of the view from its drawing cache
            Bitmap bitmap = null;
            try {
                v.clearFocus();
                v.setPressed(false);
                // Drawing-cache settings are saved, forced on for the snapshot and put back once
                // the copy is taken.
                boolean willNotCache = v.willNotCacheDrawing();
                v.setWillNotCacheDrawing(false);
                int backgroundColor = v.getDrawingCacheBackgroundColor();
                v.setDrawingCacheBackgroundColor(0);
                // A non-zero background colour means any existing cache was drawn with it, so it
                // is dropped and rebuilt with a transparent background.
                if (backgroundColor != 0) {
                    v.destroyDrawingCache();
                }
                v.buildDrawingCache();
                Bitmap cacheBitmap = v.getDrawingCache();
                if (cacheBitmap == null) {
                    Log.e("DragController", "failed getViewBitmap(" + v + ")", new RuntimeException());
                } else {
                    // Copied before destroyDrawingCache releases the cache bitmap.
                    Bitmap copy = Bitmap.createBitmap(cacheBitmap);
                    v.destroyDrawingCache();
                    v.setWillNotCacheDrawing(willNotCache);
                    v.setDrawingCacheBackgroundColor(backgroundColor);
                    bitmap = copy;
                }
            } catch (OutOfMemoryError e) {
                // no snapshot; the drag origin is left unchanged
            }
            if (bitmap != null) {
                int[] coordinates = controller.coordinates;
                // The view's screen position becomes the controller's drag origin; the snapshot is
                // released right after.
                v.getLocationOnScreen(coordinates);
                controller.originX = coordinates[0];
                controller.originY = coordinates[1];
                bitmap.recycle();
            }
        }
        // The long click is consumed even when dragging is disabled.
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (locked) {
            return false;
        }

        ImageView view = (ImageView) v;

        // Handle touch events here...
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                TouchLogger.log(ev, new StringBuilder("CalendarImageCell onTouch ACTION_DOWN: x="), ",y=", "");
                // Position and time of the press feed the tap test on release.
                downPoint.set(ev.getX(), ev.getY());
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                Log.e("", "CalendarImageCell onTouch ACTION_MOVE: x=" + ev.getX() + ",y=" + ev.getY());
                this.setOnLongClickListener(null); // no long-click drag once the finger moves
                break;
            case MotionEvent.ACTION_UP:
                Log.e("", "CalendarImageCell onTouch ACTION_UP: x=" + ev.getX() + ",y=" + ev.getY());

                this.setOnLongClickListener(null); // no long-click drag after release

                // A tap must last under 500 ms and move less than 20 px on each axis; e.g. a
                // release after 300 ms and 15 px to the right counts, while 25 px does not.
                long e = System.currentTimeMillis();
                // a short tap toggles the selection of this cell
                if ((e - downTime) < 500
                        && Math.abs(ev.getX() - downPoint.x) < 20
                        && Math.abs(ev.getY() - downPoint.y) < 20
                        && pageFragment != null) {
                    int tag = 0;//0 is dummy
                    // The view's tag must be an Integer cell index; a missing tag throws on
                    // unboxing.
                    tag = (Integer) view.getTag();
                    // Tapping the selected cell again sets selection.index to -1; tapping any
                    // other cell sets it to that cell's tag.
                    if (pageFragment.selectedCell != null) {
                        if (pageFragment.selectedCell.equals(this)) {
                            pageFragment.selection.index = -1;
                        } else {
                            pageFragment.selection.index = tag;
                        }
                    } else {
                        pageFragment.selection.index = tag;
                    }

                    // Child 1 of the cell's parent frame is shown while that cell is selected and
                    // hidden when it loses selection.
                    if (pageFragment.selectedCell == null) {
                        // selected
                        pageFragment.selectedCell = this;
                        ((FrameLayout) pageFragment.selectedCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
                        ((FrameLayout) pageFragment.selectedCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
                        pageFragment.selectedCell.selected = 1;
                    } else {
                        ((FrameLayout) pageFragment.selectedCell.getParent()).getChildAt(1).setVisibility(View.GONE);
                        if (pageFragment.selectedCell.equals(this)) {
                            pageFragment.selectedCell.selected = 0;
                            pageFragment.selectedCell = null;
                            pageFragment.overlayView.setVisibility(View.GONE);
                        } else {
                            pageFragment.selectedCell.selected = 0;
                            pageFragment.selectedCell = this;
                            pageFragment.overlayView.setVisibility(View.GONE);
                            ((FrameLayout) pageFragment.selectedCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
                            ((FrameLayout) pageFragment.selectedCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
                            pageFragment.selectedCell.selected = 1;
                        }
                    }

                    Log.e("", "CalendarImageCell onTouch mSelImageCell:" + pageFragment.selection.index);
                }

                // ACTION_UP is consumed whether or not it was a tap.
                return true;
            default:
                break;
        }

        // Other actions are not consumed, so the view's own handling, such as long-click
        // detection, still runs.
        return false;
    }

    public boolean layoutDone = false;

    /**
     * Turns the current matrix back into crop edges in page units: pixel offsets from the scaled
     * slot edges are divided by scale and shifted by the slot edges. Needs state, scale and the
     * slot-derived edges set by onLayout.
     */
    public final void syncState() {
        float[] values = new float[9];
        imageMatrix.getValues(values);

        // Image extent in view pixels, e.g. a 1000-px wide image at scale 0.2 spans 200 px.
        float sx = imageWidth * values[Matrix.MSCALE_X];
        float sy = imageHeight * values[Matrix.MSCALE_Y];

        state.cropLeft = (values[Matrix.MTRANS_X] - scaledLeft) / scale + srcLeft + srcLeft;
        state.cropTop = (values[Matrix.MTRANS_Y] - scaledTop) / scale + srcTop + srcTop;
        state.cropBottom = (values[Matrix.MTRANS_Y] + sy - scaledBottom) / scale + srcBottom + srcTop;
        state.cropRight = (values[Matrix.MTRANS_X] + sx - scaledRight) / scale + srcRight + srcLeft;
    }

    public void setDragController(DragController dragController) {
        this.dragController = dragController;
    }

    @Override
    public boolean performLongClick() {
        return super.performLongClick();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void onDragStateChanged(View dragView, boolean active) {
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData) {
        // Accepts every drop; onDrop does nothing with it.
        return true;
    }

    @Override
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData) {
    }

    @Override
    public boolean isDragEnabled() {
        // Every cell can start a drag, so onLongClick always takes the snapshot branch.
        return true;
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData) {
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData) {
    }

    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData) {
        // Leaving a cell resets its padding to zero.
        setPadding(0, 0, 0, 0);
    }

    /**
     * Owning page; while it is null, taps do not change the selection.
     */
    public CalendarPageFragment pageFragment = null;

    public void setPageFragment(CalendarPageFragment cpf) {
        this.pageFragment = cpf;
    }

    /**
     * The pager passed here is ignored by the cell.
     */
    public void setViewPager(ViewPager pager) {
    }
}
