package com.quavaren.push.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A push topic of the app with this device's subscription state. Cached in Room and read from
 * the push API's topic list.
 */
@Entity(tableName = "topic")
public class Topic {
    @PrimaryKey
    @NonNull
    private final String topicId;
    private final String displayName;
    private final boolean subscribed;

    public Topic(@NonNull String topicId, String displayName, boolean subscribed) {
        this.topicId = topicId;
        this.displayName = displayName;
        this.subscribed = subscribed;
    }

    @NonNull
    public String getTopicId() {
        return topicId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Returns a copy with the given state; this topic is left unchanged.
     */
    public Topic withSubscribed(boolean subscribed) {
        return new Topic(topicId, displayName, subscribed);
    }
}
