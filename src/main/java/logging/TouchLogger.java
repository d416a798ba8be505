package logging;

import android.util.Log;
import android.view.MotionEvent;

/** Logs where a touch landed: message is the start of the text, x, separator and y follow. */
public class TouchLogger {

    public static void log(MotionEvent event, StringBuilder message, String separator, String tag) {
        Log.d(tag, message.append(event.getX()).append(separator).append(event.getY()).toString());
    }
}
