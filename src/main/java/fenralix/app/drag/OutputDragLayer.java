/*
 * Hosts a drag run by OutputDragController and passes it touch and key events. While the
 * controller's dragging flag is set, key events are swallowed, onInterceptTouchEvent takes over
 * the gesture, and onTouchEvent turns moves into enter, over and exit calls on drop targets and a
 * release into drop followed by endDrag. Separately, dispatchTouchEvent checks whether a touch
 * lies on an OutputImageCell with a non-zero hitValue and, if so, asks the ViewPager not to
 * intercept. setDragController must be called before events arrive.
 */
package fenralix.app.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import logging.TouchLogger;

import fenralix.app.output.EditFragment;

import java.util.Objects;

import dragdrop.DropTarget2;

public class OutputDragLayer extends FrameLayout implements OutputDragController.DragLayerHost {

	/**
	 * Must be set through setDragController before any touch or key event, since every handler
	 * except dispatchTouchEvent dereferences it.
	 */
	public OutputDragController dragController;

	/**
	 * Optional; without it, dispatchTouchEvent skips the cell hit test.
	 */
	public ViewPager pager;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// key events are swallowed while a drag is running
		return dragController.dragging || super.dispatchKeyEvent(event);
	}

	/**
	 * Raw coordinates are clamped to the display, whose metrics are refreshed on each down.
	 * Returning dragging sends the rest of a drag gesture to onTouchEvent instead of the children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		OutputDragController controller = this.dragController;
		Objects.requireNonNull(controller);
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			((WindowManager) controller.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
					.getMetrics(controller.displayMetrics);
		}
		int screenX = OutputDragController.clamp((int) ev.getRawX(), 0, controller.displayMetrics.widthPixels);
		int screenY = OutputDragController.clamp((int) ev.getRawY(), 0, controller.displayMetrics.heightPixels);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			TouchLogger.log(ev,
					new StringBuilder("OutputDragController onInterceptTouchEvent ACTION_DOWN: x="), ",y=",
					"InstaBookDragController");
			// A new gesture forgets the previous target so that the first move sends onDragEnter.
			controller.motionDownX = screenX;
			controller.motionDownY = screenY;
			controller.lastDropTarget = null;
			break;

		case MotionEvent.ACTION_MOVE:
			TouchLogger.log(ev,
					new StringBuilder("OutputDragController onInterceptTouchEvent ACTION_MOVE: x="), ",y=",
					"InstaBookDragController");
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			TouchLogger.log(ev,
					new StringBuilder("OutputDragController onInterceptTouchEvent ACTION_UP: x="), ",y=",
					"InstaBookDragController");
			// A cancel only ends the drag, as in onTouchEvent.
			if (controller.dragging && action == MotionEvent.ACTION_UP) {
				controller.drop(screenX, screenY);
			}
			// endDrag runs on both release and cancel, whether or not a drag was in progress.
			controller.endDrag(screenX, screenY);
			break;
		}

		return controller.dragging;

	}

	/**
	 * Throws if no controller is set; otherwise it never consumes a focus move.
	 */
	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		Objects.requireNonNull(dragController);
		return false;
	}

	/**
	 * Assumes child 0 is a LinearLayout whose first child is a RelativeLayout; that layout's child
	 * count sets how many entries of EditFragment's id arrays are read.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean iscap = false;
		if (pager != null) {
			
			
				int size = ((RelativeLayout) ((LinearLayout) getChildAt(0)).getChildAt(0)).getChildCount();
				for (int i = 0; i < size; i++) {
					FrameLayout frameLayout = (FrameLayout) findViewById(EditFragment.frameIds[i]);
					
					ImageView photoView = (ImageView) findViewById(EditFragment.photoIds[i]);
					ImageView iconImg = (ImageView) findViewById(EditFragment.iconIds[i]);
					// The hit test uses the photo view's width and the icon view's height as the
					// cell's left and top offsets. Example: a photo width of 40 and a cell width
					// of 200 accept x from 40 to 240.
					float x = ev.getX();
					float y = ev.getY();
					OutputImageCell cell = (OutputImageCell) frameLayout.getChildAt(0);
					if (cell != null && (x >= photoView.getWidth() && x <= (photoView.getWidth() + cell.getWidth()))
							&& (y >= iconImg.getHeight() && y <= (iconImg.getHeight() + cell.getHeight()))) {
						// the motion event is within this frame
						if (cell != null) {
							if (cell.hitValue != 0) {
								iscap = true;
								break;
							}
						}

					}

				}
			
			// Only a hit on a cell with a non-zero hitValue stops the pager from intercepting; the
			// event is dispatched normally either way.
			if (iscap)
				pager.requestDisallowInterceptTouchEvent(true);
		}

		return super.dispatchTouchEvent(ev);

	}

	public void setDragController(OutputDragController dragController) {
		this.dragController = dragController;
	}

	public OutputDragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns false when no drag is running, so ordinary touches fall through to other handlers.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		OutputDragController controller = this.dragController;
		boolean handled = false;
		if (controller.dragging) {
			int action = ev.getAction();
			int screenX = OutputDragController.clamp((int) ev.getRawX(), 0, controller.displayMetrics.widthPixels);
			int screenY = OutputDragController.clamp((int) ev.getRawY(), 0, controller.displayMetrics.heightPixels);

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				TouchLogger.log(ev, new StringBuilder("OutputDragController onTouchEvent ACTION_DOWN: x="),
						",y=", "InstaBookDragController");
				controller.motionDownX = screenX;
				controller.motionDownY = screenY;
				break;

			case MotionEvent.ACTION_MOVE:
				TouchLogger.log(ev, new StringBuilder("OutputDragController onTouchEvent ACTION_MOVE: x="),
						",y=", "InstaBookDragController");
				int[] coordinates = controller.coordinatesTemp;
				// findDropTarget fills coordinates, which are then passed to the target callbacks.
				DropTarget2 dropTarget = controller.findDropTarget(screenX, screenY, coordinates);
				if (dropTarget != null) {
					DropTarget2 lastTarget = controller.lastDropTarget;
					// The target of the previous move gets onDragOver; a new target gets
					// onDragEnter after the previous one receives onDragExit; leaving all targets
					// sends only onDragExit.
					if (lastTarget == dropTarget) {
						dropTarget.onDragOver(controller.dragSource, coordinates[0], coordinates[1],
								(int) controller.touchOffsetX, (int) controller.touchOffsetY, controller.dragInfo,
								controller.dragData);
					} else {
						if (lastTarget != null) {
							lastTarget.onDragExit(controller.dragSource, coordinates[0], coordinates[1],
									(int) controller.touchOffsetX, (int) controller.touchOffsetY, controller.dragInfo,
									controller.dragData);
						}
						dropTarget.onDragEnter(controller.dragSource, coordinates[0], coordinates[1],
								(int) controller.touchOffsetX, (int) controller.touchOffsetY, controller.dragInfo,
								controller.dragData);
					}
				} else {
					DropTarget2 lastTarget = controller.lastDropTarget;
					if (lastTarget != null) {
						lastTarget.onDragExit(controller.dragSource, coordinates[0], coordinates[1],
								(int) controller.touchOffsetX, (int) controller.touchOffsetY, controller.dragInfo,
								controller.dragData);
					}
				}
				// Recorded even when null, so moving back onto a target later counts as a new
				// enter.
				controller.lastDropTarget = dropTarget;
				break;

			case MotionEvent.ACTION_UP:
				TouchLogger.log(ev, new StringBuilder("OutputDragController onTouchEvent ACTION_UP: x="),
						",y=", "OutputDragController");
				if (controller.dragging) {
					controller.drop(screenX, screenY);
				}
				controller.endDrag(screenX, screenY);
				break;

			// A cancel ends the drag without dropping.
			case MotionEvent.ACTION_CANCEL:
				controller.endDrag(screenX, screenY);
				break;
			}
			handled = true;
		}
		return handled;

	}

	public void setPager(ViewPager pager) {
		this.pager = pager;
	}

}
