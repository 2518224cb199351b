/*
 * Holds a chat message in a string-based form: conversation id, timestamp and type are strings,
 * and the sent, seen and checked flags are ints. setupFromJSON fills it from a nested JSON object
 * with top-level ids, an optional group block, data and senderData; getJSON writes a smaller
 * object back. createBotMessage and createBroadcastMessage overwrite the object as a system
 * message with a generated uniq_id. equals and hashCode use only uniq_id, and the message and
 * conversation-name getters undo Java escaping while the setters store text as given.
 */
package com.cyberel.socialapp.dataset;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.Objects;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class MessageSet {
    public long message_id = 0;
    /**
     * The key for equals and hashCode; equals calls uniq_id.equals, so it must be set on the
     * object equals is called on.
     */
    String uniq_id;
    int sender_id;
    boolean isGroup = false;
    /**
     * These string fields start as empty strings rather than null.
     */
    public String conversation_id = "", conversation_name = "";
    public String name = "", description = "", picture = "", creation = "", last_update = "";
    public int isAvailable;
    public int isAdmin;
    public boolean is_own = false;
    public boolean hasGroupExtra = false;
    /**
     * getSent and getSeen treat only the value 1 as true, so e.g. 2 reads as false.
     */
    int sent;
    int checked;
    int seen;
    String message;
    String timestamp;
    String type;
    /**
     * Pending and error states are 0/1 ints here, where Message uses booleans.
     */
    int isPending = 0, isError = 0;

    long duration = 0;

    public String getContent() {
        return content;
    }

    /**
     * Setters that return this allow chained calls; those for pending, error, checked, uniq_id,
     * sent, seen, own and duration return void.
     */
    public MessageSet setContent(String content) {
        this.content = content;
        return this;
    }

    String content = "";

    public String getSender_name() {
        return sender_name;
    }

    public MessageSet setSender_name(String sender_name) {
        this.sender_name = sender_name;
        return this;
    }

    public String getSender_username() {
        return sender_username;
    }

    public MessageSet setSender_username(String sender_username) {
        this.sender_username = sender_username;
        return this;
    }

    public String getSender_profile() {
        return sender_profile;
    }

    public MessageSet setSender_profile(String sender_profile) {
        this.sender_profile = sender_profile;
        return this;
    }

    String sender_name = "";
    String sender_username = "";
    String sender_profile = "";

    public MessageSet() {

    }

    public int getIsPending() {
        return isPending;
    }

    public void setIsPending(int isPending) {
        this.isPending = isPending;
    }

    public int getIsError() {
        return isError;
    }

    public void setIsError(int isError) {
        this.isError = isError;
    }

    public MessageSet(String uniq_id) {
        this.uniq_id = uniq_id;
    }

    public MessageSet(String uniq_id, String conversation_id) {
        this.uniq_id = uniq_id;
        this.conversation_id = conversation_id;
    }

    public MessageSet(String uniq_id, String conversation_id, boolean isGroup) {
        this.uniq_id = uniq_id;
        this.isGroup = isGroup;
        this.conversation_id = conversation_id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MessageSet messageSet = (MessageSet) o;
        return this.uniq_id.equals(messageSet.uniq_id);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public int hashCode() {
        return Objects.hash(uniq_id);
    }


    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public String getUniq_id() {
        return uniq_id;
    }

    public void setUniq_id(String uniq_id) {
        this.uniq_id = uniq_id;
    }

    public boolean getSent() {
        return sent == 1;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public boolean getSeen() {
        return this.seen == 1;
    }

    public void setSeen(int seen) {
        this.seen = seen;
    }

    /**
     * Exposes the boolean as 1 for true and 0 for false; isGroup() does the same.
     */
    public int isOwn() {
        return is_own ? 1 : 0;
    }

    public void setIs_own(boolean is_own) {
        this.is_own = is_own;
    }

    public long getMessage_id() {
        return message_id;
    }

    public MessageSet setMessage_id(long message_id) {
        this.message_id = message_id;
        return this;
    }

    public int getSender_id() {
        return sender_id;
    }

    public MessageSet setSender_id(int sender_id) {
        this.sender_id = sender_id;
        return this;
    }

    public int isGroup() {
        return isGroup ? 1 : 0;
    }

    public MessageSet setGroup(boolean group) {
        isGroup = group;
        return this;
    }

    public String getConversation_id() {
        return conversation_id;
    }

    public MessageSet setConversation_id(String conversation_id) {
        this.conversation_id = conversation_id;
        return this;
    }

    public String getConversation_name() {
        // Picks sender_name when isGroup is false and the group name when it is true, then turns
        // Java escape sequences back into characters.
        return StringEscapeUtils.unescapeJava(!isGroup ? this.sender_name : this.name);
    }

    public MessageSet setConversation_name(String conversation_name) {
        this.conversation_name = conversation_name;
        return this;
    }

    public String getMessage() {
        return StringEscapeUtils.unescapeJava(this.message);
    }

    public MessageSet setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public MessageSet setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public String getType() {
        return type;
    }

    public MessageSet setType(String type) {
        this.type = type;
        return this;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * uniq_id is optional and keeps its current value when absent; sender_id, isGroup,
     * conversation_id and the data and senderData blocks are required, and a missing key throws
     * JSONException with earlier fields already set.
     */
    public MessageSet setupFromJSON(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("uniq_id"))
            this.uniq_id = jsonObject.getString("uniq_id");
        this.sender_id = jsonObject.getInt("sender_id");
        this.isGroup = jsonObject.getBoolean("isGroup");
        this.conversation_id = jsonObject.getString("conversation_id");
        // The group block is read only for group messages; otherwise name, description, picture
        // and last_update keep their current values.
        if (this.isGroup) {
            this.name = jsonObject.getJSONObject("group").getString("name");
            this.description = jsonObject.getJSONObject("group").getString("description");
            this.picture = jsonObject.getJSONObject("group").getString("picture");
            this.last_update = jsonObject.getJSONObject("group").getString("last_update");
            // isAvailable is read as a boolean and turned into 1 or 0, while isAdmin is read as an
            // int, unlike Group.bindJson.
            if (jsonObject.getJSONObject("group").has("isAvailable") && jsonObject.getJSONObject("group").has("isAdmin")) {
                this.hasGroupExtra = true;
                this.isAvailable = jsonObject.getJSONObject("group").getBoolean("isAvailable") ? 1 : 0;
                this.isAdmin = jsonObject.getJSONObject("group").getInt("isAdmin");
            } else
                this.hasGroupExtra = false;
        }

        JSONObject data = jsonObject.getJSONObject("data");
        JSONObject senderData = jsonObject.getJSONObject("senderData");

        this.message = data.getString("message");
        this.timestamp = data.getString("timestamp");
        this.type = data.getString("type");
        this.content = data.getString("content");
        // duration is read as an int and widened into the long field.
        this.duration = data.getInt("duration");

        this.sender_name = senderData.getString("sender_name");
        this.sender_username = senderData.getString("sender_username");
        this.sender_profile = senderData.getString("sender_profile");

        return this;
    }


    /**
     * Writes uniq_id, sender_id, isGroup, conversation_id and a data block; sender and group
     * details are left out. type must be non-null, since equals is called on it below.
     */
    public JSONObject getJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uniq_id", this.uniq_id);
        json.put("sender_id", this.sender_id);
        json.put("isGroup", this.isGroup);
        json.put("conversation_id", this.conversation_id);

        JSONObject data = new JSONObject();
        data.put("message", this.message);
        data.put("timestamp", this.timestamp);
        data.put("type", this.type);
        data.put("content", this.content);
        data.put("duration", this.duration);
        // For any type other than "1", content is replaced by the message text, e.g. type "10"
        // with message "hi" sends content "hi"; type "1" keeps the stored content.
        if (!this.type.equals("1"))
            data.put("content", this.message);

        json.put("data", data);

        return json;
    }

    /**
     * Overwrites this object in place as a message from sender 0 in the given conversation, marked
     * as a group message of type "1", and returns it for chaining.
     */
    public MessageSet createBotMessage(String text, String conversationId) {
        this.sender_id = 0;
        this.sender_name = "SocialApp Bot";
        this.sender_username = "bot";
        // drawable resource id of the app logo, stored as text
        this.sender_profile = "2131231164";
        this.conversation_id = conversationId;
        // The timestamp is seconds since the epoch, kept as text.
        this.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        this.isGroup = true;
        this.message = text;
        this.type = "1";
        this.content = "";
        this.is_own = false;
        // A bot message starts unchecked but already seen, so getSeen returns true for it.
        this.checked = 0;
        this.seen = 1;
        this.isPending = 0;
        // Joins System.nanoTime(), the conversation id and the sender id with underscores, e.g.
        // nanoTime 123 in conversation abc gives 123_abc_0, so bot messages in one conversation
        // differ only in the nanoTime part.
        this.uniq_id = System.nanoTime() + "_" + this.conversation_id + "_" + this.sender_id;
        return this;
    }

    /**
     * Works like createBotMessage but sets type "10" and leaves sender_profile as it was, which is
     * empty on a new object.
     */
    public MessageSet createBroadcastMessage(String text, String conversationId) {
        this.sender_id = 0;
        this.sender_name = "SocialApp Bot";
        this.sender_username = "bot";
        this.conversation_id = conversationId;
        this.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        this.isGroup = true;
        this.message = text;
        this.type = "10";
        this.content = "";
        this.is_own = false;
        this.checked = 0;
        this.seen = 1;
        this.isPending = 0;
        this.uniq_id = System.nanoTime() + "_" + this.conversation_id + "_" + this.sender_id;
        return this;
    }
}
