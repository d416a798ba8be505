// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging
// (Firebase is not served by Maven Central). There is no push service here: asking for the
// device's token fails. Its task is Play services' Task, which the decompiled code knows as z9.i_2.
package com.google.firebase.messaging;

import z9.i_2;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public i_2<String> getToken() {
        return new i_2<String>(null, new IllegalStateException("no push service (stand-in)"));
    }
}
