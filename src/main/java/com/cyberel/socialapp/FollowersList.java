/*
 * Shows a paged list of the profiles linked to one user (their friends, followers or followings)
 * fetched from the server, with more pages loaded as the user scrolls. The static launcher puts
 * the username and list kind into the intent. onCreate reads them, wires up the list,
 * pull-to-refresh and scroll paging, then requests the first page. Each request stores its
 * starting offset in the shared field from, and onResponseReceived uses that offset to decide
 * whether to replace the adapter's list or append to it. A scroll-triggered request sets the
 * adapter's loading flag, which blocks further scroll requests until the response clears it.
 */
package com.cyberel.socialapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.cyberel.socialapp.adapter.ProfilesListAdapter;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

public class FollowersList extends AppCompatActivity implements NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener,
        ProfilesListAdapter.onItemListener {

    Toolbar toolbar;
    NetworkManager networkManager;
    SessionManager sessionManager;
    RecyclerView recyclerView;
    ProfilesListAdapter profilesListAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    ImageView btnSearch;
    EditText txtSearch;
    private int lastVisibleItem, totalItemCount;
    private int visibleThreshold = 5;
    int from = 0;
    String username, type;
    TextView txtTitle;


    /**
     * The type must be one of the three values switched on in onCreate; any other value makes the
     * screen finish itself as soon as it opens.
     */
    public static void startActivity(Activity activity, String username, String type) {
        Intent intent = new Intent(activity, FollowersList.class);
        intent.putExtra("type", type); // followers, followings, friends
        intent.putExtra("username", username);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers_list);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white_large);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        username = getIntent().getStringExtra("username");
        type = getIntent().getStringExtra("type");

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        networkManager = new NetworkManager(this, this, this);
        sessionManager = new SessionManager(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        profilesListAdapter = new ProfilesListAdapter(new ArrayList<User>(), this, this);
        profilesListAdapter.setHasStableIds(true);
        profilesListAdapter.setType(1);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(profilesListAdapter);


        txtTitle = (TextView) findViewById(R.id.txtTitle);

        // The title follows type. An unknown type calls finish(), but finish() does not return, so
        // the setup below still runs and loadList(0) still sends a request.
        switch (type) {
            case "friends":
                txtTitle.setText("Friends");
                break;
            case "followers":
                txtTitle.setText("Followers");
                break;
            case "followings":
                txtTitle.setText("Followings");
                break;
            default:
                finish();
                break;
        }


        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(com.devlomi.record_view.R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshing always reloads from offset 0, so the response clears the list before
                // adding to it.
                loadList(0);
            }
        });


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Worked example for the check below: with 20 items loaded and last visible
                // position 15, 20 <= 15 + 5 holds, so the next page is requested from offset 20;
                // at position 14 (19 < 20) nothing is requested yet.
                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                if (!profilesListAdapter.isLoading() && !profilesListAdapter.isFinal()) {
                    if (totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // The flag is set before the request so that the many scroll events that
                        // follow cannot fire duplicate requests for the same offset;
                        // onResponseReceived clears it.
                        profilesListAdapter.setLoading(true);
                        loadList(profilesListAdapter.getItemCount());
                    }
                }
            }
        });


        btnSearch = (ImageView) findViewById(R.id.btnSearch);
        txtSearch = (EditText) findViewById(R.id.txtSearch);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the title for the search field and back, changing the button icon to match
                // the current state.
                if (txtSearch.getVisibility() == View.VISIBLE) {
                    txtSearch.setVisibility(View.GONE);
                    btnSearch.setImageResource(R.drawable.search);
                    txtTitle.setVisibility(View.VISIBLE);
                } else {
                    txtTitle.setVisibility(View.GONE);
                    txtSearch.setVisibility(View.VISIBLE);
                    btnSearch.setImageResource(R.drawable.cancel_72);
                }
            }
        });


        loadList(0);

    }

    /**
     * The offset is saved in the field so the response handler knows whether this was a first
     * page; the tag "get_" + type is what onResponseReceived matches, and the session's
     * authorization is attached to the request.
     */
    private void loadList(int from) {
        swipeRefreshLayout.setRefreshing(true);
        this.from = from;
        HashMap<String, String> params = new HashMap<>();
        params.put("from", String.valueOf(from));
        networkManager.get(String.format("https://api.example/socialapp/api/v2/main.php/profile/%s", username) + "/list/" + type, params, sessionManager.getAuthorization(true), Priority.HIGH, "get_" + type);
    }

    @Override
    public void onItemClick(View v, int position, User user) {
        Profile.startActivity(this, user);
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean isError, String tag) {
        try {
            // The spinner is stopped for every response, including ones whose tag does not match.
            swipeRefreshLayout.setRefreshing(false);

            if (tag.equals("get_" + type)) {
                if (!isError) {
                    // Offset 0 means a fresh load, so the old entries are replaced; any other
                    // offset appends a page. Because from is a single field, it always reflects
                    // the most recent request.
                    if (from == 0)
                        profilesListAdapter.getUserArrayList().clear();

                    JSONArray users = response.getJSONArray("users");
                    if (users.length() != 0) {
                        for (int i = 0; i < users.length(); i++) {
                            User user = new User().setupUserFromJSON(users.getJSONObject(i));
                            // Only when the list shown is the signed-in user's own friends list is
                            // each entry given viewer_friend 2.
                            if (type.equals("friends") && username.equals(sessionManager.getUserSession().username)) {
                                user.viewer_friend = 2;
                            }
                            profilesListAdapter.getUserArrayList().add(user);
                        }

                        profilesListAdapter.notifyDataSetChanged();
                        // An empty page marks the list final, which stops the scroll listener from
                        // asking again; final is cleared only here, once the list holds 50 or more
                        // items.
                        if (profilesListAdapter.getItemCount() > 49)
                            profilesListAdapter.setFinal(false);
                    } else {
                        profilesListAdapter.setFinal(true);
                        profilesListAdapter.notifyDataSetChanged();
                    }
                }

                // Loading is cleared for any response with this tag, errors included, so scrolling
                // can trigger a new request.
                profilesListAdapter.setLoading(false);

            }
        } catch (JSONException e) {
            // A malformed response still stops the spinner and clears loading, so paging is not
            // left blocked.
            swipeRefreshLayout.setRefreshing(false);
            profilesListAdapter.setLoading(false);
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthError(JSONObject response, ANError anError, String tag) {
        // Error code 403 gets its own message and every other failure gets a generic one; in both
        // cases the screen closes.
        if (anError.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }

        finish();
    }

    @Override
    public void onMessageClick(View v, int position, User user) {
        // A chat opens only for friends. The string id is parsed as a long, so a non-numeric id
        // throws NumberFormatException.
        if (user.isFriend()) {
            Intent i = new Intent(this, ChatActivity.class);
            i.putExtra("id", Long.parseLong(user.id));
            i.putExtra("name", user.name);
            i.putExtra("icon", user.profilePicture);
            i.putExtra("user", user);
            startActivity(i);
        }
    }
}
