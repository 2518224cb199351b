/*
 * Keeps the local chat store in step with the server over plain HTTP. onStartCommand starts one
 * daemon thread that long-polls chat/poll with the last event id, applies each event through
 * DatabaseHandler and local broadcasts, and posts notifications; on each (re)connect it also
 * flushes unsent messages and stored actions. Outgoing messages and actions run through one
 * single-thread executor, with the SENDING and ACTING id sets keeping the same message or stored
 * action row from being in flight twice. Media downloads use a separate two-thread pool. execute
 * turns each reply into JSON or throws Refused or IOException, which decides whether a send is
 * retried, marked failed or dropped.
 */
package com.cyberel.socialapp.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyberel.socialapp.ChatActivity;
import com.cyberel.socialapp.dataset.Message;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.helper.DatabaseHandler;
import com.cyberel.socialapp.utils.Config;
import com.cyberel.socialapp.utils.SessionManager;
import com.cyberel.socialapp.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * Chat transport over the server's HTTP relay. While the service runs, a background thread
 * long-polls chat/poll and hands messages, receipts, typing and deletes to DatabaseHandler and the
 * local broadcasts. The static send methods work from any thread: they post the HTTP call on a
 * single background executor, so sends keep their order.
 */
public class MessagingService extends Service {
    private static final String TAG = "MessagingService";
    private static final String CHANNEL_MESSAGES = "Messages";
    private static final String CHANNEL_SERVICE = "Messaging service";
    /**
     * Fixed id of the ongoing notification goForeground shows; notificationId starts at 1000, so
     * chat notifications do not collide with it.
     */
    private static final int FOREGROUND_ID = 33;

    /**
     * Client for sends, actions and downloads; a connect, read or write that exceeds its limit
     * fails with an IOException.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();
    /** The server holds a poll up to ~20 s, so the read timeout leaves room above that. */
    private static final OkHttpClient POLL_HTTP = HTTP.newBuilder().readTimeout(40, TimeUnit.SECONDS).build();

    /**
     * One thread, so sends and actions run strictly in submission order; daemon threads do not
     * hold the process open.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(daemon("chat-send"));
    /**
     * Downloads run two at a time on their own threads, so a large file does not delay message
     * sends.
     */
    private static final ExecutorService DOWNLOADER = Executors.newFixedThreadPool(2, daemon("chat-download"));
    /** Local ids of messages (and chat_actions rows) being sent, so a flush does not send them twice. */
    private static final Set<Long> SENDING = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * The same guard for stored action rows; typing actions, with row id 0, skip it.
     */
    private static final Set<Long> ACTING = Collections.synchronizedSet(new HashSet<Long>());

    /** The last event id processed, and the user it belongs to. */
    private static volatile long lastEventId;
    /**
     * Static so they survive the service being destroyed and recreated in the same process;
     * pollLoop resets the id to 0 when a different user id is signed in.
     */
    private static volatile String lastEventUser;

    /**
     * Written by onDestroy on the main thread and read by the poll thread, as is pollCall, which
     * onDestroy cancels; hence volatile.
     */
    private volatile boolean polling;
    private volatile Call pollCall;
    private Thread pollThread;
    /**
     * True while the ongoing notification is up; pollLoop clears it after the first successful
     * poll.
     */
    private boolean foreground;

    public static void startService(Context context) {
        Intent intent = new Intent(context, MessagingService.class);
        try {
            // On API 26 and up this throws IllegalStateException while the app is in the
            // background, which falls back to a foreground start.
            context.startService(intent);
        } catch (IllegalStateException e) {
            // From API 26 a background app may not start a service, only a foreground one.
            startServiceForeground(context);
        }
    }

    /** Starts the service in the foreground (a push arrived while the app may be in the background). */
    public static void startServiceForeground(Context context) {
        Intent intent = new Intent(context, MessagingService.class).putExtra("foreground", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started this way must call startForeground soon; onStartCommand does so
            // through goForeground because of the extra.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Sends an own message; the server's ack marks it sent. A message already being sent is skipped. */
    public static void sendMessage(Message message) throws JSONException {
        // Built before the guard, so a message that cannot be serialized throws to the caller and
        // is never marked as sending.
        final JSONObject json = message.parseSendingJSON();
        final long localId = message.id;
        // add returns false if the id is already in flight; deliver removes it when done, so a
        // later flush can send it again if it stayed pending.
        if (!SENDING.add(localId)) {
            return;
        }
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                deliver(localId, json);
            }
        });
    }

    /**
     * Sends a receipt, typing status or delete. actionRowId is the chat_actions row, removed once
     * the server took the action; 0 for actions that are not stored (typing).
     */
    public static void sendAction(final long actionRowId, final String type, final long messageId,
                                  final long conversationId, final boolean isGroup) {
        // Only stored rows are deduplicated; row id 0 (typing) may be queued any number of times.
        if (actionRowId > 0 && !ACTING.add(actionRowId)) {
            return;
        }
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                act(actionRowId, type, messageId, conversationId, isGroup);
            }
        });
    }

    /** Sends every own message that is neither sent, uploading nor failed. */
    public static void sendPendingMessages() {
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the sender thread, so these sends follow any already queued; ids already
                // in SENDING, such as one queued by sendMessage, are skipped.
                for (Message message : db().getPendingMessages()) {
                    if (!SENDING.add(message.id)) {
                        continue;
                    }
                    try {
                        deliver(message.id, message.parseSendingJSON());
                    } catch (JSONException e) {
                        // Removed again so the message is not stuck as in flight; it stays pending
                        // in the database.
                        SENDING.remove(message.id);
                        Log.e(TAG, "cannot send " + message.id, e);
                    }
                }
            }
        });
    }

    private static void sendPendingActions() {
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                for (HashMap<String, Object> action : db().getPendingActions()) {
                    // Column values are read through Number, so both Integer and Long values work;
                    // isGroup is compared with 1.
                    long id = ((Number) action.get("action_id")).longValue();
                    if (!ACTING.add(id)) {
                        continue;
                    }
                    act(id, (String) action.get("type"), ((Number) action.get("message_id")).longValue(),
                            ((Number) action.get("conversation_id")).longValue(),
                            ((Number) action.get("isGroup")).intValue() == 1);
                }
            }
        });
    }

    /**
     * Fetches the content URL of a received media message into app storage. The row shows pending
     * meanwhile, then gets the file's path as local_content, or the error mark.
     */
    public static void downloadContent(Context context, Message message) {
        final long id = message.id;
        final String url = message.content;
        final Context app = context.getApplicationContext();
        // Marked pending on the caller's thread before queueing, so the row shows pending at once.
        db().markMessageAsPending(id);
        DOWNLOADER.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHandler db = db();
                try {
                    // Empty content, a missing local file, or any HTTP or write failure ends in
                    // the catch, which marks the row as error.
                    if (Tools.isStringEmpty(url)) {
                        throw new IOException("no content");
                    }
                    // Anything not starting with "http" is taken as a local path and is only
                    // checked to be a file.
                    if (!url.startsWith("http")) {
                        // Already a local file (e.g. an own message).
                        if (!new File(url).isFile()) {
                            throw new IOException("no file " + url);
                        }
                        db.markAsDownloaded(id, url);
                        return;
                    }
                    // getExternalFilesDir returns null when shared storage is unavailable;
                    // internal storage is used then.
                    File dir = app.getExternalFilesDir("chat");
                    if (dir == null) {
                        dir = new File(app.getFilesDir(), "chat");
                    }
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("cannot create " + dir);
                    }
                    // Keeps the last path segment without its query, prefixed with the message id
                    // so names from different messages do not clash; e.g. id 42 and a URL ending
                    // "/media/pic.jpg?s=2" give "42_pic.jpg", and a URL ending in "/" gives
                    // "42_content".
                    String name = url.substring(url.lastIndexOf('/') + 1);
                    int q = name.indexOf('?');
                    if (q >= 0) {
                        name = name.substring(0, q);
                    }
                    File file = new File(dir, id + "_" + (name.isEmpty() ? "content" : name));
                    try (Response response = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
                        if (!response.isSuccessful() || response.body() == null) {
                            throw new IOException("HTTP " + response.code());
                        }
                        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                out.write(buffer, 0, n);
                            }
                        }
                    }
                    // The path is stored only after the whole body was written; a failed write
                    // leaves a partial file behind and marks the row as error.
                    db.markAsDownloaded(id, file.getAbsolutePath());
                } catch (Exception e) {
                    Log.e(TAG, "download failed: " + url, e);
                    db.markMessageAsError(id);
                }
            }
        });
    }

    /** The notification id of a conversation, so ChatActivity can clear it when it is shown. */
    public static int notificationId(long conversationId, boolean isGroup) {
        // Two ids per conversation number, even for one-to-one and odd for groups; e.g.
        // conversation 42 gives 1084, or 1085 as a group. Numbers 1,000,000 apart share an id.
        return 1000 + (int) (conversationId % 1000000) * 2 + (isGroup ? 1 : 0);
    }

    // ---- service ----

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked before the login test, because a service started with startForegroundService
        // must call startForeground even if it stops right away.
        if (intent != null && intent.getBooleanExtra("foreground", false)) {
            goForeground();
        }
        // Without a session there is nothing to poll, and START_NOT_STICKY keeps the system from
        // restarting the service.
        if (!new SessionManager(this).isLogged()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startPolling();
        // START_STICKY lets the system recreate the service after killing it; the intent may then
        // be null, which the foreground check allows.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that the cancelled call's exception and the interrupted sleep end the
        // loop instead of backing off.
        polling = false;
        Call call = pollCall;
        if (call != null) {
            call.cancel();
        }
        if (pollThread != null) {
            pollThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void goForeground() {
        // Below API 26 no foreground start is needed, so startServiceForeground's plain start runs
        // without a notification; a repeat request while already in the foreground is ignored.
        if (foreground || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Minimum importance keeps the ongoing notification quiet; creating an existing channel
        // again is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_SERVICE, CHANNEL_SERVICE, NotificationManager.IMPORTANCE_MIN));
        startForeground(FOREGROUND_ID, new NotificationCompat.Builder(this, CHANNEL_SERVICE)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Checking for new messages")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build());
        foreground = true;
    }

    private synchronized void startPolling() {
        // synchronized together with this check, so repeated onStartCommand calls do not start a
        // second poll thread.
        if (polling && pollThread != null && pollThread.isAlive()) {
            return;
        }
        polling = true;
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                pollLoop();
            }
        }, "chat-poll");
        // Daemon, so the thread does not keep the process alive; onDestroy ends it.
        pollThread.setDaemon(true);
        pollThread.start();
    }

    private void pollLoop() {
        boolean connected = false;
        int failures = 0;
        while (polling) {
            // A fresh SessionManager each round, so a logout or a different sign-in is seen by the
            // next poll.
            SessionManager session = new SessionManager(this);
            if (!session.isLogged()) {
                stopSelf();
                break;
            }
            String me = session.getUserSession().id;
            // A user other than the one the event id belongs to restarts at 0, so a new account
            // gets its events from the start.
            if (!me.equals(lastEventUser)) {
                lastEventUser = me;
                lastEventId = 0;
            }
            try {
                Request request = new Request.Builder()
                        .url(url("chat/poll") + "?since=" + lastEventId)
                        .headers(okhttp3.Headers.of(session.getAuthorization(true)))
                        .build();
                Call call = POLL_HTTP.newCall(request);
                // Stored so onDestroy can cancel the call while it blocks in execute.
                pollCall = call;
                JSONObject response = execute(call);
                // connected is false at start and after every failure, so the first successful
                // poll after either flushes pending messages and actions exactly once.
                if (!connected) {
                    // (Re)connected: what could not be sent while away goes out now.
                    connected = true;
                    failures = 0;
                    sendPendingMessages();
                    sendPendingActions();
                }
                JSONArray events = response.optJSONArray("events");
                // Each event is handled in its own try, so a bad event is logged and the rest of
                // the batch still applies.
                for (int i = 0; events != null && i < events.length(); i++) {
                    try {
                        handleEvent(events.getJSONObject(i));
                    } catch (Exception e) {
                        Log.e(TAG, "bad event", e);
                    }
                }
                // Advanced after the batch; if "last" is missing, the old id is kept and the same
                // events may arrive again, which receive's duplicate check absorbs for messages.
                lastEventId = response.optLong("last", lastEventId);
                if (foreground) {
                    // The push that started us in the foreground has been served.
                    stopForeground(true);
                    foreground = false;
                }
            } catch (Refused e) {
                // 401 and 403 end the service; any other refusal, such as an error object under
                // HTTP 200 (mapped to 400), backs off and polls again.
                if (e.status == 401 || e.status == 403) {
                    // The session is no longer valid on this server; signing in starts us again.
                    Log.e(TAG, "poll refused: " + e.getMessage());
                    polling = false;
                    stopSelf();
                    break;
                }
                failures = backOff(failures);
                connected = false;
            } catch (Exception e) {
                // A call cancelled by onDestroy lands here with polling already false, so the loop
                // ends without backing off.
                if (!polling) {
                    break;
                }
                connected = false;
                Log.e(TAG, "poll failed: " + e);
                failures = backOff(failures);
            }
        }
    }

    /** Waits 2 s, 4 s ... up to 30 s after successive failures; returns the new failure count. */
    private int backOff(int failures) {
        failures++;
        try {
            // Math.min(failures, 5) caps the shift; e.g. the fifth failure gives 1000 << 5 =
            // 32000, trimmed to 30000, and every later failure waits the same. An interrupt from
            // onDestroy ends both the sleep and the loop.
            Thread.sleep(Math.min(30000L, 1000L << Math.min(failures, 5)));
        } catch (InterruptedException interrupted) {
            polling = false;
        }
        return failures;
    }

    private void handleEvent(JSONObject event) throws JSONException {
        DatabaseHandler db = db();
        // Unknown types are only logged and do not throw, so lastEventId still moves past them.
        switch (event.getString("type")) {
            case "message":
                receive(event.getJSONObject("message"));
                break;
            case "delivered":
                // A missing time defaults to the device's current time.
                db.markAsDelivered(event.getLong("message_id"), event.getLong("conversation_id"), event.optLong("time", System.currentTimeMillis()));
                break;
            case "seen":
                db.markAsSeen(event.getLong("message_id"), event.getLong("conversation_id"), event.optLong("time", System.currentTimeMillis()));
                break;
            case "typing":
                // Typing is not stored, only broadcast on "status_broadcast" to whatever is
                // listening.
                Intent typing = new Intent("status_broadcast");
                typing.putExtra("typing", true);
                typing.putExtra("conversation_id", event.getLong("conversation_id"));
                typing.putExtra("isGroup", event.optBoolean("isGroup"));
                typing.putExtra("sender_name", event.optString("sender_name"));
                LocalBroadcastManager.getInstance(this).sendBroadcast(typing);
                break;
            case "delete":
                db.deleteMessage(event.getLong("message_id"));
                break;
            default:
                Log.e(TAG, "unknown event " + event);
        }
    }

    private void receive(JSONObject json) throws JSONException {
        DatabaseHandler db = db();
        Message message = new Message().fromJSON(json);
        // A message whose uniq_id, sender and conversation all match a stored one is a repeat and
        // is dropped, so a resent event adds no duplicate row or notification.
        Message known = db.getMessageByUniqId(message.uniq_id);
        if (known != null && known.sender_id == message.sender_id && known.conversation_id == message.conversation_id) {
            return;
        }
        // The sender, with an empty icon when none is given, and the group are stored before the
        // message itself.
        User sender = new User(message.sender_id, message.sender_name, message.sender_icon == null ? "" : message.sender_icon);
        db.addUser(sender);
        if (message.isGroup && message.group != null) {
            db.addGroup(message.group);
        }
        message.isChecked = false;
        message.isForwarded = json.optBoolean("isForwarded");
        // Media types pass their kind to addMessage; every other type uses the plain overload.
        switch (message.type) {
            case VOICE_MESSAGE:
                db.addMessage(message, "voice");
                break;
            case IMAGE_MESSAGE:
                db.addMessage(message, "image");
                break;
            case VIDEO_MESSAGE:
                db.addMessage(message, "video");
                break;
            default:
                db.addMessage(message);
        }
        // The stored message is broadcast to open screens as the "messageObj" extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("message_broadcast").putExtra("messageObj", message));
        // Only one-to-one messages record a delivered receipt action; group messages record none.
        if (!message.isGroup) {
            db.addAction("delivered", message.uniq_id, message.conversation_id, false);
        }
        // No notification is shown for muted conversations or for the conversation ChatActivity is
        // currently showing.
        if (!db.isConversationMuted(message.conversation_id, message.isGroup)
                && !ChatActivity.isShowing(message.conversation_id, message.isGroup)) {
            notify(message);
        }
    }

    private void notify(Message message) {
        DatabaseHandler db = db();
        String title = message.isGroup && message.group != null ? message.group.getGroup_name() : message.sender_name;
        String icon = message.isGroup && message.group != null ? message.group.group_picture : message.sender_icon;
        // The inbox lines come from what getMessagesFrom returns for this conversation; if it
        // returns none, the new message alone is shown.
        ArrayList<Message> unread = db.getMessagesFrom(message.conversation_id, message.isGroup, 6);
        if (unread.isEmpty()) {
            unread.add(message);
        }
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        String last = "";
        for (Message m : unread) {
            // In groups each line is prefixed with its sender's name; after the loop, last holds
            // the final line, which is used as the collapsed text.
            last = (message.isGroup && m.sender_name != null ? m.sender_name + ": " : "") + preview(m);
            style.addLine(last);
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created with high importance on API 26 and up, matching the
            // PRIORITY_HIGH used before that.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_MESSAGES, CHANNEL_MESSAGES, NotificationManager.IMPORTANCE_HIGH));
        }
        int id = notificationId(message.conversation_id, message.isGroup);
        Intent open = new Intent(this, ChatActivity.class)
                .putExtra("id", message.conversation_id)
                .putExtra("name", title)
                .putExtra("icon", icon)
                .putExtra("isGroup", message.isGroup)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with this request code,
        // and FLAG_IMMUTABLE is required from API 31. Using the notification id as request code
        // gives each conversation its own intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_MESSAGES)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(last)
                .setStyle(style)
                .setNumber(unread.size())
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(PendingIntent.getActivity(this, id, open, flags));
        // Same id per conversation, so a new message replaces that conversation's notification
        // instead of adding another.
        manager.notify(id, builder.build());
    }

    private static String preview(Message m) {
        // A message without a type previews as empty text.
        if (m.type == null) {
            return "";
        }
        switch (m.type) {
            case IMAGE_MESSAGE:
                return "Sent an image";
            case VIDEO_MESSAGE:
                return "Sent a video";
            case VOICE_MESSAGE:
                return "Sent a voice message";
            case LOCATION:
                return "Shared a location";
            case STICKER:
                return "Sent a sticker";
            case BROADCAST:
                // Broadcast text is unescaped, then rendered from HTML to plain text for the
                // notification line.
                return Html.fromHtml(StringEscapeUtils.unescapeJava(String.valueOf(m.message))).toString();
            default:
                return StringEscapeUtils.unescapeJava(String.valueOf(m.message));
        }
    }

    // ---- HTTP ----

    private static void deliver(long localId, JSONObject json) {
        try {
            Context context = AppHelper.getInstance();
            FormBody body = new FormBody.Builder().add("message", json.toString()).build();
            // The ack's server id and time are stored on the local row.
            JSONObject response = execute(HTTP.newCall(post(context, "chat/send", body)));
            JSONObject ack = response.getJSONObject("message");
            db().markAsSent(localId, ack.getLong("id"), ack.getLong("time"));
        } catch (Refused e) {
            Log.e(TAG, "message " + localId + " refused: " + e.getMessage());
            // A 401 or a 5xx leaves the message pending for the next flush; any other refusal
            // marks it failed, e.g. 403 or an error under HTTP 200 (400) fails it, while 503 keeps
            // it pending.
            if (e.status != 401 && e.status < 500) {
                db().markMessageAsError(localId);
            }
        } catch (Exception e) {
            // Left pending: it goes out on the next (re)connect.
            Log.e(TAG, "message " + localId + " not sent: " + e);
        } finally {
            // Always released, so whether the message was sent, failed or left pending, a later
            // flush decides again from the database.
            SENDING.remove(localId);
        }
    }

    private static void act(long actionRowId, String type, long messageId, long conversationId, boolean isGroup) {
        try {
            Context context = AppHelper.getInstance();
            FormBody body = new FormBody.Builder()
                    .add("type", type)
                    .add("message_id", String.valueOf(messageId))
                    .add("conversation_id", String.valueOf(conversationId))
                    .add("isGroup", String.valueOf(isGroup))
                    .build();
            // The reply is only checked for errors; success removes the stored row.
            execute(HTTP.newCall(post(context, "chat/action", body)));
            if (actionRowId > 0) {
                db().removeAction(actionRowId);
            }
        } catch (Refused e) {
            // The server will never take it; keeping it would resend it forever.
            Log.e(TAG, type + " refused: " + e.getMessage());
            if (actionRowId > 0 && e.status != 401 && e.status < 500) {
                db().removeAction(actionRowId);
            }
        } catch (Exception e) {
            Log.e(TAG, type + " not sent: " + e);
        } finally {
            // Also runs for typing actions, removing the 0 that was never added.
            ACTING.remove(actionRowId);
        }
    }

    private static Request post(Context context, String call, FormBody body) {
        return new Request.Builder()
                .url(url(call))
                .headers(okhttp3.Headers.of(new SessionManager(context).getAuthorization(true)))
                .post(body)
                .build();
    }

    private static String url(String call) {
        // Every call shares Config's server base; e.g. "chat/send" becomes that base plus
        // "api/v2/main.php/chat/send".
        return Config.SERVER_URL + "api/v2/main.php/" + call;
    }

    /** The JSON answer of a call; an answer carrying "error" throws Refused, a transport failure IOException. */
    private static JSONObject execute(Call call) throws IOException, JSONException {
        try (Response response = call.execute()) {
            // A missing body is read as "", which then fails JSON parsing and becomes an
            // IOException.
            String text = response.body() == null ? "" : response.body().string();
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException("HTTP " + response.code() + ": not JSON");
            }
            // An error object wins over the status: a 200 carrying one becomes Refused with status
            // 400, while any other status is kept; the message is the error's "code", or "error"
            // when it is not an object.
            if (json.has("error")) {
                JSONObject error = json.optJSONObject("error");
                throw new Refused(response.code() == 200 ? 400 : response.code(), error == null ? "error" : error.optString("code"));
            }
            // A non-success status without an error object is treated as a transport failure,
            // which callers retry like a lost connection.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return json;
        }
    }

    private static DatabaseHandler db() {
        // Reached through the application instance, so the static helpers work without a service
        // or an activity.
        return AppHelper.getInstance().getDBHandler();
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /** The server answered with an error object. */
    private static class Refused extends IOException {
        /**
         * The HTTP status that decides between retrying and giving up in deliver, act and
         * pollLoop.
         */
        final int status;

        Refused(int status, String code) {
            super(code);
            this.status = status;
        }
    }
}
