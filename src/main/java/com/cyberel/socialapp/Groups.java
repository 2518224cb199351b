/*
 * Lists groups in a two-column grid, loading them page by page from the group list endpoint with
 * the session's authorization, and opens a group's chat when one is tapped. loadGroups marks a
 * load as in progress and sends the request with a "from" offset. onResponseReceived parses each
 * returned group, appends it and clears that mark. The isLoading and isFinal fields are shared by
 * the scroll listener, loadGroups and the reply handler; they stop page requests while one is
 * pending or once an empty page has come back. The first load and pull-to-refresh both start from
 * offset zero.
 */
package com.cyberel.socialapp;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.cyberel.socialapp.adapter.GroupListAdapters;
import com.cyberel.socialapp.dataset.Group;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.utils.ItemOffsetDecoration;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;
import com.cyberel.socialapp.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

public class Groups extends AppCompatActivity implements NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener {

    Toolbar toolbar;
    GroupListAdapters groupListAdapters;
    SessionManager sessionManager;
    NetworkManager networkManager;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    View emptyView;
    private int lastVisibleItem;
    private int totalItemCount;
    boolean isLoading = false;
    /**
     * Set when a page comes back empty, and cleared only by a reload from offset zero.
     */
    boolean isFinal = false;
    private int visibleThreshold = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white_large);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        sessionManager = new SessionManager(this);
        networkManager = new NetworkManager(this, this, this);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        Tools.calculateNoOfColumns(this, getResources().getDimensionPixelSize(R.dimen.group_width));
        // The grid is fixed at two columns, the same span count given to the item decoration
        // below.
        final GridLayoutManager lLayout = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(lLayout);

        // Spacing between grid cells comes from the item_offset dimension.
        int spacing = getResources().getDimensionPixelSize(R.dimen.item_offset);
        recyclerView.addItemDecoration(new ItemOffsetDecoration(2, spacing, true, 0));

        groupListAdapters = new GroupListAdapters(new ArrayList<Group>(), this);
        groupListAdapters.setHasStableIds(true);
        groupListAdapters.setOnGroupItemListener(new GroupListAdapters.onItemListener() {
            @Override
            public void onItemClick(View view, int position, Group obj) {
                // The tapped group is saved through the app's database handler before its chat
                // screen opens with the group's id, name and picture.
                AppHelper.getInstance().getDBHandler().addGroup(obj);
                ChatActivity.startActivity(Groups.this, obj.group_id, obj.getGroup_name(), obj.group_picture, true);
            }
        });
        emptyView = (View) findViewById(R.id.emptyView);
        recyclerView.setAdapter(groupListAdapters);
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                // GridLayoutManager extends LinearLayoutManager, so this cast holds for the grid
                // set above.
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition();
                // With 20 groups loaded and item 16 the last visible, 20 <= 16 + 5 holds, so the
                // next page is requested from offset 20. isLoading is set inside loadGroups, so
                // later scroll events skip this branch until the reply arrives.
                if (!isLoading && !isFinal && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // End has been reached
                    loadGroups(groupListAdapters.getItemCount());
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadGroups(0);
            }
        });
        loadGroups(0);
    }

    private void loadGroups(int from) {
        swipeRefreshLayout.setRefreshing(true);
        // Set before the request is sent, so scrolling cannot start a second page request while
        // this one is pending.
        isLoading = true;
        // A reload empties the list when the request is sent, not when the reply arrives, so the
        // grid is blank while it loads, and pages may load again after it.
        if (from == 0) {
            groupListAdapters.getGroupArrayList().clear();
            groupListAdapters.notifyDataSetChanged();
            // Clearing the final mark lets scroll paging resume after a reload.
            isFinal = false;
        }
        HashMap<String, String> parms = new HashMap<>();
        parms.put("from", "" + from);
        networkManager.get("https://api.example/socialapp/api/v2/main.php/group/list", parms, sessionManager.getAuthorization(true), Priority.HIGH, "get_groups");
    }

    @Override
    public void onResponseReceived(JSONObject object, boolean isError, String apiTag) {
        if (apiTag.equals("get_groups")) {
            swipeRefreshLayout.setRefreshing(false);
            // The spinner and loading flag are reset on every reply for this tag, including error
            // and null replies, so a failed page can be retried.
            isLoading = false;
            emptyView.setVisibility(View.GONE);
            // A null reply and an error reply both show the same short message and leave the
            // current list as it is.
            if (object != null) {
                if (isError) {
                    Toast.makeText(this, "Couldn't load", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONArray groups = object.getJSONArray("groups");
                        if (groups.length() > 0) {
                            for (int i = 0; i < groups.length(); i++) {
                                JSONObject groupObj = groups.getJSONObject(i);
                                Group group = new Group();
                                // Each field is read with a getter that throws JSONException if
                                // the key is missing, which sends the whole reply to the catch
                                // below.
                                group.group_id = groupObj.getLong("id");
                                group.setGroup_name(groupObj.getString("group_name"));
                                group.setGroup_description(groupObj.getString("group_description"));
                                group.group_creation = groupObj.getString("group_creation");
                                group.group_picture = groupObj.getString("group_picture");
                                group.last_update = groupObj.getLong("last_update");
                                group.participants = groupObj.getInt("participants");
                                group.isAdmin = groupObj.getInt("isAdmin");

                                // These two values are set here on the client; they are not read
                                // from the reply.
                                group.isAvailable = 1;
                                group.hasExtra = true;

                                groupListAdapters.getGroupArrayList().add(group);
                            }
                        } else {
                            isFinal = true;
                        }
                        // The empty view appears only when the list holds nothing after this page.
                        // A non-empty list whose next page is empty keeps showing its groups.
                        if (groupListAdapters.getItemCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                        groupListAdapters.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The exception's message is shown to the user in the toast.
                        Toast.makeText(this, "error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(this, "Couldn't load", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAuthError(JSONObject object, ANError anError, String apiTag) {
        if (anError.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        }
        else if (anError.getErrorCode() == 401) {
            Toast.makeText(this, "Your session with the server has expired. Please log back in again.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Unexpected error occured.", Toast.LENGTH_SHORT).show();
        }
    }
}
