package fenralix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import dialog.DebugLog;

/**
 * The launcher (the manifest's MAIN/LAUNCHER entry): shows the logo, then hands on to the main
 * screen. When the intent that starts it names a newer store version of the app
 * ("store_version"), it first asks whether to update (MarketRedirectTask).
 */
public class LogoActivity extends Activity {
    public static final long LOGO_DELAY = 1000;

    public String appPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);
        appPackageName = getPackageName();
        new Handler(Looper.getMainLooper()).postDelayed(
                new MarketRedirectTask(this, getIntent().getStringExtra("store_version")), LOGO_DELAY);
    }

    /**
     * Opens the main screen and closes the logo, handing on the extras the logo was started with
     * (a push message's data, such as the link it opens, "DeeplinkData").
     */
    public void startMain() {
        startActivity(new Intent(this, MainHomeActivity.class).putExtras(getIntent()));
        finish();
    }

    /**
     * Asks to update when the store's version is newer than the installed one (the answer is
     * handled by MarketRedirectDismissListener); else opens the main screen.
     */
    public static class MarketRedirectTask implements Runnable {
        public final LogoActivity activity;
        public final String storeVersion;

        public MarketRedirectTask(LogoActivity activity, String storeVersion) {
            this.activity = activity;
            this.storeVersion = storeVersion;
        }

        @Override
        public void run() {
            if (activity.isFinishing()) {
                return;
            }
            if (isNewer(storeVersion, installedVersion())) {
                DebugLog dialog = new DebugLog(activity, activity.getString(R.string.logo_update_message));
                dialog.setOnDismissListener(new MarketRedirectDismissListener(this));
                dialog.show();
            } else {
                activity.startMain();
            }
        }

        public String installedVersion() {
            try {
                String name = activity.getPackageManager().getPackageInfo(activity.appPackageName, 0).versionName;
                return name == null ? "" : name;
            } catch (PackageManager.NameNotFoundException e) {
                return "";
            }
        }

        /** Whether version a ("1.2.10") is newer than b, compared number by number; null or "" is never newer. */
        public static boolean isNewer(String a, String b) {
            if (a == null || a.isEmpty()) {
                return false;
            }
            String[] x = a.split("\\."), y = b.isEmpty() ? new String[0] : b.split("\\.");
            for (int i = 0; i < Math.max(x.length, y.length); i++) {
                int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
                if (p != q) {
                    return p > q;
                }
            }
            return false;
        }

        private static int parse(String part) {
            try {
                return Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
}
