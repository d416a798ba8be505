package app.api;

/**
 * Holds the app's Retrofit service once MainHomeActivity has built it.
 */
public class ApiServiceHolder {

    public static ApiService service;
}
