package fenralix.app;

import android.app.Application;

import androidx.work.Configuration;

import com.facebook.FacebookSdk;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application. It keeps itself for MainApplication.getInstance() and sets up the image
 * loader that every photo screen takes with ImageLoader.getInstance(). It also gives WorkManager its
 * configuration, so the cart's SendCartInfoWorker can be queued (WorkManager starts on demand).
 * It starts the Facebook SDK (its app id from the manifest), whose analytics the cart saves log to
 * and whose login the SNS photo screens use; the SDK's own start (a provider of its AAR's manifest)
 * is not in this build's manifest.
 */
public class MainApplication extends Application implements Configuration.Provider {
    private static MainApplication instance;
    /** The kids book app's data for this member (kids, posts, extra photos, covers); empty until shared. */
    public fenralix.app.kidsgom.CartDataHolder kidsInfo = fenralix.app.kidsgom.CartDefaults.empty;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        FacebookSdk.sdkInitialize(this);
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
