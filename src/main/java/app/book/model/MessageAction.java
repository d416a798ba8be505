package app.book.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * The "previewImages" object of a promotion: a message with the link and action type its click
 * opens.
 */
public final class MessageAction {

    @SerializedName("title")
    private String title;

    @SerializedName("message")
    private String message;

    @SerializedName("image")
    private String image;

    @SerializedName("link")
    private String link;

    @SerializedName("action_type")
    private String actionType;

    /**
     * Each bit of defaults set, from bit 0 for title to bit 4 for actionType, leaves that field at
     * its default, null.
     */
    public MessageAction(String title, String message, String image, String link, String actionType, int defaults) {
        this.title = (defaults & 1) != 0 ? null : title;
        this.message = (defaults & 2) != 0 ? null : message;
        this.image = (defaults & 4) != 0 ? null : image;
        this.link = (defaults & 8) != 0 ? null : link;
        this.actionType = (defaults & 16) != 0 ? null : actionType;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getLink() {
        return this.link;
    }

    public final String getActionType() {
        return this.actionType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MessageAction)) {
            return false;
        }
        MessageAction other = (MessageAction) obj;
        return Objects.equals(title, other.title) && Objects.equals(message, other.message)
                && Objects.equals(image, other.image) && Objects.equals(link, other.link)
                && Objects.equals(actionType, other.actionType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, message, image, link, actionType);
    }
}
