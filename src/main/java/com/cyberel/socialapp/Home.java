/*
 * Runs the app's main screen: a four-page pager under a tab bar, toolbar buttons that open other
 * screens, and media picks that become posts or stories. Picks go through Matisse with a request
 * code, and onActivityResult routes the result by that code. Picked photos, GIFs and videos go on
 * to AddPost. A picked story image is uploaded under the tag "add_story", and its reply returns
 * through onResponseReceived. When a story changes, the registered parentListener is told
 * "update_stories". The nested Explore page fetches trending users and posts the first time it is
 * shown, and again on pull-to-refresh.
 */
package com.cyberel.socialapp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.common.Priority;
import com.cyberel.socialapp.adapter.PageFragmentAdapter;
import com.cyberel.socialapp.adapter.ProfilesListAdapter;
import com.cyberel.socialapp.adapter.TrendingAdapter;
import com.cyberel.socialapp.dataset.Post;
import com.cyberel.socialapp.dataset.Trending;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.fragment.Feed;
import com.cyberel.socialapp.fragment.Notifications;
import com.cyberel.socialapp.fragment.Settings;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.services.ServiceManager;
import com.cyberel.socialapp.utils.Glide4Engine;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;
import com.google.android.material.tabs.TabLayout;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * The main screen: the feed, explore, notifications and settings pages, and the entries to the
 * inbox, friend requests, search, a new post and a new story. It starts the background services.
 */
public class Home extends AppCompatActivity implements NetworkManager.onAPIResponseListener {
    /**
     * Request codes handed to Matisse through pick and matched again in onActivityResult; the
     * three UPLOAD_ codes also decide the contentType extra sent to AddPost.
     */
    public static int UPLOAD_IMAGE = 101, UPLOAD_GIF = 102, UPLOAD_VIDEO = 103;
    /**
     * A STORY result with RESULT_OK triggers a story refresh, while UPLOAD_STORY makes the picked
     * image upload as a story.
     */
    static final int UPLOAD_STORY = 104, STORY = 819;

    /**
     * The only action string this class sends is "update_stories".
     */
    public interface parentListener {
        void onActionUpdate(String action);
    }

    /**
     * Holds one listener and is null until setParentListener is called; every use checks for null,
     * so updates are dropped while nothing is registered.
     */
    parentListener parentListener;
    ViewPager viewPager;
    TabLayout tabLayout;
    TextView txtMessagesCount, txtRequestsCount;
    SessionManager sessionManager;
    NetworkManager networkManager;

    /**
     * Replaces any earlier listener rather than adding to it.
     */
    public void setParentListener(parentListener listener) {
        this.parentListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        sessionManager = new SessionManager(this);
        // Home is its own response listener, so the story upload result arrives in
        // onResponseReceived.
        networkManager = new NetworkManager(this, this);

        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        txtMessagesCount = findViewById(R.id.txtMessagesCount);
        txtRequestsCount = findViewById(R.id.txtRequestsCount);

        // The order of addFragment fixes the tab positions: 0 Feed, 1 Explore, 2 Notifications, 3
        // Settings. navigateExplore relies on index 1 and updateNotificationsBadge on index 2.
        PageFragmentAdapter adapter = new PageFragmentAdapter(getSupportFragmentManager());
        adapter.addFragment(new Feed(), "Home");
        adapter.addFragment(new Explore(), "Explore");
        adapter.addFragment(new Notifications(), "Notifications");
        adapter.addFragment(new Settings(), "Settings");
        // With four pages, a limit of 3 keeps every page alive at once, so switching tabs never
        // rebuilds one.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        findViewById(R.id.btnSearch).setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class)));
        findViewById(R.id.btnMessages).setOnClickListener(v -> startActivity(new Intent(this, Messages.class)));
        findViewById(R.id.btnRequests).setOnClickListener(v -> startActivity(new Intent(this, FriendRequests.class)));
        // The dialog item index selects the post kind. Index 0 opens AddPost directly as a text
        // post; 1, 2 and 3 open the picker for images, GIFs or videos.
        findViewById(R.id.btnNewPost).setOnClickListener(v -> new AlertDialog.Builder(this, R.style.DialogLight)
                .setTitle("Create a post")
                .setItems(new String[]{"Text", "Photo", "GIF", "Video"}, (dialog, which) -> {
                    // The final else covers index 3, the video choice.
                    if (which == 0) startActivity(new Intent(this, AddPost.class));
                    else if (which == 1) pick(MimeType.ofImage(), UPLOAD_IMAGE);
                    else if (which == 2) pick(MimeType.of(MimeType.GIF), UPLOAD_GIF);
                    else pick(MimeType.ofVideo(), UPLOAD_VIDEO);
                }).show());
        // Stories can only be picked from images.
        findViewById(R.id.btnAddStory).setOnClickListener(v -> pick(MimeType.ofImage(), UPLOAD_STORY));

        // Runs on every onCreate, including when the activity is recreated.
        ServiceManager.start(this);
        ServiceManager.startSinch(this);
    }

    /**
     * Opens a Matisse picker limited to the given types and to a single item. The choice comes
     * back to onActivityResult under requestCode, which is why callers may read only element 0.
     */
    private void pick(Set<MimeType> types, int requestCode) {
        Matisse.from(this)
                .choose(types)
                .showSingleMediaType(true)
                .countable(true)
                .maxSelectable(1)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new Glide4Engine())
                .forResult(requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so counts changed elsewhere show up without a
        // reload.
        updateNotificationsBadge();
        int unseen = AppHelper.getInstance().getDBHandler().getUnseenCount();
        txtMessagesCount.setText(String.valueOf(unseen));
        // A count of 0 hides the badge instead of showing "0"; messages use the local database
        // count.
        txtMessagesCount.setVisibility(unseen == 0 ? View.GONE : View.VISIBLE);
        // Pending requests are read from the stored session, not from the server.
        int requests = sessionManager.getUserSession().pendingRequests;
        txtRequestsCount.setText(String.valueOf(requests));
        txtRequestsCount.setVisibility(requests == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branch order matters: a STORY result refreshes stories only when a listener is
        // registered, and it is otherwise ignored.
        if (requestCode == STORY && resultCode == RESULT_OK && parentListener != null) {
            parentListener.onActionUpdate("update_stories");
        } else if (requestCode == UPLOAD_STORY && data != null) {
            // The toast appears before the upload starts; success or failure comes back later
            // under the tag "add_story".
            Toast.makeText(this, "Uploading your story..", Toast.LENGTH_SHORT).show();
            // Only element 0 is read, because pick allows one selection.
            networkManager.upload("https://api.example/socialapp/api/v2/main.php/story/add", new File(Matisse.obtainPathResult(data).get(0)),
                    null, sessionManager.getAuthorization(true), Priority.HIGH, "add_story", null);
        } else if ((requestCode == UPLOAD_IMAGE || requestCode == UPLOAD_GIF || requestCode == UPLOAD_VIDEO) && data != null) {
            // The media is passed to AddPost as both a content URI string and a file path.
            Intent intent = new Intent(this, AddPost.class);
            intent.putExtra("uri", String.valueOf(Matisse.obtainResult(data).get(0)));
            intent.putExtra("path", Matisse.obtainPathResult(data).get(0));
            // Maps the request code to a content type: image gives 2, GIF gives 3 and video gives
            // 4. For example, UPLOAD_GIF (102) fails the first test, passes the second and yields
            // 3.
            intent.putExtra("contentType", requestCode == UPLOAD_IMAGE ? 2 : requestCode == UPLOAD_GIF ? 3 : 4);
            startActivity(intent);
        }
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean hasError, String tag) {
        // Only the story upload reply is handled; replies under any other tag are ignored.
        if (tag.equals("add_story")) {
            if (hasError) {
                Toast.makeText(this, "Your story could not be uploaded. Please try again.", Toast.LENGTH_SHORT).show();
            } else if (parentListener != null) {
                parentListener.onActionUpdate("update_stories");
            }
        }
    }

    /**
     * Index 1 is the Explore page in the adapter order.
     */
    public void navigateExplore() {
        viewPager.setCurrentItem(1);
    }

    public void updateNotificationsBadge() {
        int count = AppHelper.getInstance().getDBHandler().getNotificationsCount();
        // Index 2 is the Notifications tab. getTabAt returns null if that tab does not exist, and
        // the method then stops.
        TabLayout.Tab tab = tabLayout.getTabAt(2);
        if (tab == null) return;
        // Zero removes the badge instead of showing an empty count.
        if (count == 0) tab.removeBadge();
        else tab.getOrCreateBadge().setNumber(count);
    }

    /**
     * No purchase can be made from this build: the store is not reachable.
     */
    public void showPurchaseDialog() {
        new AlertDialog.Builder(this, R.style.DialogLight)
                .setTitle("Buy")
                .setMessage("Purchases are not available on this device.")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * The explore page: people to follow and popular posts, from the server's trending lists. Post
     * actions are handled by the feed page, as in the feed.
     */
    public static class Explore extends Fragment implements NetworkManager.onAPIResponseListener, ProfilesListAdapter.onItemListener {
        TrendingAdapter trendingAdapter;
        SwipeRefreshLayout swipeRefreshLayout;
        NetworkManager networkManager;
        /**
         * Becomes true only after a successful parse, so a failed load is tried again the next
         * time the page becomes visible.
         */
        boolean loaded;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_explore, container, false);
            // The fragment has its own NetworkManager with itself as listener, separate from the
            // one in Home.
            networkManager = new NetworkManager(getContext(), this);
            trendingAdapter = new TrendingAdapter(getContext());
            trendingAdapter.setOnUserItemListener(this);
            // Clicks on trending posts go to the Feed fragment already held by the parent manager.
            // If no Feed is found there, no post listener is set.
            for (Fragment fragment : getParentFragmentManager().getFragments())
                if (fragment instanceof Feed) trendingAdapter.setOnPostItemClickListener((Feed) fragment);
            RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(trendingAdapter);
            swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            // Pull-to-refresh reloads even after a successful first load.
            swipeRefreshLayout.setOnRefreshListener(this::load);
            return view;
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // The visibility hint can arrive before onCreateView has run; the null check skips
            // loading in that case, since load needs the refresh layout.
            if (isVisibleToUser && !loaded && swipeRefreshLayout != null) load();
        }

        void load() {
            // The spinner stays on until onResponseReceived turns it off.
            swipeRefreshLayout.setRefreshing(true);
            networkManager.get("https://api.example/socialapp/api/v2/main.php/trending", null,
                    new SessionManager(getContext()).getAuthorization(true), Priority.HIGH, "trending");
        }

        @Override
        public void onResponseReceived(JSONObject response, boolean hasError, String tag) {
            // Stopped first so the spinner ends whatever the outcome.
            swipeRefreshLayout.setRefreshing(false);
            if (response == null || hasError) {
                Toast.makeText(getContext(), "There was an unexpected error while making a request. Please try again in a while.", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                ArrayList<Trending> sections = new ArrayList<>();
                JSONArray array = response.getJSONArray("trending");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject section = array.getJSONObject(i);
                    ArrayList<Object> content = new ArrayList<>();
                    // Type 0 reads the "users" array and builds User objects; any other type reads
                    // "posts" and builds Post objects. For example, {type:0, title:...,
                    // users:[a,b]} becomes a user section with 2 entries.
                    JSONArray items = section.getJSONArray(section.getInt("type") == 0 ? "users" : "posts");
                    for (int x = 0; x < items.length(); x++) {
                        if (section.getInt("type") == 0)
                            content.add(new User().setupUserFromJSON(items.getJSONObject(x)));
                        else content.add(new Post().setupPostFromJSON(items.getJSONObject(x)));
                    }
                    // Sections with no items are dropped, so empty headers never show.
                    if (!content.isEmpty())
                        sections.add(new Trending(section.getInt("type"), section.getString("title"), content));
                }
                // Each successful load replaces the whole list rather than appending to it.
                trendingAdapter.setTrendingArrayList(sections);
                trendingAdapter.notifyDataSetChanged();
                loaded = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onItemClick(View view, int position, User userObj) {
            Profile.startActivity(getActivity(), userObj);
        }

        /**
         * The message action also opens the profile, the same as a plain tap.
         */
        @Override
        public void onMessageClick(View view, int position, User userObj) {
            Profile.startActivity(getActivity(), userObj);
        }
    }
}
