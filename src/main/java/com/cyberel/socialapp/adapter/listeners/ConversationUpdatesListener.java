/*
 * Callback contract delivering message additions, updates and deletions, plus conversation-level
 * changes passed as a key-value map.
 */
package com.cyberel.socialapp.adapter.listeners;

import com.cyberel.socialapp.dataset.Message;

import java.util.HashMap;

public interface ConversationUpdatesListener {
    void onMessageAdded(Message msg);
    void onMessageUpdated(Message msg);
    void onMessageDeleted(Message msg);
    void onConversationUpdated(HashMap<String, Object> data);
}
