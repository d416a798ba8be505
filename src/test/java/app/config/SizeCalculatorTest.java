package app.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class SizeCalculatorTest {

    @Test
    public void stepsGrowWithTheList() {
        // 10 products, each an XML and a picture, plus the icon list and the frame list.
        assertEquals(22, SizeCalculator.calculate(Collections.nCopies(10, "p"), 2, 2));
        assertEquals(2, SizeCalculator.calculateSize(Collections.emptyList(), 2, 2));
        assertEquals(7, SizeCalculator.add(Arrays.asList(1, 2), 2, 3));
    }
}
