package com.quavaren.push.repository;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.quavaren.push.model.Topic;

/**
 * Jacapush's Room database; it holds the topic cache.
 */
@Database(entities = {Topic.class}, version = 1)
public abstract class PushDatabase extends RoomDatabase {
    public abstract TopicDao topicDao();
}
