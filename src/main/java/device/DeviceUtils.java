package device;

import android.content.Context;
import android.provider.Settings;

/** The device id the upload reports send with each request. */
public class DeviceUtils {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
