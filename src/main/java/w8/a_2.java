package w8;

/**
 * Argument check the photo download loops run before sizing a buffer.
 */
public class a_2 {

    /** Throws IllegalArgumentException when value is negative; name is the checked quantity. */
    public static int m(int value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
        }
        return value;
    }
}
