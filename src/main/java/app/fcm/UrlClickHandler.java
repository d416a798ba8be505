/*
 * A bound function reference that receives a URL and a flag from the message adapter and acts on
 * the dialog it was created for. A true flag hands the URL to the dialog's callback, and false
 * opens the URL with an ACTION_VIEW intent; either way the dialog is dismissed afterwards.
 */
package app.fcm;

import android.content.Intent;
import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import java.util.Objects;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.FunctionReferenceImpl;

public final class UrlClickHandler extends FunctionReferenceImpl implements Function2 {

    public UrlClickHandler(Object obj) {
        super(2, obj, FcmMessageDialog.class, "setOnClickListener", "setOnClickListener(Ljava/lang/String;Z)V", 0);
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        String str = (String) obj;
        boolean booleanValue = ((Boolean) obj2).booleanValue();
        Intrinsics.checkNotNullParameter(str, "p0");
        FcmMessageDialog fcmMessageDialog = (FcmMessageDialog) this.receiver;
        int defaultPosition = FcmMessageDialog.DEFAULT_POSITION;
        Objects.requireNonNull(fcmMessageDialog);
        if (booleanValue) {
            fcmMessageDialog.urlCallback.invoke(str);
        } else {
            // Uri.parse does no validation; if no activity can handle the URI, startActivity
            // throws ActivityNotFoundException and the dismiss below is skipped.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
            fcmMessageDialog.getContext().startActivity(intent);
        }
        fcmMessageDialog.dismiss();
        return Unit.INSTANCE;
    }
}
