/*
 * Holds one promotion message as Gson reads it from JSON: dates, a dynamic link, a list of bottom
 * buttons, type, action, a saved marker and preview images. All access goes through getters;
 * effectiveDate has no getter and is used only by equals, hashCode and toString. equals and
 * hashCode both cover the same eight fields, so equal messages hash alike. equals uses the
 * null-safe Intrinsics.areEqual for every field, and the list comparison relies on
 * ExtraButton.equals.
 */
package app.book.model;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;
import kotlin.jvm.internal.Intrinsics;

public final class PromotionData {

    @SerializedName("create_date")
    private String createDate;

    @SerializedName("dynamic_link")
    private String dynamicLink;

    @SerializedName("bottom_button")
    private ArrayList<ExtraButton> extraButtons;

    @SerializedName("type")
    private String type = null;

    @SerializedName("action")
    private String action = null;

    @SerializedName("isSaved")
    private String saved = null;

    @SerializedName("EffectiveDate")
    private String effectiveDate = null;

    /**
     * Starts as a non-null MessageAction, which hashCode needs because it calls
     * previewImages.hashCode() without a null check.
     */
    @SerializedName("previewImages")
    private MessageAction previewImages = new MessageAction(null, null, null, null, null, 31);

    public PromotionData() {
        // Gives extraButtons an empty list so that hashCode can call extraButtons.hashCode()
        // safely. The nulls match the fields' default values.
        ArrayList<ExtraButton> extraButtons = new ArrayList<>();
        this.createDate = null;
        this.extraButtons = extraButtons;
        this.type = null;
        this.dynamicLink = null;
    }

    public final String getAction() {
        return this.action;
    }

    public final String getCreateDate() {
        return this.createDate;
    }

    public final String getDynamicLink() {
        return this.dynamicLink;
    }

    public final ArrayList<ExtraButton> getExtraButtons() {
        return this.extraButtons;
    }

    public final MessageAction getPreviewImages() {
        return this.previewImages;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PromotionData)) {
            return false;
        }
        PromotionData promotionData = (PromotionData) obj;
        if (!Intrinsics.areEqual(this.saved, promotionData.saved)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.createDate, promotionData.createDate)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.effectiveDate, promotionData.effectiveDate)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.previewImages, promotionData.previewImages)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.extraButtons, promotionData.extraButtons)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.type, promotionData.type)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.action, promotionData.action)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.dynamicLink, promotionData.dynamicLink)) {
            return false;
        }
        return true;
    }

    public final String getType() {
        return this.type;
    }

    public final String getSaved() {
        return this.saved;
    }

    /**
     * Fields are folded in the order saved, createDate, effectiveDate, previewImages,
     * extraButtons, type, action, dynamicLink. After each field the running value is multiplied by
     * 31, and a null string field adds 0.
     */
    @Override
    public int hashCode() {
        int result = (this.saved == null ? 0 : this.saved.hashCode()) * 31;
        result = (result + (this.createDate == null ? 0 : this.createDate.hashCode())) * 31;
        result = (result + (this.effectiveDate == null ? 0 : this.effectiveDate.hashCode())) * 31;
        // Unlike the string fields, previewImages and extraButtons have no null check. If either
        // is null, hashCode throws NullPointerException.
        result = (this.previewImages.hashCode() + result) * 31;
        result = (this.extraButtons.hashCode() + result) * 31;
        result = (result + (this.type == null ? 0 : this.type.hashCode())) * 31;
        result = (result + (this.action == null ? 0 : this.action.hashCode())) * 31;
        return result + (this.dynamicLink == null ? 0 : this.dynamicLink.hashCode());
    }

    @Override
    public String toString() {
        StringBuilder discount = new StringBuilder("Data(isSaved=");
        discount.append(this.saved);
        discount.append(", createDate=");
        discount.append(this.createDate);
        discount.append(", effectiveDate=");
        discount.append(this.effectiveDate);
        discount.append(", previewImages=");
        discount.append(this.previewImages);
        discount.append(", extraButtons=");
        discount.append(this.extraButtons);
        discount.append(", type=");
        discount.append(this.type);
        discount.append(", action=");
        discount.append(this.action);
        discount.append(", dynamicLink=");
        discount.append(this.dynamicLink);
        discount.append(')');
        return discount.toString();
    }
}
