package fenralix.app.airophotobook;

/** Counts the AI photobook's page lists. */
public class AiroPageLists {

    /**
     * (value - base) / divisor + plus: the airo book's page lists, e.g. 22 pages (ten page groups,
     * two pages each, plus 2), 2, 2, 3 give 13 (cover, prolog, ten groups, epilog); with 2 the
     * epilog's index, 12.
     */
    public static int count(int value, int divisor, int base, int plus) {
        return (value - base) / divisor + plus;
    }
}
