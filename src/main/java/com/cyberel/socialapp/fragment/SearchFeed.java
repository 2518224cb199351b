/*
 * Lists posts that match a search query, for one post type taken from the fragment's "type"
 * argument, inside SearchActivity. A query reaches submit() through the SearchListener callback,
 * or when the fragment is created or shown with an activity query different from its own. submit()
 * clears the adapter, and searchPosts() then sends a request whose "from" offset is the number of
 * posts already loaded. onResponseReceived appends the parsed posts, or shows a not-found message
 * or a connectivity message with a retry button. Clicks on posts from FeedAdapter open profiles,
 * photos and post screens, and a context menu offers copy, likes, shares, delete, edit and report.
 */
package com.cyberel.socialapp.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.tomer.fadingtextview.FadingTextView;
import com.cyberel.socialapp.AddPost;
import com.cyberel.socialapp.PhotoActivity;
import com.cyberel.socialapp.PostActivity;
import com.cyberel.socialapp.PostDetails;
import com.cyberel.socialapp.Profile;
import com.cyberel.socialapp.SearchActivity;
import com.cyberel.socialapp.adapter.FeedAdapter;
import com.cyberel.socialapp.dataset.Post;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;
import com.cyberel.socialapp.utils.Tools;

import im.ene.toro.widget.Container;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

public class SearchFeed extends Fragment implements SearchActivity.SearchListener, NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener, FeedAdapter.onPostItemClickListener {

    /**
     * Set in onAttach by casting the host context, so this fragment can only attach to a
     * SearchActivity.
     */
    private SearchActivity searchActivity;
    NetworkManager networkManager;
    SessionManager sessionManager;
    Container recyclerView;
    View searchView;
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * Sent as the "type" parameter of every search. It is null when the fragment was created
     * without arguments.
     */
    String type;
    /**
     * Starts empty, so the first comparison with the activity's query triggers a search once the
     * activity has a different query.
     */
    String query = "";
    ProgressBar progressBar;
    /**
     * Cycles through its texts. stop() and restart() switch between a fixed status and the cycling
     * not-found messages.
     */
    FadingTextView txtStatus;
    Button btnRefresh;
    FeedAdapter feedAdapter;

    @Override
    public void onRepostClick(View view, int position, Post post) {

    }

    @Override
    public void onRepostCompleted(View view, int position, Post post) {

    }

    @Override
    public void onRepostViewClick(View view, int position, Post post) {
        // Looks up the reposting user's profile by username instead of passing a User object.
        Profile.startById(getActivity(), post.repostUser.username);
    }

    @Override
    public void onProfileClick(View view, int position, Post post) {
        Profile.startActivity(getActivity(), post.user);
    }

    @Override
    public void onTagClick(View view, int position, String tag) {

    }

    /**
     * The option list is built per post, so an index means different things for different posts.
     * For an owned original, 0 is copy, 1 likes, 2 shares, 3 delete and 4 edit. For an owned
     * repost, the list stops at 3, which is delete. For someone else's post, 3 is report.
     */
    @Override
    public void onMenuClick(View view, final int position, final Post item) {
        // The dialog needs a context, so a detached fragment shows nothing.
        if (getContext() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogLight);
        ArrayList<String> options = new ArrayList<>();
        options.add("Copy to clipboard");
        options.add("View Likes");
        options.add("View Shares");

        if (item.viewer_own == 1) {
            options.add("Delete post");
        }
        if (item.isRepost == 0 && item.viewer_own == 1) {
            options.add("Edit post");
        }
        if (item.viewer_own != 1) {
            options.add("Report");
        }

        builder.setItems(options.toArray(new String[options.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    // A caption that is empty or only whitespace gets a toast instead of a copy.
                    if (item.caption.trim().equals("")) {
                        Toast.makeText(getContext(), "There is no caption to copy to clipboard", Toast.LENGTH_SHORT).show();

                    } else {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("post", item.caption);
                        // getSystemService can return null, so the copy and its toast happen only
                        // when a clipboard exists.
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (which == 1) {
                    PostDetails.startActivity(getActivity(), String.valueOf(item.getPostId()), "likes");
                } else if (which == 2) {
                    PostDetails.startActivity(getActivity(), String.valueOf(item.getPostId()), "shares");
                } else if (item.viewer_own == 1 && which == 3) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Delete post?")
                            .setMessage("Are you sure you want to delete this post of yours?")
                            .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The delete request is sent and the item is removed locally
                                    // at once, without waiting for the server's reply.
                                    networkManager.post(String.format("https://backend.example/socialapp/api/v2/main.php/post/%s/delete", item.id), null, sessionManager.getAuthorization(true), Priority.HIGH, "delete_post");
                                    // The item is removed by identity, and the view is notified
                                    // with the position captured when the menu was opened.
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
                } else if (item.viewer_own == 1 && item.isRepost == 0) {
                    // Opens AddPost in edit mode, prefilled with the post's current caption, tags
                    // and audience, under request code 19.
                    Intent intent = new Intent(getActivity(), AddPost.class);
                    intent.putExtra("post_id", String.valueOf(item.id));
                    intent.putExtra("isEdit", true);
                    intent.putExtra("caption", item.caption);
                    intent.putExtra("tags", item.tags);
                    intent.putExtra("audience", item.audience);
                    startActivityForResult(intent, 19);
                } else if (item.viewer_own != 1 && which == 3) {
                    Tools.showReportDialog(getActivity(), item, networkManager, sessionManager);
                }
            }
        });
        builder.show();
    }

    @Override
    public void onFullPostView(View view, int position, Post post) {
        // Opens the full post screen with request code 20. The same call serves comment clicks
        // below.
        PostActivity.startActivityForResult(getActivity(), post, this, 20);
    }

    @Override
    public void onContentClick(View view, int position, Post post) {
        // Only posts of type 2 react here. They open their first content link in PhotoActivity,
        // with a shared-element transition on Lollipop and later.
        if (post.type == 2) {
            Intent intent = new Intent(getContext(), PhotoActivity.class);
            intent.putExtra("link", post.contents.get(0));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view, ViewCompat.getTransitionName(view)).toBundle());
            } else {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onReactClick(View view, int position, Post post) {
        // The viewer's current reaction value goes into the like path. The response comes back
        // tagged "post_like".
        networkManager.post(String.format("https://backend.example/socialapp/api/v2/main.php/post/%s/like/%s", post.getPostId(), post.viewer_react), null, sessionManager.getAuthorization(true), Priority.HIGH, "post_like");
    }

    @Override
    public void onCommentClick(View view, int position, Post post) {
        PostActivity.startActivityForResult(getActivity(), post, this, 20);
    }

    @Override
    public void submit(final String query) {
        // A blank query is ignored, and the previous query and results stay as they were.
        if (query.trim().isEmpty()) {
            return;
        }
        this.query = query;
        // Clearing the list before searching makes the "from" offset 0 for the new query and lets
        // paging run again.
        feedAdapter.setFinal(false);
        feedAdapter.getFeedArrayList().clear();
        searchPosts();
    }

    public static SearchFeed newInstance(String type) {

        Bundle args = new Bundle();
        // The type is kept in the arguments so that it survives recreation, and onAttach reads it
        // back.
        args.putString("type", type);
        SearchFeed fragment = new SearchFeed();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is any other activity.
        searchActivity = (SearchActivity) context;
        type = getArguments() != null ? getArguments().getString("type") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search_feed, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        searchView = view.findViewById(R.id.searchView);
        progressBar = view.findViewById(R.id.progressBar);
        txtStatus = view.findViewById(R.id.txtStatus);
        btnRefresh = view.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries with the same query and with the current list size as the offset.
                searchPosts();
            }
        });
        sessionManager = new SessionManager(getActivity());
        // Built with the activity as its context, and with this fragment receiving both responses
        // and auth errors.
        networkManager = new NetworkManager(searchActivity, this, this);
        feedAdapter = new FeedAdapter(getContext());
        feedAdapter.setFeedArrayList(new ArrayList<Object>());
        feedAdapter.setOnPostItemClickListener(this);
        feedAdapter.setHasStableIds(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(feedAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition();

                if (!feedAdapter.isLoading() && !feedAdapter.isFinal()
                        && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                }
            }
        });

        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Picks up a query the activity already holds when this fragment is created after the user
        // typed it.
        if (searchActivity != null) {
            if (!searchActivity.getQuery().equals(query)) {
                query = searchActivity.getQuery();
                submit(query);
            }
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment becomes visible and the activity's query has changed since the last
        // search, the new query is resubmitted. Before onAttach, searchActivity is null and
        // nothing happens.
        if (isVisibleToUser) {
            if (searchActivity != null) {
                if (!searchActivity.getQuery().equals(query)) {
                    query = searchActivity.getQuery();
                    submit(query);
                }
            }
        }
    }

    public void searchPosts() {
        // Every content view is hidden and only the progress bar shows until the response arrives.
        feedAdapter.setLoading(true);
        btnRefresh.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        txtStatus.stop();
        HashMap<String, String> params = new HashMap<>();
        // The offset is the number of posts already loaded. With 20 posts it is "20", and right
        // after submit() it is "0".
        params.put("from", feedAdapter.getFeedArrayList().size() + "");
        params.put("type", type);
        try {
            // The query is URL-encoded because it is placed in the path. "utf-8" is a standard
            // charset, so the catch only logs.
            networkManager.get(String.format("https://backend.example/socialapp/api/v2/main.php/search/%s/posts", URLEncoder.encode(query, "utf-8")), params, sessionManager.getAuthorization(true), Priority.HIGH, "search_posts");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponseReceived(JSONObject jsonObject, boolean isError, String tag) {
        // A null body comes back on a failed request and is handled in the else branch below.
        if (jsonObject != null) {
            if (tag.equals("search_posts")) {
                try {
                    progressBar.setVisibility(View.GONE);
                    if (isError) {
                        // On error, the retry state is shown only when nothing is listed, so
                        // existing results stay visible.
                        if (feedAdapter.getFeedArrayList().size() == 0) {
                            btnRefresh.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            txtStatus.stop();
                            txtStatus.setText(R.string.search_feed_connectivity);
                            searchView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        JSONArray data = jsonObject.getJSONArray("posts");
                        if (data.length() != 0) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject postObject = data.getJSONObject(i);
                                Post post = new Post().setupPostFromJSON(postObject);
                                // Parsed posts are appended after any posts already listed, and
                                // the whole adapter is then refreshed.
                                feedAdapter.getFeedArrayList().add(post);
                            }
                            recyclerView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            feedAdapter.notifyDataSetChanged();
                        } else {
                            // An empty page marks the results final. The cycling not-found texts
                            // appear only when the adapter holds nothing at all.
                            feedAdapter.setFinal(true);
                            feedAdapter.setLoading(false);
                            if (feedAdapter.getItemCount() == 0) {
                                txtStatus.setTexts(new String[]{getString(R.string.search_not_found1), getString(R.string.search_not_found2)});
                                txtStatus.restart();
                                searchView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Loading is cleared for every outcome that parsed without an exception.
                    feedAdapter.setLoading(false);
                } catch (JSONException e) {
                    // A malformed response is treated like a connectivity failure.
                    feedAdapter.setLoading(false);
                    if (feedAdapter.getFeedArrayList().size() == 0) {
                        btnRefresh.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        txtStatus.stop();
                        txtStatus.setText(R.string.search_feed_connectivity);
                        searchView.setVisibility(View.VISIBLE);
                    }

                    e.printStackTrace();
                }

            } else if (tag.equals("report_post")) {
                // Report responses close the progress dialog and toast the result.
                Tools.dismissProgressDialog();
                if (isError) {
                    Toast.makeText(getActivity(), "An error occured while reporting this post.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Report submitted.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // With no body at all, the report dialog is closed and loading is reset. The retry
            // state appears only for an empty search, and the generic toast shows for every tag.
            if (tag.equals("report_post")) {
                Tools.dismissProgressDialog();
            }
            feedAdapter.setLoading(false);
            if (tag.equals("search_posts") && feedAdapter.getFeedArrayList().size() == 0) {
                btnRefresh.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                txtStatus.stop();
                txtStatus.setText(R.string.search_feed_connectivity);
                searchView.setVisibility(View.VISIBLE);
            }
            Toast.makeText(getActivity(), "There was an unexpected error while making a request. Please try again in a while.", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onAuthError(JSONObject jsonObject, ANError anError, String tag) {
        // Handles auth failures the same way as the notifications list: a 403 asks for an app
        // update, and anything else reports that the server is not responding.
        if (anError.getErrorCode() == 403) {
            Toast.makeText(getActivity(), "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
    }
}
