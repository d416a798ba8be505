package app.aluminum.util;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

/** Row styling of the option and category lists: colours a row's label, then finds another of its views. */
public final class ProductSelectListener {

    private ProductSelectListener() {
    }

    /** Sets label's text colour to color ("#RRGGBB" or "#AARRGGBB") and returns row's view with id. */
    public static View applyColorAndFind(String color, TextView label, View row, int id) {
        label.setTextColor(Color.parseColor(color));
        return row.findViewById(id);
    }
}
