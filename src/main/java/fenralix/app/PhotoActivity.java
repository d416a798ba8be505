/*
 * Provides shared setup and helpers for an activity. onCreate builds the image display options, a
 * storage helper and a loading dialog, and keeps the screen on. Two handlers repost themselves
 * every 100 ms to animate the loading and copying images until onDestroy removes their messages.
 * Permission requests go through one stored callback and request code, and the permission result
 * is matched against these before it is reported. The navigation helpers restart the home screen
 * as a fresh task.
 */
package fenralix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.upload.LoadingDialog;
import app.upload.MessageDialog;
import ui.ViewCleaner;
import util.StorageHelper;

public class PhotoActivity extends Activity {
    public String logTag = "PrintShop";
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public StorageHelper activityHelper;
    public DisplayImageOptions displayOptions;
    public MainApplication mainApplication;
    public LoadingDialog photoLoader;
    /**
     * These two fields hold the single pending permission request. A new request overwrites both,
     * so only the latest callback is answered; -1 means no request has been made yet.
     */
    public PermissionCallback permissionCallback;
    public int permissionRequestCode = -1;

    /**
     * Receives whether the permission check passed, along with the request code it was made under.
     */
    public interface PermissionCallback {
        void onPermissionResult(boolean granted, int requestCode);
    }

    /**
     * Each message loads the animated loading resource into imgLoading through Glide and posts
     * itself again after 100 ms. It keeps repeating until the view is missing or onDestroy clears
     * the queue.
     */
    public Handler loadingHandler = new Handler() {

        public void handleMessage(Message msg) {

            // If imgLoading is missing, the handler returns without reposting, which ends the
            // loop.
            if ((ImageView) findViewById(R.id.imgLoading) == null)
                return;

            try {
                DrawableImageViewTarget inTarget = new DrawableImageViewTarget((ImageView) findViewById(R.id.imgLoading));
                Glide.with(PhotoActivity.this).load(R.raw.loading_icon).into(inTarget);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Log.e("LoadingImageHandler", "Cur Image index = 0");

            loadingHandler.sendEmptyMessageDelayed(0, 100);
        }
    };
    /**
     * Steps imgCopying through twelve frames, one every 100 ms. nImageIndex belongs to this
     * handler instance and keeps its value between messages.
     */
    public Handler copyingHandler = new Handler() {
        int nImageIndex = 0;

        @Override
        public void handleMessage(Message msg) {

            if ((ImageView) findViewById(R.id.imgCopying) == null)
                return;

            nImageIndex++;

            // The index is raised before this wrap check, so it runs 1 to 11 and then 0. For
            // example, 11 becomes 12, resets to 0 and shows copying_01.
            if (nImageIndex == 12)
                nImageIndex = 0;

            switch (nImageIndex) {
                case 0:
                    ((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_01);
                    break;
                case 1:
                    ((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_02);
                    break;
                case 2:
                    ((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_03);
                    break;
                case 3:
                    ((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_04);
                    break;
                case 4:
                    ((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_05);
                    break;
                case 5:
                    ((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_06);
                    break;
                case 6:
                    ((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_07);
                    break;
                case 7:
                    ((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_08);
                    break;
                case 8:
                    ((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_09);
                    break;
                case 9:
                    ((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_10);
                    break;
                case 10:
                    ((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_11);
                    break;
                case 11:
                    ((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_12);
                    break;
            }

            Log.e("CopyingImageHandler", "Cur Image index = " + nImageIndex);

            copyingHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate: " + getClass().getName());
        activityHelper = new StorageHelper(this);
        mainApplication = MainApplication.getInstance();


        // Thumbnail options: a stub image while loading and the camera placeholder for empty or
        // failed URIs. Images are cached in memory and on disk, EXIF orientation is applied, and
        // the view is reset before each load.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.stub);
        builder.showImageForEmptyUri(R.drawable.no_image_camera);
        builder.showImageOnFail(R.drawable.no_image_camera);

        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.resetViewBeforeLoading(true);
        displayOptions = builder.build();

        DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder();

        displayOptionsBuilder.cacheInMemory(true);
        displayOptionsBuilder.cacheOnDisk(true);
        displayOptionsBuilder.considerExifParams(true);
        displayOptionsBuilder.resetViewBeforeLoading(true);


        displayOptionsBuilder.build();

        if (photoLoader == null)
            photoLoader = new LoadingDialog(this);

        // Keeps the display awake while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Finishes this screen, then starts home with NEW_TASK and CLEAR_TASK so the whole back stack
     * is replaced. The zero transition makes the swap without animation.
     */
    public void returnToHome() {
        this.finish();
        Intent intent = new Intent(PhotoActivity.this, MainHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Performs the same restart as returnToHome: the home screen becomes the only entry in the
     * task, with no transition animation.
     */
    public void restartMainHome(int mainType) {
        this.finish();
        Intent intent = new Intent(PhotoActivity.this, MainHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(0, 0);

    }

    @Override
    public boolean isDestroyed() {
        return super.isDestroyed();
    }

    /**
     * Creates a new MessageDialog on each call and shows it at once. Callers do not get the dialog
     * back, so they cannot dismiss it.
     */
    public void showMessageDialog(String message) {
        MessageDialog inMsgDialog = new MessageDialog(this, message);
        inMsgDialog.show();
    }

    public boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first permission that is not held. With no arguments the loop never runs and
     * the method returns true.
     */
    public boolean arePermissionsGranted(String... permissions) {
        for (String permission : permissions) {
            if (!isPermissionGranted(permission)) return false;
        }
        return true;
    }

    // Permission request method
    public void requestPermissions(int requestCode, PermissionCallback callback, String... permissions) {
        // The code and callback are saved before the check so a later system result can be
        // matched. When every permission is already held, the callback fires at once with true and
        // no system prompt appears.
        this.permissionRequestCode = requestCode;
        this.permissionCallback = callback;
        if (arePermissionsGranted(permissions)) {
            callback.onPermissionResult(true, requestCode);
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    // Handle result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.permissionRequestCode == requestCode && permissionCallback != null) {
            // The grant is decided from the first result only, and an empty array counts as
            // denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            permissionCallback.onPermissionResult(granted, requestCode);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the pending messages of both animation handlers so they stop reposting and no
        // longer touch views after destruction. The view tree is then released before the
        // superclass call.
        loadingHandler.removeCallbacksAndMessages(null);
        copyingHandler.removeCallbacksAndMessages(null);
        ViewCleaner.release(getWindow().getDecorView());
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Broadcasts the unread count, with this app's package and launcher class names, under the
     * badge-update action. Launchers that listen for that action can use it to draw an icon badge;
     * nothing here checks whether any receiver exists.
     */
    public void updateBadgeCount(int unreadCount) {
        String launcherClassName = "fenralix.app.LogoActivity";
        String packageName = "fenralix.app";
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count", unreadCount);
        badgeIntent.putExtra("badge_count_package_name", packageName);
        badgeIntent.putExtra("badge_count_class_name", launcherClassName);
        sendBroadcast(badgeIntent);
    }
}
