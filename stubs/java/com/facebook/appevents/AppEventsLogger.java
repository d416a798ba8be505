// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger (the SDK's AAR and its
// Google-Maven dependencies are not resolvable from Maven Central). Logged events go to
// android.util.Log.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.d("AppEventsLogger", eventName + " " + valueToSum + " " + parameters);
    }
}
