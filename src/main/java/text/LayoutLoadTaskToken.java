package text;

import android.widget.TextView;

/** Appends a count to a progress message and shows it, e.g. "레이아웃 업데이트중 3/" + 8. */
public class LayoutLoadTaskToken {

    public static void appendAndSet(StringBuilder message, int count, TextView view) {
        view.setText(message.append(count).toString());
    }
}
