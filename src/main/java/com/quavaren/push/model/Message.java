/*
 * Carries one push message from the FCM data map to the receiver and the service through intents.
 * The map constructor fills the fields, leaving absent keys null. writeToParcel and the Parcel
 * constructor copy the same four fields in the same order.
 */
package com.quavaren.push.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * A push message from the FCM data map: "id" (the server's message id, 0 when missing or not a
 * number), "body", and the optional "linkUrl" and "mediaUrl".
 */
public class Message implements Parcelable {
    private final int id;
    private final String body;
    private final String linkUrl;
    private final String mediaUrl;

    public Message(Map<String, String> data) {
        int id;
        try {
            // Integer.parseInt also throws NumberFormatException for null, so a missing "id"
            // becomes 0 just like a non-numeric one.
            id = Integer.parseInt(data.get("id"));
        } catch (NumberFormatException e) {
            id = 0;
        }
        this.id = id;
        this.body = data.get("body");
        this.linkUrl = data.get("linkUrl");
        this.mediaUrl = data.get("mediaUrl");
    }

    /**
     * This reads in exactly the order writeToParcel writes: the int id, then body, linkUrl and
     * mediaUrl. Reordering one side without the other would mix up the fields.
     */
    private Message(Parcel in) {
        id = in.readInt();
        body = in.readString();
        linkUrl = in.readString();
        mediaUrl = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    @Override
    public String toString() {
        return "Message{id=" + id + ", body=" + body + ", linkUrl=" + linkUrl
                + ", mediaUrl=" + mediaUrl + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(body);
        dest.writeString(linkUrl);
        dest.writeString(mediaUrl);
    }

    /**
     * Android finds this public static CREATOR field by name when it rebuilds a Message from a
     * Parcel.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
