/*
 * Shows the members of one group, passed in the intent as a parcelable under "groupObj", and lets
 * the viewer change a member's admin role or remove them from the group. Member pages are fetched
 * through NetworkManager with a "from" offset: once at start, again from zero on pull-to-refresh,
 * and again whenever scrolling nears the end of the list. Every reply, for the listing and for the
 * three member actions, comes back to onResponseReceived, which tells them apart by the tag sent
 * with the request. The from field records the offset of the latest listing request, and the
 * adapter's loading and final flags decide whether scrolling may ask for another page.
 */
package com.cyberel.socialapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.cyberel.socialapp.adapter.ParticipantsAdapter;
import com.cyberel.socialapp.dataset.Group;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * Registers itself as the adapter's row listener and as NetworkManager's callbacks, so row taps,
 * authorization failures and API replies all arrive in this activity.
 */
public class GroupMembers extends AppCompatActivity implements ParticipantsAdapter.onItemListener, NetworkManager.onAuthorizationListener, NetworkManager.onAPIResponseListener {

    Toolbar toolbar;
    RecyclerView recyclerView;
    ParticipantsAdapter participantsAdapter;
    NetworkManager networkManager;
    SessionManager sessionManager;
    SwipeRefreshLayout swipeRefreshLayout;
    ProgressDialog progressDialog;
    Group groupObj;
    private int lastVisibleItem;
    private int totalItemCount;
    /**
     * How many rows before the end of the list the next page is requested; see the check in the
     * scroll listener.
     */
    private int visibleThreshold = 5;

    /**
     * Offset of the most recent listing request, set by loadList before it sends;
     * onResponseReceived reads it to choose between replacing the list and appending to it.
     */
    int from = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_members);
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
        // The caller must supply this extra, because groupObj is dereferenced just below and again
        // in every request.
        groupObj = getIntent().getParcelableExtra("groupObj");
        // The activity is passed for all three arguments, so it gets both the authorization-error
        // and the response callbacks.
        networkManager = new NetworkManager(this, this, this);
        sessionManager = new SessionManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        participantsAdapter = new ParticipantsAdapter(this, this, new ArrayList<User>());
        participantsAdapter.setHasStableIds(true);
        // Tells the adapter whether the viewer administers this group; only an isAdmin value of
        // exactly 1 counts.
        participantsAdapter.setAdmin(groupObj.isAdmin == 1);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(participantsAdapter);
        progressDialog = new ProgressDialog(this, R.style.DialogLight);
        // The dialog cannot be dismissed by the user; it stays up until onResponseReceived closes
        // it when a reply arrives.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(com.devlomi.record_view.R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh asks again from offset zero, and the reply for that offset replaces
                // the list.
                loadList(0);
            }
        });

        //set load more listener for the RecyclerView adapter
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition();
                // With 50 rows loaded and row 45 the last visible, 50 <= 45 + 5 holds, so the next
                // page is requested from offset 50. Setting the loading flag first stops later
                // scroll events from sending the same request until a reply clears it.
                if (!participantsAdapter.isLoading() && !participantsAdapter.isFinal() && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // End has been reached
                    participantsAdapter.setLoading(true);
                    // The offset is the number of rows the adapter already holds, so each page
                    // continues where the last one ended.
                    loadList(participantsAdapter.getItemCount());
                }
            }
        });
        loadList(0);
    }

    /**
     * Shows the refresh spinner and requests one page of participants starting at the given
     * offset; the reply is handled under the "group_participants" tag.
     */
    private void loadList(int from) {
        swipeRefreshLayout.setRefreshing(true);
        this.from = from;
        HashMap<String, String> parms = new HashMap<>();
        parms.put("from", String.valueOf(from));
        parms.put("group_id", groupObj.group_id + "");
        networkManager.get("https://api.example/socialapp/api/v2/main.php/group/participants", parms, sessionManager.getAuthorization(true), Priority.HIGH, "group_participants");
    }

    @Override
    public void onResponseReceived(JSONObject object, boolean isError, String apiTag) {
        // The progress dialog is shown only for the member actions, but closing it here runs for
        // every tag, listing replies included.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (apiTag.equals("group_participants")) {
            try {
                swipeRefreshLayout.setRefreshing(false);
                if (!isError) {
                    // A reply to an offset-zero request starts the list over; replies to later
                    // offsets are appended.
                    if (from == 0) {
                        participantsAdapter.getUserArrayList().clear();
                    }
                    JSONArray participants = object.getJSONArray("users");
                    if (participants.length() != 0) {
                        for (int i = 0; i < participants.length(); i++) {
                            JSONObject jsonObject = participants.getJSONObject(i);
                            User user = new User().setupUserFromJSON(jsonObject);
                            participantsAdapter.getUserArrayList().add(user);
                        }
                        participantsAdapter.notifyDataSetChanged();
                        // Once the list holds more than 49 rows, the final mark is cleared so
                        // scrolling can load again; an empty page sets it below and stops paging.
                        if (participantsAdapter.getItemCount() > 49) {
                            participantsAdapter.setFinal(false);
                        }
                    } else {
                        participantsAdapter.setFinal(true);
                    }
                }
                // The loading flag is cleared on error replies too, so a failed page can be
                // retried by scrolling.
                participantsAdapter.setLoading(false);
            } catch (JSONException e) {
                // If parsing fails, the spinner and loading flag are still reset, and the users
                // parsed before the bad entry stay in the list.
                swipeRefreshLayout.setRefreshing(false);
                participantsAdapter.setLoading(false);
                e.printStackTrace();
            }
        }
        else if (apiTag.equals("remove_member")) {
            try {
                if (isError) {
                    JSONObject error = object.getJSONObject("error");
                    // Only the "insufficient_permissions" code gets its own message; any other
                    // error code gets the generic one.
                    if (error.getString("code").equals("insufficient_permissions")) {
                        Toast.makeText(this, "You are not authorized to kick this person from group.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "An unknown error occured while removing member. Please try again", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    JSONObject result = object.getJSONObject("result");
                    int member_id = result.getInt("member_id");
                    // A User with only its id set is passed to remove. The match depends on how
                    // User defines equality; if no entry matches, remove changes nothing.
                    User user = new User();
                    user.id = member_id + "";
                    participantsAdapter.getUserArrayList().remove(user);
                    participantsAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "Unable to process the request", Toast.LENGTH_SHORT).show();
            }
        }
        else if (apiTag.equals("assign_admin")) {
            try {
                if (isError) {
                    JSONObject error = object.getJSONObject("error");
                    if (error.getString("code").equals("insufficient_permissions")) {
                        Toast.makeText(this, "You are not authorized to assign admin.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "An unknown error occured while assigning admin. Please try again", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    JSONObject result = object.getJSONObject("result");
                    int member_id = result.getInt("member_id");
                    User user = new User();
                    user.id = member_id + "";
                    // The same kind of id-only User is looked up; -1 means the member is not in
                    // the loaded list, and nothing is updated.
                    int index = participantsAdapter.getUserArrayList().indexOf(user);
                    if (index != -1) {
                        User usr = participantsAdapter.getUserArrayList().get(index);
                        usr.isGroupAdmin = true;
                        // The flag was already changed on the stored object; writing it back at
                        // the same index and notifying is what redraws the row.
                        participantsAdapter.getUserArrayList().set(index, usr);
                        participantsAdapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "Unable to process the request", Toast.LENGTH_SHORT).show();
            }
        }
        else if (apiTag.equals("remove_admin")) {
            try {
                if (isError) {
                    JSONObject error = object.getJSONObject("error");
                    if (error.getString("code").equals("insufficient_permissions")) {
                        Toast.makeText(this, "You are not authorized to remove admin of this member", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "An unknown error occured while removing admin. Please try again", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    JSONObject result = object.getJSONObject("result");
                    int member_id = result.getInt("member_id");
                    User user = new User();
                    user.id = member_id + "";
                    int index = participantsAdapter.getUserArrayList().indexOf(user);
                    if (index != -1) {
                        User usr = participantsAdapter.getUserArrayList().get(index);
                        usr.isGroupAdmin = false;
                        participantsAdapter.getUserArrayList().set(index, usr);
                        participantsAdapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "Unable to process the request", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAuthError(JSONObject object, ANError anError, String apiTag) {
        if (anError.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override
    public void onItemClick(View view, int position, User user) {

    }

    @Override
    public void onProfileClick(View view, int position, User user) {
        // Opens the tapped member's profile.
        Profile.startActivity(this, user);
    }

    @Override
    public void onMenuClick(View view, int position, final User item) {
        // Builds a two-entry menu. Entry 0 removes or grants admin depending on the member's
        // isGroupAdmin value when the menu opened; entry 1 kicks the member.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogLight);

        ArrayList<String> list = new ArrayList<>();
        list.add(item.isGroupAdmin ? "Remove as admin" : "Assign administrator");
        list.add("Kick from group");
        builder.setItems(list.toArray(new String[]{}), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each action shows the blocking progress dialog, then posts the group id and
                // member id; the reply comes back under the matching tag.
                if (which == 0) {
                    if(item.isGroupAdmin){
                        progressDialog.setMessage("Removing admin...");
                        progressDialog.show();
                        HashMap<String, String> params = new HashMap<>();
                        params.put("group_id", "" +groupObj.group_id);
                        params.put("member_id", item.id);
                        networkManager.post("https://api.example/socialapp/api/v2/main.php/group/remove_admin", params, sessionManager.getAuthorization(true), Priority.HIGH, "remove_admin");
                    }else {
                        progressDialog.setMessage("Assigning admin...");
                        progressDialog.show();
                        HashMap<String, String> params = new HashMap<>();
                        params.put("group_id", "" +groupObj.group_id);
                        params.put("member_id", item.id);
                        networkManager.post("https://api.example/socialapp/api/v2/main.php/group/assign_admin", params, sessionManager.getAuthorization(true), Priority.HIGH, "assign_admin");
                    }
                } else if (which == 1) {
                    progressDialog.setMessage("Kicking member...");
                    progressDialog.show();
                    HashMap<String, String> params = new HashMap<>();
                    params.put("group_id", "" +groupObj.group_id);
                    params.put("member_id", item.id);
                    networkManager.post("https://api.example/socialapp/api/v2/main.php/group/remove_member", params, sessionManager.getAuthorization(true), Priority.HIGH, "remove_member");
                }
            }
        }).show();
    }
}
