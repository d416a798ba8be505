/*
 * Checks CydaVanUpdater's readers of a downloaded case list, which keep entries in document order.
 * readCases keeps case elements whose type attribute equals the given type, and readPhones keeps
 * the phones that match that type. Type 1 gives the m_case phones and the hard_ paths, and type 2
 * gives the t_case phones. A path with no file gives an empty list.
 */
package app.cydavan;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

import app.book.model.CaseInfo;
import app.book.model.ProductOption;

public class CaseListTest {

    @Test
    public void hardAndBumperListsTakeOnlyTheirOwnPhonesAndCases() throws Exception {
        File list = File.createTempFile("mobilecover", ".xml");
        Files.write(list.toPath(), ("<mobilecover><version>3</version>"
                + "<phone size=\"s5\" name=\"S5\" discount_price=\"12900\" case_type=\"m_case\"/>"
                + "<phone size=\"s5_t\" name=\"[터프]S5\" discount_price=\"16900\" case_type=\"t_case\"/>"
                + "<case id=\"m01\" name=\"one\" path=\"hard_m01\" type=\"1\"/>"
                + "<case id=\"m01t\" name=\"one tough\" path=\"tough_m01t\" type=\"2\"/>"
                + "<case id=\"m02\" name=\"two\" path=\"hard_m02\" type=\"1\"/></mobilecover>").getBytes(StandardCharsets.UTF_8));
        ArrayList<CaseInfo> hard = CydaVanUpdater.readCases(list.getPath(), 1);
        assertEquals(2, hard.size());
        // Index 1 is m02 because the tough case m01t, which sits between the two hard cases, is
        // skipped.
        assertEquals("m02", hard.get(1).caseId);
        assertEquals("hard_m02", hard.get(1).path);
        ArrayList<CaseInfo> bumper = CydaVanUpdater.readCases(list.getPath(), 2);
        assertEquals(1, bumper.size());
        assertEquals(2, bumper.get(0).caseType);
        ArrayList<ProductOption> bumperPhones = CydaVanUpdater.readPhones(list.getPath(), 2);
        assertEquals(1, bumperPhones.size());
        // Prices stay strings, exactly as written in the attribute.
        assertEquals("16900", bumperPhones.get(0).discountPrice);
        assertEquals("s5", CydaVanUpdater.readPhones(list.getPath(), 1).get(0).size);
        // A list not downloaded yet gives no cases.
        assertEquals(0, CydaVanUpdater.readCases(list.getPath() + ".none", 1).size());
        list.delete();
    }
}
