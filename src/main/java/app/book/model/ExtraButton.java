/*
 * Holds one promotion button as Gson reads it from the JSON keys title, action_type and link, with
 * getters and value equality. There are no setters, so outside Gson the fields stay null. equals
 * compares the three fields with the null-safe Intrinsics.areEqual, and hashCode mixes the same
 * three fields, so equal buttons hash alike.
 */
package app.book.model;

import com.google.gson.annotations.SerializedName;
import kotlin.jvm.internal.Intrinsics;

public final class ExtraButton {

    @SerializedName("title")
    private String title = null;

    @SerializedName("action_type")
    private String actionType = null;

    @SerializedName("link")
    private String link = null;

    public final String getActionType() {
        return this.actionType;
    }

    public final String getLink() {
        return this.link;
    }

    public final String getTitle() {
        return this.title;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExtraButton)) {
            return false;
        }
        ExtraButton extrabuttons = (ExtraButton) obj;
        if (!Intrinsics.areEqual(this.title, extrabuttons.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.actionType, extrabuttons.actionType)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.link, extrabuttons.link)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int titleHash = this.title == null ? 0 : this.title.hashCode();
        int actionTypeHash = this.actionType == null ? 0 : this.actionType.hashCode();
        // With title null, actionType "a" (hash 97) and link null, this gives (0*31 + 97)*31 =
        // 3007, plus 0 for the link.
        int result = ((titleHash * 31) + actionTypeHash) * 31;
        int linkHash = this.link == null ? 0 : this.link.hashCode();
        return (result + linkHash);
    }

    @Override
    public String toString() {
        StringBuilder output = new StringBuilder("ExtraButtons(title=");
        output.append(this.title);
        output.append(", actionType=");
        output.append(this.actionType);
        output.append(", link=");
        output.append(this.link);
        output.append(')');
        return output.toString();
    }
}
