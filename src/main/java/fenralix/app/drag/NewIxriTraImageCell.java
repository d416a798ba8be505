/*
 * Shows one photo of a book page inside a shaped frame, and lets a tap select it or a long press
 * snapshot it for dragging. On its first layout after an image is set, onLayout does one of three
 * things: it restores the matrix stored in pageState, moves or animates the image to a crop
 * offset, or fits and centres the bitmap so it covers the view. layoutDone limits that work to
 * once per image. onDraw then composes imageBitmap through imageMatrix offscreen, cuts it with a
 * mask chosen by pageState.rotationSteps and may add a coloured border. Matrix changes are
 * mirrored into savedMatrix and pageState, and savePageOffsets turns the translation back into
 * page units.
 */
package fenralix.app.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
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

import app.book.model.PhotoItem;

import logging.TouchLogger;

import fenralix.app.R;
import fenralix.app.newphotobook.PageFragment;
import fenralix.app.newphotobook.IxriTraPage;
import fenralix.app.ixritra.IxritraColors;

import java.util.Objects;

import dragdrop.DragInfo;
import dragdrop.DragListener;
import dragdrop.Draggable;

/**
 * A {@link android.widget.ImageView ImageView} representing a photo cell of a photo book page.  This class
 * positions the underlying image of a cell, draws it through a shape mask and handles selection of the cell.
 */
public class NewIxriTraImageCell extends ImageView implements Draggable, DragListener,
        View.OnTouchListener, View.OnLongClickListener {

    /**
     * Controller that receives this view when a long click starts a drag.
     */
    public DragController2 dragController = null;
    /**
     * Represents the image transformations to be put on this view.  Contains scaling and translation information.
     */
    public Matrix imageMatrix;
    /**
     * Copy of the last image matrix applied to this view.
     */
    public Matrix savedMatrix;
    /**
     * Boundary data regarding PageFrame data and Image in relation to this view
     */
    public float cellLeft, cellRight, cellTop, cellBottom;

    /**
     * Boundary data regarding PageFrame data and Image in relation to this view
     */
    public float scaledLeft, scaledRight, scaledTop, scaledBottom;

    /**
     * Boundary data regarding PageFrame data and Image in relation to this view
     */
    public int cellWidth, cellHeight;

    /**
     * Boundary data regarding PageFrame data and Image in relation to this view
     */
    public float scale;

    /**
     * Position of the most recent down event.
     */
    public PointF downPoint = new PointF();
    /**
     * Set once onLayout has placed the image; each setImage* override clears it so the next layout
     * pass recomputes the matrix for the new picture.
     */
    public boolean layoutDone = false;
    /**
     * When true the cell acts like a plain ImageView: onTouch ignores events and onDraw delegates
     * to the superclass, skipping the mask and border.
     */
    public boolean bypassDraw = false;
    /**
     * Represents the current selection state of this view.
     * 0 == not selected, 1 == selected.
     */
    public int selectionState = 0;
    /**
     * Parent PageFragment that are holding this cell.
     */
    public PageFragment pageFragment = null;
    /**
     * Drawable resource of the current shape mask.
     */
    public int maskResId = R.drawable.mask_rect;
    /**
     * Reference to the item that is part of the parent page.
     */
    public PhotoItem pageState;
    /**
     * Frame of this cell on the page.
     */
    public IxriTraPage.ImageFrame pageLayout;
    /**
     * Matrix values used while fitting and animating the image.
     */
    public float[] matrixValues;
    /**
     * Mask for the current shape, reloaded and stretched to the view size on every onDraw;
     * destroyDrawingCache recycles it and sets it to null.
     */
    public Bitmap maskBitmap = null;
    /**
     * The bitmap that onDraw paints through imageMatrix; only setImageBitmap assigns it, so an
     * image set as a drawable or resource leaves it unchanged.
     */
    public Bitmap imageBitmap = null;
    /**
     * Gets the DST_IN mode in initPaints, so drawing the mask with it keeps image pixels only
     * where the mask is opaque.
     */
    public Paint maskPaint = new Paint();
    /**
     * Used for the final blit onto the view's canvas; onDraw resets its alpha to fully opaque on
     * every frame.
     */
    public Paint imagePaint = new Paint();
    public Context context;
    /**
     * Stroke width of the coloured border, and also how far the image is inset from each edge when
     * a border is drawn.
     */
    public int borderWidth = 2;
    /**
     * Offset of the border rectangle from each edge; a stroke of width 2 centred at 1 covers
     * pixels 0 to 2, which meets the inset image.
     */
    public int borderInset = 1;

    /**
     * Takes the two arguments used by layout inflation and is the only constructor.
     */
    public NewIxriTraImageCell(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;
        // touch events are handled in onTouch
        setOnTouchListener(this);

        // Both matrices start as identity; onLayout replaces their values before the image is
        // placed.
        imageMatrix = new Matrix();
        savedMatrix = new Matrix();

        // The MATRIX scale type makes ImageView use setImageMatrix instead of fitting the drawable
        // by itself.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Runs once per image, because only setImageBitmap, setImageDrawable and setImageResource
        // reset the guard; a size-only layout change neither refits the image nor restarts the
        // animation.
        if (!layoutDone) {
            // Stores the cell's frame in page units and the same edges in view pixels. Example: a
            // view 600 wide and a frame width of 300 give scale 2, so a frame left of 40 becomes
            // scaledLeft 80.
            if (pageLayout != null) {
                cellLeft = pageLayout.left;
                cellRight = cellLeft + pageLayout.width;

                cellTop = pageLayout.top;
                cellBottom = cellTop + pageLayout.height;

                scale = getWidth() / pageLayout.width;
                scaledLeft = cellLeft * scale;
                scaledRight = cellRight * scale;
                scaledTop = cellTop * scale;
                scaledBottom = cellBottom * scale;
            }

            // A selected item restores its stored matrix: the nine saved values are in page units,
            // and postScale by scale converts them into view pixels.
            if (pageState != null && pageState.selected) {
                float[] matrixValues = new float[9];
                for (int i = 0; i < 9; i++) {
                    matrixValues[i] = pageState.matrixValues[i];
                }

                // Put our new values into the matrix.
                imageMatrix.setValues(matrixValues);
                imageMatrix.postScale(scale, scale);
                setImageMatrix(imageMatrix);

                float scaleX = matrixValues[Matrix.MSCALE_X];
                float scaleY = matrixValues[Matrix.MSCALE_Y];
                float brightness = pageState.brightness;
                float scaleX2 = matrixValues[Matrix.MSCALE_X];
                float transX = matrixValues[Matrix.MTRANS_X];
                float scaleY2 = matrixValues[Matrix.MSCALE_Y];
                float transY = matrixValues[Matrix.MTRANS_Y];
                float transX2 = matrixValues[Matrix.MTRANS_X];
                float scaleX3 = matrixValues[Matrix.MSCALE_X];
                float transY2 = matrixValues[Matrix.MTRANS_Y];
                float scaleY3 = matrixValues[Matrix.MSCALE_Y];

                // savedMatrix keeps a copy of the placement just applied.
                savedMatrix.set(imageMatrix);
            } else {
                // Flipped items are moved to the offset derived from cropInfo. This branch assigns
                // the matrixValues field rather than a local, because animHandler keeps writing
                // through that same array.
                if (pageState != null && pageState.flipped) {
                    setImageMatrix(imageMatrix);
                    matrixValues = new float[9];
                    imageMatrix.getValues(matrixValues);

                    float destLeft = 0;
                    float destRight = destLeft + getWidth();
                    float destTop = 0;
                    float destBottom = destTop + getHeight();

                    Drawable d = getDrawable();
                    if (d != null) {
                        int bWidth = d.getIntrinsicWidth();
                        int bHeight = d.getIntrinsicHeight();
                        // Both ratios are height over width. A smaller view ratio means the image
                        // is relatively taller, so it is scaled to the view width and overflows
                        // vertically; otherwise it is scaled to the view height and overflows
                        // sideways, so the image covers the cell.
                        float viewRatio = destBottom / destRight;
                        float imageRatio = (float) bHeight / bWidth;

                        float tempY = 0;
                        float tempX = 0;

                        matrixValues[Matrix.MTRANS_X] = 0;
                        matrixValues[Matrix.MTRANS_Y] = 0;

                        if (viewRatio < imageRatio) {
                            matrixValues[Matrix.MSCALE_X] = (1 * destRight) / bWidth;
                            matrixValues[Matrix.MSCALE_Y] = matrixValues[Matrix.MSCALE_X];
                        } else {
                            matrixValues[Matrix.MSCALE_Y] = (1 * destBottom) / bHeight;
                            matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y];
                        }

                        // The compound assignment truncates the scaled size back to int; for
                        // example 1000 * 0.3 gives 300.
                        bWidth *= matrixValues[Matrix.MSCALE_X];
                        bHeight *= matrixValues[Matrix.MSCALE_Y];

                        // Only the overflowing axis gets an offset: targetY comes from
                        // cropInfo.top in the tall case and targetX from cropInfo.left otherwise,
                        // while the other target keeps the value the field already held. Example:
                        // top 50, crop height 200 and scaled height 300 give targetY = -75.
                        if (viewRatio < imageRatio) {
                            tempY = (destBottom / 2) - (bHeight / 2f);
                            targetY = (pageState.cropInfo.top * -1 * bHeight) / pageState.cropInfo.height;
                        } else {
                            targetX = (pageState.cropInfo.left * -1 * bWidth) / pageState.cropInfo.width;
                            tempX = ((destRight) / 2) - (bWidth / 2f);
                        }

                        // locked triggers a one-time animation: the flag is cleared, the image
                        // starts centred on the overflowing axis, and animHandler moves it toward
                        // the target over animSteps messages. Example: tempY -50 and targetY -75
                        // give stepY = (75 - 50) / 10 = 2.5.
                        if (pageState.locked) {
                            pageState.locked = false;

                            matrixValues[Matrix.MTRANS_X] = tempX;
                            matrixValues[Matrix.MTRANS_Y] = tempY;

                            imageMatrix.setValues(matrixValues);
                            setImageMatrix(imageMatrix);
                            animStep = 0;
                            stepX = (Math.abs(targetX) - Math.abs(tempX)) / animSteps;
                            stepY = (Math.abs(targetY) - Math.abs(tempY)) / animSteps;
                            // send first message
                            animHandler.sendEmptyMessage(0);
                        } else {
                            // Without animation the target offset is applied at once, then copied
                            // to savedMatrix and pageState.matrixValues before savePageOffsets
                            // reads imageMatrix.
                            matrixValues[Matrix.MTRANS_X] = targetX;
                            matrixValues[Matrix.MTRANS_Y] = targetY;
                            imageMatrix.setValues(matrixValues);
                            setImageMatrix(imageMatrix);
                            savedMatrix.set(imageMatrix);
                            for (int i = 0; i < 9; i++)
                                pageState.matrixValues[i] = matrixValues[i];
                            // Save the values
                            savePageOffsets();
                        }
                    }
                } else {
                    // Default case: the bitmap is fitted and centred so it covers the cell, with
                    // the overflow split evenly on both sides. Example: a 2000 x 1000 image in a
                    // 300 x 300 view scales by 0.3 to 600 x 300 and gets tempX = 150 - 300 = -150.
                    setImageMatrix(imageMatrix);
                    float[] matrixValues = new float[9];
                    imageMatrix.getValues(matrixValues);

                    float destLeft = 0;
                    float destRight = destLeft + getWidth();
                    float destTop = 0;
                    float destBottom = destTop + getHeight();

                    Drawable d = getDrawable();
                    // With no drawable the matrix keeps its previous values and only savedMatrix
                    // is synchronised.
                    if (d != null) {
                        int bWidth = d.getIntrinsicWidth();
                        int bHeight = d.getIntrinsicHeight();
                        float viewRatio = destBottom / destRight;
                        float imageRatio = (float) bHeight / bWidth;

                        float tempY = 0;
                        float tempX = 0;

                        matrixValues[Matrix.MTRANS_X] = 0;
                        matrixValues[Matrix.MTRANS_Y] = 0;

                        if (viewRatio < imageRatio) {
                            matrixValues[Matrix.MSCALE_X] = (1 * destRight) / bWidth;
                            matrixValues[Matrix.MSCALE_Y] = matrixValues[Matrix.MSCALE_X];
                        } else {
                            matrixValues[Matrix.MSCALE_Y] = (1 * destBottom) / bHeight;
                            matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y];
                        }

                        bWidth *= matrixValues[Matrix.MSCALE_X];
                        bHeight *= matrixValues[Matrix.MSCALE_Y];

                        if (viewRatio < imageRatio) {
                            tempY = (destBottom / 2) - (bHeight / 2f);
                            matrixValues[Matrix.MTRANS_Y] = tempY;
                        } else {
                            tempX = ((destRight) / 2) - (bWidth / 2f);
                            matrixValues[Matrix.MTRANS_X] = tempX;
                        }

                        imageMatrix.setValues(matrixValues);
                        setImageMatrix(imageMatrix);
                    }

                    savedMatrix.set(imageMatrix);
                }
            }

            // Set even when no drawable was present, so an image assigned later is only fitted
            // because the setImage* overrides clear this flag again.
            layoutDone = true;
        }
    }

    /**
     * Converts the current matrix back into page units and stores the result in four pageState
     * fields. For each value, the matching scaled edge is subtracted from the translation, or from
     * the translation plus the scaled size; the difference is divided by scale and cell offsets
     * are added. pageState must be set, and a zero scale gives infinite or NaN results.
     */
    public final void savePageOffsets() {
        float[] cellArray = new float[9];
        imageMatrix.getValues(cellArray);

        float width = cellArray[Matrix.MSCALE_X] * cellWidth;
        float height = cellArray[Matrix.MSCALE_Y] * cellHeight;

        // Example: MTRANS_X 100, scaledLeft 80, scale 2 and cellLeft 40 give (100 - 80) / 2 + 40 +
        // 40 = 90.
        pageState.rotation = (cellArray[Matrix.MTRANS_X] - scaledLeft) / scale + cellLeft + cellLeft;
        pageState.translateY = (cellArray[Matrix.MTRANS_Y] - scaledTop) / scale + cellTop + cellTop;
        pageState.skew = (cellArray[Matrix.MTRANS_Y] + height - scaledBottom) / scale + cellBottom + cellTop;
        pageState.translateX = (cellArray[Matrix.MTRANS_X] + width - scaledRight) / scale + cellRight + cellLeft;
    }

    /**
     * A release within 500 ms of the down and under 20 px from it counts as a tap that toggles
     * selection. Only ACTION_UP returns true, so down and move still reach the view's own
     * handling, including long-press detection.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning false leaves the event to the view's default touch handling.
        if (bypassDraw)
            return false;

        final ImageView imageView = (ImageView) v;

        // Masking with ACTION_MASK drops the pointer index bits so secondary-pointer events map to
        // their base action.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                TouchLogger.log(event, new StringBuilder("ACTION_DOWN: x="), ",y=", "");
                // The start point and time are kept for the tap test on release.
                downPoint.set(event.getX(), event.getY());
                this.downTime = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_UP:
                Log.e("", "DicaBookImageCell onTouch ACTION_UP: x=" + event.getX() + ",y=" + event.getY());
                // Any move or release removes this view's long-click listener, so onLongClick no
                // longer runs for later presses unless the listener is set again.
                this.setOnLongClickListener(null);
                // Example: a release 300 ms after the down and 5 px away counts as a tap; a 600 ms
                // hold or a 25 px move does not.
                if (System.currentTimeMillis() - this.downTime < 500) {
                    float diffx = Math.abs(event.getX() - downPoint.x);
                    float diffy = Math.abs(event.getY() - downPoint.y);
                    if (diffx < 20 && diffy < 20 && pageFragment != null) {
                        // The view's tag must be an Integer holding the cell index; a missing tag
                        // fails when it is unboxed.
                        int index = (Integer) imageView.getTag();
                        // Tapping the cell that is already selected sets the index to -1; tapping
                        // any other cell makes its index the selected one.
                        if (pageFragment.selectedCell != null) {
                            if (pageFragment.selectedCell.equals(this)) {
                                pageFragment.editState.selectedIndex = -1;
                            } else {
                                pageFragment.editState.selectedIndex = index;
                            }
                        } else {
                            pageFragment.editState.selectedIndex = index;
                        }
                        // The second child of each cell's parent is the selection overlay, so the
                        // parent must be a FrameLayout with at least two children.
                        FrameLayout parent;
                        // With no selection yet, this cell becomes selected and its overlay is
                        // shown.
                        if (pageFragment.selectedCell == null) {
                            pageFragment.selectedCell = this;
                            parent = ((FrameLayout) this.getParent());
                            parent.getChildAt(1).setVisibility(View.VISIBLE);
                            parent = ((FrameLayout) pageFragment.selectedCell.getParent());
                            parent.getChildAt(1).setVisibility(View.VISIBLE);
                            pageFragment.selectedCell.selectionState = 1;
                        } else {
                            // With a cell already selected, its overlay is hidden first. Tapping
                            // that cell again deselects it and hides the toolbar; tapping another
                            // cell moves the selection here and shows this cell's overlay.
                            parent = ((FrameLayout) pageFragment.selectedCell.getParent());
                            parent.getChildAt(1).setVisibility(View.GONE);

                            if (pageFragment.selectedCell.equals(this)) {
                                pageFragment.selectedCell.selectionState = 0;
                                pageFragment.selectedCell = null;

                                pageFragment.toolbar.setVisibility(View.GONE);
                            } else {
                                pageFragment.selectedCell.selectionState = 0;
                                pageFragment.selectedCell = this;
                                pageFragment.toolbar.setVisibility(View.GONE);

                                parent = ((FrameLayout) pageFragment.selectedCell.getParent());
                                parent.getChildAt(1).setVisibility(View.VISIBLE);
                                parent = ((FrameLayout) pageFragment.selectedCell.getParent());
                                parent.getChildAt(1).setVisibility(View.VISIBLE);
                                pageFragment.selectedCell.selectionState = 1;
                            }
                        }

                        Log.e("", "DicaBookImageCell onTouch mSelImageCell:"
                                +pageFragment.editState.selectedIndex);
                    }
                }
                // Consuming the release skips the view's own onTouchEvent, so no click is
                // performed from it.
                return true;

            case MotionEvent.ACTION_MOVE:
                Log.e("", "DicaBookImageCell onTouch ACTION_MOVE: x=" + event.getX() + ",y=" + event.getY());
                this.setOnLongClickListener(null);
                break;

        }

        return false;
    }

    public void setDragController(DragController2 dragger) {
        dragController = dragger;
    }

    /**
     * Snapshots the pressed view through its drawing cache and records its screen position in the
     * controller. dragController must be set first, or requireNonNull throws. The method returns
     * true so no click follows the long press.
     */
    @Override
    public boolean onLongClick(View v) {

        Draggable dragSource = (Draggable) v;
        DragController2 controller = dragController;
        Objects.requireNonNull(controller);

        if (dragSource.canDrag()) {
            controller.dragView = v;
            Bitmap bitmap = null;
            try {
                v.clearFocus();
                v.setPressed(false);
                // Caching is forced on and the background colour cleared so the snapshot has a
                // transparent background; a cache built with a colour is destroyed so it is
                // rebuilt.
                boolean willNotCache = v.willNotCacheDrawing();
                v.setWillNotCacheDrawing(false);
                int color = v.getDrawingCacheBackgroundColor();
                v.setDrawingCacheBackgroundColor(0);
                if (color != 0) {
                    v.destroyDrawingCache();
                }
                v.buildDrawingCache();
                // A null cache leaves bitmap null, so the screen position below is not recorded.
                Bitmap cacheBitmap = v.getDrawingCache();
                if (cacheBitmap == null) {
                    Log.e("DragController", "failed getViewBitmap(" + v + ")", new RuntimeException());
                } else {
                    // Copied before the cache is destroyed. When v is this cell,
                    // destroyDrawingCache also releases maskBitmap.
                    Bitmap copy = Bitmap.createBitmap(cacheBitmap);
                    v.destroyDrawingCache();
                    // The view's earlier cache settings are restored once the copy exists.
                    v.setWillNotCacheDrawing(willNotCache);
                    v.setDrawingCacheBackgroundColor(color);
                    bitmap = copy;
                }
            } catch (OutOfMemoryError e) {
                // without memory for the snapshot no drag bitmap is made
            }

            if (bitmap != null) {
                // The controller's shared coordinate array receives the on-screen position, which
                // is then copied into viewScreenX and viewScreenY.
                int[] location = controller.coordinatesTemp;
                v.getLocationOnScreen(location);
                controller.viewScreenX = location[0];
                controller.viewScreenY = location[1];
                bitmap.recycle();
            }
        }

        return true;
    }

    /**
     * The drag and focus callbacks leave the cell unchanged; of the drag-target methods, only
     * onDropped acts.
     */
    @Override
    public void onDragStarted(Draggable newView, int x, int y, int xOff, int yOff, DragInfo info, Object obj) {
    }

    @Override
    public void onDragLeft(Draggable newView, int x, int y, int xOff, int yOff, DragInfo info, Object obj) {
    }

    @Override
    public void onDragMoved(Draggable newView, int x, int y, int xOff, int yOff, DragInfo info, Object obj) {
    }

    @Override
    public void onItemFocus(View view, boolean hasFocus) {
    }

    @Override
    public boolean canDrag() {
        return true;
    }

    /**
     * Every cell can be dragged and accepts a drop from any source at any position.
     */
    @Override
    public boolean acceptsDrop(Draggable newView, int x, int y, int xOff, int yOff, DragInfo info, Object obj) {
        return true;
    }

    @Override
    public void onDropped(Draggable newView, int x, int y, int xOff, int yOff, DragInfo info, Object obj) {
        // Resets all padding to zero when something is dropped on this cell.
        setPadding(0, 0, 0, 0);
    }

    public void setViewPager(ViewPager viewPager) {
    }

    /**
     * Keeps the bitmap for onDraw and clears layoutDone so the next layout refits it.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        layoutDone = false;

        imageBitmap = bitmap;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A drawable set here is refitted on the next layout, but imageBitmap, which onDraw draws,
        // is not updated.
        layoutDone = false;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        layoutDone = false;
    }

    /**
     * Releases the mask bitmap. imageBitmap stays, as onDraw still draws it.
     */
    @Override
    public void destroyDrawingCache() {
        super.destroyDrawingCache();

        // The mask is rebuilt on the next onDraw, so releasing it here only costs a reload.
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
    }

    /**
     * Must run before masked drawing: without it maskPaint has no transfer mode, and the mask
     * would be painted on top of the image instead of cutting it.
     */
    public void initPaints() {
        maskPaint.setAntiAlias(true);
        maskPaint.setFilterBitmap(true);
        maskPaint.setDither(true);
        maskPaint.setSubpixelText(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        imagePaint.setAntiAlias(true);
        imagePaint.setFilterBitmap(true);
        imagePaint.setDither(true);
        imagePaint.setSubpixelText(true);
    }

    /**
     * Every frame reloads the mask, stretches it to the view, composes image and mask in a fresh
     * ARGB_8888 bitmap and then blits it, so pageState and imageBitmap must both be set unless
     * bypassDraw is on.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (bypassDraw) {
            super.onDraw(canvas);
        } else {
            // rotationSteps selects the mask: 0 mask_rect, 1 mask_ellips, 2 mask_star, 3
            // mask_trangle, 4 mask_rect2, 5 mask_rect3; any other value falls back to mask_rect.
            int rot = pageState.rotationSteps;
            if (rot == 0) {
                maskResId = R.drawable.mask_rect;
            } else if (rot == 1) {
                maskResId = R.drawable.mask_ellips;
            } else if (rot == 2) {
                maskResId = R.drawable.mask_star;
            } else if (rot == 3) {
                maskResId = R.drawable.mask_trangle;
            } else if (rot == 4) {
                maskResId = R.drawable.mask_rect2;
            } else if (rot == 5) {
                maskResId = R.drawable.mask_rect3;
            } else
                maskResId = R.drawable.mask_rect;
            // The resource must be a BitmapDrawable; its bitmap is stretched to the view size
            // without keeping its aspect ratio.
            maskBitmap = ((BitmapDrawable) getResources().getDrawable(maskResId)).getBitmap();
            Bitmap resizedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas resizeCanvas = new Canvas(resizedBitmap);
            Rect from = new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
            Rect to = new Rect(0, 0, getWidth(), getHeight());
            resizeCanvas.drawBitmap(maskBitmap, from, to, null);
            maskBitmap = resizedBitmap;

            Bitmap drawBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas masked = new Canvas(drawBitmap);
            // The offscreen bitmap is cleared, the image is drawn through imageMatrix, and the
            // mask is drawn over it with DST_IN, leaving the photo only inside the shape.
            masked.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            masked.drawBitmap(imageBitmap, imageMatrix, null);
            masked.drawBitmap(maskBitmap, 0, 0, this.maskPaint);
            imagePaint.setAlpha(255);

            if (resizedBitmap != null) {
                resizedBitmap.recycle();
            }

            // layerIndex must be a valid index into IxritraColors.colors. In a 300 px view with
            // borderWidth 2, the image fills 2 to 298.
            if (pageState.layerIndex > -1) {
                canvas.drawBitmap(drawBitmap, new Rect(0, 0, drawBitmap.getWidth(), drawBitmap.getHeight()),
                        new Rect(borderWidth, borderWidth, getWidth() - borderWidth, getHeight() - borderWidth),
                        imagePaint);

                // The border is a stroke in the layer's colour; only mask_rect and mask_ellips get
                // an outline, and other shapes are drawn inside the inset without one.
                Paint paint = new Paint();
                int inset = borderInset;
                Rect rect = new Rect(inset, inset, getWidth() - inset, getHeight() - inset);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeWidth(borderWidth);
                paint.setColor(IxritraColors.colors[pageState.layerIndex]);

                if (maskResId == R.drawable.mask_rect) {
                    canvas.drawRect(rect, paint);
                } else if (maskResId == R.drawable.mask_ellips) {
                    RectF oval = new RectF(rect);
                    canvas.drawOval(oval, paint);
                }
            } else {

                // Without a layer, the composed bitmap covers the whole view.
                canvas.drawBitmap(drawBitmap, 0f, 0f, imagePaint);
            }
            // The per-frame bitmap is released right after drawing, since onDraw allocates a new
            // one each time.
            if (drawBitmap != null) {
                drawBitmap.recycle();
                drawBitmap = null;
            }
        }
    }

    public void setPageFragment(PageFragment pageFragment) {
        this.pageFragment = pageFragment;
    }

    /**
     * Stores the shape choice in pageState.rotationSteps, which onDraw maps to a mask; the change
     * appears once the view is redrawn.
     */
    public void setMaskId(int id) {
        this.pageState.rotationSteps = id;
    }

    /**
     * State for the locked-crop animation: ten steps, one every 100 ms, ending at targetX and
     * targetY.
     */
    public int animSteps = 10;
    public int animStep = 0;
    public float targetX, targetY, stepX, stepY;

    /**
     * Created without a Looper argument, so messages run on the thread that constructs the view.
     * Each message advances one step and writes target + (animSteps - animStep) * step into the
     * shared matrixValues field, the matrix, savedMatrix and pageState; the last step also saves
     * the page offsets. Example: targetY -75 and stepY 2.5 give -52.5 after step 1 and -75 after
     * step 10.
     */
    public Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            animStep++;
            matrixValues[Matrix.MTRANS_X] = targetX + (animSteps - animStep) * stepX;
            matrixValues[Matrix.MTRANS_Y] = targetY + (animSteps - animStep) * stepY;

            imageMatrix.setValues(matrixValues);
            setImageMatrix(imageMatrix);

            savedMatrix.set(imageMatrix);
            for (int i = 0; i < 9; i++) {
                pageState.matrixValues[i] = matrixValues[i];
            }

            if (animStep < animSteps)
                animHandler.sendEmptyMessageDelayed(0, 100);
            else {
                savePageOffsets();
            }
        }

    };
    /**
     * Time of the last ACTION_DOWN in milliseconds, used by the 500 ms tap test.
     */
    public long downTime = 0;

    /**
     * Both overrides only delegate to ImageView.
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean performLongClick() {
        return super.performLongClick();
    }
}
