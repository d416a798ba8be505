/*
 * One-argument function callback that ignores its argument, logs a sign-out success debug line
 * under the question list activity's logTag, and returns null.
 */
package app.callbacks;

import android.util.Log;

import fenralix.app.QuestionListActivity;

public final class QuestionListSignOutLogger implements kotlin.jvm.functions.Function1 {
    public final QuestionListActivity.LogoutHandler owner;

    public QuestionListSignOutLogger(final QuestionListActivity.LogoutHandler owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object o) {
        Log.d(owner.questionActivity.logTag, "Kakao:Sign Out Success");
        return null;
    }
}
