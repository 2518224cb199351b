/*
 * Runs one conversation screen. onCreate reads the target from the intent, fills in the name and
 * icon from the local database, builds the toolbar, list and composer, and loads the newest page.
 * Outgoing messages are only written to the database; the database listener installed in onResume
 * reports additions, updates and deletions back through onMessageAdded and its siblings, which
 * move onto the main thread and edit the shared messages list in place. The static
 * showingId/showingGroup pair names the resumed conversation for isShowing. onPause drops the
 * listener and sets paused, so the next onResume reloads from scratch.
 */
package com.cyberel.socialapp;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.MapView;
import com.cyberel.socialapp.adapter.ChatAdapter;
import com.cyberel.socialapp.adapter.listeners.ConversationUpdatesListener;
import com.cyberel.socialapp.adapter.listeners.DatabaseEventListener;
import com.cyberel.socialapp.calling.CallActivity;
import com.cyberel.socialapp.dataset.Group;
import com.cyberel.socialapp.dataset.Message;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.fragment.Attachments;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.helper.DatabaseHandler;
import com.cyberel.socialapp.services.MessagingService;
import com.cyberel.socialapp.utils.Constants;
import com.cyberel.socialapp.utils.SessionManager;
import com.cyberel.socialapp.utils.Tools;
import com.sinch.android.rtc.calling.Call;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

import de.hdodenhof.circleimageview.CircleImageView;

import store.innovativedeveloper.socialapp.R;

/**
 * One conversation, with a friend or a group: the messages from the local database (newest at the
 * bottom, older pages loaded on scrolling up), kept live through the database listener, and the
 * composer for text, emoji, stickers, images, videos, voice and location.
 */
public class ChatActivity extends BaseActivity implements ChatAdapter.OnMessageClickListener, ConversationUpdatesListener {
    /**
     * Request codes for the Matisse picker, matched again in onActivityResult.
     */
    private static final int REQUEST_IMAGE = 41, REQUEST_VIDEO = 42;
    /**
     * Request codes passed to requestPermissions and compared in onRequestPermissionsResult.
     */
    private static final int PERMISSION_AUDIO = 51, PERMISSION_LOCATION = 52, PERMISSION_STORAGE = 53;
    /**
     * Minimum gap in milliseconds between typing actions: keystrokes at 0, 1000 and 3500 ms send
     * at 0 and 3500 only.
     */
    private static final long TYPING_INTERVAL = 3000;

    /** The conversation on screen, so MessagingService does not notify about it. */
    private static volatile long showingId = -1;
    /**
     * Read together with showingId; volatile so reads from service threads see the latest write
     * from the main thread.
     */
    private static volatile boolean showingGroup;

    /**
     * conversationId is the friend's user id or the group id, chosen by isGroup; myId falls back
     * to 0 when the session id is not a number.
     */
    long conversationId, myId;
    String name, icon;
    boolean isGroup;

    DatabaseHandler db;
    ArrayList<Message> messages = new ArrayList<>();
    ChatAdapter chatAdapter;
    LinearLayoutManager layoutManager;
    /**
     * isLoading blocks a second older-page load while one is pending; isFinal marks that a short
     * page came back; resumed spans onResume to onPause; paused tells onResume to reload.
     */
    boolean isLoading, isFinal, resumed, paused;

    Toolbar toolbar;
    RecyclerView recyclerView;
    CircleImageView profileIcon;
    TextView txtName, txtStatus, txtRecording, txtUnavailable, btnEmoji;
    EditText txtMessage;
    ImageView btnBack, btnCall, btnVideoCall, btnInfo, btnAttachment, btnRecord, btnSend;
    View composerView, attachmentsView, titleView;
    Attachments attachments;

    /**
     * Main-thread handler used for the typing timeout, the deferred older-page load and database
     * events from other threads; onDestroy clears it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last typing action sent; starts at 0, so the first keystroke always sends one.
     */
    long lastTypingSent;
    MediaRecorder recorder;
    File recording;
    long recordingStart;

    /**
     * Restores the idle status line: groups show "Group", friend chats hide the line. setupToolbar
     * also runs it once to set the starting state.
     */
    final Runnable clearTyping = new Runnable() {
        @Override
        public void run() {
            txtStatus.setText(isGroup ? "Group" : "");
            txtStatus.setVisibility(isGroup ? View.VISIBLE : View.GONE);
        }
    };

    /** "typing" from MessagingService for this conversation shows for a few seconds under the name. */
    final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matching both the id and the group flag keeps a typing notice for another chat, or
            // for a user whose id equals a group's, off this screen; missing extras read as 0 and
            // false.
            if (intent.hasExtra("typing") && intent.getLongExtra("conversation_id", 0) == conversationId
                    && intent.getBooleanExtra("isGroup", false) == isGroup) {
                String who = intent.getStringExtra("sender_name");
                txtStatus.setText(isGroup && who != null ? who + " is typing..." : "typing...");
                txtStatus.setVisibility(View.VISIBLE);
                // Removing the pending reset before posting a new one restarts the 4-second
                // window, so the label stays while notices keep coming.
                handler.removeCallbacks(clearTyping);
                handler.postDelayed(clearTyping, 4000);
            }
        }
    };

    /**
     * Builds the intent every caller uses; a non-activity context has no task to join, so NEW_TASK
     * is added.
     */
    public static void startActivity(Context context, long id, String name, String icon, boolean isGroup) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        intent.putExtra("icon", icon);
        intent.putExtra("isGroup", isGroup);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startActivity(Activity activity, long id, String name, String icon, boolean isGroup) {
        // The cast picks the Context overload; without it this call would resolve to this same
        // method and recurse.
        startActivity((Context) activity, id, name, icon, isGroup);
    }

    /** Whether this conversation is on screen now. */
    public static boolean isShowing(long conversationId, boolean isGroup) {
        // Compares both fields, since a friend and a group can share an id.
        return showingId == conversationId && showingGroup == isGroup;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        db = AppHelper.getInstance().getDBHandler();
        SessionManager sessionManager = new SessionManager(this);
        try {
            // An unparseable session id leaves myId at 0 rather than failing the screen.
            myId = Long.parseLong(sessionManager.getUserSession().id);
        } catch (NumberFormatException e) {
            myId = 0;
        }

        Intent intent = getIntent();
        conversationId = intent.getLongExtra("id", 0);
        isGroup = intent.getBooleanExtra("isGroup", false);
        name = intent.getStringExtra("name");
        icon = intent.getStringExtra("icon");
        // The helpers above never put a "user" extra; when it is absent in a friend chat, the user
        // is rebuilt from the stored row and the intent's name and icon.
        User user = intent.getParcelableExtra("user");
        if (isGroup) {
            Group group = db.getGroup(conversationId);
            if (group != null) {
                name = Tools.isStringEmpty(name) ? group.getGroup_name() : name;
                icon = group.group_picture;
            }
        } else {
            if (user == null) {
                User stored = db.getUser(String.valueOf(conversationId));
                if (Tools.isStringEmpty(name)) {
                    name = stored.name;
                }
                if (Tools.isStringEmpty(icon)) {
                    icon = stored.profilePicture;
                }
                // A null icon becomes "" so the stored user never carries a null picture.
                user = new User(conversationId, name, icon == null ? "" : icon);
            }
            // Kept for the inbox row and the call screen, which read the other user from the database.
            if (user.profilePicture == null) {
                user.profilePicture = "";
            }
            // A nameless user is not written, so a blank row does not overwrite a stored name.
            if (!Tools.isStringEmpty(user.name)) {
                db.addUser(user);
            }
        }

        bindViews();
        setupToolbar();
        setupList();
        setupComposer();
        // Friend chats also pass a group lookup, but updateAvailability treats any non-group as
        // available.
        updateAvailability(db.getGroup(conversationId));
        // Must follow setupList, because loadMessages notifies chatAdapter.
        loadMessages(0);
    }

    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recyclerView);
        profileIcon = findViewById(R.id.chatIcon);
        txtName = findViewById(R.id.txtChatName);
        txtStatus = findViewById(R.id.txtChatStatus);
        txtRecording = findViewById(R.id.txtRecording);
        txtUnavailable = findViewById(R.id.txtUnavailable);
        txtMessage = findViewById(R.id.txtChatMessage);
        btnBack = findViewById(R.id.btnChatBack);
        btnCall = findViewById(R.id.btnCall);
        btnVideoCall = findViewById(R.id.btnVideoCall);
        btnInfo = findViewById(R.id.btnInfo);
        btnEmoji = findViewById(R.id.btnEmoji);
        btnAttachment = findViewById(R.id.btnAttachment);
        btnRecord = findViewById(R.id.btnRecord);
        btnSend = findViewById(R.id.btnSend);
        composerView = findViewById(R.id.composerView);
        attachmentsView = findViewById(R.id.attachmentsView);
        titleView = findViewById(R.id.titleView);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The title and status line are set before the buttons so the header is complete on first
        // draw.
        showTitle();
        clearTyping.run();
        btnCall.setVisibility(isGroup ? View.GONE : View.VISIBLE);
        btnVideoCall.setVisibility(isGroup ? View.GONE : View.VISIBLE);
        btnInfo.setVisibility(isGroup ? View.VISIBLE : View.GONE);
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(false);
            }
        });
        btnVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(true);
            }
        });
        // One listener serves both the info button and the title; the isGroup check makes a title
        // tap in a friend chat do nothing.
        View.OnClickListener info = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGroup) {
                    startActivity(new Intent(ChatActivity.this, GroupSetting.class).putExtra("id", conversationId));
                }
            }
        };
        btnInfo.setOnClickListener(info);
        titleView.setOnClickListener(info);
    }

    private void showTitle() {
        // The stored name may carry Java-style escape sequences, which are decoded for display;
        // null shows as empty.
        txtName.setText(name == null ? "" : StringEscapeUtils.unescapeJava(name));
        int placeholder = isGroup ? R.drawable.group_bg : R.drawable.boy;
        // An empty icon is passed as null so Glide shows the fallback; error covers a URL that
        // fails to load.
        Glide.with(this).load(Tools.isStringEmpty(icon) ? null : icon).placeholder(placeholder)
                .error(placeholder).fallback(placeholder).into(profileIcon);
    }

    private void setupList() {
        chatAdapter = new ChatAdapter(this, messages, this);
        chatAdapter.setNamesVisible(isGroup);
        // reverseLayout puts position 0 at the bottom, so messages index 0 is the newest message.
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(chatAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The list is reversed: the last position is the oldest message, at the top.
                if (!isLoading && !isFinal && layoutManager.findLastVisibleItemPosition() >= messages.size() - 3) {
                    // Fires within three rows of the oldest: with 30 rows, a last visible position
                    // of 27 starts a load.
                    loadOlder();
                }
            }
        });
    }

    /** A page from the database: newest first when lastMessageId is 0, else the page older than it. */
    private void loadMessages(long lastMessageId) {
        // The database returns at most one page; a lastMessageId of 0 also clears the list, so
        // this doubles as a full reload.
        ArrayList<Message> page = db.getAllMessages(conversationId, isGroup, lastMessageId);
        if (lastMessageId == 0) {
            messages.clear();
        }
        for (Message m : page) {
            // Skips ids already shown, since a listener event may have inserted the same row.
            if (indexOf(m.id) == -1) {
                messages.add(m);
            }
        }
        // A page shorter than 10 is taken as the last one: 7 rows sets isFinal and stops further
        // scroll loads.
        isFinal = page.size() < 10;
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a null loading row at the end, which is the top of the screen, then posts the real
     * load so it runs after the scroll callback rather than inside it.
     */
    private void loadOlder() {
        // Nothing to page from; the first page comes from loadMessages(0).
        if (messages.isEmpty()) {
            return;
        }
        isLoading = true;
        messages.add(null);
        chatAdapter.notifyItemInserted(messages.size() - 1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The loading row is searched for rather than remembered, because onMessageAdded
                // may have inserted at 0 in between and shifted it.
                int loadingRow = messages.indexOf(null);
                if (loadingRow != -1) {
                    messages.remove(loadingRow);
                    chatAdapter.notifyItemRemoved(loadingRow);
                }
                // The smallest id is used as the paging cursor: with ids 55, 41 and 40 shown, the
                // next page is the one older than 40.
                long oldest = 0;
                for (Message m : messages) {
                    if (m != null && (oldest == 0 || m.id < oldest)) {
                        oldest = m.id;
                    }
                }
                ArrayList<Message> page = db.getAllMessages(conversationId, isGroup, oldest);
                int start = messages.size();
                for (Message m : page) {
                    if (indexOf(m.id) == -1) {
                        messages.add(m);
                    }
                }
                // When every fetched row was a duplicate, the range count is 0 and nothing is
                // announced.
                chatAdapter.notifyItemRangeInserted(start, messages.size() - start);
                isFinal = page.size() < 10;
                isLoading = false;
            }
        });
    }

    /**
     * Linear scan that skips the null loading row; returns -1 when the id is not shown.
     */
    private int indexOf(long id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i) != null && messages.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    private void setupComposer() {
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input is ignored, and sent text loses its outer spaces.
                String text = txtMessage.getText().toString().trim();
                if (!text.isEmpty()) {
                    send(newMessage(text, Constants.TYPE.TEXT_MESSAGE));
                    txtMessage.setText("");
                }
            }
        });
        txtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field shows the record button in place of send, so both never show at
                // once.
                boolean empty = s.toString().trim().isEmpty();
                btnSend.setVisibility(empty ? View.GONE : View.VISIBLE);
                btnRecord.setVisibility(empty ? View.VISIBLE : View.GONE);
                long now = System.currentTimeMillis();
                if (!empty && now - lastTypingSent > TYPING_INTERVAL) {
                    lastTypingSent = now;
                    // Throttled by TYPING_INTERVAL so a burst of keystrokes sends one typing
                    // action.
                    MessagingService.sendAction(0, "typing", 0, conversationId, isGroup);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        txtMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the text field closes the emoji panel so the keyboard can take its
                // place.
                attachmentsView.setVisibility(View.GONE);
            }
        });
        btnEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAttachments();
            }
        });
        btnAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAttachment();
            }
        });
        btnRecord.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true on ACTION_DOWN keeps later events of the gesture coming here;
                // returning false when permission is missing drops the rest of the gesture, so no
                // ACTION_UP tries to stop a recording that never started.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_AUDIO);
                            return false;
                        }
                        startRecording();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Letting go outside the button discards the recording: with a width of
                        // 100, releasing at x = 120 does not send.
                        boolean inside = event.getX() >= 0 && event.getY() >= 0 && event.getX() <= v.getWidth() && event.getY() <= v.getHeight();
                        stopRecording(inside);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        stopRecording(false);
                        return true;
                    default:
                        return true;
                }
            }
        });
    }

    private void updateAvailability(Group group) {
        // Only a group whose stored row has isAvailable 0 hides the composer; a friend chat or a
        // missing group row stays writable.
        boolean available = !isGroup || group == null || group.isAvailable != 0;
        composerView.setVisibility(available ? View.VISIBLE : View.GONE);
        txtUnavailable.setVisibility(available ? View.GONE : View.VISIBLE);
        if (!available) {
            attachmentsView.setVisibility(View.GONE);
        }
    }

    // ---- sending ----

    private Message newMessage(String text, Constants.TYPE type) {
        // The millisecond variant, like the other messages the app builds (forwards, group notes).
        return Message.buildMessage(myId, conversationId, text, isGroup, type, true);
    }

    /**
     * The message is only stored; onMessageAdded puts it on screen through the database listener,
     * and scrolling to 0 shows the bottom.
     */
    private void send(Message message) {
        db.addMessage(message);
        recyclerView.scrollToPosition(0);
    }

    /** A media message: the file is queued for upload, and the message goes out with its URL. */
    private void sendFile(String path, Constants.TYPE type, long duration) {
        // A missing path, or one that is not a regular file, is refused before anything is stored.
        if (Tools.isStringEmpty(path) || !new File(path).isFile()) {
            Toast.makeText(this, "Unable to read this file", Toast.LENGTH_SHORT).show();
            return;
        }
        Message message = newMessage("", type);
        // The message is stored pending, with its local path as content; duration is in seconds.
        message.content = path;
        message.duration = duration;
        message.isPending = true;
        // The upload kind follows the type: voice and video map to their own kinds, and any other
        // type is treated as an image.
        String kind = type == Constants.TYPE.VOICE_MESSAGE ? "voice" : type == Constants.TYPE.VIDEO_MESSAGE ? "video" : "image";
        db.addMessage(message, kind);
        recyclerView.scrollToPosition(0);
    }

    private void sendSticker(String url) {
        // GIFs and stickers both go out as the sticker type, with the URL as content.
        Message message = newMessage("", Constants.TYPE.STICKER);
        message.content = url;
        send(message);
    }

    private void chooseAttachment() {
        new AlertDialog.Builder(this)
                .setItems(new String[]{"Image", "Video", "Location"}, (dialog, which) -> {
                    // The index follows the item order: 0 is Image, 1 is Video and anything else
                    // is Location.
                    if (which == 0) {
                        Matisse.from(ChatActivity.this).choose(MimeType.ofImage()).showSingleMediaType(true)
                                .maxSelectable(1).forResult(REQUEST_IMAGE);
                    } else if (which == 1) {
                        Matisse.from(ChatActivity.this).choose(MimeType.ofVideo()).showSingleMediaType(true)
                                .maxSelectable(1).forResult(REQUEST_VIDEO);
                    } else {
                        shareLocation();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancellations, empty results and other request codes are ignored.
        if (resultCode != RESULT_OK || data == null || (requestCode != REQUEST_IMAGE && requestCode != REQUEST_VIDEO)) {
            return;
        }
        // maxSelectable(1) limits the picker to one item, but every returned path is sent.
        for (String path : Matisse.obtainPathResult(data)) {
            if (requestCode == REQUEST_IMAGE) {
                sendFile(path, Constants.TYPE.IMAGE_MESSAGE, 0);
            } else {
                sendFile(path, Constants.TYPE.VIDEO_MESSAGE, durationOf(path));
            }
        }
    }

    /** Seconds of a media file, 0 when unknown. */
    private static long durationOf(String path) {
        // The duration metadata is in milliseconds and is cut to whole seconds: "65400" gives 65.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms) / 1000;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            // The retriever is released on every path; an error while releasing is ignored so the
            // result stands.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void startRecording() {
        try {
            // The external cache can be unavailable and return null, so the internal cache is used
            // instead; the millisecond name keeps files apart.
            File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
            recording = new File(dir, "voice_" + System.currentTimeMillis() + ".m4a");
            recorder = new MediaRecorder();
            // MediaRecorder needs source, format, encoder and output file set in this order before
            // prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recording.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // Timing starts only after start succeeds, so setup time is not counted.
            recordingStart = System.currentTimeMillis();
            txtRecording.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Releasing nulls recorder, so a later stopRecording returns at once.
            releaseRecorder();
            Toast.makeText(this, "Unable to record right now", Toast.LENGTH_SHORT).show();
        }
    }

    /** Ends a recording; a kept one of at least a second is sent as a voice message. */
    private void stopRecording(boolean keep) {
        // No recording is running, e.g. after a failed start or an onPause with nothing recording.
        if (recorder == null) {
            return;
        }
        txtRecording.setVisibility(View.GONE);
        // Length decides keeping: 2500 ms sends a 2-second note, 800 ms is discarded.
        long millis = System.currentTimeMillis() - recordingStart;
        boolean ok = true;
        try {
            // stop throws when no audio was captured; the file is then discarded rather than sent.
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any audio was written.
            ok = false;
        }
        releaseRecorder();
        if (keep && ok && millis >= 1000) {
            sendFile(recording.getAbsolutePath(), Constants.TYPE.VOICE_MESSAGE, Math.max(1, millis / 1000));
        } else {
            // Anything not sent is deleted, so cache files do not pile up.
            recording.delete();
            if (keep) {
                // The hint shows only when the user meant to keep the recording but it was too
                // short or empty.
                Toast.makeText(this, "Hold the button to record a voice message", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception ignored) {
            }
            recorder = null;
        }
        // The indicator is hidden on every path, including a failed start.
        txtRecording.setVisibility(View.GONE);
    }

    private void shareLocation() {
        // Either location permission is enough; only when both are missing are they requested, and
        // the grant calls back into this method.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_LOCATION);
            return;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Takes the newest last-known fix across the enabled providers, compared by fix time.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                sendLocation(best);
                return;
            }
            List<String> providers = manager.getProviders(true);
            if (providers.isEmpty()) {
                Toast.makeText(this, "Turn on location to share it", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, "Finding your location...", Toast.LENGTH_SHORT).show();
            // With no cached fix, one update is asked for, preferring GPS and otherwise the first
            // enabled provider; the main looper delivers it on the UI thread.
            String provider = providers.contains(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : providers.get(0);
            manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(@NonNull Location location) {
                    sendLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(@NonNull String provider) {
                }

                @Override
                public void onProviderDisabled(@NonNull String provider) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            // A permission revoked between the check and the call lands here.
            Toast.makeText(this, "Location permission is needed", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendLocation(Location location) {
        try {
            Message message = newMessage("", Constants.TYPE.LOCATION);
            // Stored as JSON with "lat" and "long" keys, which onContentClick reads back.
            message.content = new JSONObject().put("lat", location.getLatitude()).put("long", location.getLongitude()).toString();
            send(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted audio permission does not start recording by itself; the user has to press and
        // hold again, as the toast says.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == PERMISSION_LOCATION && granted) {
            shareLocation();
        } else if (requestCode == PERMISSION_AUDIO && granted) {
            Toast.makeText(this, "Hold the button to record a voice message", Toast.LENGTH_SHORT).show();
        }
    }

    // ---- emoji, stickers ----

    private void toggleAttachments() {
        // A second tap on the emoji button closes the panel.
        if (attachmentsView.getVisibility() == View.VISIBLE) {
            attachmentsView.setVisibility(View.GONE);
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first so the panel is not covered by it.
        imm.hideSoftInputFromWindow(txtMessage.getWindowToken(), 0);
        if (attachments == null) {
            // After recreation the fragment may already be attached under its tag and is reused
            // instead of being added twice.
            attachments = (Attachments) getSupportFragmentManager().findFragmentByTag("attachments");
        }
        if (attachments == null) {
            attachments = new Attachments();
            // commitNow attaches it at once, so the listener below reaches a fragment that is
            // already in place.
            getSupportFragmentManager().beginTransaction().add(R.id.attachmentsView, attachments, "attachments").commitNow();
        }
        // Set on every opening, so the callbacks always reach this activity's views.
        attachments.setOnAttachmentsListener(new Attachments.onAttachmentsListener() {
            @Override
            public void onSearchClick() {
            }

            @Override
            public void onEmojiClick(String emoji) {
                // Inserts at the cursor or replaces the selection; -1 positions become 0, and
                // min/max handle a selection made backwards.
                int start = Math.max(txtMessage.getSelectionStart(), 0);
                int end = Math.max(txtMessage.getSelectionEnd(), 0);
                txtMessage.getText().replace(Math.min(start, end), Math.max(start, end), emoji);
            }

            @Override
            public void onGIFClick(String gifUrl) {
                sendSticker(gifUrl);
            }

            @Override
            public void onStickerClick(String gifUrl) {
                sendSticker(gifUrl);
            }

            @Override
            public void onBackPress() {
                // A down and up delete key pair removes one character as the keyboard's backspace
                // would.
                txtMessage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                txtMessage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
        });
        attachmentsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back closes the emoji panel first and leaves the screen only when it is already closed.
        if (attachmentsView.getVisibility() == View.VISIBLE) {
            attachmentsView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    // ---- calls ----

    private void call(boolean video) {
        // The interface is null until the service connects, and calls fail while it has not
        // started.
        if (getSinchServiceInterface() == null || !getSinchServiceInterface().isStarted()) {
            Toast.makeText(this, "Calling is not available right now", Toast.LENGTH_SHORT).show();
            return;
        }
        // In a friend chat conversationId is the other user's id, which is what the call is placed
        // to.
        Call call = video ? getSinchServiceInterface().callUserVideo(conversationId) : getSinchServiceInterface().callUser(conversationId);
        if (call == null) {
            Toast.makeText(this, "Unable to place the call", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, CallActivity.class);
        // The call screen gets the user id as a string and the call id, so it can find both.
        intent.putExtra("user", String.valueOf(conversationId));
        intent.putExtra("action", "call");
        intent.putExtra("type", video ? "video" : "voice");
        intent.putExtra("CALL_ID", call.getCallId());
        startActivity(intent);
    }

    // ---- seen marks, lifecycle ----

    /** Marks every received message of the conversation seen (and tells the sender). */
    private void markSeen() {
        // Marks one pending message at a time: it stops when none remain (0), when the same id
        // comes back (no progress), or after 50 rounds.
        long previous = -1;
        for (int i = 0; i < 50; i++) {
            long uniqId = db.isConversationSeen(conversationId, isGroup);
            if (uniqId == 0 || uniqId == previous) {
                break;
            }
            db.markConversationAsSeen(uniqId, conversationId, isGroup);
            previous = uniqId;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Set on each resume so MessagingService skips notifying about the chat in front.
        showingId = conversationId;
        showingGroup = isGroup;
        // A new listener each time, because onPause removes them all.
        db.setEventListener(new DatabaseEventListener(this, conversationId, isGroup));
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("status_broadcast"));
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MessagingService.notificationId(conversationId, isGroup));
        if (paused) {
            // Changes made while another screen was in front reached no listener.
            paused = false;
            Group group = db.getGroup(conversationId);
            updateAvailability(group);
            // A full reload catches messages added, changed or deleted while no listener was set.
            loadMessages(0);
        }
        markSeen();
        // MapView needs the host's lifecycle calls forwarded, so each map in the rows is resumed,
        // paused, destroyed and told of low memory.
        for (MapView mapView : chatAdapter.getMapViews()) {
            mapView.onResume();
        }
        MessagingService.startService(this);
    }

    @Override
    protected void onPause() {
        resumed = false;
        paused = true;
        // The marker is cleared only if it still names this conversation, so a marker set by
        // another chat screen is kept.
        if (isShowing(conversationId, isGroup)) {
            showingId = -1;
        }
        db.removeListeners();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        // A recording in progress is discarded, and playback stops, when the screen leaves the
        // front.
        stopRecording(false);
        chatAdapter.stopPlayer();
        for (MapView mapView : chatAdapter.getMapViews()) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending typing reset or older-page load so neither runs after the views are
        // gone.
        handler.removeCallbacksAndMessages(null);
        for (MapView mapView : chatAdapter.getMapViews()) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (MapView mapView : chatAdapter.getMapViews()) {
            mapView.onLowMemory();
        }
    }

    // ---- database events (may come from MessagingService's threads) ----

    private void onUi(Runnable runnable) {
        // Database events may arrive on service threads; the list and adapter are only touched on
        // the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    @Override
    public void onMessageAdded(final Message msg) {
        if (msg == null) {
            return;
        }
        onUi(new Runnable() {
            @Override
            public void run() {
                // Skips a message already shown, e.g. one loaded by a reload.
                if (indexOf(msg.id) != -1) {
                    return;
                }
                messages.add(0, msg);
                chatAdapter.notifyItemInserted(0);
                // Scrolls only when the user is at or near the bottom, or for their own message;
                // someone reading older messages keeps their place.
                if (layoutManager.findFirstVisibleItemPosition() <= 1 || msg.isOwn) {
                    recyclerView.scrollToPosition(0);
                }
                // Incoming messages are marked seen only while the screen is in front.
                if (resumed && !msg.isOwn) {
                    markSeen();
                }
            }
        });
    }

    @Override
    public void onMessageUpdated(final Message msg) {
        if (msg == null) {
            return;
        }
        onUi(new Runnable() {
            @Override
            public void run() {
                int index = indexOf(msg.id);
                if (index == -1) {
                    return;
                }
                Message old = messages.get(index);
                // An update without sender fields keeps the old name and icon, so group rows do
                // not lose their sender.
                if (msg.sender_name == null) {
                    msg.sender_name = old.sender_name;
                    msg.sender_icon = old.sender_icon;
                }
                messages.set(index, msg);
                chatAdapter.notifyItemChanged(index);
            }
        });
    }

    @Override
    public void onMessageDeleted(final Message msg) {
        onUi(new Runnable() {
            @Override
            public void run() {
                int index = indexOf(msg.id);
                if (index != -1) {
                    messages.remove(index);
                    chatAdapter.notifyItemRemoved(index);
                }
            }
        });
    }

    @Override
    public void onConversationUpdated(final HashMap<String, Object> data) {
        onUi(new Runnable() {
            @Override
            public void run() {
                Object id = data.get("conversation_id");
                // Only group conversations matching this id apply; an id that is not a number is
                // ignored.
                if (!isGroup || !(id instanceof Number) || ((Number) id).longValue() != conversationId) {
                    return;
                }
                if (data.containsKey("conversation_name")) {
                    name = String.valueOf(data.get("conversation_name"));
                }
                if (data.containsKey("conversation_picture")) {
                    icon = String.valueOf(data.get("conversation_picture"));
                }
                showTitle();
                // A rename may come with a change of membership, so availability is read again
                // from the stored group.
                updateAvailability(db.getGroup(conversationId));
            }
        });
    }

    // ---- rows ----

    @Override
    public void onContentClick(View v, int adapterPosition, Message messageSet) {
        if (messageSet == null || messageSet.type == null) {
            return;
        }
        // A downloaded local copy is opened if the file exists; otherwise the remote content is
        // used.
        String local = !Tools.isStringEmpty(messageSet.local_content) && new File(messageSet.local_content).isFile()
                ? messageSet.local_content : messageSet.content;
        switch (messageSet.type) {
            case IMAGE_MESSAGE:
                startActivity(new Intent(this, PhotoActivity.class).putExtra("link", local));
                break;
            case VIDEO_MESSAGE:
                startActivity(new Intent(this, VideoActivity.class).putExtra("path", local));
                break;
            case LOCATION:
                try {
                    JSONObject point = new JSONObject(messageSet.content);
                    // Builds a geo URI with a query pin: lat 12.5 and long 3.25 give
                    // geo:12.5,3.25?q=12.5,3.25.
                    Uri uri = Uri.parse("geo:" + point.getDouble("lat") + "," + point.getDouble("long")
                            + "?q=" + point.getDouble("lat") + "," + point.getDouble("long"));
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    Toast.makeText(this, "Unable to open this location", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(View view, int adapterPosition, Message messageSet) {
        // Tapping a row closes the emoji panel.
        attachmentsView.setVisibility(View.GONE);
    }

    @Override
    public void onLongClick(View view, int adapterPosition, final Message messageSet) {
        if (messageSet == null) {
            return;
        }
        // Options depend on the message, and the tapped label, not its index, picks the action: a
        // pending image offers only Delete at index 0.
        final List<String> options = new ArrayList<>();
        if (messageSet.type == Constants.TYPE.TEXT_MESSAGE) {
            options.add("Copy");
        }
        if (messageSet.type != Constants.TYPE.BROADCAST && !messageSet.isPending && !messageSet.isError) {
            options.add("Forward");
        }
        options.add("Delete");
        new AlertDialog.Builder(this)
                .setItems(options.toArray(new String[0]), (dialog, which) -> {
                    String option = options.get(which);
                    if (option.equals("Copy")) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // The stored text is unescaped so the clipboard gets what the row shows.
                        clipboard.setPrimaryClip(ClipData.newPlainText("message", StringEscapeUtils.unescapeJava(messageSet.message)));
                        Toast.makeText(ChatActivity.this, "Copied", Toast.LENGTH_SHORT).show();
                    } else if (option.equals("Forward")) {
                        onForwardClick(view, adapterPosition, messageSet);
                    } else {
                        deleteMessage(messageSet);
                    }
                })
                .show();
    }

    /** Deletes locally; an own message the server has is also deleted for the other side. */
    private void deleteMessage(Message message) {
        // Only an own message with a server id and a sent time gets a delete action sent to the
        // other side; everything else is removed only on this device.
        if (message.isOwn && message.uniq_id != 0 && message.sentTime != 0) {
            db.addAction("delete", message.uniq_id, conversationId, isGroup);
        }
        db.deleteMessageLocally(message.id);
    }

    @Override
    public void onForwardClick(View v, int adapterPosition, Message messageSet) {
        if (messageSet != null) {
            // Opens the contact picker with the message to forward.
            Contacts.startActivity(this, myId, messageSet);
        }
    }

    @Override
    public void onPermissionNeeded(View view, int adapterPosition) {
        // Asked for on behalf of a row.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_STORAGE);
    }
}
