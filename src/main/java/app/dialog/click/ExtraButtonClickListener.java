/*
 * Turns a click on an extra button into a call of the two-argument callback with the button's link
 * and a flag telling whether its action type contains "inapp". Lowercasing with Locale.ROOT makes
 * the match case-insensitive, and no callback happens when the link is null.
 */
package app.dialog.click;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import app.book.model.ExtraButton;

import java.util.Locale;

import kotlin.jvm.functions.Function2;

import kotlin.text.StringsKt;

public final class ExtraButtonClickListener implements View.OnClickListener {

    public final ExtraButton extraButton;
    public final Function2 onClickListener;

    public ExtraButtonClickListener(ExtraButton extraButton, Function2 onClickListener) {
        this.extraButton = extraButton;
        this.onClickListener = onClickListener;
    }

    @Override
    public final void onClick(View it) {
        Intrinsics.checkNotNullParameter(extraButton, "$extraButton");
        Intrinsics.checkNotNullParameter(onClickListener, "$onClickListener");
        String actionType = extraButton.getActionType();
        String lowerActionType;
        if (actionType == null) {
            lowerActionType = null;
        } else {
            lowerActionType = actionType.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerActionType, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        }
        // For example "Open_InApp" becomes "open_inapp" and gives true, while a null action type
        // gives false.
        boolean contains = lowerActionType != null && StringsKt.contains(lowerActionType, "inapp", false);
        String link = extraButton.getLink();
        if (link != null) {
            onClickListener.invoke(link,
                    contains);
        }
    }
}
