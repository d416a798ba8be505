// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService
// (Firebase is not served by Maven Central). As the real one, the app's subclass is named in the
// manifest under the action com.google.firebase.MESSAGING_EVENT; the messaging SDK starts it with
// each message it receives (action com.google.android.c2dm.intent.RECEIVE, the message's fields as
// extras). As the SDK does, a message with a notification part that comes while the app is not in
// front is shown as a notification, whose tap starts the app's launcher activity with the
// message's data as extras; any other message is handed to onMessageReceived.
package com.google.firebase.messaging;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import java.util.Map;

public abstract class FirebaseMessagingService extends Service {
    static final String CHANNEL = "fcm_fallback_notification_channel";

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            RemoteMessage message = new RemoteMessage(intent.getExtras());
            if (message.getNotification() != null && !inFront()) {
                showNotification(message);
            } else {
                onMessageReceived(message);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Whether the app's process is the one in front, as the SDK tells it. */
    boolean inFront() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.pid == Process.myPid()) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /** Posts the message's notification; its tap opens the launcher activity with the message's data. */
    void showNotification(RemoteMessage message) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            launch.putExtra(entry.getKey(), entry.getValue());
        }
        int id = (int) System.currentTimeMillis();
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.sym_def_app_icon;
        notifications.notify(id, new Notification.Builder(this, CHANNEL).setSmallIcon(icon)
                .setContentTitle(message.getNotification().getTitle()).setContentText(message.getNotification().getBody())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, launch, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
