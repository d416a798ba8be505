package helper;

import util.DateTextUtil;

/** The DicaBook photo picker's name for DateTextUtil.dayOfWeek (weekday name of a date plus suffix). */
public final class DateText {

    private DateText() {
    }

    public static String dayOfWeek(int year, int month, int day, StringBuilder builder, String suffix) {
        return DateTextUtil.dayOfWeek(year, month, day, builder, suffix);
    }
}
