package com.cyberel.socialapp.dataset;

import com.cyberel.socialapp.utils.Constants;

import org.apache.commons.text.StringEscapeUtils;

/**
 * One row of the conversation list: a conversation with its latest message. Two rows are equal
 * when they have the same conversation_id and group flag. The message text and the conversation
 * name are stored Java-escaped and unescaped only in the getters (null reads as "").
 */
public class Inbox {
    public long id;
    public long conversation_id;
    public Constants.TYPE type;
    public boolean isGroup;

    private String conversation_name;
    private String conversation_icon;
    private String message;
    private String timestamp;
    private String content;
    private int isOwn;
    private int checked;
    private int counts;
    private int isMuted;
    private User user;

    public Inbox() {
    }

    /**
     * Lookup key for a conversation; isGroup is 1 for a group and 0 for a direct chat.
     */
    public Inbox(long conversationId, int isGroup) {
        this.conversation_id = conversationId;
        setIsGroup(isGroup);
    }

    public String getConversation_name() {
        return unescape(conversation_name);
    }

    public void setConversation_name(String conversation_name) {
        this.conversation_name = conversation_name;
    }

    public String getConversation_icon() {
        return conversation_icon;
    }

    public void setConversation_icon(String conversation_icon) {
        this.conversation_icon = conversation_icon;
    }

    /**
     * 1 for a group conversation, 0 for a direct chat.
     */
    public int getIsGroup() {
        return isGroup ? 1 : 0;
    }

    public void setIsGroup(int isGroup) {
        this.isGroup = isGroup == 1;
    }

    public String getMessage() {
        return unescape(message);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The message time as stored in the database (UNIX time string).
     */
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * 1 when the latest message was sent by the signed-in user.
     */
    public int getIsOwn() {
        return isOwn;
    }

    public void setIsOwn(int isOwn) {
        this.isOwn = isOwn;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    /**
     * Number of unread messages in the conversation.
     */
    public int getCounts() {
        return counts;
    }

    public void setCounts(int counts) {
        this.counts = counts;
    }

    public boolean getIsMuted() {
        return isMuted == 1;
    }

    public void setIsMuted(int isMuted) {
        this.isMuted = isMuted;
    }

    /**
     * Sender of the latest message.
     */
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    private static String unescape(String value) {
        return value == null ? "" : StringEscapeUtils.unescapeJava(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Inbox)) {
            return false;
        }
        Inbox other = (Inbox) o;
        return conversation_id == other.conversation_id && isGroup == other.isGroup;
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(conversation_id) + (isGroup ? 1 : 0);
    }
}
