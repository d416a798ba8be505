package app.toast;

import android.content.Context;
import android.widget.Toast;

/** The app's short notices: a toast shown long when duration is over 2 seconds (in ms). */
public final class AppToast {
    public static Toast make(Context context, String message, int durationMs) {
        return Toast.makeText(context, message, durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }
}
