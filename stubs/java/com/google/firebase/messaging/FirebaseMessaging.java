// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging
// (Firebase is not served by Maven Central). There is no push service here: asking for the
// device's token fails. Its task is Play services' Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<String>(null, new IllegalStateException("no push service (stand-in)"));
    }
}
