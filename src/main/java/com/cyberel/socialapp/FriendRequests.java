/*
 * Shows the signed-in user's pending friend requests fetched from the server, with an empty-state
 * view and a running count in the title. onCreate hides both the list and the empty view, then
 * requests offset 0. onResponseReceived reveals whichever of the two fits the result.
 * Pull-to-refresh repeats the offset-0 load. Status changes are reported by the adapter through
 * onRequestStatusChanged, which keeps the title count, the session's pending count and the empty
 * view in step with the list.
 */
package com.cyberel.socialapp;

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
import com.cyberel.socialapp.adapter.RequestsAdapter;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

public class FriendRequests extends AppCompatActivity implements NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener,
        RequestsAdapter.onItemListener {

    Toolbar toolbar;
    NetworkManager networkManager;
    SessionManager sessionManager;
    RecyclerView recyclerView;
    RequestsAdapter requestsAdapter;
    View emptyView;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView txtTitle;

    /**
     * Offset of the latest request; the response handler clears the list only when it is 0.
     */
    int startingFrom = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_requests);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white_large);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        networkManager = new NetworkManager(this, this, this);
        sessionManager = new SessionManager(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyView);
        txtTitle = (TextView) findViewById(R.id.txtTitle);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(com.devlomi.record_view.R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRequests(0);
            }
        });

        requestsAdapter = new RequestsAdapter(new ArrayList<User>(), this, this);
        requestsAdapter.setHasStableIds(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(requestsAdapter);

        // Both views stay hidden until a response decides which one to show; after a failed load
        // neither becomes visible.
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        loadRequests(0);

    }

    private void loadRequests(int startingFrom) {
        this.startingFrom = startingFrom;
        swipeRefreshLayout.setRefreshing(true);
        HashMap<String, String> params = new HashMap<>();
        params.put("from", String.valueOf(startingFrom));
        networkManager.get("https://api.example/socialapp/api/v2/main.php/friend_requests", params, sessionManager.getAuthorization(true), Priority.HIGH, "get_requests");
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean isError, String tag) {
        try {
            if (tag.equals("get_requests")) {
                swipeRefreshLayout.setRefreshing(false);
                // On error only a toast is shown; the list and title keep their previous state.
                if (isError)
                    Toast.makeText(this, "Unable to load friend list.", Toast.LENGTH_SHORT).show();
                else {
                    JSONArray requests = response.getJSONArray("requests");
                    if (requests.length() != 0) {
                        // The clear happens only when the page has items, so a refresh that
                        // returns nothing leaves the old entries on screen.
                        if (startingFrom == 0)
                            requestsAdapter.getUserArrayList().clear();

                        for (int i = 0; i < requests.length(); i++) {
                            requestsAdapter.getUserArrayList().add(new User().setupUserFromJSON(requests.getJSONObject(i)));
                        }

                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        requestsAdapter.notifyDataSetChanged();
                    } else {
                        // The empty view appears only when nothing is loaded at all; for example,
                        // an empty later page with 10 items already shown leaves the list
                        // untouched.
                        if (requestsAdapter.getItemCount() == 0)
                            emptyView.setVisibility(View.VISIBLE);
                    }

                    // The count is the adapter's item count; with three requests loaded the title
                    // reads "Friend Requests (3)".
                    txtTitle.setText(String.format("Friend Requests (%s)", requestsAdapter.getItemCount()));
                }

            }
        } catch (JSONException e) {
            // The spinner was already stopped above, so a parse failure leaves both views as they
            // were.
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthError(JSONObject response, ANError anError, String tag) {
        // Unlike the followers list, this screen stays open after an auth error; it stops the
        // spinner and shows a toast.
        swipeRefreshLayout.setRefreshing(false);
        if (anError.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(View v, int position, User user) {
        Profile.startActivity(this, user);
    }

    @Override
    public void onRequestStatusChanged(View v, int position, User user, String identifier, boolean isError) {
        // isError is not checked, so the title count, the pending-request count saved in the
        // session and the empty view are all refreshed after every reported change.
        txtTitle.setText(String.format("Friend Requests (%s)", requestsAdapter.getItemCount()));

        sessionManager.updatePendingRequests(requestsAdapter.getItemCount());
        if (requestsAdapter.getUserArrayList().size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No action is taken on the click itself; this screen reacts only through
     * onRequestStatusChanged.
     */
    @Override
    public void onAcceptClick(View v, int position, User user) {

    }

    /**
     * Same as onAcceptClick: nothing is done here, and updates arrive through
     * onRequestStatusChanged.
     */
    @Override
    public void onRejectClick(View v, int position, User user) {

    }
}
