package fenralix.app.apparel;

import static fenralix.app.tumbler.TumblerFlowTest.next;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenralix.app.R;
import frame.FrameFlow;

/** A person taps the shop's apparel item; its design, with the sides its product has at the shop, is made and shown in the apparel editor. */
@RunWith(RobolectricTestRunner.class)
public class ApparelFlowTest {

    @Test
    public void theMenuItemsCodesMakeTheApparelShown() throws Exception {
        Activity main = FrameFlow.menu("apparel_make_P1^D2^^L4^^^b1^b2");
        Activity make = next(main, ApparelMakeProductActivity.class);
        Activity edit = next(make, ApparelEditActivity.class);
        assertEquals("의류 편집", ((TextView) edit.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("디자인 D2, 2면", ((TextView) edit.findViewById(R.id.txtInfo)).getText().toString());
        assertEquals("L4.xml", ApparelEditActivity.sticker.design.layouts.get(0).fileName);
        assertEquals("p1_front.png", ApparelEditActivity.sticker.backgroundFilename); // product P1's front, as the shop names it
        assertEquals(View.GONE, edit.findViewById(R.id.btnMake).getVisibility());
    }
}
