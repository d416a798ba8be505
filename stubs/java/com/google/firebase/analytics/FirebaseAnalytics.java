// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics (Firebase is
// not served by Maven Central). Only the members the app calls; logged events go to
// android.util.Log and nowhere else.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    public static final class Event {
        public static final String ADD_PAYMENT_INFO = "add_payment_info";
    }

    public static final class Param {
        public static final String CURRENCY = "currency";
        public static final String VALUE = "value";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_ID = "item_id";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", name + " " + params);
    }
}
