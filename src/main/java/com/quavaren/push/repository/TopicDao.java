package com.quavaren.push.repository;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;

import com.quavaren.push.model.Topic;

import java.util.List;

/**
 * The cached topics. getCount and updateAll block, so they run off the main thread.
 */
@Dao
public abstract class TopicDao {
    /**
     * Rows in the order the server listed them.
     */
    @Query("SELECT * FROM topic ORDER BY rowid")
    public abstract LiveData<List<Topic>> getAll();

    @Query("SELECT COUNT(*) FROM topic")
    public abstract int getCount();

    /**
     * Replaces all rows in one transaction, so observers never see a half-written list.
     */
    @Transaction
    public void updateAll(List<Topic> topics) {
        deleteAll();
        insertAll(topics);
    }

    @Query("DELETE FROM topic")
    abstract void deleteAll();

    @Insert
    abstract void insertAll(List<Topic> topics);
}
