package app.upload;

import android.content.Context;

import fenralix.app.R;

/** Tells whether push notifications were just turned on (enabled) or off. */
public class AlarmSettingDialog extends MessageDialog {

    public AlarmSettingDialog(Context context, Boolean enabled) {
        super(context, context.getString(enabled ? R.string.main2_alarm_on : R.string.main2_alarm_off));
    }
}
