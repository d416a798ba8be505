/*
 * Sends the user's push-notification setting to the alarm endpoint from a background coroutine. It
 * reads account and device values from stored preferences and appends the account values to the
 * request URL as query parameters. It then posts the login id, registration id, device id and
 * gcm_flag as form parameters. AcceptNoticeClickListener launches it on the IO dispatcher right
 * after storing pushNotificationFlag as true.
 */
package app.fcm;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import app.config.UrlBuilder;

import app.storage.FileDownloader;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import java.io.IOException;
import java.util.ArrayList;

import kotlin.jvm.functions.Function2;

import app.net.RequestParam;

import app.net.ApiParam;

import kotlinx.coroutines.CoroutineScope;

import kotlin.coroutines.Continuation;

import kotlin.ResultKt;

import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

@DebugMetadata(c = "fenralix.app.talk.FCMMessageDialog$initListener$4$1$1", f = "FCMMessageDialog.kt", l = {}, m = "invokeSuspend")
public final class AlarmCheckCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final FcmMessageDialog dialog;

    public AlarmCheckCoroutine(FcmMessageDialog fcmMessageDialog, Continuation<? super AlarmCheckCoroutine> completion) {
        super(2, (Continuation) completion);
        this.dialog = fcmMessageDialog;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> completion) {
        // create returns a new instance bound to the given continuation and keeps the same dialog.
        return (Continuation<Unit>) (Continuation) new AlarmCheckCoroutine(this.dialog, (Continuation) completion);
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        CoroutineScope taskScope = (CoroutineScope) obj;
        // The scope argument is not used; the body runs synchronously on the calling thread, which
        // the launching code places on the IO dispatcher.
        AlarmCheckCoroutine alarmCheckCoroutine = new AlarmCheckCoroutine(this.dialog, (Continuation) obj2);
        Unit layoutDesign = Unit.INSTANCE;
        alarmCheckCoroutine.invokeSuspend(layoutDesign);
        return layoutDesign;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the resume value carries a failure; on the first start the value is Unit.
        ResultKt.throwOnFailure(obj);
        Dialog dialog = this.dialog;
        int defaultPosition = FcmMessageDialog.DEFAULT_POSITION;
        // This is the same file the dialog writes pushNotificationFlag to.
        SharedPreferences sharedPreferences = dialog.getContext().getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026E, Activity.MODE_PRIVATE)");
        // The downloader is given the dialog's context before the post below uses it.
        FileDownloader.setContext(dialog.getContext());
        // A missing preference string defaults to empty, so its query parameter is sent with no
        // value, for example &sns_id= with nothing after it; the ver parameter is fixed.
        String url = Intrinsics.stringPlus(UrlBuilder.concat(UrlBuilder.concat(UrlBuilder.concat(UrlBuilder.concat(Intrinsics.stringPlus("https://api.sample-host.example/",
                "/api/alarm.class.asp?mode=alarm_check2"), "&sns_site=")
                .append(sharedPreferences.getString("user_sns_site", "")).toString(), "&sns_id=")
                .append(sharedPreferences.getString("user_sns_id", "")).toString(), "&sns_key=")
                .append(sharedPreferences.getString("user_sns_key", "")).toString(), "&frkey=")
                .append(sharedPreferences.getString("friend_invitation", "")).toString(), "&ver=9.6.8");
        ArrayList<RequestParam> arrayList = new ArrayList<>();
        // The posted values come from the same preferences, and each missing entry is sent as an
        // empty string.
        arrayList.add(new ApiParam("login_id", sharedPreferences.getString("autologin_userid", "")));
        arrayList.add(new ApiParam("user_gcm", sharedPreferences.getString("gcm_reg_id", "")));
        arrayList.add(new ApiParam("user_imei", sharedPreferences.getString("unique_id", "")));
        // A stored true gives gcm_flag 1; a stored false or no stored value gives 0.
        if (sharedPreferences.getBoolean("pushNotificationFlag", false)) {
            arrayList.add(new ApiParam("gcm_flag", "1"));
        } else {
            arrayList.add(new ApiParam("gcm_flag", "0"));
        }
        // An IOException is printed and dropped, so the coroutine still completes with Unit and
        // nothing is retried or shown to the user.
        try {
            FileDownloader.postRequest(dialog.getContext(), url, arrayList);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Unit.INSTANCE;
    }
}
