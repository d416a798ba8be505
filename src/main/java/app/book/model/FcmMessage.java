package app.book.model;

import com.google.gson.annotations.SerializedName;

/**
 * A push message as stored in FCM_MESSAGE.message_data (Gson JSON): its id and notification
 * (title, body, promotion data). isRead is not part of the JSON: the dialog sets it from the
 * row's is_read column.
 */
public final class FcmMessage {

    @SerializedName("id")
    private String id = null;
    @SerializedName("notification")
    private Notification notification = null;
    public transient int isRead;

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final Notification getNotification() {
        return notification;
    }
}
