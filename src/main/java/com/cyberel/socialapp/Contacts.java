/*
 * Shows the user's friend list, fetched in pages from the server, so that a chosen message can be
 * forwarded to one of them. Every list request goes through loadList, which records the offset in
 * the shared field from; onResponseReceived reads that field to decide whether to replace the list
 * or append to it. A pull-to-refresh, a scroll near the bottom and a submitted search all feed
 * that same path. Tapping a contact's message action stores a forwarded copy of the message, and
 * the user, in the local database.
 */
package com.cyberel.socialapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.cyberel.socialapp.adapter.ProfilesListAdapter;
import com.cyberel.socialapp.dataset.Message;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

public class Contacts extends AppCompatActivity implements NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener, ProfilesListAdapter.onItemListener {
    Toolbar toolbar;
    RecyclerView recyclerView;
    ProfilesListAdapter profilesListAdapter;
    NetworkManager networkManager;
    SessionManager sessionManager;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView txtTitle;
    ImageView btnSearch;
    EditText txtSearch;
    String query;
    InputMethodManager imm;
    long id;
    Message message;
    /**
     * visibleThreshold is how many rows from the end of the list the user may scroll before the
     * next page is requested.
     */
    private int totalItemCount, lastVisibleItem, visibleThreshold = 5;
    ArrayList<User> cache = new ArrayList<>();
    /**
     * Offset of the request most recently sent; a response is applied against this value, so only
     * the latest request's offset counts.
     */
    int from = 0;

    /**
     * Launches this screen with the extras that onCreate reads back as id and message.
     */
    public static void startActivity(Activity activity, long id, Message message) {
        activity.startActivity(new Intent(activity, Contacts.class).putExtra("id", id).putExtra("message", message));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        // Defaults to 0 when no id extra is present; the value is used both in the list URL and as
        // the forwarded message's sender_id.
        id = getIntent().getLongExtra("id", 0);
        message = getIntent().getParcelableExtra("message");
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
        recyclerView = findViewById(R.id.recyclerView);
        profilesListAdapter = new ProfilesListAdapter(new ArrayList<>(), this, this);
        profilesListAdapter.setHasStableIds(true);
        profilesListAdapter.forwardAdapter = true;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(profilesListAdapter);
        txtTitle = findViewById(R.id.txtTitle);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts from offset 0, so the response replaces the whole list
                // instead of appending.
                loadList(0);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // Loads the next page when no load is running, more pages may exist, and the last
                // visible row is within the threshold of the end. For example, with 20 rows and
                // row 15 visible, 20 <= 15 + 5, so a request for offset 20 is sent.
                if (!profilesListAdapter.isLoading() && !profilesListAdapter.isFinal() && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // The loading flag is set before the request so that further scroll events
                    // cannot send duplicate requests for the same offset.
                    profilesListAdapter.setLoading(true);
                    loadList(profilesListAdapter.getItemCount());
                }
            }
        });
        btnSearch = findViewById(R.id.btnSearch);
        txtSearch = findViewById(R.id.txtSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (txtSearch.getVisibility() == View.VISIBLE) {
                    txtSearch.setVisibility(View.GONE);
                    btnSearch.setImageResource(R.drawable.search);
                    txtTitle.setVisibility(View.VISIBLE);
                    // The list is restored from the snapshot only when the snapshot holds rows, so
                    // closing the search over an empty snapshot keeps whatever results are
                    // showing.
                    if (!cache.isEmpty()) {
                        profilesListAdapter.getUserArrayList().clear();
                        profilesListAdapter.getUserArrayList().addAll(cache);
                        profilesListAdapter.notifyDataSetChanged();
                    }
                    // Clearing the query makes later page loads fetch the unfiltered list again.
                    query = "";
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } else {
                    txtTitle.setVisibility(View.GONE);
                    txtSearch.setVisibility(View.VISIBLE);
                    btnSearch.setImageResource(R.drawable.cancel_72);
                    // keep a snapshot of the full list so it can be restored when the search closes
                    cache.clear();
                    cache.addAll(profilesListAdapter.getUserArrayList());
                    txtSearch.requestFocus();
                    imm.showSoftInput(txtSearch, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // An empty box is ignored, and only the keyboard's search action runs a query.
                // Offset 0 makes the results replace the current list.
                if (txtSearch.getText().toString().isEmpty()) return false;
                else {
                    if (i == EditorInfo.IME_ACTION_SEARCH) {
                        query = txtSearch.getText().toString();
                        loadList(0);
                        return true;
                    }
                    return false;
                }
            }
        });

        // This is assigned at the end of onCreate and is read only inside click handlers, which
        // run after onCreate has finished.
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        loadList(0);
    }

    /**
     * Turns on the refresh spinner and records the offset for the response handler. It then
     * requests one page of friends for this id, sending the current search text, and tags the
     * request "contacts" so the response is routed to the matching case.
     */
    private void loadList(int from) {
        swipeRefreshLayout.setRefreshing(true);
        this.from = from;
        HashMap<String, String> map = new HashMap<>();
        map.put("from", String.valueOf(from));
        map.put("search", query);
        networkManager.get(String.format("https://api.example/socialapp/api/v2/main.php/list/%s/friends", id), map, sessionManager.getAuthorization(true), Priority.HIGH, "contacts");
    }

    @Override
    public void onMessageClick(View view, int position, User user) {
        // Reuses the message passed in the intent as a new outgoing, forwarded, one-to-one
        // message. Its ids and send, seen and delivered times are reset, and the conversation is
        // set to the chosen user. A non-numeric user id makes Long.parseLong throw.
        message.id = 0;
        message.uniq_id = 0;
        message.conversation_id = Long.parseLong(user.id);
        message.sender_id = id;
        message.isGroup = false;
        message.isOwn = true;
        message.timestamp = System.currentTimeMillis();
        message.isChecked = true;
        message.isForwarded = true;
        message.sentTime = 0;
        message.seenTime = 0;
        message.deliveredTime = 0;
        // The user is stored before the message, so the conversation the message points to has a
        // matching contact entry.
        AppHelper.getInstance().getDBHandler().addUser(user);
        AppHelper.getInstance().getDBHandler().addMessage(message);
    }

    @Override
    public void onItemClick(View view, int position, User user) {
        Profile.startActivity(this, user);
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean isError, String requestTag) {
        try {
            // The spinner is stopped first, for error responses and for any request tag.
            swipeRefreshLayout.setRefreshing(false);
            switch (requestTag) {
                case "contacts":
                    if (!isError) {
                        // Offset 0 means a fresh load or a new search, so the old rows are
                        // dropped. Any other offset appends to them.
                        if (from == 0)
                            profilesListAdapter.getUserArrayList().clear();
                        JSONArray jsonArray = response.getJSONArray("users");
                        if (jsonArray.length() != 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                User user = new User().setupUserFromJSON(jsonArray.getJSONObject(i));
                                profilesListAdapter.getUserArrayList().add(user);
                            }
                            profilesListAdapter.notifyDataSetChanged();
                            // Once the list holds more than 49 rows, the final flag is cleared so
                            // scrolling can ask for more. An empty page sets the flag, which stops
                            // further page requests.
                            if (profilesListAdapter.getItemCount() > 49) profilesListAdapter.setFinal(false);
                        } else {
                            profilesListAdapter.setFinal(true);
                            profilesListAdapter.notifyDataSetChanged();
                        }
                    }
                    // The loading flag is cleared even on an error response; otherwise the scroll
                    // listener would never request another page.
                    profilesListAdapter.setLoading(false);
                    break;
            }
        } catch (JSONException e) {
            swipeRefreshLayout.setRefreshing(false);
            profilesListAdapter.setLoading(false);
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthError(JSONObject response, ANError error, String requestTag) {
        // A 403 gets its own message. Every authorization failure then closes the screen.
        if (error.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

}
