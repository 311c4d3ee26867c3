/*
 * Converts between a JSON array and a TopicList by delegating to Moshi's adapter for List<Topic>.
 * On reading, the result is copied into a new TopicList. On writing, the TopicList goes straight
 * to that adapter, since it already is a List<Topic>.
 */
package com.quavaren.push.model;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.util.List;

/**
 * Reads and writes a TopicList as a JSON array. Moshi finds it by name through TopicList's
 * JsonClass annotation.
 */
public class TopicListJsonAdapter extends JsonAdapter<TopicList> {
    private final JsonAdapter<List<Topic>> listAdapter;

    public TopicListJsonAdapter(Moshi moshi) {
        listAdapter = moshi.adapter(Types.newParameterizedType(List.class, Topic.class));
    }

    @Override
    public TopicList fromJson(JsonReader reader) throws IOException {
        List<Topic> topics = listAdapter.fromJson(reader);
        // A JSON null yields null here, not an empty TopicList.
        if (topics == null) {
            return null;
        }
        TopicList list = new TopicList();
        list.addAll(topics);
        return list;
    }

    @Override
    public void toJson(JsonWriter writer, TopicList value) throws IOException {
        listAdapter.toJson(writer, value);
    }
}
