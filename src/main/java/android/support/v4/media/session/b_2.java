package android.support.v4.media.session;

/**
 * Marker type of a constructor parameter the app passes as null.
 */
public class b_2 {
}
