package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import fenralix.app.MainHomeActivity;
import fenralix.app.QuestionListActivity;

public class QuestionRateClickListener implements DialogInterface.OnClickListener {
    public final QuestionListActivity questionActivity;

    public QuestionRateClickListener(final QuestionListActivity activity) {
        this.questionActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(questionActivity, MainHomeActivity.class);
        questionActivity.startActivity(intent);
        questionActivity.finish();
        // Launched after finish(); finish only schedules the close, so the activity can still
        // start this intent.
        questionActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=fenralix.app")));
    }
}
