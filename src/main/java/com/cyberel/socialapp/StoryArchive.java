/*
 * Shows the signed-in user's archived stories in a three-column grid, fetched from the server on
 * open and on pull-to-refresh and replaced wholesale each time. Tapping a story opens
 * StoryActivity in offline mode with request code STORY_ACTIVITY. When it returns
 * RESULT_FIRST_USER because the story was deleted or restored, the returned story is removed from
 * the grid. Server replies and authorization failures arrive through the NetworkManager listeners
 * this activity implements.
 */
package com.cyberel.socialapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.cyberel.socialapp.adapter.FeedAdapter;
import com.cyberel.socialapp.adapter.StoriesAdapter;
import com.cyberel.socialapp.dataset.Story;
import com.cyberel.socialapp.utils.ItemOffsetDecoration;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;
import com.cyberel.socialapp.utils.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

public class StoryArchive extends AppCompatActivity implements FeedAdapter.onStoryItemClickListener, NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener {

    Toolbar toolbar;
    View emptyView;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    StoriesAdapter storiesAdapter;
    SessionManager sessionManager;
    NetworkManager networkManager;
    int from = 0;

    /**
     * Request code passed to StoryActivity and matched again in onActivityResult.
     */
    public static int STORY_ACTIVITY = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_archive);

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

        emptyView = findViewById(R.id.emptyView);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        Tools.calculateNoOfColumns(this, getResources().getDimensionPixelSize(R.dimen.story_width));
        // The column count is fixed at 3 here and again in the decoration below, so both must
        // change together.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        int spacing = getResources().getDimensionPixelSize(R.dimen.item_offset);
        recyclerView.addItemDecoration(new ItemOffsetDecoration(3, spacing, true, 0));
        storiesAdapter = new StoriesAdapter(this, this);
        storiesAdapter.setArchivedView(true);
        // Starts with an empty list that the view_archive reply fills; the adapter's list is
        // edited in place from then on.
        storiesAdapter.setStoryArrayList(new ArrayList<Story>());
        storiesAdapter.setHasStableIds(true);

        recyclerView.setAdapter(storiesAdapter);
        recyclerView.setHasFixedSize(true);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadStories();
            }
        });

        loadStories();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code paired with RESULT_FIRST_USER removes anything; StoryActivity
        // attaches the story whenever it sets that result, so data carries it.
        if(requestCode == STORY_ACTIVITY && resultCode == RESULT_FIRST_USER){
            Story story = data.getParcelableExtra("story");
            // The position is found with indexOf, so the match depends on how Story compares; -1
            // means nothing matched and the list is left unchanged.
            int position = storiesAdapter.getStoryArrayList().indexOf(story);
            if(position != -1){
                storiesAdapter.getStoryArrayList().remove(position);
                storiesAdapter.notifyDataSetChanged();
            }
        }
    }

    private void loadStories(){
        // Shows the spinner for both the first load and a manual refresh; the reply handler turns
        // it off.
        swipeRefreshLayout.setRefreshing(true);
        from = 0;
        networkManager.get("https://api.example/socialapp/api/v2/main.php/my/stories", null, sessionManager.getAuthorization(true), Priority.HIGH, "view_archive");
    }

    @Override
    public void onStoryClick(View view, int position, Story story) {
        StoryActivity.startStoryActivity(this, story, true, STORY_ACTIVITY);
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean error, String tag) {
        if(tag.equals("view_archive")){
            // The empty view is hidden while the reply is handled and shown again only when a
            // successful reply leaves the list empty.
            emptyView.setVisibility(View.GONE);
            if(response != null){
                try {
                    swipeRefreshLayout.setRefreshing(false);
                    if(!error){
                        // A refresh reloads the whole archive
                        storiesAdapter.getStoryArrayList().clear();
                        // A reply without a "stories" key or with an empty array leaves the
                        // cleared list empty, which then shows the empty view.
                        if(response.has("stories") && response.getJSONArray("stories").length() != 0){
                            JSONArray jsonArray = response.getJSONArray("stories");
                            for (int i=0; i<jsonArray.length(); i++){
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                Story story = new Story().setupStoryFromJSON(jsonObject);
                                storiesAdapter.getStoryArrayList().add(story);
                            }
                        }
                        storiesAdapter.notifyDataSetChanged();
                        if (storiesAdapter.getItemCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    } else {
                        Toast.makeText(this, "Couldn't load archive.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Unexpected error while loading your stories. Please try again in a while", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "We are not able to fetch your stories. Please try again in a while", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAuthError(JSONObject response, ANError error, String tag) {
        // A 403 means the server refused the request and a 401 means the session expired; the
        // screen stays open in every case.
        if(error.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else if(error.getErrorCode() == 401){
            Toast.makeText(this, "Your session with the server has expired. Please log back in again.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Unexpected error occured.", Toast.LENGTH_SHORT).show();
        }
    }
}
