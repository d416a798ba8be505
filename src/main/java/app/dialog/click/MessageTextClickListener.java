/*
 * Turns a click on a push message's text into a call of the two-argument callback with the message
 * action's link and an in-app flag. The click counts only when the preview's message text is
 * non-empty. After that the callback always runs: a missing link is sent as an empty string, and a
 * missing action type gives false.
 */
package app.dialog.click;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import app.book.model.FcmMessage;
import app.book.model.MessageAction;
import app.book.model.Notification;
import app.book.model.PromotionData;

import java.util.Locale;

import kotlin.jvm.functions.Function2;

import kotlin.text.StringsKt;

public final class MessageTextClickListener implements View.OnClickListener {

    public final FcmMessage messageData;
    public final Function2 onClickListener;

    public MessageTextClickListener(FcmMessage messageData, Function2 onClickListener) {
        this.messageData = messageData;
        this.onClickListener = onClickListener;
    }

    @Override
    public final void onClick(View it) {
        Intrinsics.checkNotNullParameter(messageData, "$messageData");
        Intrinsics.checkNotNullParameter(onClickListener, "$onClickListener");
        Notification getData = messageData.getNotification();
        PromotionData data = getData != null ? getData.getData() : null;
        MessageAction previewImages = data != null ? data.getPreviewImages() : null;
        String message = previewImages != null ? previewImages.getMessage() : null;
        // The gate checks the message text, not the link, so a message with text but no link still
        // fires.
        if (message != null && message.length() != 0) {

            Notification getData2 = messageData.getNotification();
            PromotionData data2 = getData2 != null ? getData2.getData() : null;
            MessageAction messageAction = data2 != null ? data2.getPreviewImages() : null;
            String link = messageAction != null ? messageAction.getLink() : null;
            // Substituting "" here means the callback can receive an empty link, which the other
            // two listeners never pass.
            if (link == null) {
                link = "";
            }
            String lowerActionType = null;
            if (messageAction != null) {
                String actionType = messageAction.getActionType();
                if (actionType != null) {
                    lowerActionType = actionType.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerActionType, "this as java.lang.String).toLowerCase(Locale.ROOT)");
                }
            }
            // For example an action type of "InApp" gives true, and a missing action or action
            // type gives false.
            boolean contains = lowerActionType != null && StringsKt.contains(lowerActionType, "inapp", false);
            onClickListener.invoke(link, contains);
        }
    }
}
