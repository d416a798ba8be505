// Stand-in for the Kakao SDK's com.kakao.sdk.story.StoryApiClient (the Kakao SDK is not served by
// Maven Central). It reads no stories by itself: stories() answers "not signed in" unless a test
// has signed in (UserApiClient.signedInToken) and put the account's stories in myStories.
// Only the members the app calls.
package com.kakao.sdk.story;

import com.kakao.sdk.story.model.Story;
import com.kakao.sdk.user.UserApiClient;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class StoryApiClient {
    private static final StoryApiClient INSTANCE = new StoryApiClient();

    /** The stories of the signed-in account; null (the default) answers "not signed in". */
    public static List<Story> myStories;

    public static StoryApiClient getInstance() {
        return INSTANCE;
    }

    public void stories(Function2<? super List<Story>, ? super Throwable, Unit> callback) {
        if (UserApiClient.signedInToken != null && myStories != null) {
            callback.invoke(myStories, null);
        } else {
            callback.invoke(null, new IllegalStateException("Kakao Story not signed in (stand-in)"));
        }
    }
}
