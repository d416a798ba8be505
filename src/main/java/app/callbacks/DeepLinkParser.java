/*
 * Parses a deep-link string into a key/value map, saves any userId value to shared preferences for
 * auto login, and passes the map to MainHomeActivity.handleDeepLink as JSON. It is a one-argument
 * function callback that expects a String and returns null.
 */
package app.callbacks;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import fenralix.app.MainHomeActivity;

public final class DeepLinkParser implements kotlin.jvm.functions.Function1 {
    public final MainHomeActivity mainActivity;

    public DeepLinkParser(final MainHomeActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public final Object invoke(Object o) {
        // A non-String argument throws ClassCastException here, and a null one throws
        // NullPointerException at the replace below.
        String param = (String) o;
        Objects.requireNonNull(mainActivity);
        // Pieces are handled in order, so a later piece with the same key replaces an earlier one.
        Map<String, String> deepLinkMap = new HashMap<>();
        // Every occurrence of the prefix is removed, not just a leading one.
        String deepLinkUrl = param.replace("photoapp://exec/", "");
        // Parameters are separated by "^*^"
        String[] deepLinkArray = deepLinkUrl.split("\\^\\*\\^");

        for (String str : deepLinkArray) {
            // A piece containing directLink anywhere keeps everything left after removing
            // directLink=, so a value that holds its own = signs survives whole.
            if (str.contains("directLink")) {
                deepLinkMap.put("directLink", str.replace("directLink=", ""));
            } else if (str.startsWith("mode=")) {
                deepLinkMap.put("mode", str.replace("mode=", ""));
            } else {
                // Other pieces split on every = and keep only the first two parts: a=b=c maps a to
                // b, while a or a= (trailing empty part dropped by split) maps a to an empty
                // string.
                String[] datas = str.split("=");
                if (datas.length == 1) {
                    deepLinkMap.put(datas[0], "");
                } else {
                    deepLinkMap.put(datas[0], datas[1]);
                    if (datas[0].equals("userId")) {
                        // apply() writes asynchronously; EventInviteHandler later reads this
                        // autologin_userid value when it builds its login_id parameter.
                        SharedPreferences sp = mainActivity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("autologin_userid", datas[1]);
                        editor.apply();
                    }
                }
            }
        }

        Gson gson = new Gson();
        mainActivity.handleDeepLink(gson.toJson(deepLinkMap));
        return null;
    }
}
