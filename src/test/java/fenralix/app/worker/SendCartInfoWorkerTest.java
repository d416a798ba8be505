package fenralix.app.worker;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendCartInfoWorkerTest {

    @Test
    public void theAppsWorkManagerTakesTheCartReport() throws Exception {
        // WorkManager starts from the manifest's start-up provider, as the cart screens expect.
        Context context = RuntimeEnvironment.getApplication();
        assertNotNull(WorkManager.getInstance(context)
                .enqueue(new OneTimeWorkRequest.Builder(SendCartInfoWorker.class).build())
                .getResult().get(10, TimeUnit.SECONDS));
    }
}
