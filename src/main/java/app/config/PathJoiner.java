package app.config;

/**
 * Small string helpers shared by the path, URL and price code.
 */
public class PathJoiner {

    /**
     * Appends first and then second to builder and returns the whole text:
     * join(new StringBuilder("a/"), "b", "/c") gives "a/b/c".
     */
    public static String join(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    /**
     * Price of the pages beyond the included ones: (pages + offset) * pagePrice / divisor + basePrice,
     * e.g. 34 pages with offset -30, page price 1000 and divisor 2 over base 20000 give 22000.
     */
    public static int calculatePrice(int pages, int offset, int pagePrice, int divisor, int basePrice) {
        return (pages + offset) * pagePrice / divisor + basePrice;
    }
}
