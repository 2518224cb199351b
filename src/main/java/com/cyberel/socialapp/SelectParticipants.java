/*
 * Builds a pickable list of the signed-in user's friends by fetching every page of the friends
 * list. When a group id is given, it also fetches every page of that group's members, in a
 * separate chain of requests, so members can be left out. Member ids collect in memberIds. Friend
 * rows are checked against it as they arrive, and removeMembers strips rows and selections already
 * on screen whenever a member page lands, so either answer order ends with no members listed.
 * pendingRequests counts the requests in flight across both chains and keeps the refresh spinner
 * on until all have answered.
 */
package com.cyberel.socialapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.cyberel.socialapp.adapter.FriendsAdapter;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * Picks friends for a group. With a "group_id" extra (long) the group's current members are left
 * out. Done returns result code 1 with the picked users in the "participants" extra.
 */
public class SelectParticipants extends AppCompatActivity implements FriendsAdapter.onItemListener, NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener {
    Toolbar toolbar;
    TextView txtTitle;
    View emptyView;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    FriendsAdapter friendsAdapter;
    NetworkManager networkManager;
    SessionManager sessionManager;

    /**
     * Zero, the default when the extra is missing, means no group: no member pages are fetched and
     * memberIds stays empty.
     */
    long groupId;
    /**
     * Put into the friends URL and used to drop the user's own row from the list.
     */
    String myId;
    /**
     * Ids of the group's members, filled while their pages arrive.
     */
    HashSet<String> memberIds = new HashSet<>();
    /**
     * Offsets: rows received so far from each list (friends are counted before filtering).
     */
    int friendsFrom = 0, membersFrom = 0;
    /**
     * Requests sent but not yet answered, across both paging chains; request() raises it,
     * answered() lowers it, and the spinner stops only at zero.
     */
    int pendingRequests = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_participants);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white_large);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        networkManager = new NetworkManager(this, this, this);
        sessionManager = new SessionManager(this);
        myId = sessionManager.getUserSession().id;
        groupId = getIntent().getLongExtra("group_id", 0);

        txtTitle = findViewById(R.id.txtTitle);
        emptyView = findViewById(R.id.emptyView);
        recyclerView = findViewById(R.id.recyclerView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pages are still arriving; their answer ends the spinner.
                if (friendsAdapter.isLoading()) return;
                // Picked users stay picked: selection is matched by user id.
                loadFriends(0);
            }
        });

        friendsAdapter = new FriendsAdapter(this, this, new ArrayList<User>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(friendsAdapter);

        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing picked, Done only warns, so the caller never receives an empty
                // participants list.
                if (friendsAdapter.getSelectedUsers().isEmpty()) {
                    Toast.makeText(SelectParticipants.this, "Select at least one friend.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent data = new Intent();
                // Wraps the selection in a new ArrayList, the type putParcelableArrayListExtra
                // takes.
                data.putParcelableArrayListExtra("participants", new ArrayList<User>(friendsAdapter.getSelectedUsers()));
                setResult(RESULT_FIRST_USER, data);
                finish();
            }
        });

        // The member chain starts first, but the two chains can answer in any order; filtering at
        // insertion plus removeMembers covers both orders.
        if (groupId != 0) loadMembers(0);
        loadFriends(0);
    }

    private void loadFriends(int from) {
        // Remembered so the answer knows whether to replace the list (offset 0) and where the next
        // page starts.
        friendsFrom = from;
        // Set again for every page of the chain, which keeps pull-to-refresh blocked until the
        // last page arrives.
        friendsAdapter.setLoading(true);
        request();
        HashMap<String, String> map = new HashMap<>();
        map.put("from", String.valueOf(from));
        networkManager.get(String.format("https://api.example/socialapp/api/v2/main.php/list/%s/friends", myId), map, sessionManager.getAuthorization(true), Priority.HIGH, "friends");
    }

    private void loadMembers(int from) {
        // Kept so the next member page starts at membersFrom plus the rows just received.
        membersFrom = from;
        request();
        HashMap<String, String> map = new HashMap<>();
        map.put("from", String.valueOf(from));
        map.put("group_id", String.valueOf(groupId));
        networkManager.get("https://api.example/socialapp/api/v2/main.php/group/participants", map, sessionManager.getAuthorization(true), Priority.HIGH, "group_participants");
    }

    private void request() {
        pendingRequests++;
        swipeRefreshLayout.setRefreshing(true);
    }

    private void answered() {
        pendingRequests--;
        // Clamped so the counter never goes negative; the spinner goes off only once every
        // outstanding request has answered.
        if (pendingRequests <= 0) {
            pendingRequests = 0;
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Drops the group's members from the rows and from the selection.
     */
    private void removeMembers() {
        // Iterator.remove is used because removing from a list inside a for-each loop over it
        // would throw.
        for (Iterator<User> it = friendsAdapter.getUserArrayList().iterator(); it.hasNext(); ) {
            if (memberIds.contains(it.next().id)) it.remove();
        }
        for (Iterator<User> it = friendsAdapter.getSelectedUsers().iterator(); it.hasNext(); ) {
            if (memberIds.contains(it.next().id)) it.remove();
        }
        friendsAdapter.notifyDataSetChanged();
        updateTitle();
        // The empty view is judged only after the last friend page; before that an empty list just
        // means pages are still coming.
        if (friendsAdapter.isFinal())
            emptyView.setVisibility(friendsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void updateTitle() {
        int count = friendsAdapter.getSelectedUsers().size();
        // Three picks read "3 selected"; with none the default title comes back.
        txtTitle.setText(count == 0 ? "Add participants" : count + " selected");
    }

    @Override
    public void onItemClick(View v, int position, User obj) {
        // A click can arrive while its row is being removed or rebound, when it has no adapter
        // position.
        if (position == RecyclerView.NO_POSITION) return;
        friendsAdapter.toggleSelection(position);
        updateTitle();
    }

    @Override
    public void onAddParticipants(View v) {
        // This list holds only users, never the "add participants" row.
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean isError, String tag) {
        // Runs before any tag or error check, so every answer, failed or not, counts down the
        // pending requests.
        answered();
        try {
            if (tag.equals("friends")) {
                friendsAdapter.setLoading(false);
                // On failure the friends chain stops here: no next page is requested, and rows
                // already shown stay.
                if (response == null || isError) {
                    Toast.makeText(this, "Unable to load your friends.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Offset 0 means a first load or a refresh; the old rows are cleared only once the
                // answer arrives, so the list does not go blank while waiting.
                if (friendsFrom == 0) friendsAdapter.getUserArrayList().clear();
                JSONArray users = response.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    User user = new User().setupUserFromJSON(users.getJSONObject(i));
                    // Friends who are already group members, and the user's own row, are not
                    // added.
                    if (!memberIds.contains(user.id) && !user.id.equals(myId)) {
                        friendsAdapter.getUserArrayList().add(user);
                    }
                }
                friendsAdapter.notifyDataSetChanged();
                // Every page is fetched, so the whole friend list can be picked from.
                if (users.length() != 0) {
                    // The next offset counts every row received, filtered or not: a page of 20
                    // rows with 2 members dropped still moves the offset from 0 to 20.
                    loadFriends(friendsFrom + users.length());
                } else {
                    // An empty page ends the chain; only then can the empty view be shown.
                    friendsAdapter.setFinal(true);
                    emptyView.setVisibility(friendsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                }
            } else if (tag.equals("group_participants")) {
                // A failed member page ends the member chain quietly; the ids collected so far
                // still filter.
                if (response == null || isError) return;
                JSONArray users = response.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    memberIds.add(users.getJSONObject(i).getString("id"));
                }
                // Runs after every member page, since matching friend rows may already be on
                // screen or selected.
                removeMembers();
                if (users.length() != 0) loadMembers(membersFrom + users.length());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthError(JSONObject response, ANError error, String tag) {
        if (error.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
        // In both cases the activity closes without setting a result.
        finish();
    }
}
