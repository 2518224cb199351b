package com.cyberel.socialapp.adapter.listeners;

public class DatabaseEventListener {

    public ConversationUpdatesListener conversationUpdatesListener;
    /**
     * Identifies the conversation this listener follows. isGroup travels alongside it.
     */
    public long conversationId;
    public boolean isGroup;

    /**
     * Instantiates a new event listener
     *
     * @param conversationUpdatesListener The event listeners of the database
     * @param convId Current conversation id
     */
    public DatabaseEventListener(final ConversationUpdatesListener conversationUpdatesListener,
                                 long convId, boolean isGroup){
        this.conversationUpdatesListener = conversationUpdatesListener;
        this.conversationId = convId;
        this.isGroup = isGroup;
    }

    /**
     * After dispose the listener field is null, so any code dispatching events must check it
     * first.
     */
    public void dispose(){
        conversationUpdatesListener = null;
    }
}
