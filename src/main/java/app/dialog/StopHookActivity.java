/*
 * Activity whose onStop only passes through to the platform's default handling.
 */
package app.dialog;

import android.app.Activity;

public class StopHookActivity extends Activity {

    @Override
    public void onStop() {
        super.onStop();
    }
}
