/*
 * Robolectric tests of the count text formatters, the per-size print price sum and the date-group
 * bookkeeping, each starting from its own context or list.
 */
package app.aluminum.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountTextFormatterTest {

    @Test
    public void countTextsKeepTheBuilderAndShowMarkupAsText() {
        Context context = RuntimeEnvironment.getApplication();
        TextView view = new TextView(context);
        // The expected text has no tags, so the font markup in the builder is interpreted rather
        // than copied, and the prefix, the count 10 and the suffix stay in order.
        CountTextFormatter.appendAndSetText(new StringBuilder("<font color='#ffc73c'>2</font>장 / <font color='#ffffff'>"), 10, "</font>장", view);
        assertEquals("2장 / 10장", view.getText().toString());
        // The appends chained before the call are kept, giving prefix, then 24, then "P)".
        ProgressTextFormatter.appendAndSetText(new StringBuilder("8x8 (").append("유광, "), 24, "P)", view);
        assertEquals("8x8 (유광, 24P)", view.getText().toString());
    }

    @Test
    public void printPricesAddUpPerSize() {
        Context context = RuntimeEnvironment.getApplication();
        // Unit prices come from the prices shipped with the app: 4x6 (size index 3) costs 250.
        assertEquals(1000 + 4 * 250, CountTextFormatter.addPrice(context, 3, 4, 1000));
    }

    @Test
    public void dateGroupsRecordTheirLastRow() {
        List<Object> rows = new ArrayList<>(Arrays.asList("header", "photo", "photo"));
        ArrayList<Integer> children = new ArrayList<>();
        // With three rows and 1 passed in, the only value added is 2, the index of the last row.
        ItemGrouper.addLastIndex(rows, 1, children);
        assertEquals(Arrays.asList(2), children);
    }
}
