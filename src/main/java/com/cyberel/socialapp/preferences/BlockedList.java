/*
 * Screen that lists blocked users, with pull-to-refresh and an unblock button on each row.
 * loadList sends a paged GET tagged get_block_list and records its offset. onResponseReceived
 * branches on the request tag. For list replies it replaces or appends rows, and for unblock
 * replies it removes the matching row. Each unblock click disables its button and posts a request
 * tagged with the user id. NetworkManager delivers both normal responses and authorization
 * failures back to this activity.
 */
package com.cyberel.socialapp.preferences;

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
import com.cyberel.socialapp.adapter.BlockAdapter;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

public class BlockedList extends AppCompatActivity implements BlockAdapter.onItemListener, NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener {
    Toolbar toolbar;
    RecyclerView recyclerView;
    BlockAdapter blockAdapter;
    NetworkManager networkManager;
    SessionManager sessionManager;
    TextView txtTitle;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Offset of the latest list request. It is read when the reply arrives to decide whether to
     * replace the rows (0) or append to them.
     */
    int startingFrom = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_list);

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

        // This activity serves as the context, the response listener and the authorization
        // listener.
        networkManager = new NetworkManager(this, this, this);
        sessionManager = new SessionManager(this);

        recyclerView = findViewById(R.id.recyclerView);
        txtTitle = findViewById(R.id.txtTitle);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(com.devlomi.record_view.R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts from offset 0, so its reply replaces the current rows.
                loadList(0);
            }
        });

        blockAdapter = new BlockAdapter(new ArrayList<>(), this, this);
        blockAdapter.setHasStableIds(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(blockAdapter);
        // Stays hidden until a reply brings at least one row; an empty first page leaves it
        // hidden.
        recyclerView.setVisibility(View.GONE);


        loadList(0);
    }

    private void loadList(int from) {
        startingFrom = from;
        swipeRefreshLayout.setRefreshing(true);

        HashMap<String, String> params = new HashMap<>();
        // The offset is sent as a string parameter named from.
        params.put("from", String.valueOf(from));
        networkManager.get("https://backend.example/socialapp/api/v2/main.php/block_list"
                , params, sessionManager.getAuthorization(true), Priority.HIGH, "get_block_list");
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean error, String requestCode) {
        try {
            if (requestCode.equals("get_block_list")) {
                // Stopped before any parsing, so the spinner is off even if a JSONException is
                // thrown below.
                swipeRefreshLayout.setRefreshing(false);
                if (error) {
                    Toast.makeText(this, "Unable to load block list.", Toast.LENGTH_SHORT).show();
                } else {
                    JSONArray jsonArray = response.getJSONArray("block_list");
                    // An empty array from offset 0 means nobody is blocked any more, so the rows
                    // are cleared. An empty later page changes nothing.
                    if (jsonArray.length() != 0) {
                        // For example, a refresh from 0 that returns three users clears the old
                        // rows and ends with those three. A reply for a later offset adds its
                        // users after the existing rows.
                        if (startingFrom == 0) blockAdapter.getUserArrayList().clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            blockAdapter.getUserArrayList().add(new User().setupUserFromJSON(jsonArray.getJSONObject(i)));
                        }
                        recyclerView.setVisibility(View.VISIBLE);
                        blockAdapter.notifyDataSetChanged();
                    } else if (startingFrom == 0) {
                        blockAdapter.getUserArrayList().clear();
                        blockAdapter.notifyDataSetChanged();
                    }
                }
            } else if (requestCode.startsWith("unblock_")) {
                if (error) {
                    Toast.makeText(this, "Unable to unblock this user.", Toast.LENGTH_SHORT).show();
                    // Rebinding enables the row's button again.
                    blockAdapter.notifyDataSetChanged();
                } else {
                    // The id is everything after the prefix, so unblock_42 gives 42. indexOf uses
                    // equals against a probe User that holds only that id, so finding the row
                    // depends on User.equals. A result of -1, for example when a refresh already
                    // dropped the row, removes nothing.
                    int position = blockAdapter.getUserArrayList().indexOf(new User(requestCode.substring("unblock_".length()), null, null, ""));
                    if (position != -1) {
                        blockAdapter.getUserArrayList().remove(position);
                        // notifyItemRemoved updates only that row instead of rebinding the whole
                        // list.
                        blockAdapter.notifyItemRemoved(position);
                    }
                }
            }
        } catch (JSONException e) {
            // Parse failures are only logged; no message is shown to the user.
            e.printStackTrace();
        }
    }

    @Override
    public void onUnblockClick(View view, int position, User user) {
        // Disabling the tapped button stops repeated taps from sending duplicate requests while
        // one is pending.
        view.setEnabled(false);
        // The tag carries the user id, so the reply can find the row even after the list changed.
        networkManager.post(String.format("https://backend.example/socialapp/api/v2/main.php/user/%s/unblock", user.id)
                , new HashMap<String, String>(), sessionManager.getAuthorization(true), Priority.HIGH, "unblock_" + user.id);
    }

    @Override
    public void onAuthError(JSONObject response, ANError error, String requestCode) {
        // A 403 gets its own message; any other error code gets the generic one.
        if (error.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
    }
}
