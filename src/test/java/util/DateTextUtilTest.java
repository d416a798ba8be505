package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateTextUtilTest {

    @Test
    public void weekdayOfADate() {
        assertEquals("월요일", DateTextUtil.appendWeekday(2024, 1, 1, new StringBuilder(), "요일"));
        assertEquals("(일)", DateTextUtil.dayOfWeek(2023, 12, 31, new StringBuilder("("), ")"));
    }
}
