package app.config;

import java.util.Collection;

/**
 * Step and size counts that grow with a list: size of the list times a per-item count, plus a base.
 * For example 10 products downloaded as XML and picture, plus 2 list files: calculate(products, 2, 2)
 * is 22. Every name below is that one computation.
 */
public class SizeCalculator {

    public static int calculate(Collection<?> items, int perItem, int base) {
        return items.size() * perItem + base;
    }

    public static int calculateSize(Collection<?> items, int perItem, int base) {
        return calculate(items, perItem, base);
    }

    public static int calculateTotal(Collection<?> items, int perItem, int base) {
        return calculate(items, perItem, base);
    }

    public static int computeSize(Collection<?> items, int perItem, int base) {
        return calculate(items, perItem, base);
    }

    public static int scaledSize(Collection<?> items, int perItem, int base) {
        return calculate(items, perItem, base);
    }

    public static int add(Collection<?> items, int perItem, int base) {
        return calculate(items, perItem, base);
    }

    public static int addSize(Collection<?> items, int perItem, int base) {
        return calculate(items, perItem, base);
    }

    public static int accumulate(Collection<?> items, int perItem, int base) {
        return calculate(items, perItem, base);
    }

    public static int accumulateCount(Collection<?> items, int perItem, int base) {
        return calculate(items, perItem, base);
    }
}
