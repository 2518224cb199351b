/*
 * Shows the home feed in a scrolling list and keeps it in step with the server and with other
 * screens. onViewCreated wires the adapter and the scroll, refresh and button listeners. loadFeed
 * sends a home_feed request, and onResponseReceived, which branches on the request tag, rebuilds
 * or extends the adapter's list with a stories row, ad slots, posts and an end marker. The from
 * field links the two: 0 marks a refresh that clears the list and scrolls to the top, and any
 * other value marks a next-page load that appends. Adapter item callbacks open other screens or
 * send requests, and results from the post and edit screens come back through onActivityResult to
 * patch the matching post in place.
 */
package com.cyberel.socialapp.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyberel.socialapp.AddPost;
import com.cyberel.socialapp.Home;
import com.cyberel.socialapp.PhotoActivity;
import com.cyberel.socialapp.PostActivity;
import com.cyberel.socialapp.PostDetails;
import com.cyberel.socialapp.Profile;
import com.cyberel.socialapp.SearchActivity;
import com.cyberel.socialapp.StoryActivity;
import com.cyberel.socialapp.adapter.FeedAdapter;
import com.cyberel.socialapp.dataset.AdSet;
import com.cyberel.socialapp.dataset.Empty;
import com.cyberel.socialapp.dataset.FeedStories;
import com.cyberel.socialapp.dataset.Post;
import com.cyberel.socialapp.dataset.Story;
import com.cyberel.socialapp.utils.Config;
import com.cyberel.socialapp.utils.Connectivity;
import com.cyberel.socialapp.utils.LargeBottomPaddingDecoration;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;
import com.cyberel.socialapp.utils.Tools;
import com.cyberel.socialapp.utils.ViewAnimation;

import im.ene.toro.PlayerSelector;
import im.ene.toro.widget.Container;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * Acts as its own listener for adapter clicks, network replies, authorization failures and Home
 * actions, so all of these callbacks land on this one instance.
 */
public class Feed extends Fragment implements FeedAdapter.onPostItemClickListener,
        FeedAdapter.onStoryItemClickListener, NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener,
        Home.parentListener, FeedAdapter.onEmptyFeedListener {

    ProgressBar progressBar;
    Container recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    View serverErrorLayout;
    CardView btnNewPosts;
    View emptyView;
    FeedAdapter feedAdapter;
    Button btnExplore;
    Button btnRefresh;
    NetworkManager networkManager;
    SessionManager sessionManager;
    /**
     * Set true after each successfully parsed feed response.
     */
    boolean isLoaded = false;

    /**
     * A next page is requested once the last visible row is within this many rows of the end of
     * the list.
     */
    private int visibleThreshold = 5;
    /**
     * Written and read only inside the scroll listener.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Whether the new-posts button is meant to be shown; the first-layout listener reads it so
     * that a marker raised before layout is not hidden again.
     */
    boolean newPostsMarker = false;

    /**
     * Animates the new-posts button and records the choice in newPostsMarker: true runs
     * animateOutTop and false runs animateTop.
     */
    void showNewPostsMarker(boolean show) {
        if (show) {
            ViewAnimation.animateOutTop(btnNewPosts);
        } else {
            ViewAnimation.animateTop(btnNewPosts);
        }
        newPostsMarker = show;
    }

    @Override
    public void onActionUpdate(String action) {
        // Home calls this through the parent listener; only the stories row is reloaded, and the
        // posts stay as they are.
        if (action.equals("update_stories")) {
            loadStories();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registering with Home is what makes onActionUpdate reachable; onDetach clears it so Home
        // stops calling a detached fragment.
        if (context instanceof Home) {
            ((Home) context).setParentListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof Home) {
            ((Home) getActivity()).setParentListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        // The fragment is both listeners, so every reply from this manager arrives in
        // onResponseReceived or onAuthError and is told apart by its tag.
        networkManager = new NetworkManager(getContext(), this, this);
        sessionManager = new SessionManager(getContext());

        recyclerView = view.findViewById(R.id.recyclerView);
        serverErrorLayout = view.findViewById(R.id.serverErrorLayout);
        emptyView = view.findViewById(R.id.empty_view);

        progressBar = view.findViewById(R.id.progressBar);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(com.devlomi.record_view.R.color.colorPrimary));

        btnExplore = view.findViewById(R.id.btnExplore);
        btnRefresh = view.findViewById(R.id.btnRefresh);
        btnNewPosts = view.findViewById(R.id.btnNewPosts);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initially hide the fab's
        ViewTreeObserver observer = view.findViewById(im.ene.toro.R.id.scrollIndicatorUp).getViewTreeObserver();
        // Hides the scroll-to-top button once, after the first layout pass; the listener removes
        // itself so later layouts do not hide it again.
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewAnimation.hideFab((FloatingActionButton) view.findViewById(im.ene.toro.R.id.scrollIndicatorUp));
                    view.findViewById(im.ene.toro.R.id.scrollIndicatorUp).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        ViewTreeObserver observer1 = btnNewPosts.getViewTreeObserver();
        if (observer1.isAlive()) {
            observer1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A broadcast may already have raised the marker before the first layout, and
                    // only when it has not is the button moved away.
                    if (!newPostsMarker) {
                        showNewPostsMarker(false);
                    }
                    btnNewPosts.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        feedAdapter = new FeedAdapter(getActivity());
        // The adapter starts empty; onResponseReceived fills this same list object through
        // getFeedArrayList.
        feedAdapter.setFeedArrayList(new ArrayList<Object>());
        feedAdapter.setOnPostItemClickListener(this);
        feedAdapter.setOnStoryItemClickListener(this);
        feedAdapter.setOnEmptyFeedListener(this);
        // Stable ids oblige the adapter to give every item a lasting id through getItemId.
        feedAdapter.setHasStableIds(true);

        recyclerView.addItemDecoration(new LargeBottomPaddingDecoration(getContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(feedAdapter);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen rows bound, so scrolling back a short way does not rebind
        // them.
        recyclerView.setItemViewCacheSize(20);

        btnExplore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast assumes the host activity is Home.
                if (getActivity() != null) {
                    ((Home) getActivity()).navigateExplore();
                }
            }
        });

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry from the error layout reloads from the first page.
                loadFeed();
            }
        });

        view.findViewById(R.id.viewNewPosts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the first page and hides the bar in one tap.
                loadFeed();
                showNewPostsMarker(false);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // Example: with 30 items and the last visible at position 25, 30 <= 25 + 5, so the
                // next page is requested. isLoading blocks repeat requests until the response
                // clears it, and isFinal stops paging once an empty page has come back.
                if (!feedAdapter.isLoading() && !feedAdapter.isFinal() && totalItemCount <=
                        (lastVisibleItem + visibleThreshold)) {
                    // End has been reached
                    feedAdapter.setLoading(true);
                    // The adapter's post count is the offset; loadFeed(int) stores it in from, so
                    // the reply is appended and the list is not cleared.
                    loadFeed(feedAdapter.getPostsCount());
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // At rest, the scroll-to-top button shows only while the list can still scroll up,
                // that is, when it is not at the top; dragging always hides it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (recyclerView.canScrollVertically(-1)) {
                        //recyclerView can be scrolled vertically
                        ViewAnimation.showFab((FloatingActionButton) view.findViewById(im.ene.toro.R.id.scrollIndicatorUp));
                    } else {
                        ViewAnimation.hideFab((FloatingActionButton) view.findViewById(im.ene.toro.R.id.scrollIndicatorUp));
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    ViewAnimation.hideFab((FloatingActionButton) view.findViewById(im.ene.toro.R.id.scrollIndicatorUp));
                }
            }
        });

        feedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Runs on every notifyDataSetChanged, story updates included; while from is 0 the
                // last feed load was a refresh, so the list jumps back to the top.
                if (from == 0) recyclerView.scrollToPosition(0);
            }
        });

        view.findViewById(im.ene.toro.R.id.scrollIndicatorUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.smoothScrollToPosition(0);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFeed();
                showNewPostsMarker(false);
            }
        });
    }

    @Override
    public void onExplore(View view, int position) {
        if (getActivity() != null) {
            ((Home) getActivity()).navigateExplore();
        }
    }

    @Override
    public void onDestroyView() {
        // Drops any delayed selector update from setUserVisibleHint. A null feedAdapter is what
        // onResponseReceived checks to ignore replies that arrive after the view is gone.
        handler.removeCallbacksAndMessages(null);
        feedAdapter = null;
        selector = null;
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The visible state uses the DEFAULT selector and the hidden state uses NONE.
        if (isVisibleToUser) {
            // resume playback
            selector = PlayerSelector.DEFAULT;
        } else {
            // pause playback
            selector = PlayerSelector.NONE;
        }
        // Applied after 500 ms through handler; the null check covers a hint that arrives before
        // onCreateView has set recyclerView.
        handler.postDelayed(() -> {
            if (recyclerView != null) {
                recyclerView.setPlayerSelector(selector);
            }
        }, 500);
    }

    /**
     * The delayed runnable reads this field when it runs, so if several hints arrive within 500
     * ms, every pending run applies the latest one.
     */
    PlayerSelector selector = PlayerSelector.DEFAULT;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment.
     */
    final Handler handler = new Handler();

    @Override
    public void onStart() {
        super.onStart();
        // Loads only when the list is empty, so coming back to the fragment keeps the feed already
        // shown.
        if (feedAdapter.getItemCount() == 0) {
            loadFeed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so posts broadcast while another screen is in front do
        // not raise the new-posts bar.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter("post_broadcast"));
        // Moves the button up by twice its height, out of its resting place.
        btnNewPosts.setTranslationY(btnNewPosts.getHeight() * -2);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any post_broadcast raises the new-posts bar, and the feed itself is not reloaded
            // until the user asks.
            showNewPostsMarker(true);
        }
    };

    private void loadStories() {
        Log.e("Feed", "loadStories");
        // The reply comes back tagged load_stories and changes only the stories row.
        networkManager.get("https://app-backend.example/api/v2/main.php/stories", null, sessionManager.getAuthorization(true),
                Priority.HIGH, "load_stories");
    }

    /**
     * Offset of the feed request in flight: 0 for a refresh, otherwise the number of posts already
     * loaded. onResponseReceived and the data observer both read it.
     */
    int from = 0;

    private void loadFeed() {
        // Only this refresh path checks connectivity; when offline, the error layout replaces the
        // list only if there is nothing to show.
        if (Connectivity.isConnected(getActivity())) {
            swipeRefreshLayout.setRefreshing(true);
            emptyView.setVisibility(View.GONE);
            showErrorLayout(false);
            // Resetting to 0 makes the reply clear the list and lifts the final flag.
            from = 0;

            HashMap<String, String> params = new HashMap<String, String>();
            // No from parameter is sent, so the server returns the first page.
            networkManager.get("https://app-backend.example/api/v2/main.php/feed/home", params, sessionManager.getAuthorization(true),
                    Priority.HIGH, "home_feed");
        } else {
            Toast.makeText(getActivity(), "Please make sure internet is connected on your phone.", Toast.LENGTH_SHORT).show();
            emptyView.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            if (feedAdapter.getItemCount() == 0) {
                showErrorLayout(true);
            }
        }
    }

    /**
     * Called by the scroll listener for paging, which runs without a connectivity check.
     */
    private void loadFeed(int from) {
        swipeRefreshLayout.setRefreshing(true);
        emptyView.setVisibility(View.GONE);
        // The parameter shadows the field, so this.from is needed to record the offset.
        this.from = from;

        HashMap<String, String> params = new HashMap<String, String>();
        // send current offset to server, so it can load proper items
        params.put("from", String.valueOf(from));
        networkManager.get("https://app-backend.example/api/v2/main.php/feed/home", params, sessionManager.getAuthorization(true),
                Priority.HIGH, "home_feed");
    }

    /**
     * Make the error layout (Error message + Retry button )visible or hide it
     *
     * @param visibility make layout visible or hide it
     */
    private void showErrorLayout(boolean visibility) {
        serverErrorLayout.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean isError, String tag) {
        // The view (and the adapter with it) is gone once onDestroyView has run; there is nothing to show.
        if (feedAdapter == null) return;
        // The null case at the end means the request itself failed, as opposed to a reply the
        // server flagged as an error.
        if (response != null) {
            if (tag.equals("home_feed")) {
                try {
                    progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    // On a server error the current list is kept: the error layout appears only
                    // over an empty list, and the raw reply is shown in a toast.
                    if (isError) {
                        if (feedAdapter.getItemCount() == 0) {
                            showErrorLayout(true);
                        }
                        Toast.makeText(getActivity(), response.toString(), Toast.LENGTH_SHORT).show();
                    } else {
                        // on success
                        // clear current list if user is refreshing the feed; a refreshed feed can page again
                        if (from == 0) {
                            // A refresh empties the list and clears the final flag, so paging can
                            // start again.
                            feedAdapter.getFeedArrayList().clear();
                            feedAdapter.setFinal(false);
                        }
                        // Read before the stories are parsed, so a reply without posts throws
                        // before anything is added.
                        JSONArray posts = response.getJSONArray("posts");
                        // see if there are any stories send from server
                        if (response.has("stories")) {
                            // Stories are gathered into a single FeedStories row and appended at
                            // the current end of the list, so on a refresh it becomes the first
                            // row.
                            if (response.getJSONArray("stories").length() != 0) {
                                FeedStories feedStories = new FeedStories();
                                JSONArray array = response.getJSONArray("stories");
                                for (int x = 0; x < array.length(); x++) {
                                    JSONObject object = array.getJSONObject(x);
                                    Story story = new Story().setupStoryFromJSON(object);
                                    feedStories.stories.add(story);
                                }
                                feedAdapter.getFeedArrayList().add(feedStories);
                            }
                        }
                        // check how many posts are received
                        if (posts.length() != 0) {
                            // loop through each item
                            for (int i = 0; i < posts.length(); i++) {
                                if (Config.ENABLE_ADS && Config.TURN_ADS_ON_FEED) {
                                    // An ad goes in whenever the list size is a multiple of the
                                    // spacing (10, 20 or 25) just before a post is added. Example
                                    // with setting 1 and a stories row: the first nine posts fill
                                    // indices 1 to 9, size reaches 10, so the ad takes index 10
                                    // and the tenth post index 11. Without a stories row the first
                                    // row is an ad. Sizes carry over between pages.
                                    if (Config.SHOW_ADS_ON_FEED == 1) {
                                        if (feedAdapter.getFeedArrayList().size() % 10 == 0)
                                            feedAdapter.getFeedArrayList().add(new AdSet());
                                    } else if (Config.SHOW_ADS_ON_FEED == 2) {
                                        if (feedAdapter.getFeedArrayList().size() % 20 == 0) {
                                            // add ad item
                                            feedAdapter.getFeedArrayList().add(new AdSet());
                                        }
                                    } else if (Config.SHOW_ADS_ON_FEED == 3) {
                                        if (feedAdapter.getFeedArrayList().size() % 25 == 0) {
                                            // add ad item
                                            feedAdapter.getFeedArrayList().add(new AdSet());
                                        }
                                    } else {
                                        // any other setting: a single ad before the first post
                                        if (i == 0) {
                                            feedAdapter.getFeedArrayList().add(new AdSet());
                                        }
                                    }
                                }
                                JSONObject object = posts.getJSONObject(i);
                                // The post is built from its JSON object and appended after any ad
                                // placed for it.
                                Post post = new Post().setupPostFromJSON(object);
                                feedAdapter.getFeedArrayList().add(post);
                            }
                        } else {
                            // show "you're all caught up" layout
                            if (from == 0) {
                                // Only a refresh that already holds something, such as a stories
                                // row, gets the caught-up row; an empty refresh stays empty so
                                // emptyView shows instead.
                                if (feedAdapter.getItemCount() != 0) {
                                    feedAdapter.getFeedArrayList().add(new Empty());
                                }
                            }
                            // no posts received, so the final page has been reached
                            feedAdapter.setFinal(true);
                        }
                        // One full rebind for both refresh and paging; with from at 0 the data
                        // observer also scrolls to the top.
                        feedAdapter.notifyDataSetChanged();
                        isLoaded = true;
                        // emptyView shows only when nothing at all, not even a stories row or an
                        // ad, is in the list.
                        if (feedAdapter.getItemCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                    // Cleared after both a server error and a success, so the scroll listener may
                    // request again.
                    feedAdapter.setLoading(false);
                } catch (JSONException e) {
                    // A reply whose JSON cannot be read shows the error layout only if the list is
                    // empty.
                    if (feedAdapter.getItemCount() == 0) {
                        showErrorLayout(true);
                    }
                    e.printStackTrace();
                }
            } else if (tag.equals("report_post")) {
                // The progress dialog is closed whatever the outcome.
                Tools.dismissProgressDialog();
                if (isError) {
                    Toast.makeText(getActivity(), "An error occured while reporting this post.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Report submitted.", Toast.LENGTH_SHORT).show();
                }
            } else if (tag.equals("load_stories")) {
                Log.e("Feed", "response: " + response.toString());
                if (response != null && !isError) {
                    try {
                        // An empty stories array removes the row; a reply without the stories key
                        // throws and is only logged.
                        if (response.getJSONArray("stories").length() != 0) {
                            // contains stories
                            FeedStories stories = new FeedStories();
                            JSONArray array = response.getJSONArray("stories");
                            for (int x = 0; x < array.length(); x++) {
                                JSONObject object = array.getJSONObject(x);
                                Story story = new Story().setupStoryFromJSON(object);
                                stories.stories.add(story);
                            }
                            // indexOf matches through FeedStories.equals, so this fresh object
                            // finds an existing row only by that method. A match is replaced in
                            // place, and no match inserts the row at index 0.
                            int cIndex = feedAdapter.getFeedArrayList().indexOf(stories);
                            if (cIndex != -1) {
                                // index found, item already in list, replace
                                feedAdapter.getFeedArrayList().set(cIndex, stories);
                            } else {
                                // item not exist, add to top
                                feedAdapter.getFeedArrayList().add(0, stories);
                            }
                            feedAdapter.notifyDataSetChanged();
                        } else {
                            // remove stories
                            feedAdapter.getFeedArrayList().remove(new FeedStories());
                            // The removal likewise finds the row by FeedStories.equals against an
                            // empty instance.
                            feedAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // The spinners stop for every tag, but only a feed request with nothing on screen
            // brings up the error layout.
            swipeRefreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            if (tag.equals("home_feed")) {
                if (feedAdapter.getItemCount() == 0) {
                    showErrorLayout(true);
                }
            }
            if (tag.equals("report_post")) {
                Tools.dismissProgressDialog();
            }
            Toast.makeText(getActivity(), "There was an unexpected error while making a request. Please try again in a while.", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onAuthError(JSONObject response, ANError anError, String tag) {
        // A 403 is reported as the server refusing this app version; any other code gets a generic
        // message.
        if (anError.getErrorCode() == 403) {
            Toast.makeText(getActivity(), "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onProfileClick(View view, int position, Post item) {
        Profile.startActivity(getActivity(), item.user);
    }

    @Override
    public void onMenuClick(View view, int position, Post item) {
        if (getContext() == null) return;
        // Menu positions depend on the post. An own post that is not a repost gives Copy, Likes,
        // Shares, Delete, Edit at 0 to 4. An own repost stops at Delete, at 3. Someone else's post
        // gives Report at 3. The click handler decodes positions by the same rules.
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), R.style.DialogLight);
        ArrayList<String> aList = new ArrayList<>();
        aList.add("Copy to clipboard");
        aList.add("View Likes");
        aList.add("View Shares");
        if (item.viewer_own == 1)
            aList.add("Delete post");
        if (item.isRepost == 0 && item.viewer_own == 1)
            aList.add("Edit post");
        if (item.viewer_own != 1)
            aList.add("Report");
        String[] items = aList.toArray(new String[aList.size()]);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (whichButton == 0) {
                    // A blank or whitespace-only caption is not copied.
                    if (item.caption.trim().equals("")) {
                        Toast.makeText(getContext(), "There is no caption to copy to clipboard", Toast.LENGTH_SHORT).show();
                    } else {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("post", item.caption);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (whichButton == 1) {
                    PostDetails.startActivity(getActivity(), String.valueOf(item.getPostId()), "likes");
                } else if (whichButton == 2) {
                    // view shares
                    PostDetails.startActivity(getActivity(), String.valueOf(item.getPostId()), "shares");
                } else {
                    // Position 3 means Delete for the viewer's own post and Report otherwise;
                    // position 4 exists only for the viewer's own post that is not a repost.
                    if (item.viewer_own == 1 && whichButton == 3) {
                        // show delete confirmation dialog
                        new AlertDialog.Builder(getContext(), R.style.DialogLight).setTitle("Delete post?")
                                .setMessage("Are you sure you want to delete this post of yours?")
                                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The row is removed right after the request is sent,
                                        // without waiting for its reply. position is the adapter
                                        // position captured when the menu was opened.
                                        networkManager.post(String.format("https://app-backend.example/api/v2/main.php/post/%s/delete", item.id), null, sessionManager.getAuthorization(true), Priority.HIGH, "delete_post");
                                        feedAdapter.getFeedArrayList().remove(item);
                                        feedAdapter.notifyItemRemoved(position);
                                        Toast.makeText(getContext(), "Your post has been deleted", Toast.LENGTH_SHORT).show();
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    } else if (item.viewer_own == 1 && whichButton == 4 && item.isRepost == 0) {
                        // edit post
                        Intent intent = new Intent(getActivity(), AddPost.class);
                        intent.putExtra("post_id", String.valueOf(item.id));
                        intent.putExtra("isEdit", true);
                        intent.putExtra("caption", item.caption);
                        intent.putExtra("tags", item.tags);
                        intent.putExtra("audience", item.audience);
                        // Request code 19 brings the edited caption and tags back to
                        // onActivityResult.
                        startActivityForResult(intent, 19);
                    } else if (item.viewer_own != 1 && whichButton == 3) {
                        Tools.showReportDialog(getActivity(), item, networkManager, sessionManager);
                    }
                }
            }
        });
        alert.show();
    }


    @Override
    public void onFullPostView(View view, int position, Post item) {
        // Request code 20 is the code onActivityResult treats as a post-view result carrying new
        // counts.
        PostActivity.startActivityForResult(getActivity(), item, this, 20);
    }

    @Override
    public void onContentClick(View view, int position, Post item) {
        // Only type 2 posts open the photo screen, which gets the first content entry as its link;
        // taps on other types do nothing.
        if (item.type == 2) {
            Intent intent = new Intent(getContext(), PhotoActivity.class);
            intent.putExtra("link", item.contents.get(0));
            // Shared-element transitions need Lollipop or later; older versions open the photo
            // screen without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startActivity(intent,
                        ActivityOptionsCompat.
                                makeSceneTransitionAnimation(getActivity(), view, ViewCompat.getTransitionName(view)).toBundle());
            } else {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onReactClick(View view, int position, Post item) {
        // Sends the post id and the viewer's current reaction value in the path; the reply arrives
        // tagged post_like.
        networkManager.post(String.format("https://app-backend.example/api/v2/main.php/post/%s/like/%s", item.getPostId(), item.viewer_react), null, sessionManager.getAuthorization(true), Priority.HIGH, "post_like");
    }

    @Override
    public void onCommentClick(View view, int position, Post item) {
        PostActivity.startActivityForResult(getActivity(), item, this, 20);
    }

    @Override
    public void onRepostClick(View view, int position, Post item) {
    }

    /**
     * Tags are searched as a query with a leading #.
     */
    @Override
    public void onTagClick(View view, int position, String item) {
        // start search activity with query
        SearchActivity.startWithQuery(getActivity(), "#" + item, true);
    }

    @Override
    public void onRepostCompleted(View view, int position, Post item) {
        // A finished repost raises the new-posts bar so the user can reload to see it.
        showNewPostsMarker(true);
    }

    @Override
    public void onRepostViewClick(View view, int position, Post item) {
        Profile.startById(getActivity(), item.repostUser.username);
    }

    @Override
    public void onStoryClick(View view, int position, Story item) {
        // show story activity
        StoryActivity.startStoryActivity(getActivity(), item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("Feed", "code: " + requestCode + ", result: " + resultCode);

        if (requestCode == 20) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                // RESULT_FIRST_USER signals changed counts. A probe Post built from the postId
                // extra is matched with indexOf, which uses Post.equals; a missing extra gives id
                // 0.
                int indexOf = feedAdapter.getFeedArrayList().indexOf(new Post(data.getIntExtra("postId", 0)));
                if (indexOf != -1) {
                    Object o = feedAdapter.getFeedArrayList().get(indexOf);
                    if (o instanceof Post) {
                        Post cPost = (Post) o;
                        // update reacts, comments and shares
                        cPost.react_count = data.getIntExtra("reacts", 0);
                        cPost.comments_count = data.getIntExtra("comments", 0);
                        cPost.repost_count = data.getIntExtra("shares", 0);
                        cPost.viewer_react = data.getIntExtra("viewer_react", 0);
                        feedAdapter.getFeedArrayList().set(indexOf, cPost);
                        // Rebinds only the changed row.
                        feedAdapter.notifyItemChanged(indexOf);
                    }
                }
            }
        } else if (requestCode == 19) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                // The edit screen's result is read under the post_id key, unlike the postId key
                // read for code 20.
                int indexOf = feedAdapter.getFeedArrayList().indexOf(new Post(data.getIntExtra("post_id", 0)));
                if (indexOf != -1) {
                    Object o = feedAdapter.getFeedArrayList().get(indexOf);
                    if (o instanceof Post) {
                        Post cPost = (Post) o;
                        // update details
                        cPost.caption = data.getStringExtra("caption");
                        cPost.tags = data.getStringExtra("tags");
                        feedAdapter.getFeedArrayList().set(indexOf, cPost);
                        // Rebinds only the edited row with its new caption and tags.
                        feedAdapter.notifyItemChanged(indexOf);
                    }
                }
            }
        }
    }
}
