/*
 * Turns a click on a push-message action into a call of the two-argument callback with the
 * notification's dynamic link and an in-app flag. The link is reached through notification, then
 * promotion data, then the link itself, and any null step stops the chain. Unlike the button and
 * text listeners, a missing action counts as in-app here, while a present action counts only if
 * its lowercased form contains "inapp".
 */
package app.dialog.click;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import app.book.model.FcmMessage;
import app.book.model.Notification;
import app.book.model.PromotionData;

import java.util.Locale;

import kotlin.jvm.functions.Function2;

import kotlin.text.StringsKt;

public final class MessageActionClickListener implements View.OnClickListener {

    public final FcmMessage messageData;
    public final Function2 onClickListener;

    public MessageActionClickListener(FcmMessage messageData, Function2 onClickListener) {
        this.messageData = messageData;
        this.onClickListener = onClickListener;
    }

    @Override
    public final void onClick(View it) {
        Intrinsics.checkNotNullParameter(messageData, "$messageData");
        Intrinsics.checkNotNullParameter(onClickListener, "$onClickListener");
        Notification getData = messageData.getNotification();
        PromotionData data = getData != null ? getData.getData() : null;
        String dynamicLink = data != null ? data.getDynamicLink() : null;
        // A missing or empty link means the click does nothing at all.
        if (dynamicLink != null && dynamicLink.length() != 0) {
            Notification getData2 = messageData.getNotification();
            PromotionData data2 = getData2 != null ? getData2.getData() : null;
            String dynamicLink2 = data2 != null ? data2.getDynamicLink() : null;
            // The chain is read again here, and this second value is the one passed to the
            // callback.
            if (dynamicLink2 != null) {
                Notification getData3 = messageData.getNotification();
                PromotionData data3 = getData3 != null ? getData3.getData() : null;
                String action = data3 != null ? data3.getAction() : null;
                String lowerAction;
                if (action != null) {
                    lowerAction = action.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerAction, "this as java.lang.String).toLowerCase(Locale.ROOT)");
                } else {
                    lowerAction = null;
                }
                Boolean contains;
                if (lowerAction == null) {
                    // Without an action the link is treated as in-app.
                    contains = Boolean.TRUE;
                } else {
                    // The action is read a second time for the match, rather than reusing
                    // lowerAction.
                    Notification getData4 = messageData.getNotification();
                    PromotionData data4 = getData4 != null ? getData4.getData() : null;
                    String action2 = data4 != null ? data4.getAction() : null;
                    String lowerAction2 = null;
                    if (action2 != null) {
                        lowerAction2 = action2.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerAction2, "this as java.lang.String).toLowerCase(Locale.ROOT)");
                    }
                    // For example "SHOW_INAPP" lowercases to "show_inapp" and gives true, while
                    // "browser" gives false.
                    contains = StringsKt.contains(lowerAction2, "inapp", false);
                }
                // The flag is passed boxed as a Boolean, matching the raw Function2 signature.
                onClickListener.invoke(dynamicLink2, contains);
            }
        }
    }
}
