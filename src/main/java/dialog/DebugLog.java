package dialog;

import android.content.Context;

import app.upload.ConfirmDialog;

/**
 * The question the logo screen asks when the store has a newer version of the app: confirmed
 * (yes) sends the person to the store (MarketRedirectDismissListener).
 */
public class DebugLog extends ConfirmDialog {
    public DebugLog(Context context, String message) {
        super(context, message, "업데이트", "나중에");
    }
}
