/*
 * Dialog button handler that starts MainHomeActivity and finishes the question list, for any
 * button pressed, so the list leaves the back stack.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.MainHomeActivity;
import fenralix.app.QuestionListActivity;

public class QuestionToMainClickListener implements DialogInterface.OnClickListener {
    public final QuestionListActivity questionActivity;

    public QuestionToMainClickListener(final QuestionListActivity activity) {
        this.questionActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(questionActivity, MainHomeActivity.class);
        questionActivity.startActivity(intent);
        questionActivity.finish();
    }
}
