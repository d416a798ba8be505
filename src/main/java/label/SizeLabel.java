package label;

public class SizeLabel {
    /** Print sizes by the shared size index: 3x4 0, 3x5 1, D4 2, 4x6 3, 5x7 4, 6x8 5, 8x10 6, 10x14 7, 11x14 8, 12x17 9, A4 10. */
    public static final String[] SIZES = { "3x4", "3x5", "D4", "4x6", "5x7", "6x8", "8x10", "10x14", "11x14", "12x17", "A4" };

    public static void append(int sizeIndex, StringBuilder builder, String separator) {
        builder.append(SIZES[sizeIndex]).append(separator);
    }
}
