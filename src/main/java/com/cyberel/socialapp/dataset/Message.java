/*
 * Represents one chat message and converts it between an outgoing JSON payload (parseSendingJSON),
 * a received JSON object (fromJSON) and an Android Parcel. buildMessage creates a message composed
 * on this device, storing its text with Java escape sequences. Equality and hashing use only id,
 * so two messages that both keep the default id 0 compare equal. Parcel reading and writing share
 * a fixed field order, with the type stored by enum ordinal and -1 for null.
 */
package com.cyberel.socialapp.dataset;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyberel.socialapp.utils.Constants;
import com.cyberel.socialapp.utils.Tools;

import java.util.Objects;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Parcelable {
    /**
     * fromJSON puts the received id into uniq_id, while id is what parseSendingJSON sends and what
     * equals compares.
     */
    public long id, uniq_id, conversation_id, sender_id, timestamp, sentTime, deliveredTime, seenTime, duration;

    public Constants.TYPE type;

    /**
     * Filled by fromJSON only when the JSON has a group object.
     */
    public Group group;

    public boolean isGroup, isOwn, isChecked, isForwarded, isPending, isError;

    public String sender_name, sender_icon, conversation_name, conversation_icon, message, content, local_content, thumbnail;

    public Message() {
    }

    public Message(long id) {
        this.id = id;

    }

    protected Message(Parcel in) {
        id = in.readLong();
        uniq_id = in.readLong();
        conversation_id = in.readLong();
        sender_id = in.readLong();
        timestamp = in.readLong();
        sentTime = in.readLong();
        deliveredTime = in.readLong();
        seenTime = in.readLong();
        isGroup = in.readByte() != 0;
        isOwn = in.readByte() != 0;
        isChecked = in.readByte() != 0;
        isForwarded = in.readByte() != 0;
        sender_name = in.readString();
        sender_icon = in.readString();
        conversation_name = in.readString();
        conversation_icon = in.readString();
        isPending = in.readByte() != 0;
        isError = in.readByte() != 0;
        // The group is nested as a Parcelable and may be null.
        group = in.readParcelable(Group.class.getClassLoader());
        int tmpType = in.readInt();
        // Any value other than -1 indexes TYPE.values(), so reordering the enum constants changes
        // what parcelled messages decode to.
        this.type = tmpType == -1 ? null : Constants.TYPE.values()[tmpType];
        message = in.readString();
        content = in.readString();
        local_content = in.readString();
        duration = in.readLong();
    }

    /**
     * Builds the outgoing payload with id and conversation_id at the top level and message,
     * timestamp and type under data; type must be non-null, since type.toInt() is called on it.
     */
    public JSONObject parseSendingJSON() throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("id", id);
        obj.put("conversation_id", conversation_id);
        // isGroup and isForwarded are written only when true, so a receiver sees the key missing
        // rather than false.
        if (isGroup)
            obj.put("isGroup", true);
        if (isForwarded)
            obj.put("isForwarded", true);


        JSONObject jsonData = new JSONObject();
        jsonData.put("message", message);
        jsonData.put("timestamp", timestamp);
        // content goes out only when Tools.isStringEmpty returns false, and duration only when
        // nonzero, e.g. duration 0 sends no duration key.
        if (!Tools.isStringEmpty(content))
            jsonData.put("content", content);
        if (duration != 0)
            jsonData.put("duration", duration);
        jsonData.put("type", type.toInt());

        obj.put("data", jsonData);

        return obj;
    }

    /**
     * data.message, data.timestamp, data.type, sender.id, sender.name, conversation_id and id are
     * required, and a missing one throws JSONException with earlier fields already set; isOwn is
     * always reset to false.
     */
    public Message fromJSON(JSONObject jsonObject) throws JSONException {
        message = jsonObject.getJSONObject("data").getString("message");
        timestamp = jsonObject.getJSONObject("data").getLong("timestamp");

        if (jsonObject.getJSONObject("data").has("content"))
            content = jsonObject.getJSONObject("data").getString("content");
        if (jsonObject.getJSONObject("data").has("duration"))
            duration = jsonObject.getJSONObject("data").getLong("duration");

        // The type arrives as an integer and goes through TYPE.valueOf(int); sending uses
        // type.toInt().
        type = Constants.TYPE.valueOf(jsonObject.getJSONObject("data").getInt("type"));

        sender_id = jsonObject.getJSONObject("sender").getLong("id");
        sender_name = jsonObject.getJSONObject("sender").getString("name");
        sender_icon = jsonObject.getJSONObject("sender").has("profile") ? jsonObject.getJSONObject("sender").getString("profile") : null;
        // A message counts as a group message exactly when a group object is present.
        isGroup = jsonObject.has("group");
        if (isGroup)
            this.group = new Group().bindJson(jsonObject.getJSONObject("group"));
        conversation_id = jsonObject.getLong("conversation_id");
        uniq_id = jsonObject.getLong("id");
        isOwn = false;
        return this;
    }

    /**
     * Creates an own, checked message with its timestamp in seconds, e.g. 12,345 ms from
     * currentTimeMillis gives 12.
     */
    public static Message buildMessage(long senderId, long conversationId, String content, boolean isGroup, Constants.TYPE type) {
        Message message = new Message();
        message.sender_id = senderId;
        message.conversation_id = conversationId;
        // Stores the text with Java escape sequences, e.g. a line break becomes the two characters
        // backslash and n.
        message.message = StringEscapeUtils.escapeJava(content);
        message.isGroup = isGroup;
        message.timestamp = System.currentTimeMillis() / 1000;
        message.isOwn = true;
        message.isChecked = true;
        message.type = type;
        return message;
    }

    /**
     * Takes isOwn from the caller and stores the timestamp in milliseconds rather than seconds, so
     * its timestamps are 1000 times larger than the other overload's.
     */
    public static Message buildMessage(long senderId, long conversationId, String content, boolean isGroup, Constants.TYPE type, boolean isOwn) {
        Message message = new Message();
        message.sender_id = senderId;
        message.conversation_id = conversationId;
        message.message = StringEscapeUtils.escapeJava(content);
        message.isGroup = isGroup;
        message.timestamp = System.currentTimeMillis();
        message.isOwn = isOwn;
        message.isChecked = true;
        message.type = type;
        return message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Message message = (Message) o;
        // Only id is compared; uniq_id and all other fields are ignored.
        return id == message.id;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Android calls this static CREATOR to rebuild Message objects from a Parcel.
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

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must match the Parcel constructor field by field; booleans go as single bytes, 1 or 0.
     * thumbnail is not written, so it is null after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(uniq_id);
        dest.writeLong(conversation_id);
        dest.writeLong(sender_id);
        dest.writeLong(timestamp);
        dest.writeLong(sentTime);
        dest.writeLong(deliveredTime);
        dest.writeLong(seenTime);
        dest.writeByte((byte) (isGroup ? 1 : 0));
        dest.writeByte((byte) (isOwn ? 1 : 0));
        dest.writeByte((byte) (isChecked ? 1 : 0));
        dest.writeByte((byte) (isForwarded ? 1 : 0));
        dest.writeString(sender_name);
        dest.writeString(sender_icon);
        dest.writeString(conversation_name);
        dest.writeString(conversation_icon);
        dest.writeByte((byte) (isPending ? 1 : 0));
        dest.writeByte((byte) (isError ? 1 : 0));
        dest.writeParcelable(group, flags);
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(message);
        dest.writeString(content);
        dest.writeString(local_content);
        dest.writeLong(duration);
    }
}
