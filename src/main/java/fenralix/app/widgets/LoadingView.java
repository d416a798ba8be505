package fenralix.app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal progress bar: the part from min to progress of the range [min, max] is filled.
 */
public class LoadingView extends View {

    public int max = 100;
    public int min = 0;
    public int progress = 0;

    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        barPaint.setColor(Color.rgb(0x2F, 0x6F, 0xDE));
    }

    /** Sets the range and starts again from min. */
    public void setRange(int max, int min) {
        this.max = max;
        this.min = min;
        this.progress = min;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(min, Math.min(max, progress));
        invalidate();
    }

    /** The filled share of the range, 0..1. */
    public float getFraction() {
        return max == min ? 0f : (float) (progress - min) / (max - min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        canvas.drawRect(0, 0, w, h, trackPaint);
        canvas.drawRect(0, 0, w * getFraction(), h, barPaint);
    }
}
