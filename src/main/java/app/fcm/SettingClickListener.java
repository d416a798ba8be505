/*
 * Opens SNSSettingActivity when the settings text is tapped, starting it from the text view's own
 * context.
 */
package app.fcm;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import fenralix.app.SNSSettingActivity;

public final class SettingClickListener implements View.OnClickListener {

    public final TextView textView;

    public SettingClickListener(TextView textView) {
        this.textView = textView;
    }

    @Override
    public final void onClick(View view) {
        TextView textView = this.textView;
        Intent intent = new Intent(textView.getContext(), SNSSettingActivity.class);
        textView.getContext().startActivity(intent);
    }
}
