/*
 * Shows the twelve COLORS as a four-column grid of square swatches and reports the result to the
 * listener. A swatch tap sets picked, calls onColorSelected and then dismisses. The dismiss
 * listener calls onCancel only while picked is still false, so a tap is not also reported as a
 * cancel.
 */
package colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.GridLayout;

/**
 * A grid of colour swatches. Tapping one reports it through the listener and closes the dialog;
 * closing it otherwise reports onCancel.
 */
public class ColorPickerDialog extends Dialog {

    public interface ColorPickerListener {
        void onColorSelected(ColorPickerDialog dialog, int color);

        void onCancel(ColorPickerDialog dialog);
    }

    public static final int[] COLORS = {
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE, Color.RED, Color.rgb(255, 128, 0),
            Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.rgb(128, 0, 255), Color.MAGENTA
    };

    public final ColorPickerListener listener;
    /**
     * Only a swatch tap sets this, and nothing resets it. The dismiss listener reads it to tell a
     * pick from a back press or an outside tap.
     */
    public boolean picked = false;

    public ColorPickerDialog(Context context, int color, ColorPickerListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        GridLayout grid = new GridLayout(getContext());
        grid.setColumnCount(4);
        // Converts 48 dp to pixels, e.g. 96 px at density 2.0.
        int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
        for (final int c : COLORS) {
            View swatch = new View(getContext());
            swatch.setBackgroundColor(c);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(4, 4, 4, 4);
            swatch.setOnClickListener(v -> {
                // Must be set before dismiss(), because dismissing runs the dismiss listener,
                // which checks this flag.
                picked = true;
                listener.onColorSelected(ColorPickerDialog.this, c);
                dismiss();
            });
            grid.addView(swatch, params);
        }
        setContentView(grid);
        setOnDismissListener(d -> {
            if (!picked) listener.onCancel(ColorPickerDialog.this);
        });
    }
}
