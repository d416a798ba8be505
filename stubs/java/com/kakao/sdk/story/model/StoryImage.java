// Stand-in for the Kakao SDK's com.kakao.sdk.story.model.StoryImage (the Kakao SDK is not served by
// Maven Central): the sizes of one image of a Kakao Story. Only the members the app calls.
package com.kakao.sdk.story.model;

public class StoryImage {
    private final String small;
    private final String original;

    public StoryImage(String small, String original) {
        this.small = small;
        this.original = original;
    }

    public String getSmall() {
        return small;
    }

    public String getOriginal() {
        return original;
    }
}
