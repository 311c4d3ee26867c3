package com.quavaren.push.model;

import com.squareup.moshi.JsonClass;

import java.util.ArrayList;

/**
 * The push API's topic list, a JSON array of topics. Moshi's class adapter would read a subclass
 * of ArrayList as a JSON object, so the annotation makes Moshi use TopicListJsonAdapter.
 */
@JsonClass(generateAdapter = true)
public class TopicList extends ArrayList<Topic> {
}
