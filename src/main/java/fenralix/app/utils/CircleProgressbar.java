/*
 * Draws a round progress indicator: setPercent clamps the value and asks for a redraw, and onDraw
 * paints a full track ring, an arc for the share done and the percent text centred in the circle.
 */
package fenralix.app.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import fenralix.app.R;

/**
 * Round progress: a grey ring, an arc over it for the percent done, and the percent in the middle.
 */
public class CircleProgressbar extends View {

    public int percent = 0;
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public CircleProgressbar(Context context) {
        this(context, null);
    }

    public CircleProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke and text sizes are in dp, scaled by density: at density 2 both rings are 12 px
        // wide and the text is 32 px.
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(6 * density);
        trackPaint.setColor(getResources().getColor(R.color.ui_progress_track));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(6 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(getResources().getColor(R.color.ui_progress));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
        textPaint.setColor(getResources().getColor(R.color.ui_dialog_text));
    }

    public int getPercent() {
        return percent;
    }

    /** Values outside 0..100 are clamped. */
    public void setPercent(int percent) {
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring is inset by half the stroke so the stroke stays inside the view.
        float inset = trackPaint.getStrokeWidth() / 2;
        // The circle fits the shorter side and sits at the top left: in a 200 by 100 view with a
        // 12 px stroke the bounds run from 6 to 94.
        float size = Math.min(getWidth(), getHeight());
        bounds.set(inset, inset, size - inset, size - inset);
        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        // The arc starts at 12 o'clock and runs clockwise.
        canvas.drawArc(bounds, -90, 360f * percent / 100, false, arcPaint);
        // ascent is negative and descent positive, so taking half their sum from the centre puts
        // the middle of the text on the circle's centre.
        float baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(percent + "%", bounds.centerX(), baseline, textPaint);
    }
}
