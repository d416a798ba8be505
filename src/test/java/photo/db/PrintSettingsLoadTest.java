package photo.db;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.book.model.BookInfo;
import app.book.model.ContentItem2;
import app.book.model.PrintSettings;
import app.mivavex.page.ImageItem;

@RunWith(RobolectricTestRunner.class)
public class PrintSettingsLoadTest {
    private UploadSession session;

    @Before
    public void setUp() {
        session = new UploadSession(RuntimeEnvironment.getApplication());
        session.migrate();
        session.seed();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void aSavedPrintGivesBackItsKindSizeGlossAndCorrection() {
        ArrayList<ImageItem> photos = new ArrayList<>();
        ImageItem photo = new ImageItem();
        photo.path = "/a.jpg";
        photos.add(photo);
        ContentItem2 paper = new ContentItem2();
        paper.name = "luster";
        long id = session.saveCartItem(RuntimeEnvironment.getApplication(), null, 0, 2, 1, 0, 1,
                paper, new BookInfo(), photos, 1200);

        PrintSettings settings = session.getPrintSettings((int) id);
        assertEquals(2, settings.startPage);
        assertEquals(1, settings.endPage);
        assertEquals(0, settings.copies);
        assertEquals(1, settings.pageScale);
        assertEquals("luster", settings.frameStyle.name);
    }

    @Test
    public void aRowThatIsNotThereGivesNoPrintKind() {
        assertEquals(-1, session.getPrintSettings(999).startPage);
    }
}
