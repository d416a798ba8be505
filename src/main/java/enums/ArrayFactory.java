package enums;

/**
 * Written from its callers (CursorLongMapper.tokenValues, MathHelper.createIndexArray): the codes of
 * a set of constants numbered from 1, as CursorLongMapper.tokenName names the codes 1 to 10.
 */
public final class ArrayFactory {
    /** The codes 1 to count, in order: createValues(4) is {1, 2, 3, 4}. */
    public static int[] createValues(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
