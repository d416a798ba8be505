// Stand-in for the Kakao SDK's com.kakao.sdk.story.model.Story (the Kakao SDK is not served by Maven
// Central): one story of the signed-in account. Only the members the app calls.
package com.kakao.sdk.story.model;

import java.util.Date;
import java.util.List;

public class Story {
    private final String id;
    private final Date createdAt;
    private final List<StoryImage> media;

    public Story(String id, Date createdAt, List<StoryImage> media) {
        this.id = id;
        this.createdAt = createdAt;
        this.media = media;
    }

    public String getId() {
        return id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /** The images of a photo story; null for a story of another kind. */
    public List<StoryImage> getMedia() {
        return media;
    }
}
