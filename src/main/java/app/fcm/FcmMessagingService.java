package app.fcm;

import android.content.ContentValues;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import photo.db.UploadSession;

/**
 * The app's push message service (named in the manifest): each message received is stored unread in
 * FCM_MESSAGE.message_data as FcmMessage JSON (its notification's title and body, its data as the
 * notification's data, where lists and objects such as bottom_button come as JSON text), then
 * APP_MESSAGE_BROADCAST with refresh_data tells the main screen's badge and the message list.
 */
public class FcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        JsonObject notification = new JsonObject();
        if (message.getNotification() != null) {
            notification.addProperty("title", message.getNotification().getTitle());
            notification.addProperty("body", message.getNotification().getBody());
        }
        JsonObject data = new JsonObject();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            String value = entry.getValue();
            if (value.startsWith("[") || value.startsWith("{")) {
                data.add(entry.getKey(), JsonParser.parseString(value));
            } else {
                data.addProperty(entry.getKey(), value);
            }
        }
        notification.add("data", data);
        JsonObject json = new JsonObject();
        json.add("notification", notification);

        UploadSession session = new UploadSession(this).open();
        ContentValues row = new ContentValues();
        row.put("message_data", json.toString());
        row.put("is_read", 0);
        session.database.insert("FCM_MESSAGE", null, row);
        session.close();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("APP_MESSAGE_BROADCAST").putExtra("refresh_data", true));
    }
}
