package app.dialog.click;

import android.view.View;

import checks.ObjectUtil;

import app.book.model.ExtraButton;

import java.util.Locale;

import callbacks.ClickCallback;

import text.StringUtil;

/**
 * Forwards the extra button's link to the callback, with a flag telling whether the button's
 * action type contains "inapp".
 */
public final class ExtraButtonClickListener implements View.OnClickListener {

    public final ExtraButton extraButton;
    public final ClickCallback onClickListener;

    public ExtraButtonClickListener(ExtraButton extraButton, ClickCallback onClickListener) {
        this.extraButton = extraButton;
        this.onClickListener = onClickListener;
    }

    @Override
    public final void onClick(View it) {
        ObjectUtil.requireParameter(extraButton, "$extraButton");
        ObjectUtil.requireParameter(onClickListener, "$onClickListener");
        String actionType = extraButton.getActionType();
        String lowerActionType;
        if (actionType == null) {
            lowerActionType = null;
        } else {
            // Locale.ROOT keeps the match the same on every device locale, so "INAPP" becomes
            // "inapp" even under a Turkish locale.
            lowerActionType = actionType.toLowerCase(Locale.ROOT);
            ObjectUtil.requireExpressionValue(lowerActionType, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        }
        boolean contains = StringUtil.contains(lowerActionType, "inapp", false, 2);
        String link = extraButton.getLink();
        // Without a link the click does nothing.
        if (link != null) {
            onClickListener.invoke(link,
                    contains);
        }
    }
}
