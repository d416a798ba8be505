/*
 * A zero-argument factory that the dialog's lazy database field calls once; it builds an
 * UploadSession for the context captured at construction.
 */
package app.fcm;

import android.content.Context;

import photo.db.UploadSession;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class DbAdapterInitializer extends Lambda implements Function0 {
    public final Context context;

    public DbAdapterInitializer(Context context) {
        super(0);
        this.context = context;
    }

    @Override
    public Object invoke() {
        return new UploadSession(this.context);
    }
}
