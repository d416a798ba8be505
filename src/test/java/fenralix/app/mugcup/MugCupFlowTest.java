package fenralix.app.mugcup;

import static fenralix.app.tumbler.TumblerFlowTest.pickOnePhoto;
import static fenralix.app.tumbler.TumblerFlowTest.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.book.model.BookData;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import fenralix.app.general.SinglePageSelectImageActivity;
import frame.FrameFlow;

/**
 * A person opens the mug cup (menu "mugcup_make_8x3"), picks the design the shop lists and one
 * device photo for its frame; the mug's editor opens with that mug and photo (what the editor
 * does on its emptied strings is README's "What stops").
 */
@RunWith(RobolectricTestRunner.class)
public class MugCupFlowTest {

    @Test
    public void aChosenDesignAndPhotoReachTheMugsEditor() throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 1, 1800, 1800);
        MugCupDesignSelectActivity select = FrameFlow.next(FrameFlow.menu("mugcup_make_8x3"), MugCupDesignSelectActivity.class);
        ListView list = (ListView) select.findViewById(R.id.listDesign);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            settle();
        }
        assertEquals("Photo wrap", list.getAdapter().getItem(0));
        FrameFlow.tapFirst(list);

        SinglePageSelectImageActivity photos = pickOnePhoto(select);
        Intent edit = null;
        for (int i = 0; i < 200 && edit == null; i++) {
            settle();
            edit = shadowOf(photos).getNextStartedActivity();
        }
        assertEquals(MugCupEditActivity.class.getName(), edit.getComponent().getClassName());
        BookData mug = (BookData) edit.getSerializableExtra("MugCup");
        assertEquals("MC01", mug.config.code);
        assertEquals(1, mug.elements.size());
    }
}
