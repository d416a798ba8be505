package fenralix.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void theApplicationStartsAsTheInstanceWithTheImageLoaderReady() {
        assertSame(RuntimeEnvironment.getApplication(), MainApplication.getInstance());
        assertTrue(ImageLoader.getInstance().isInited());
    }
}
