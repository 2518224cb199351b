/*
 * Local SQLite store for the app's notifications, viewed stories, chat messages, cached users,
 * groups, muted conversations and queued chat actions, kept in seven tables created by onCreate. A
 * chat message moves through states by way of the mark methods: addMessage inserts a row and gives
 * it a negative provisional uniq_id, markAsUploaded and markAsSent record upload and server
 * acknowledgement, and markAsDelivered and markAsSeen stamp ranges of rows by uniq_id. After most
 * message writes, the single attached DatabaseEventListener is notified, but only when its
 * conversationId and isGroup match the affected row. Any schema version change drops and rebuilds
 * every table.
 */
package com.cyberel.socialapp.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyberel.socialapp.adapter.listeners.DatabaseEventListener;
import com.cyberel.socialapp.dataset.Group;
import com.cyberel.socialapp.dataset.Inbox;
import com.cyberel.socialapp.dataset.Message;
import com.cyberel.socialapp.dataset.Notification;
import com.cyberel.socialapp.dataset.Story;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.services.FileUploadTask;
import com.cyberel.socialapp.services.MessagingService;
import com.cyberel.socialapp.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;

/**
 * Every method asks the helper for a connection on each call rather than keeping one in a field;
 * SQLiteOpenHelper caches the opened database, so these repeated calls reuse it.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DBName = "socialDatabase";
    /**
     * Raising this number makes onUpgrade run on installs that already have the database, and
     * onUpgrade drops every table, so a bump erases all locally stored messages, groups and
     * notifications.
     */
    private static final int DBVersion = 6;
    /**
     * Single observer slot: message and group events are forwarded only to this listener, and only
     * for rows whose conversation_id and group flag equal the listener's conversationId and
     * isGroup.
     */
    private DatabaseEventListener eventListener;
    /**
     * Needed only by the two-argument addMessage, which passes it to
     * MessagingService.downloadContent for incoming voice messages.
     */
    private Context context;

    public DatabaseHandler(Context context) {
        super(context, DBName, null, DBVersion);
        this.context = context;
    }

    /**
     * Replaces any previous listener without calling dispose on it; removeListeners is the path
     * that disposes.
     */
    public void setEventListener(DatabaseEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Disposes the current listener before dropping the reference, so a later write finds
     * eventListener null and sends no events.
     */
    public void removeListeners() {
        if (eventListener!=null) {
            eventListener.dispose();
        }
        eventListener = null;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE uniq_id lets addNotification's CONFLICT_IGNORE skip a notification that is
        // already stored, and isRead defaults to 0, so every new row counts as unread in
        // getNotificationsCount. getNotifications reads the stored counts column but uses a count
        // it computes itself.
        String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE notifications (" +
                "id INTEGER PRIMARY KEY, user_id INTEGER, username TEXT, name TEXT, " +
                "gender INTEGER, profilePicture TEXT, post_id INTEGER, comment_id INTEGER, " +
                "action TEXT, notifyTime TEXT, counts INTEGER, isRead INTEGER DEFAULT 0, uniq_id TEXT UNIQUE)";
        db.execSQL(CREATE_NOTIFICATIONS_TABLE);
        // A row exists only for a story marked as viewed, and is_viewed is always written as 1 by
        // markStoryAsViewed.
        String CREATE_STORY_TABLE = "CREATE TABLE stories (" +
                "id INTEGER PRIMARY KEY, user_id INTEGER, is_viewed INTEGER)";
        db.execSQL(CREATE_STORY_TABLE);
        // id is the local autoincrement key used by the mark methods and paging; uniq_id is the
        // server id, or the negated local id until markAsSent. isSent, isDelivered and isSeen hold
        // times, with 0 meaning the step has not happened; isPending and isError track upload
        // state, and isChecked marks a message as read.
        String CREATE_MESSAGE_TABLE = "CREATE TABLE messages (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, sender_id INTEGER, conversation_id INTEGER, is_group INTEGER, " +
                "message TEXT, duration INTEGER DEFAULT 0, timestamp TEXT, type INTEGER, content TEXT, local_content TEXT, is_own INTEGER, " +
                "isSent INTEGER DEFAULT 0, isSeen INTEGER DEFAULT 0, isDelivered INTEGER DEFAULT 0, uniq_id TEXT, " +
                "isChecked INTEGER DEFAULT 0, isPending INTEGER DEFAULT 0, isError INTEGER DEFAULT 0)";
        db.execSQL(CREATE_MESSAGE_TABLE);
        // getUser reads this table by column position, so the order id, username, name,
        // profilePicture must stay as declared.
        String CREATE_USER_TABLE = "CREATE TABLE users (" +
                "id INTEGER PRIMARY KEY, username TEXT, name TEXT, profilePicture TEXT)";
        db.execSQL(CREATE_USER_TABLE);
        // isGroupAvailable defaults to 1, so a group inserted without extra data counts as
        // available; addGroup and getGroup treat last_update as a number even though the column is
        // TEXT.
        String CREATE_GROUP_TABLE = "CREATE TABLE groups (" +
                "id INTEGER PRIMARY KEY, group_name TEXT, group_description TEXT, group_picture TEXT, group_creation DATETIME, " +
                "last_update TEXT, isGroupAvailable INTEGER DEFAULT 1, isAdmin INTEGER, totalParticipants INTEGER)";
        db.execSQL(CREATE_GROUP_TABLE);
        // The primary key is conversation_id alone, so there is at most one row per numeric id
        // whatever its isGroup value; muteConversation's CONFLICT_IGNORE keeps whichever row came
        // first.
        String CREATE_MUTE_TABLE = "CREATE TABLE mutes (conversation_id INTEGER PRIMARY KEY, isGroup INT)";
        db.execSQL(CREATE_MUTE_TABLE);
        // Queue of chat actions such as "seen": addAction inserts a row and sends it,
        // getPendingActions returns every row, and removeAction deletes one by its id.
        String CREATE_CHAT_ACTION_TABLE = "CREATE TABLE chat_actions (id INTEGER PRIMARY KEY, type TEXT, conversation_id INT, isGroup INT, message_id INT)";
        db.execSQL(CREATE_CHAT_ACTION_TABLE);
    }

    // Upgrading Database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old and new version numbers are not consulted: every version change drops all seven
        // tables and nothing is migrated.
        db.execSQL("DROP TABLE IF EXISTS notifications");
        db.execSQL("DROP TABLE IF EXISTS stories");
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS users");
        db.execSQL("DROP TABLE IF EXISTS groups");
        db.execSQL("DROP TABLE IF EXISTS mutes");
        db.execSQL("DROP TABLE IF EXISTS chat_actions");

        // Rebuilds the empty schema at the current version so the helper can continue opening the
        // database.
        onCreate(db);
    }

    /**
     * Removes rows from six tables but leaves the mutes table and all table definitions in place.
     */
    public void clearDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM notifications");
        db.execSQL("DELETE FROM stories");
        db.execSQL("DELETE FROM messages");
        db.execSQL("DELETE FROM groups");
        db.execSQL("DELETE FROM users");
        db.execSQL("DELETE FROM chat_actions");
    }

    /**
     * A second mute of the same conversation_id hits the primary key and is ignored, leaving the
     * first row unchanged.
     */
    public void muteConversation(long conversationId, boolean isGroup) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("conversation_id", conversationId);
        values.put("isGroup", isGroup ? 1 : 0);
        db.insertWithOnConflict("mutes", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Deletes only a row matching both the id and the group flag, written as "1" or "0" as
     * muteConversation stored it.
     */
    public void unmuteConversation(long conversationId, boolean isGroup) {
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "conversation_id = ? AND isGroup = ?";
        String[] args = new String[] {conversationId+"", isGroup ? "1" : "0"};

        db.delete("mutes", query, args);
    }

    /**
     * Takes the server uniq_id. The row is read first so its local id and conversation are known
     * for the event; an unknown uniq_id returns without deleting anything, and the listener
     * receives a Message carrying only the local id.
     */
    public void deleteMessage(long uniqId) {
        SQLiteDatabase db = this.getWritableDatabase();

        Message message = getMessageByUniqId(uniqId);
        if (message == null) {
            return;
        }

        String query = "id = ?";
        String[] args = new String[] {message.id+""};
        db.delete("messages", query, args);

        if (eventListener!=null &&
                eventListener.conversationId==message.conversation_id &&
                eventListener.isGroup==message.isGroup) {
            eventListener.conversationUpdatesListener.onMessageDeleted(new Message(message.id));
        }
    }

    /**
     * Same flow as deleteMessage but keyed by the local row id, so it also works for rows whose
     * uniq_id is still provisional.
     */
    public void deleteMessageLocally(long id) {
        SQLiteDatabase db = this.getWritableDatabase();

        Message message = getMessageById(id);
        if (message == null) {
            return;
        }

        String query = "id = ?";
        String[] args = new String[] {message.id+""};
        db.delete("messages", query, args);

        if (eventListener!=null &&
                eventListener.conversationId==message.conversation_id &&
                eventListener.isGroup==message.isGroup) {
            eventListener.conversationUpdatesListener.onMessageDeleted(new Message(message.id));
        }
    }

    /**
     * Removes one queued chat action by the row id that addAction passed to
     * MessagingService.sendAction.
     */
    public void removeAction(long id) {
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "id = ?";
        String[] args = new String[]{""+id};
        db.delete("chat_actions", query, args);
    }

    /**
     * True when a mutes row matches both the conversation id and the group flag.
     */
    public boolean isConversationMuted(long conversationId, boolean isGroup) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM mutes WHERE conversation_id = ? AND isGroup = ?",
                new String[] {conversationId+"", isGroup ? "1" : "0"});
        return cursor.getCount() > 0;
    }

    /**
     * Three paths: an unknown group is inserted with all fields; a known group whose last_update
     * differs is updated with only the changed fields; a known group with the same last_update
     * only gets its availability and admin flags rewritten, and only when hasExtra is set. Both
     * update paths notify the listener with a map of what changed.
     */
    public void addGroup(Group group) {
        Group storedGroup = getGroup(group.group_id);
        // New group: CONFLICT_REPLACE writes the whole row. Without hasExtra the flags are left
        // out, so isGroupAvailable takes its default 1 and isAdmin stays null.
        if (storedGroup == null) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("id", group.group_id);
            values.put("group_name", group.getGroup_name());
            values.put("group_description", group.getGroup_description());
            values.put("group_picture", group.group_picture);
            values.put("group_creation", group.group_creation);
            values.put("last_update", group.last_update);
            if (group.hasExtra) {
                values.put("isGroupAvailable", group.isAvailable);
                values.put("isAdmin", group.isAdmin);
            }
            db.insertWithOnConflict("groups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            // For a known group a null or empty name ends the call before anything is written or
            // announced, even when hasExtra is set.
            if (group.getGroup_name() == null) {
                return;
            }
            if (group.getGroup_name().isEmpty()) {
                return;
            }

            // Values compared as numbers; for example stored 500 and incoming 500 skip to the
            // hasExtra branch, while incoming 600 takes this one.
            if (storedGroup.last_update!=group.last_update) {
                SQLiteDatabase db = this.getWritableDatabase();

                ContentValues values = new ContentValues();
                // Objects.equals handles null on either side, so a change to or from null also
                // counts as a change and is written.
                if (!Objects.equals(storedGroup.getGroup_name(), group.getGroup_name())) {
                    values.put("group_name", group.getGroup_name());
                }
                if (!Objects.equals(storedGroup.getGroup_description(), group.getGroup_description())) {
                    values.put("group_description", group.getGroup_description());
                }
                if (!Objects.equals(storedGroup.group_picture, group.group_picture)) {
                    values.put("group_picture", group.group_picture);
                }
                if (storedGroup.last_update!=group.last_update) {
                    values.put("last_update", group.last_update);
                }
                if (group.hasExtra) {
                    values.put("isGroupAvailable", group.isAvailable);
                    values.put("isAdmin", group.isAdmin);
                }

                String query = "id = ?";
                String[] args = new String[]{group.group_id + ""};
                db.update("groups", values, query, args);

                // The map always carries conversation_id and isGroup = true and otherwise only the
                // keys for fields that changed, so the receiver must treat missing keys as
                // unchanged; the flags are sent as strings here.
                if (eventListener != null && eventListener.conversationUpdatesListener != null) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("conversation_id", group.group_id);
                    if (!Objects.equals(storedGroup.getGroup_name(), group.getGroup_name())) {
                        params.put("conversation_name", group.getGroup_name());
                    }
                    if (!Objects.equals(storedGroup.getGroup_description(), group.getGroup_description())) {
                        params.put("conversation_description", group.getGroup_description());
                    }
                    if (!Objects.equals(storedGroup.group_picture, group.group_picture)) {
                        params.put("conversation_picture", group.group_picture);
                    }
                    if (storedGroup.last_update!=group.last_update) {
                        params.put("last_update", group.last_update);
                    }
                    if (group.hasExtra) {
                        params.put("isAvailable", group.isAvailable+"");
                        params.put("isAdmin", group.isAdmin+"");
                    }
                    params.put("isGroup", true);

                    eventListener.conversationUpdatesListener.onConversationUpdated(params);
                }
            } else if (group.hasExtra) {
                SQLiteDatabase db = this.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("isGroupAvailable", group.isAvailable);
                values.put("isAdmin", group.isAdmin);

                String query = "id = ?";
                String[] args = new String[]{group.group_id + ""};
                db.update("groups", values, query, args);

                if (eventListener != null && eventListener.conversationUpdatesListener != null) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("conversation_id", group.group_id);
                    if (group.hasExtra) {
                        params.put("isAvailable", group.isAvailable+"");
                        params.put("isAdmin", group.isAdmin+"");
                    }
                    params.put("isGroup", true);

                    eventListener.conversationUpdatesListener.onConversationUpdated(params);
                }
            }
        }
    }

    /**
     * The EXISTS subquery yields 1 or 0 for isMuted; returns null when no group has this id.
     */
    public Group getGroup(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT *, EXISTS(SELECT * FROM mutes WHERE conversation_id = g.id AND isGroup = 1) as isMuted FROM groups g WHERE id = ?";
        Cursor cursor = db.rawQuery(query, new String[]{id+""});
        Group group = null;
        if (cursor.moveToFirst()) {
            group = new Group();
            group.group_id = cursor.getLong(cursor.getColumnIndex("id"));
            group.setGroup_name(cursor.getString(cursor.getColumnIndex("group_name")));
            group.setGroup_description(cursor.getString(cursor.getColumnIndex("group_description")));
            group.group_picture = cursor.getString(cursor.getColumnIndex("group_picture"));
            group.group_creation = cursor.getString(cursor.getColumnIndex("group_creation"));
            group.last_update = cursor.getLong(cursor.getColumnIndex("last_update"));
            group.isAvailable = cursor.getInt(cursor.getColumnIndex("isGroupAvailable"));
            group.isAdmin = cursor.getInt(cursor.getColumnIndex("isAdmin"));
            group.isMuted = cursor.getInt(cursor.getColumnIndex("isMuted"));
        }
        cursor.close();
        return group;
    }

    /**
     * Writes the name together with last_update and sends no event. Because last_update is stored
     * too, a later addGroup carrying the same last_update skips the field comparison and does not
     * rewrite the name.
     */
    public void changeGroupName(Group group) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("group_name", group.getGroup_name());
        values.put("last_update", group.last_update);

        String query = "id = ?";
        String[] args = new String[] {group.group_id+""};

        db.update("groups", values, query, args);
    }

    /**
     * Same pattern as changeGroupName for the description: one field plus last_update, no listener
     * event.
     */
    public void changeGroupDescription(Group group) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("group_description", group.getGroup_description());
        values.put("last_update", group.last_update);

        String query = "id = ?";
        String[] args = new String[] {group.group_id+""};

        db.update("groups", values, query, args);
    }

    /**
     * Same pattern for the picture: one field plus last_update, no listener event.
     */
    public void changeGroupPhoto(Group group) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("group_picture", group.group_picture);
        values.put("last_update", group.last_update);

        String query = "id = ?";
        String[] args = new String[] {group.group_id+""};

        db.update("groups", values, query, args);
    }

    /**
     * Same pattern for the admin flag: one field plus last_update, no listener event.
     */
    public void changeGroupAdmin(Group group) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isAdmin", group.isAdmin);
        values.put("last_update", group.last_update);

        String query = "id = ?";
        String[] args = new String[] {group.group_id+""};

        db.update("groups", values, query, args);
    }

    /**
     * Unlike the other change methods this one notifies the listener after writing.
     */
    public void changeGroupAvailable(Group group) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isGroupAvailable", group.isAvailable);
        values.put("last_update", group.last_update);

        String query = "id = ?";
        String[] args = new String[] {group.group_id+""};

        db.update("groups", values, query, args);

        // isAvailable is placed in the map as its raw value here, whereas addGroup places the
        // flags as strings.
        if (eventListener!=null && eventListener.conversationUpdatesListener!=null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("conversation_id", group.group_id);
            params.put("isGroup", true);
            params.put("isAvailable", group.isAvailable);
            eventListener.conversationUpdatesListener.onConversationUpdated(params);
        }
    }

    /**
     * CONFLICT_REPLACE deletes the old row and inserts a new one, so any column not put here,
     * username included, becomes null on each call.
     */
    public void addUser(User user) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", user.id);
        values.put("name", user.name);
        values.put("profilePicture", user.profilePicture);
        db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeUser(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "id = ?";
        String[] args = new String[] {id+""};
        db.delete("users", query, args);
    }

    /**
     * Always returns a User object; when the id is unknown its fields keep their defaults. Columns
     * are read by position, and the integer id is turned back into a string.
     */
    public User getUser(String id) {

        User user = new User();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM users WHERE id = ?", new String[]{id});
        if (cursor.moveToFirst()) {
            user.id = String.valueOf(cursor.getInt(0));
            user.username = cursor.getString(1);
            user.name = cursor.getString(2);
            user.profilePicture = cursor.getString(3);
        }

        cursor.close();
        return user;
    }

    /**
     * Deletes every message of one conversation and notifies no listener.
     */
    public void clearConversation(long conversationId, boolean isGroup) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "conversation_id = ? AND is_group = ?";
        String[] args = new String[] {conversationId+"", isGroup ? "1" : "0"};
        db.delete("messages", query, args);
    }

    /**
     * Counts unchecked messages across all conversations, own messages included, read from the
     * single count column.
     */
    public int getUnseenCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM messages WHERE isChecked = 0", null);
        cursor.moveToFirst();
        return cursor.getInt(cursor.getColumnIndex(cursor.getColumnName(0)));
    }

    /**
     * LEFT JOIN keeps the message when its sender is not in users; sender_name and sender_icon are
     * then null. Returns null when no row has this local id.
     */
    public Message getMessageById(long messageId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Message message = null;
        Cursor cursor = db.rawQuery("SELECT m.*, u.name, u.profilePicture FROM messages m LEFT JOIN users u ON u.id = sender_id WHERE m.id = ?", new String[]{messageId+""});
        if (cursor.moveToFirst()) {
            message = new Message();
            message.id = cursor.getLong(cursor.getColumnIndex("id"));
            message.uniq_id = cursor.getLong(cursor.getColumnIndex("uniq_id"));
            message.sender_id = cursor.getLong(cursor.getColumnIndex("sender_id"));
            message.sender_name = cursor.getString(cursor.getColumnIndex("name"));
            message.sender_icon = cursor.getString(cursor.getColumnIndex("profilePicture"));
            message.conversation_id = cursor.getLong(cursor.getColumnIndex("conversation_id"));
            message.isGroup = cursor.getInt(cursor.getColumnIndex("is_group")) == 1;
            message.message = cursor.getString(cursor.getColumnIndex("message"));
            message.duration = cursor.getInt(cursor.getColumnIndex("duration"));
            message.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            message.type = Constants.TYPE.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
            message.content = cursor.getString(cursor.getColumnIndex("content"));
            message.local_content = cursor.getString(cursor.getColumnIndex("local_content"));
            message.isOwn = cursor.getInt(cursor.getColumnIndex("is_own")) == 1;
            message.sentTime = cursor.getLong(cursor.getColumnIndex("isSent"));
            message.deliveredTime = cursor.getLong(cursor.getColumnIndex("isDelivered"));
            message.seenTime = cursor.getInt(cursor.getColumnIndex("isSeen"));
            message.isError = cursor.getInt(cursor.getColumnIndex("isError")) == 1;
            message.isPending = cursor.getInt(cursor.getColumnIndex("isPending")) == 1;
        }
        cursor.close();
        return message;
    }

    /**
     * Same mapping as getMessageById but matched on the server uniq_id; if several rows share it,
     * the first row the query returns is used.
     */
    public Message getMessageByUniqId(long uniqId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Message message = null;
        Cursor cursor = db.rawQuery("SELECT m.*, u.name, u.profilePicture FROM messages m LEFT JOIN users u ON u.id = sender_id WHERE m.uniq_id = ?", new String[]{uniqId+""});
        if (cursor.moveToFirst()) {
            message = new Message();
            message.id = cursor.getLong(cursor.getColumnIndex("id"));
            message.uniq_id = cursor.getLong(cursor.getColumnIndex("uniq_id"));
            message.sender_id = cursor.getLong(cursor.getColumnIndex("sender_id"));
            message.sender_name = cursor.getString(cursor.getColumnIndex("name"));
            message.sender_icon = cursor.getString(cursor.getColumnIndex("profilePicture"));
            message.conversation_id = cursor.getLong(cursor.getColumnIndex("conversation_id"));
            message.isGroup = cursor.getInt(cursor.getColumnIndex("is_group")) == 1;
            message.message = cursor.getString(cursor.getColumnIndex("message"));
            message.duration = cursor.getInt(cursor.getColumnIndex("duration"));
            message.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            message.type = Constants.TYPE.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
            message.content = cursor.getString(cursor.getColumnIndex("content"));
            message.local_content = cursor.getString(cursor.getColumnIndex("local_content"));
            message.isOwn = cursor.getInt(cursor.getColumnIndex("is_own")) == 1;
            message.sentTime = cursor.getLong(cursor.getColumnIndex("isSent"));
            message.deliveredTime = cursor.getLong(cursor.getColumnIndex("isDelivered"));
            message.seenTime = cursor.getInt(cursor.getColumnIndex("isSeen"));
            message.isError = cursor.getInt(cursor.getColumnIndex("isError")) == 1;
            message.isPending = cursor.getInt(cursor.getColumnIndex("isPending")) == 1;
        }
        cursor.close();
        return message;
    }

    /**
     * Selects own messages that are unsent, not waiting on an upload and not failed, so these are
     * the rows ready to send. Only the fields needed for sending are filled; uniq_id and sender
     * fields stay at their defaults.
     */
    public ArrayList<Message> getPendingMessages() {
        ArrayList<Message> messages = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM messages WHERE isSent = 0 AND is_own = 1 AND isPending = 0 AND isError = 0", null);
        if (cursor.moveToFirst()) {
            do {
                Message message = new Message();
                message.id = cursor.getLong(cursor.getColumnIndex("id"));
                message.conversation_id = cursor.getLong(cursor.getColumnIndex("conversation_id"));
                message.isGroup = cursor.getInt(cursor.getColumnIndex("is_group")) == 1;
                message.message = cursor.getString(cursor.getColumnIndex("message"));
                message.duration = cursor.getInt(cursor.getColumnIndex("duration"));
                message.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                message.type = Constants.TYPE.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
                message.content = cursor.getString(cursor.getColumnIndex("content"));
                messages.add(message);
            } while (cursor.moveToNext());
        }
        return messages;
    }

    /**
     * Each map carries conversation_id, message_id, isGroup as an int 0 or 1, type, and action_id
     * holding the row id for removeAction.
     */
    public ArrayList<HashMap<String, Object>> getPendingActions() {
        ArrayList<HashMap<String, Object>> actions = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM chat_actions", null);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, Object> params = new HashMap<>();
                params.put("conversation_id", cursor.getLong(cursor.getColumnIndex("conversation_id")));
                params.put("message_id", cursor.getLong(cursor.getColumnIndex("message_id")));
                params.put("isGroup", cursor.getInt(cursor.getColumnIndex("isGroup")));
                params.put("type", cursor.getString(cursor.getColumnIndex("type")));
                params.put("action_id", cursor.getInt(cursor.getColumnIndex("id")));
                actions.add(params);
            } while (cursor.moveToNext());
        }
        return actions;
    }

    /**
     * The row is stored before sending so the action stays queued in chat_actions; insert returns
     * -1 on failure, in which case nothing is sent.
     */
    public void addAction(String type, long message_id, long conversation_id, boolean isGroup) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("message_id", message_id);
        values.put("conversation_id", conversation_id);
        values.put("isGroup", isGroup);
        long id = db.insert("chat_actions", null, values);

        if (id != -1) {
            MessagingService.sendAction(id, type, message_id, conversation_id, isGroup);
        }
    }

    /**
     * Turns every row still marked pending into an error in one statement, without events for the
     * open conversation.
     */
    public void markPendingMessagesAsError() {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isError", 1);
        values.put("isPending", 0);

        String query = "isPending = 1 AND isError = 0";
        db.update("messages", values, query, null);
    }

    /**
     * Sets pending and clears error; when no row has this id it returns before touching the
     * listener, otherwise the reread row goes to the listener.
     */
    public void markMessageAsPending(long id) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isError", 0);
        values.put("isPending", 1);

        String query = "id = ?";
        String[] args = new String[]{id+""};
        int updates = db.update("messages", values, query, args);

        if (updates==0) {
            return;
        }

        if (eventListener!=null) {
            Message message = getMessageById(id);
            if (message.conversation_id==eventListener.conversationId &&
                    message.isGroup ==eventListener.isGroup) {
                eventListener.conversationUpdatesListener.onMessageUpdated(message);
            }
        }
    }

    /**
     * Sets error and clears pending; the result is true whether or not a row was updated.
     */
    public boolean markMessageAsError(long id) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isError", 1);
        values.put("isPending", 0);

        String query = "id = ?";
        String[] args = new String[]{id+""};
        int updates = db.update("messages", values, query, args);

        if (updates!=0 && eventListener!=null) {
            Message message = getMessageById(id);
            if (message.conversation_id==eventListener.conversationId &&
                    message.isGroup ==eventListener.isGroup) {
                eventListener.conversationUpdatesListener.onMessageUpdated(message);
            }
        }

        return true;
    }

    /**
     * Stores the downloaded file path in local_content and clears both flags; nothing is announced
     * when the id matches no row.
     */
    public void markAsDownloaded(long id, String path) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isPending", 0);
        values.put("isError", 0);
        values.put("local_content", path);

        String query = "id = ?";
        String[] args = new String[] {id+""};
        int updates = db.update("messages", values, query, args);

        if (updates==0) {
            return;
        }

        Message message = getMessageById(id);
        if (message==null) {
            return;
        }

        if (eventListener!=null &&
                message.conversation_id== eventListener.conversationId &&
                message.isGroup== eventListener.isGroup) {
            eventListener.conversationUpdatesListener.onMessageUpdated(message);
        }
    }

    /**
     * Stores the remote URL in content and clears both flags; returns false only when no row has
     * this id.
     */
    public boolean markAsUploaded(long id, String url) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isPending", 0);
        values.put("isError", 0);
        values.put("content", url);

        String query = "id = ?";
        String[] args = new String[] {id+""};
        int updates = db.update("messages", values, query, args);

        if (updates==0) {
            return false;
        }

        Message message = getMessageById(id);
        if (message==null) {
            return true;
        }

        if (eventListener!=null &&
                message.conversation_id==eventListener.conversationId &&
                message.isGroup ==eventListener.isGroup) {
            eventListener.conversationUpdatesListener.onMessageUpdated(message);
        }

        // With isPending back to 0, an own unsent row now passes getPendingMessages' filter, so
        // this send pass can pick it up.
        MessagingService.sendPendingMessages();

        return true;
    }

    /**
     * The sent time goes into the isSent column and the server id replaces the provisional
     * negative uniq_id, which is why the row is read back by uniqId rather than by its local id.
     */
    public boolean markAsSent(long id, long uniqId, long sentTime) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isSent", sentTime);
        values.put("uniq_id", uniqId);

        String query = "id = ?";
        String[] args = new String[] {id+""};
        int updates = db.update("messages", values, query, args);

        if (updates!=0 && eventListener!=null) {
            Message message = getMessageByUniqId(uniqId);
            if (message.conversation_id==eventListener.conversationId &&
                    message.isGroup ==eventListener.isGroup) {
                eventListener.conversationUpdatesListener.onMessageUpdated(message);
            }
        }
        return true;
    }

    /**
     * id is a server uniq_id, and the update covers a range: every direct-chat message in the
     * conversation with uniq_id at most id and not yet delivered is stamped. For example id 120
     * stamps stored rows 100, 110 and 120 if all three have isDelivered 0. Group messages are
     * never matched, and only the row with uniq_id equal to id is announced.
     */
    public boolean markAsDelivered(long id, long conversation_id, long deliveredTime) {
        Log.e("DatabaseHandler", "markAsDelivered id: "+id);
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isDelivered", deliveredTime);

        String query = "conversation_id = ? AND uniq_id <= ? AND is_group = 0 AND isDelivered = 0";
        String[] args = new String[] {""+conversation_id, ""+id};
        int updates = db.update("messages", values, query, args);

        if (updates!=0 && eventListener!=null) {
            Message message = getMessageByUniqId(id);
            if (message.conversation_id==eventListener.conversationId &&
                    message.isGroup ==eventListener.isGroup) {
                eventListener.conversationUpdatesListener.onMessageUpdated(message);
            }
        }
        return true;
    }

    /**
     * Same range rule as markAsDelivered, but every stamped row is announced individually.
     */
    public boolean markAsSeen(long id, long conversation_id, long seenTime) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isSeen", seenTime);

        String query = "conversation_id = ? AND uniq_id <= ? AND is_group = 0 AND isSeen = 0";
        String[] args = new String[] {""+conversation_id, ""+id};
        // Rows are read before the update because afterwards they would no longer match isSeen =
        // 0.
        Cursor cursor = db.rawQuery("SELECT * FROM messages WHERE conversation_id = ? AND uniq_id <= ? AND is_group = 0 AND isSeen = 0", args);
        if (cursor.moveToFirst()) {
            db.update("messages", values, query, args);

            do {
                Message message = new Message();
                message.id = cursor.getLong(cursor.getColumnIndex("id"));
                message.uniq_id = cursor.getLong(cursor.getColumnIndex("uniq_id"));
                message.sender_id = cursor.getLong(cursor.getColumnIndex("sender_id"));
                message.conversation_id = cursor.getLong(cursor.getColumnIndex("conversation_id"));
                message.isGroup = cursor.getInt(cursor.getColumnIndex("is_group")) == 1;
                message.message = cursor.getString(cursor.getColumnIndex("message"));
                message.duration = cursor.getInt(cursor.getColumnIndex("duration"));
                message.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                message.type = Constants.TYPE.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
                message.content = cursor.getString(cursor.getColumnIndex("content"));
                message.local_content = cursor.getString(cursor.getColumnIndex("local_content"));
                message.isOwn = cursor.getInt(cursor.getColumnIndex("is_own")) == 1;
                message.sentTime = cursor.getLong(cursor.getColumnIndex("isSent"));
                message.deliveredTime = cursor.getLong(cursor.getColumnIndex("isDelivered"));
                // The cursor still holds pre-update values, so the new seen time is taken from the
                // parameter.
                message.seenTime = seenTime;
                message.isError = cursor.getInt(cursor.getColumnIndex("isError")) == 1;
                message.isPending = cursor.getInt(cursor.getColumnIndex("isPending")) == 1;

                if (eventListener!=null) {
                    if (message.conversation_id == eventListener.conversationId &&
                            message.isGroup == eventListener.isGroup) {
                        eventListener.conversationUpdatesListener.onMessageUpdated(message);
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return true;
    }

    /**
     * Returns the uniq_id of the last row in cursor order among unchecked incoming messages of the
     * conversation, or 0 when there are none.
     */
    public long isConversationSeen(long conversation_id, boolean isGroup) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM messages WHERE is_own = 0 AND conversation_id = ? AND isChecked = 0 AND is_group = ?", new String[] {""+conversation_id, isGroup ? "1" : "0"});
        if (cursor.getCount()>0) {
            cursor.moveToLast();
            return cursor.getLong(cursor.getColumnIndex("uniq_id"));
        }
        cursor.close();
        return 0;
    }

    /**
     * Marks as checked every message of the conversation, own ones included, whose uniq_id is at
     * most id. A "seen" action is queued only if at least one row changed, so repeating the call
     * with the same id sends nothing; the result is always true.
     */
    public boolean markConversationAsSeen(long id, long conversation_id, boolean isGroup) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isChecked", "1");

        String query = "conversation_id = ? AND is_group = ? AND uniq_id <= ?";
        String[] args = new String[] {""+conversation_id, isGroup ? "1" : "0", ""+id};
        int updates = db.update("messages", values, query, args);

        if (updates!=0) {
            addAction("seen", id, conversation_id, isGroup);
        }
        return true;
    }

    /**
     * Pages of at most ten messages, newest timestamp first. lastMessageId 0 gives the first page;
     * otherwise only rows with a smaller local id are considered. For example, with rows 1 to 25
     * and the first page being 16 to 25, passing 16 returns 6 to 15. GROUP BY uniq_id keeps one
     * row per uniq_id, which is why unsent rows carry distinct provisional ids.
     */
    public ArrayList<Message> getAllMessages(long conversationId, boolean isGroup, long lastMessageId) {
        ArrayList<Message> messages = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        if (lastMessageId == 0) {
            cursor = db.rawQuery("SELECT messages.*, u.username, u.name, u.profilePicture FROM messages LEFT JOIN users u ON u.id = sender_id WHERE conversation_id = ? AND is_group = ? GROUP BY uniq_id ORDER BY timestamp DESC LIMIT 10",
                    new String[]{"" + conversationId, isGroup ? "1" : "0"});
        } else {
            cursor = db.rawQuery("SELECT messages.*, u.username, u.name, u.profilePicture FROM messages LEFT JOIN users u ON u.id = sender_id WHERE conversation_id = ? AND is_group = ? AND messages.id < ? GROUP BY uniq_id ORDER BY timestamp DESC LIMIT 10",
                    new String[]{"" + conversationId, isGroup ? "1" : "0", "" + lastMessageId});
        }
        if (cursor.moveToFirst()) {
            do {
                Message message = new Message();
                message.id = cursor.getLong(cursor.getColumnIndex("id"));
                message.uniq_id = cursor.getLong(cursor.getColumnIndex("uniq_id"));
                message.sender_id = cursor.getLong(cursor.getColumnIndex("sender_id"));
                message.sender_name = cursor.getString(cursor.getColumnIndex("name"));
                message.sender_icon = cursor.getString(cursor.getColumnIndex("profilePicture"));
                message.conversation_id = cursor.getLong(cursor.getColumnIndex("conversation_id"));
                message.isGroup = cursor.getInt(cursor.getColumnIndex("is_group")) == 1;
                message.message = cursor.getString(cursor.getColumnIndex("message"));
                message.duration = cursor.getInt(cursor.getColumnIndex("duration"));
                message.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

                message.type = Constants.TYPE.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
                message.content = cursor.getString(cursor.getColumnIndex("content"));
                message.local_content = cursor.getString(cursor.getColumnIndex("local_content"));
                message.isOwn = cursor.getInt(cursor.getColumnIndex("is_own")) == 1;
                message.sentTime = cursor.getLong(cursor.getColumnIndex("isSent"));
                message.deliveredTime = cursor.getLong(cursor.getColumnIndex("isDelivered"));
                message.seenTime = cursor.getLong(cursor.getColumnIndex("isSeen"));
                message.isError = cursor.getInt(cursor.getColumnIndex("isError")) == 1;
                message.isPending = cursor.getInt(cursor.getColumnIndex("isPending")) == 1;
                Log.e("ChatActivity", "link: "+message.content);
                messages.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return messages;
    }

    /**
     * Unchecked messages oldest first, up to limit, with only sender, text, time and type filled
     * in.
     */
    public ArrayList<Message> getMessagesFrom(long conversation_id, boolean isGroup, int limit) {
        ArrayList<Message> messages = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT messages.*, u.name, u.profilePicture FROM messages LEFT JOIN users u ON u.id = sender_id WHERE conversation_id = ? AND is_group = ? AND isChecked=0 GROUP BY uniq_id ORDER BY timestamp ASC LIMIT ?", new String[]{String.valueOf(conversation_id), isGroup ? "1" : "0", limit+""});
        if (cursor.moveToFirst()) {
            do {
                Message message = new Message();
                message.id = cursor.getLong(cursor.getColumnIndex("id"));
                message.uniq_id = cursor.getLong(cursor.getColumnIndex("uniq_id"));
                message.sender_id = cursor.getLong(cursor.getColumnIndex("sender_id"));
                message.sender_name = cursor.getString(cursor.getColumnIndex("name"));
                message.sender_icon = cursor.getString(cursor.getColumnIndex("profilePicture"));
                message.conversation_id = cursor.getLong(cursor.getColumnIndex("conversation_id"));
                message.isGroup = cursor.getInt(cursor.getColumnIndex("is_group")) == 1;
                message.message = cursor.getString(cursor.getColumnIndex("message"));
                message.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                message.type = Constants.TYPE.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
                messages.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return messages;
    }

    /**
     * Inserts the row, assigns a provisional uniq_id when none was given, sends own messages
     * straight to MessagingService, and announces the reread row so the listener gets the joined
     * sender name and icon. A JSONException from sending is printed and the row stays stored.
     */
    public void addMessage(Message message) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sender_id", message.sender_id);
        values.put("uniq_id", message.uniq_id);
        values.put("message", message.message);
        values.put("content", message.content);
        values.put("local_content", message.local_content);
        values.put("conversation_id", message.conversation_id);
        values.put("is_group", message.isGroup ? 1 : 0);
        values.put("is_own", message.isOwn ? 1 : 0);
        values.put("timestamp", message.timestamp);
        values.put("isChecked", message.isChecked ? 1 : 0);
        values.put("isPending", message.isPending);
        values.put("isError", message.isError ? 1 : 0);
        values.put("duration", message.duration);
        values.put("type", message.type.toInt());

        long row_id = db.insert("messages", null, values);
        if (row_id==0) {
            return;
        }

        // The local id must be set first because the provisional uniq_id is derived from it: row
        // 42 gets -42.
        message.id = row_id;
        provisionalUniqId(db, message);

        if (message.isOwn) {
            try {
                MessagingService.sendMessage(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (eventListener!=null &&
                eventListener.conversationId==message.conversation_id &&
                eventListener.isGroup==message.isGroup) {
            eventListener.conversationUpdatesListener.onMessageAdded(getMessageById(row_id));
        }
    }

    /**
     * Variant for media messages: local_content starts as a copy of content. Own messages are
     * queued for upload; incoming ones are downloaded right away only for "voice", so downloadType
     * must not be null when isOwn is false.
     */
    public void addMessage(Message message, String downloadType) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sender_id", message.sender_id);
        values.put("uniq_id", message.uniq_id);
        values.put("message", message.message);
        values.put("content", message.content);
        values.put("local_content", message.content);
        values.put("conversation_id", message.conversation_id);
        values.put("is_group", message.isGroup ? 1 : 0);
        values.put("is_own", message.isOwn ? 1 : 0);
        values.put("timestamp", message.timestamp);
        values.put("isChecked", message.isChecked ? 1 : 0);
        values.put("isPending", message.isPending);
        values.put("isError", message.isError ? 1 : 0);
        values.put("duration", message.duration);
        values.put("type", message.type.toInt());

        long row_id = db.insert("messages", null, values);
        if (row_id==0) {
            return;
        }

        message.id = row_id;
        provisionalUniqId(db, message);

        if (message.isOwn) {
            AppHelper.getInstance().getFileQueue().addQueue(new FileUploadTask(message.id, message.content, message.type));
        } else if (downloadType.equals("voice")) {
            MessagingService.downloadContent(context, message);
        }

        if (eventListener!=null &&
                eventListener.conversationId==message.conversation_id &&
                eventListener.isGroup==message.isGroup) {
            eventListener.conversationUpdatesListener.onMessageAdded(getMessageById(row_id));
        }
    }

    /**
     * A message without a server id yet (own before its ack, local notes) gets a provisional one of
     * its own, minus its local id, so that rows grouped by uniq_id stay apart until markAsSent.
     */
    private void provisionalUniqId(SQLiteDatabase db, Message message) {
        if (message.uniq_id != 0) {
            return;
        }
        message.uniq_id = -message.id;
        ContentValues values = new ContentValues();
        values.put("uniq_id", message.uniq_id);
        db.update("messages", values, "id = ?", new String[]{message.id + ""});
    }

    public ArrayList<Inbox> getInbox() {
        ArrayList<Inbox> inboxes = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Shows one row per conversation (conversation_id and is_group): the message with the
        // highest local id. users is joined on the sender for groups and on conversation_id for
        // direct chats, so conversation_name and conversation_icon come from the group or from the
        // other user; only its name and picture are taken, so "id" stays the message's own.
        // messagesCount counts unchecked messages in that conversation, own messages included.
        Cursor cursor = db.rawQuery("select mm.*, u.name, u.profilePicture, " +
                "(CASE mm.is_group WHEN 1 THEN groups.group_name ELSE u.name END) as conversation_name, " +
                "(CASE mm.is_group WHEN 1 THEN groups.group_picture ELSE u.profilePicture END) as conversation_icon, " +
                "(SELECT COUNT(*) FROM messages m WHERE m.conversation_id = mm.conversation_id AND m.is_group = mm.is_group AND m.isChecked = 0) " +
                "as messagesCount, EXISTS(SELECT conversation_id FROM mutes WHERE conversation_id = mm.conversation_id " +
                "                        AND isGroup = mm.is_group) as isMuted from messages mm LEFT JOIN users u ON u.id = " +
                "(CASE mm.is_group WHEN 1 THEN mm.sender_id ELSE mm.conversation_id END) " +
                "LEFT JOIN groups ON groups.id = mm.conversation_id where mm.id in (select max(id) from " +
                "messages group by conversation_id, is_group) " +
                "                        ORDER BY timestamp DESC", null);
        if (cursor.moveToFirst()) {
            do {
                Inbox inbox = new Inbox();

                // Conversation Data
                inbox.id = cursor.getLong(cursor.getColumnIndex("id"));
                inbox.conversation_id = cursor.getLong(cursor.getColumnIndex("conversation_id"));
                inbox.setConversation_name(cursor.getString(cursor.getColumnIndex("conversation_name")));
                inbox.setConversation_icon(cursor.getString(cursor.getColumnIndex("conversation_icon")));
                inbox.setIsGroup(cursor.getInt(cursor.getColumnIndex("is_group")));

                // Message Data
                inbox.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                // Timestamp is read as a string here, while the message readers read the same
                // column as a long.
                inbox.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
                inbox.type = Constants.TYPE.valueOf(cursor.getInt(cursor.getColumnIndex("type")));
                inbox.setContent(cursor.getString(cursor.getColumnIndex("content")));
                inbox.setIsOwn(cursor.getInt(cursor.getColumnIndex("is_own")));
                inbox.setChecked(cursor.getInt(cursor.getColumnIndex("isChecked")));

                // Additional Data
                inbox.setCounts(cursor.getInt(cursor.getColumnIndex("messagesCount")));
                inbox.setIsMuted(cursor.getInt(cursor.getColumnIndex("isMuted")));

                // user.id is the last message's sender_id, while name and picture come from the
                // join described above, so in a direct chat they describe the other participant
                // even when the last message was own.
                User user = new User();
                user.id = cursor.getString(cursor.getColumnIndex("sender_id"));
                user.name = cursor.getString(cursor.getColumnIndex("name"));
                user.profilePicture = cursor.getString(cursor.getColumnIndex("profilePicture"));
                inbox.setUser(user);
                inboxes.add(inbox);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return inboxes;
    }

    /**
     * A notification whose uniq_id is already stored is ignored by CONFLICT_IGNORE, and the logged
     * row id is then -1.
     */
    public void addNotification(Notification notification) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("user_id", notification.user_id);
        values.put("username", notification.username);
        values.put("gender", notification.gender);
        values.put("profilePicture", notification.profilePicture);
        values.put("name", notification.name);
        values.put("post_id", notification.post_id);
        values.put("comment_id", notification.comment_id);
        values.put("action", notification.action);
        values.put("notifyTime", notification.notifyTime);
        values.put("counts", notification.counts);
        values.put("uniq_id", notification.uniq_id);

        long rowId = db.insertWithOnConflict("notifications", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        Log.e("Database", "insert log: "+rowId);
    }

    /**
     * Counts notifications not yet marked read, from the single count column.
     */
    public int getNotificationsCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM notifications WHERE isRead = 0", null);
        cursor.moveToFirst();
        return cursor.getInt(cursor.getColumnIndex(cursor.getColumnName(0)));
    }

    /**
     * Collapses notifications sharing user, post, comment and action into their newest row
     * (highest id) and counts the others. For example three likes from one user on one post give
     * one row with counts 2. uniq_id "0" returns the first page; any other value keeps only rows
     * whose uniq_id sorts below it. uniq_id must not be null.
     */
    public ArrayList<Notification> getNotifications(String uniq_id) {
        ArrayList<Notification> notifications = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;

        if (uniq_id.equals("0")) {
            cursor = db.rawQuery("SELECT n.*, (select count(*) from notifications where user_id " +
                    "= n.user_id and post_id = n.post_id and comment_id = n.comment_id " +
                    "and action = n.action and id != n.id) as counts " +
                    " from notifications n where " +
                    "n.id in (select max(id) from notifications GROUP BY user_id, post_id, " +
                    "comment_id, action) ORDER BY notifyTime DESC;", null);
        } else {
            cursor = db.rawQuery("SELECT n.*, (select count(*) from notifications where user_id " +
                    "= n.user_id and post_id = n.post_id and comment_id = n.comment_id " +
                    "and action = n.action and id != n.id) as counts " +
                    " from notifications n where " +
                    "n.id in (select max(id) from notifications GROUP BY user_id, post_id, " +
                    "comment_id, action) AND n.uniq_id < ? ORDER BY notifyTime DESC;", new String[] {uniq_id});
        }

        if (cursor.moveToFirst()) {
            do {
                Notification notification = new Notification();
                // Fields are read by position in table order: id, user_id, username, name, gender,
                // profilePicture, post_id, comment_id, action, notifyTime, then isRead at 11 and
                // uniq_id at 12.
                notification.id = cursor.getString(0);
                notification.user_id = cursor.getString(1);
                notification.username = cursor.getString(2);
                notification.name = cursor.getString(3);
                notification.gender = cursor.getInt(4);
                notification.profilePicture = cursor.getString(5);
                notification.post_id = cursor.getString(6);
                notification.comment_id = cursor.getString(7);
                notification.action = cursor.getString(8);
                notification.notifyTime = cursor.getString(9);
                // The computed count follows uniq_id (index 13); index 10 is the stored counts.
                notification.counts = cursor.getInt(13);
                notification.isRead = cursor.getInt(11);
                notification.uniq_id = cursor.getString(12);
                notifications.add(notification);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return notifications;
    }

    /**
     * Marks every unread notification as read and always returns true.
     */
    public boolean markNotificationsSeen() {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isRead", "1");
        db.update("notifications", values, "isRead = 0", null);
        return true;
    }

    /**
     * Marks one notification by its local id; the result is true even when no row matches.
     */
    public boolean markNotificationsSeen(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isRead", "1");
        db.update("notifications", values, "id = ?", new String[]{id});
        return true;
    }

    /**
     * Upserts by story id, so marking the same story twice leaves one row; the argument is
     * returned unchanged.
     */
    public Story markStoryAsViewed(Story story) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", story.id);
        values.put("user_id", story.user_id);
        values.put("is_viewed", 1);

        db.insertWithOnConflict("stories", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        return story;
    }

    /**
     * id is the primary key, so at most one row can match; the story counts as viewed only when
     * that row also has the same user_id.
     */
    public boolean isStoryViewed(Story story) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM stories WHERE id = ? AND user_id = ? AND is_viewed = 1", new String[]{String.valueOf(story.id), String.valueOf(story.user_id)});
        int count = cursor.getCount();
        cursor.close();
        return count==1;
    }
}
