package device;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

/** The device id the upload reports send with each request. */
public class DeviceUtils {

    /** The device's ANDROID_ID as the query parameter its callers append to a request ("&device_id=..."). */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "&device_id=" + Uri.encode(id == null ? "" : id);
    }
}
