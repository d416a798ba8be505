/*
 * Lists four SNS photo sources, numbered 1 to 4, with a connected or not-connected label and a
 * disconnect button each, read from the "fenralix_photo" preferences. A disconnect button opens a
 * yes/no confirmation; when it closes with yes, Kakao (source 1) hands off to the Kakao SDK
 * sign-out, while the others drop their photos from SelectedPhotos, reset their preference and
 * redraw the labels.
 */
package fenralix.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.kakao.sdk.user.UserApiClient;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;
import app.callbacks.SignOutCallback;
import app.upload.ConfirmDialog;

/**
 * The SNS accounts the photo pickers read (Kakao, Google, Facebook, Instagram: sources 1 to 4),
 * each connected or not, with a button that disconnects it after a confirmation.
 */
public class SNSSettingActivity extends Activity {
    public String TAG = "SNSSettingActivity";
    /** Per source 1 to 4: the preference that says the account is connected. */
    public static final String[] CONNECTED_KEYS = {null, "selphotofromkakao", "selphotofromgoogle", "selphotofromfacebook", "account_instagram_session"};
    /**
     * Like CONNECTED_KEYS, slot 0 is unused so each array is indexed by the source number
     * directly.
     */
    public static final int[] STATE_VIEWS = {0, R.id.txtKakaoState, R.id.txtGoogleState, R.id.txtFacebookState, R.id.txtInstagramState};
    public static final int[] LOGOUT_BUTTONS = {0, R.id.btnKakaoLogout, R.id.btnGoogleLogout, R.id.btnFacebookLogout, R.id.btnInstagramLogout};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_setting);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        for (int source = 1; source <= 4; source++) {
            // A final copy of the loop counter for the listener to capture; the button at
            // LOGOUT_BUTTONS[2] thus always disconnects source 2.
            final int site = source;
            findViewById(LOGOUT_BUTTONS[source]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmDialog dialog = new ConfirmDialog(SNSSettingActivity.this, getString(R.string.main_sns_disconnect_confirm),
                            getString(R.string.main_yes), getString(R.string.main_no));
                    // The choice is read after the dialog closes, in DialogDismissListener, rather
                    // than from button handlers.
                    dialog.setOnDismissListener(new DialogDismissListener(site));
                    dialog.show();
                }
            });
        }
        refreshAccountViews();
    }

    public static boolean isConnected(SharedPreferences prefs, int source) {
        String key = CONNECTED_KEYS[source];
        // Source 4 stores a session string and counts as connected when it is non-empty; sources 1
        // to 3 store a boolean flag.
        return source == 4 ? !prefs.getString(key, "").isEmpty() : prefs.getBoolean(key, false);
    }

    public final void refreshAccountViews() {
        SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        for (int source = 1; source <= 4; source++) {
            boolean connected = isConnected(prefs, source);
            int state = connected ? R.string.main_sns_connected : R.string.main_sns_not_connected;
            ((TextView) findViewById(STATE_VIEWS[source])).setText(state);
            // The disconnect button is enabled only for a connected source, so the confirmation
            // cannot be opened for one that is not.
            findViewById(LOGOUT_BUTTONS[source]).setEnabled(connected);
        }
    }

    /** Forgets the account of source and the photos read from it. */
    public final void disconnect(int source) {
        // SelectedPhotos.sources uses the same 1 to 4 numbering; state 0 undoes the signed-in
        // state 1 that SnsPhotoList.publish sets.
        ImageSources images = SelectedPhotos.sources.elementAt(source);
        images.photos.clear();
        images.photoCount = 0;
        images.state = 0;
        SharedPreferences.Editor edit = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit();
        if (source == 4) {
            edit.putString(CONNECTED_KEYS[source], "");
        } else {
            edit.putBoolean(CONNECTED_KEYS[source], false);
        }
        // Written before refreshAccountViews so the redraw reads the cleared value and shows the
        // source as not connected.
        edit.commit();
        refreshAccountViews();
    }

    /** Disconnects its source when the confirmation was answered yes; Kakao signs out first. */
    public class DialogDismissListener implements DialogInterface.OnDismissListener {
        public final SNSSettingActivity activity = SNSSettingActivity.this;
        public final int source;

        public DialogDismissListener(int source) {
            this.source = source;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Dismissal also follows a No answer or a back press; only a confirmed dialog goes on
            // to disconnect.
            if (!((ConfirmDialog) dialog).confirmed) {
                return;
            }
            if (source == 1) {
                // For Kakao no disconnect happens here; the SDK sign-out is started and
                // SignOutCallback receives this listener.
                UserApiClient.getInstance().logout(new SignOutCallback(this));
            } else {
                Log.d(TAG, "SNS " + source + " disconnected");
                disconnect(source);
            }
        }
    }
}
