/*
 * Opens the event page in WebViewActivity for any message, ignoring its contents, and builds the
 * page URL from values in the fenralix_photo preferences. Parameters are added in order:
 * invitation key, a login id only for signed-in or guest users, the version path, then three SNS
 * fields. The activity starts for result with request code 1 and no transition animation.
 */
package app.callbacks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import app.config.UrlBuilder;
import app.norvevex.FormatConverter;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import fenralix.app.MainHomeActivity;
import fenralix.app.WebViewActivity;

public class EventInviteHandler extends Handler {
    public final MainHomeActivity mainActivity;

    public EventInviteHandler(final MainHomeActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        Intent intent;
        SharedPreferences sp = mainActivity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        intent = new Intent(mainActivity, WebViewActivity.class);
        intent.putExtra("TITLE", "이벤트");

        // The activity is set as FileDownloader's context again on every message.
        FileDownloader.setContext(mainActivity);

        // Event page URL with invitation key, login id, version and SNS parameters
        String url = FormatConverter.appendPreference(sp, "friend_invitation", "",
                new StringBuilder().append("https://app100.pelredor.example//include/class/deep.link.asp?go_activity=event")
                        .append("&frkey="));

        // login_id is added only when loginstatus is true or guest is "1", and autologin_userid is
        // non-empty; otherwise the parameter is left out entirely.
        if ((sp.getBoolean("loginstatus", false) || sp.getString("guest", "0").equals("1")) && !sp.getString("autologin_userid", "").equals(""))
            url = FormatConverter.appendPreference(sp, "autologin_userid", "", UrlBuilder.concat(url, "&login_id="));
        // version carries StoragePaths.rootPath as text.
        url = UrlBuilder.concat(url, "&version=").append(StoragePaths.rootPath).toString();

        // Every SNS parameter name is appended each time; each preference lookup is given an empty
        // string as its default.
        url = FormatConverter.appendPreference(sp, "user_sns_site", "", UrlBuilder.concat(url, "&sns_site="));
        url = FormatConverter.appendPreference(sp, "user_sns_id", "", UrlBuilder.concat(url, "&sns_id="));
        url = FormatConverter.appendPreference(sp, "user_sns_key", "", UrlBuilder.concat(url, "&sns_key="));

        intent.putExtra("URL", url);
        // Both flag extras are passed to WebViewActivity as true.
        intent.putExtra("ISROOT", true);
        intent.putExtra("GOACTIVITY", true);
        mainActivity.startActivityForResult(intent, 1);
        mainActivity.overridePendingTransition(0, 0);
    }
}
