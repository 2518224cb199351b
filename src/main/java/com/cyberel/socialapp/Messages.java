/*
 * Shows the user's conversation inbox, loaded from the local database through AppHelper's DB
 * handler into an InboxAdapter. The list is rebuilt in onResume and whenever a local
 * "message_broadcast" carries a messageObj extra; a second receiver puts a typing indicator on the
 * matching visible row. Tapping a row opens ChatActivity. A long press offers delete, block
 * (one-to-one only) and mute or unmute; each changes the database and then reloads the list. Both
 * receivers are registered in onResume and removed in onPause, so live updates reach this screen
 * only while it is in the foreground.
 */
package com.cyberel.socialapp;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.common.Priority;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyberel.socialapp.adapter.InboxAdapter;
import com.cyberel.socialapp.dataset.Inbox;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.preferences.Settings;
import com.cyberel.socialapp.utils.LargeBottomPaddingDecoration;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;
import com.cyberel.socialapp.utils.ViewAnimation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * Implements the adapter's click callbacks, so every row's tap and long press is handled by
 * onItemClick and onLongClick here.
 */
public class Messages extends BaseActivity implements InboxAdapter.OnItemClickListener {
    /**
     * Supplies the current username for the friends list and the authorization value sent with the
     * block request.
     */
    SessionManager sessionManager;

    RecyclerView recyclerView;
    InboxAdapter inboxAdapter;
    View emptyView;

    Toolbar toolbar;
    ImageView btnBack;
    /**
     * A single spinner dialog used only by the block request. It is not cancelable, so the user
     * waits until the response arrives.
     */
    ProgressDialog progressDialog;

    /**
     * Counts a broadcast as a new message only when it has a messageObj extra. It then plays a
     * sound and rebuilds the whole list from the database rather than updating one row.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("messageObj")) {
                final MediaPlayer sound = MediaPlayer.create(Messages.this, R.raw.open_ended);
                sound.start();
                loadMessages();
            }
        }
    };

    /**
     * Handles "status_broadcast" intents. Only those with a typing extra change anything; all
     * other status events are ignored.
     */
    BroadcastReceiver statusBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("typing")) {
                // Finds the row with indexOf, using a probe Inbox built from conversation_id (0 if
                // the extra is absent) and the group flag mapped to 1 or 0. For example, group
                // conversation 42 gives Inbox(42, 1), so a match depends on how Inbox equality
                // treats these two values.
                int index = inboxAdapter.getInboxArrayList().indexOf(new Inbox(intent.getLongExtra("conversation_id", 0), intent.getBooleanExtra("isGroup", false) ? 1 : 0));
                if (index != -1) {
                    // Returns null for rows that are not laid out, and the instanceof check then
                    // skips them. The typing status therefore appears only on rows visible at that
                    // moment.
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(index);
                    if (viewHolder instanceof InboxAdapter.InboxViewHolder) {
                        ((InboxAdapter.InboxViewHolder) viewHolder).triggerTypingStatus(intent.getStringExtra("sender_name"));
                    }
                }
            }
        }
    };

    /**
     * Opens the same friends list as the floating button.
     */
    Button btnConversation;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_messages, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each of the three items starts its own screen. The selection still goes to super, and
     * super's result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, Settings.class));
        } else if (item.getItemId() == R.id.create_group) {
            startActivity(new Intent(this, CreateGroup.class));
        } else if (item.getItemId() == R.id.view_groups) {
            startActivity(new Intent(this, Groups.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messages);
        // Must exist before the click listeners below run, because they read the user session from
        // it.
        sessionManager = new SessionManager(this);
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // The title is set to null so the action bar shows no activity label.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(null);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnConversation = findViewById(R.id.btnConversation);
        btnConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowersList.startActivity(Messages.this, sessionManager.getUserSession().username, "friends");
            }
        });

        // Configured once here and reused for every block request; only its message changes.
        progressDialog = new ProgressDialog(this, R.style.DialogLight);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);


        emptyView = findViewById(R.id.emptyView);
        recyclerView = findViewById(R.id.recyclerView);
        // The adapter starts with an empty list, which loadMessages fills in onResume.
        inboxAdapter = new InboxAdapter(new ArrayList<Inbox>(), this, this);
        // Must be set before the adapter is attached at the setAdapter call, because RecyclerView
        // rejects a change to stable ids once observers are registered.
        inboxAdapter.setHasStableIds(true);

        recyclerView.addItemDecoration(new LargeBottomPaddingDecoration(this));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(inboxAdapter);

        FloatingActionButton btnNewChat = findViewById(R.id.btnNewChat);
        btnNewChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowersList.startActivity(Messages.this, sessionManager.getUserSession().username, "friends");
            }
        });

        // Hides the new-chat button while the user drags and shows it again when scrolling stops.
        // The settling state after a fling leaves it unchanged.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ViewAnimation.showFab(findViewById(R.id.btnNewChat));
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    ViewAnimation.hideFab(findViewById(R.id.btnNewChat));
                }
            }
        });
    }

    /**
     * Clears and refills the adapter's own backing list in place with the full inbox from the
     * database, then redraws every row. The empty view follows the resulting count: deleting the
     * only conversation leaves 0 items and shows it. Called from onResume, the message receiver,
     * and after every delete, mute, unmute or block.
     */
    private void loadMessages() {
        inboxAdapter.getInboxArrayList().clear();
        inboxAdapter.getInboxArrayList().addAll(AppHelper.getInstance().getDBHandler().getInbox());
        inboxAdapter.notifyDataSetChanged();

        if (inboxAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(View view, int position, Inbox obj) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("id", obj.conversation_id);
        intent.putExtra("name", obj.getConversation_name());
        intent.putExtra("icon", obj.getUser().profilePicture);
        intent.putExtra("isGroup", obj.getIsGroup() == 1);
        startActivity(intent);
    }

    @Override
    public void onLongClick(View view, int position, final Inbox inboxObj) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogLight);
        List<String> strList = new ArrayList<>();
        strList.add("Delete this conversation");

        if (inboxObj.getIsGroup() == 0)
            strList.add("Block");

        strList.add(inboxObj.getIsMuted() ? "Unmute this conversation" : "Mute this conversation");
        final String[] strings = strList.toArray(new String[0]);
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is always delete. It asks for confirmation first.
                if (which == 0) {
                    new AlertDialog.Builder(Messages.this, R.style.DialogLight).setTitle("Delete this conversation?")
                            .setMessage("You won't be able to recover this conversation after you clear/delete it. Do you want to continue?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface conf, int which) {
                                    // Clears the conversation only in the local database; this
                                    // path makes no network call.
                                    AppHelper.getInstance().getDBHandler().clearConversation(inboxObj.conversation_id, inboxObj.isGroup);
                                    conf.dismiss();
                                    loadMessages();
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface conf, int which) {
                            conf.dismiss();
                        }
                    }).show();
                } else if (which == 1) {
                    // Index 1 is the mute toggle for a group menu [Delete, Mute] but Block for a
                    // one-to-one menu [Delete, Block, Mute]. The group flag decides which meaning
                    // applies.
                    if (inboxObj.getIsGroup() == 1) {
                        // Unmuting takes effect at once, while muting asks for confirmation first.
                        if (inboxObj.getIsMuted()) {
                            AppHelper.getInstance().getDBHandler().unmuteConversation(inboxObj.conversation_id, inboxObj.isGroup);
                            loadMessages();
                        } else {
                            new AlertDialog.Builder(Messages.this, R.style.DialogLight).setTitle("Mute this conversation?")
                                    .setMessage("Would you like to mute this conversation? It would stay muted until you unmute it yourself.")
                                    .setPositiveButton("Mute it", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface conf, int which) {
                                            conf.dismiss();
                                            AppHelper.getInstance().getDBHandler().muteConversation(inboxObj.conversation_id, inboxObj.isGroup);
                                            Toast.makeText(Messages.this, "You will no longer receive notification for this conversation.", Toast.LENGTH_SHORT).show();
                                            loadMessages();
                                        }
                                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface conf, int which) {
                                    conf.dismiss();
                                }
                            }).show();
                        }
                    } else {
                        // Builds the title by putting the conversation name in place of %s.
                        new AlertDialog.Builder(Messages.this, R.style.DialogLight).setTitle("Block %s?".replace("%s", inboxObj.getConversation_name()))
                                .setMessage(R.string.block)
                                .setPositiveButton("Block now", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface conf, int which) {
                                        // Shown before the request starts and dismissed only in
                                        // the callback for the "block" tag.
                                        progressDialog.setMessage("Blocking %s...".replace("%s", inboxObj.getConversation_name()));
                                        progressDialog.show();
                                        // Posts to the user's block endpoint, with the
                                        // conversation id in the path, the session's
                                        // authorization, immediate priority and the tag "block".
                                        new NetworkManager(Messages.this, new NetworkManager.onAPIResponseListener() {
                                            @Override
                                            public void onResponseReceived(JSONObject response, boolean error, String tag) {
                                                // The tag check makes this callback ignore responses
                                                // carrying any other tag.
                                                if (tag.equals("block")) {
                                                    progressDialog.dismiss();
                                                    if (error) {
                                                        Toast.makeText(Messages.this, "Unable to block this person. Please try again in a while", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        // Runs only after the server accepts the block. It
                                                        // clears the local history and removes the user,
                                                        // using conversation_id as the user id, as the
                                                        // request path does.
                                                        AppHelper.getInstance().getDBHandler().clearConversation(inboxObj.conversation_id, inboxObj.isGroup);
                                                        AppHelper.getInstance().getDBHandler().removeUser(inboxObj.conversation_id);
                                                        loadMessages();
                                                        Toast.makeText(Messages.this, inboxObj.getConversation_name() + " added to block list.", Toast.LENGTH_SHORT).show();
                                                    }

                                                }
                                            }
                                        }, null).post(String.format("https://socialapp.example/socialapp/api/v2/main.php/user/%s/", inboxObj.conversation_id) + "block", null, sessionManager.getAuthorization(true), Priority.IMMEDIATE, "block");
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface conf, int which) {
                                conf.dismiss();
                            }
                        }).show();
                    }
                } else if (which == 2) {
                    // Index 2 exists only in one-to-one menus. It applies the same mute toggle as
                    // the group branch.
                    if (inboxObj.getIsMuted()) {
                        AppHelper.getInstance().getDBHandler().unmuteConversation(inboxObj.conversation_id, inboxObj.isGroup);
                        loadMessages();
                    } else {
                        new AlertDialog.Builder(Messages.this, R.style.DialogLight).setTitle("Mute this conversation?")
                                .setMessage("Would you like to mute this conversation? It would stay muted until you unmute it yourself.")
                                .setPositiveButton("Mute it", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface conf, int which) {
                                        conf.dismiss();
                                        AppHelper.getInstance().getDBHandler().muteConversation(inboxObj.conversation_id, inboxObj.isGroup);
                                        Toast.makeText(Messages.this, "You will no longer receive notification for this conversation.", Toast.LENGTH_SHORT).show();
                                        loadMessages();
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface conf, int which) {
                                conf.dismiss();
                            }
                        }).show();
                    }
                }
            }
        });
        builder.show();

    }

    /**
     * Registers both receivers before reloading. Messages saved while the screen was paused are
     * still picked up, because the reload reads from the database.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("message_broadcast"));
        LocalBroadcastManager.getInstance(this).registerReceiver(statusBroadcast, new IntentFilter("status_broadcast"));
        loadMessages();
    }

    @Override
    protected void onPause() {
        // Each receiver registered in onResume is removed here exactly once, so broadcasts sent
        // while this screen is in the background never reach it.
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusBroadcast);
    }
}
