package androidx.appcompat.widget;

import app.api.ApiService;

/**
 * Holds the app's Retrofit service once MainHomeActivity has built it.
 */
public class r {

    public static ApiService w;
}
