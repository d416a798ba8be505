package mime;

/**
 * Content types of upload parts.
 */
public final class MediaTypes {
    /** The type the delegate (cover) image of a cart item is sent with. */
    public static final String IMAGE_JPEG = "image/jpeg";
}
