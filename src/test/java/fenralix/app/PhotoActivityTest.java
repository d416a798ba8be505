/*
 * Tests, under Robolectric, how PhotoActivity's requestPermissions answers a callback with a
 * granted flag and the request code. A shared callback records each answer as "granted:code", so
 * each test checks the exact sequence of answers. One test grants CAMERA before asking, and the
 * other leaves it ungranted and feeds the results in by hand.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {
    private final List<String> results = new ArrayList<String>();
    private final PhotoActivity.PermissionCallback callback = new PhotoActivity.PermissionCallback() {
        @Override
        public void onPermissionResult(boolean granted, int requestCode) {
            // The string form lets a test compare the whole list's toString, e.g. "[true:7]".
            results.add(granted + ":" + requestCode);
        }
    };

    @Test
    public void grantedPermissionsAnswerAtOnceWithoutAskingTheSystem() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).create().get();

        activity.requestPermissions(7, callback, Manifest.permission.CAMERA);

        assertEquals("[true:7]", results.toString());
        // Null shows that the activity never asked the system for a permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void onlyTheTrackedRequestIsAnsweredAndAnEmptyResultIsADenial() {
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).create().get();
        activity.requestPermissions(7, callback, Manifest.permission.CAMERA);

        // Code 8 is not the pending request 7, so no answer is recorded for it.
        activity.onRequestPermissionsResult(8, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Empty arrays for code 7 count as a denial, leaving only "false:7".
        activity.onRequestPermissionsResult(7, new String[0], new int[0]);

        assertEquals("[false:7]", results.toString());
    }
}
