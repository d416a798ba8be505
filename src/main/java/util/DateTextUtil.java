package util;

import java.util.Calendar;

/** Weekday names of dates, as the photo lists' date headers show them. */
public class DateTextUtil {

    public static final String[] WEEKDAYS = {"일", "월", "화", "수", "목", "금", "토"};

    /**
     * Appends the Korean weekday name of year-month-day (month 1 to 12) and then suffix, and
     * returns the text: (2024, 1, 1, sb, "요일") gives "월요일".
     */
    public static String appendWeekday(int year, int month, int day, StringBuilder builder, String suffix) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return builder.append(WEEKDAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1]).append(suffix).toString();
    }

    public static String dayOfWeek(int year, int month, int day, StringBuilder builder, String suffix) {
        return appendWeekday(year, month, day, builder, suffix);
    }
}
