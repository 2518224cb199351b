/*
 * Shows a paged list of user profiles for one post (its likes or shares) or for one comment's
 * reactions, chosen by the "type" extra. The static starters put the post id, an optional comment
 * id and the type into the intent. onCreate sets the title, wires the adapter, pull-to-refresh and
 * a scroll listener, then loads from offset 0. loadList records the offset in `from`, marks the
 * adapter as loading and sends a GET tagged "get_" plus the type. onResponseReceived acts only on
 * that tag: it replaces or appends users and sets the adapter's loading and final flags, which the
 * scroll listener checks before asking for another page.
 */
package com.cyberel.socialapp;

import android.app.Activity;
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

public class PostDetails extends AppCompatActivity implements NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener, ProfilesListAdapter.onItemListener {

    Toolbar toolbar;
    TextView txtTitle;
    String type;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    SessionManager sessionManager;
    NetworkManager networkManager;
    ProfilesListAdapter profilesListAdapter;
    /**
     * Outside comment_reacts, loadList appends the type as the last path segment of the request,
     * and onCreate sets a title only for likes, shares and comment_reacts.
     */
    public static void startActivity(Activity activity, String postID, String type){
        Intent intent = new Intent(activity, PostDetails.class);
        intent.putExtra("post_id", postID);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    /**
     * Same as above but also carries a comment id, which loadList reads only when type is
     * comment_reacts.
     */
    public static void startActivity(Activity activity, String postID, String commentID, String type){
        Intent intent = new Intent(activity, PostDetails.class);
        intent.putExtra("post_id", postID);
        intent.putExtra("comment_id", commentID);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    private int totalItemCount, lastVisibleItem;
    /**
     * How close to the end, in rows, the next page is requested: with 50 items loaded, once
     * position 45 is the last visible one, 50 <= 45 + 5 holds and a load starts.
     */
    private int visibleThreshold = 5;

    /**
     * Offset of the latest request. onResponseReceived reads it to decide between replacing and
     * appending, so loadList sets it before sending.
     */
    int from = 0;
    private void setTitle(String title){
        txtTitle.setText(title);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_details);

        // Read once here. loadList uses it to build both the URL and the request tag, and
        // onResponseReceived matches replies against that tag.
        type = getIntent().getStringExtra("type");

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white_large);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The toolbar's own title is hidden because txtTitle shows it instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        txtTitle = findViewById(R.id.txtTitle);

        // Any other type leaves txtTitle with whatever text the layout gives it.
        if (type.equals("likes")){
            setTitle("Likes");
        }else if (type.equals("shares")){
            setTitle("Shares");
        }else if (type.equals("comment_reacts")){
            setTitle("People who liked");
        }

        // The activity is passed as the context and as both the response listener and the
        // authorization listener.
        networkManager = new NetworkManager(this, this, this);
        sessionManager = new SessionManager(this);
        recyclerView = findViewById(R.id.recyclerView);
        profilesListAdapter = new ProfilesListAdapter(new ArrayList<User>(), this, this);
        profilesListAdapter.setHasStableIds(true);
        profilesListAdapter.setType(1);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(profilesListAdapter);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(com.devlomi.record_view.R.color.colorPrimary));
        // Refreshing reloads from offset 0, so the reply replaces the list instead of being
        // appended to it.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadList(0);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                lastVisibleItem  = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                // The two flags stop repeat requests while a page is pending and after the last
                // page. The adapter's current item count becomes the next offset.
                if (!profilesListAdapter.isLoading() && !profilesListAdapter.isFinal() && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    loadList(profilesListAdapter.getItemCount());
                }
            }
        });

        loadList(0);
    }

    /**
     * The tag "get_" plus the type lets onResponseReceived ignore replies with other tags. Comment
     * reactions use a path with both post and comment ids. Other types append the type extra, so
     * "likes" requests .../post/<id>/likes, with "from" as a query parameter.
     */
    private void loadList(int from){
        this.from = from;
        profilesListAdapter.setLoading(true);
        HashMap<String, String> params = new HashMap<>();
        params.put("from", String.valueOf(from));
        if (type.equals("comment_reacts")){
            networkManager.get(String.format("https://api.example/socialapp/api/v2/main.php/post/%s/comment/%s/likes", getIntent().getStringExtra("post_id"), getIntent().getStringExtra("comment_id")), params, sessionManager.getAuthorization(true), Priority.HIGH, "get_"+type);
        }else {
            networkManager.get(String.format("https://api.example/socialapp/api/v2/main.php/post/%s", getIntent().getStringExtra("post_id")) + "/" + getIntent().getStringExtra("type"), params, sessionManager.getAuthorization(true), Priority.HIGH, "get_" + type);
        }
    }

    @Override
    public void onMessageClick(View v, int position, User user) {

    }

    @Override
    public void onItemClick(View v, int position, User user) {
        // Tapping a row opens that user's profile.
        Profile.startActivity(this, user);
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean error, String type) {
        try {

            // The refresh spinner stops for every reply, whatever its tag or error state.
            swipeRefreshLayout.setRefreshing(false);

            if (type.equals("get_"+this.type)){
                if (!error){

                    // Offset 0 means a first load or a refresh, so earlier rows are dropped before
                    // the new page is added.
                    if (from == 0) {
                        profilesListAdapter.getUserArrayList().clear();
                    }

                    JSONArray users_array = response.getJSONArray("users");

                    // An empty page ends paging; notifying still redraws the adapter after the
                    // final flag changes.
                    if (users_array.length() == 0){
                        //final users
                        profilesListAdapter.setFinal(true);
                        profilesListAdapter.notifyDataSetChanged();
                    }else{
                        //more items
                        for (int i = 0; i<users_array.length(); i++){
                            JSONObject user_object = users_array.getJSONObject(i);
                            User user = new User().setupUserFromJSON(user_object);
                            profilesListAdapter.getUserArrayList().add(user);
                        }
                        profilesListAdapter.notifyDataSetChanged();

                        // Uses the total count, not the page size. A first page of 30 gives 30,
                        // which is not above 49, so paging ends. Pages of 50 then 10 give 60, so
                        // paging continues, and the next empty reply ends it through the branch
                        // above.
                        if (profilesListAdapter.getItemCount()>49){
                            profilesListAdapter.setFinal(false);
                        }else{
                            profilesListAdapter.setFinal(true);
                        }
                    }

                }
                // Loading is cleared for errors too, so scrolling can retry, but only for replies
                // with this list's tag.
                profilesListAdapter.setLoading(false);
            }

        } catch (JSONException e) {
            // If the reply cannot be parsed, the spinner and loading flag are reset here because
            // the normal reset above was skipped.
            swipeRefreshLayout.setRefreshing(false);
            profilesListAdapter.setLoading(false);
            e.printStackTrace();
        }
    }

    /**
     * Shows one message for status 403 and another for every other failure, then closes the screen
     * in both cases.
     */
    @Override
    public void onAuthError(JSONObject response, ANError error, String tag) {
        if (error.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
