/*
 * Searches posts for the query held by the hosting SearchActivity and lists the matches in a feed.
 * submit resets the list and calls searchPosts, which sends the query with a "from" offset equal
 * to the number of posts already listed. onResponseReceived appends each returned post, or marks
 * the feed final when a page is empty. The query field holds the last submitted query, so
 * onActivityCreated and setUserVisibleHint search again only when the activity's query differs.
 * Loading, empty and error states share one status area made of a progress bar, fading text and a
 * retry button.
 */
package com.cyberel.socialapp.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.tomer.fadingtextview.FadingTextView;
import com.cyberel.socialapp.Profile;
import com.cyberel.socialapp.SearchActivity;
import com.cyberel.socialapp.adapter.FeedAdapter;
import com.cyberel.socialapp.dataset.Post;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

public class SearchPosts extends Fragment implements SearchActivity.SearchListener, NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener, FeedAdapter.onPostItemClickListener {

    RecyclerView recyclerView;

    SessionManager sessionManager;
    NetworkManager networkManager;

    FeedAdapter feedAdapter;
    View searchView;
    private SearchActivity searchActivity;
    ProgressBar progressBar;
    FadingTextView txtStatus;
    Button btnRefresh;

    /**
     * Starts as "" and submit ignores blank queries, so it stays "" until a non-blank query is
     * submitted.
     */
    String query="";

    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_search_posts,container,false);

        recyclerView=(RecyclerView)view.findViewById(R.id.recyclerView);
        searchView=view.findViewById(R.id.searchView);
        progressBar=(ProgressBar)view.findViewById(R.id.progressBar);
        txtStatus=(FadingTextView)view.findViewById(R.id.txtStatus);
        btnRefresh=(Button)view.findViewById(R.id.btnRefresh);

        // Retry reuses the current query and the current list size as the offset.
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchPosts();
            }
        });

        return view;
    }

    /**
     * The cast throws ClassCastException if the host is not a SearchActivity. The reference is
     * stored here so onActivityCreated and setUserVisibleHint can read the current query.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        searchActivity=(SearchActivity)getActivity();
    }

    /**
     * The network manager and adapter are created here, after the view exists. The first search
     * runs here only if the activity's query differs from the last one submitted.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        sessionManager=new SessionManager(getActivity());
        networkManager = new NetworkManager(searchActivity, this, this);

        feedAdapter = new FeedAdapter(getContext());
        feedAdapter.setFeedArrayList(new ArrayList<Object>());
        feedAdapter.setOnPostItemClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(feedAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                if (!feedAdapter.isLoading() && !feedAdapter.isFinal() && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                }
            }
        });

        if(searchActivity!=null){
            if(!searchActivity.getQuery().equals(query)){
                query=searchActivity.getQuery();
                submit(query);
            }
        }
    }

    /**
     * A blank query such as "   " trims to empty and returns, leaving the old results. Otherwise
     * the list is cleared so the offset restarts at 0, and the final flag is reset so an earlier
     * empty page does not stop the new search.
     */
    @Override
    public void submit(String query){
        if(query.trim().isEmpty()){
            return;
        }
        this.query=query;
        feedAdapter.setFinal(false);
        feedAdapter.getFeedArrayList().clear();
        searchPosts();
    }

    @Override
    public void onCommentClick(View view, int position, Post post) {

    }

    @Override
    public void onMenuClick(View view, int position, Post post) {

    }

    @Override
    public void onContentClick(View view, int position, Post post) {

    }

    @Override
    public void onReactClick(View view, int position, Post post) {

    }

    @Override
    public void onProfileClick(View view, int position, Post post) {

    }

    @Override
    public void onFullPostView(View view, int position, Post post) {

    }

    @Override
    public void onTagClick(View view, int position, String tag) {

    }

    @Override
    public void onRepostClick(View view, int position, Post post) {

    }

    @Override
    public void onRepostCompleted(View view, int position, Post post) {

    }

    /**
     * Opens the profile of the user who reposted, looked up by username.
     */
    @Override
    public void onRepostViewClick(View view, int position, Post repostedPost) {
        Profile.startById(getActivity(),repostedPost.repostUser.username);
    }

    /**
     * searchActivity is null until onAttach, so visibility hints that arrive earlier do nothing;
     * later ones search only when the activity's query has changed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && searchActivity!=null){
            if(!searchActivity.getQuery().equals(query)){
                query=searchActivity.getQuery();
                submit(query);
            }
        }
    }

    /**
     * Hides the list and status area and shows the progress bar while loading. The offset is the
     * list size, so with 20 posts listed "from" is "20", and right after submit it is "0".
     * Uri.encode keeps characters such as spaces or "/" in the query inside one path segment.
     */
    public void searchPosts() {
        feedAdapter.setLoading(true);

        btnRefresh.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        txtStatus.stop();

        HashMap<String, String> params = new HashMap<>();
        params.put("from", feedAdapter.getFeedArrayList().size() + "");
        networkManager.get(String.format("https://api.example/socialapp/api/v2/main.php/search/%s/posts", Uri.encode(query)), params, sessionManager.getAuthorization(true), Priority.HIGH, "search_posts");
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean error, String type) {
        if (response != null) {
            try {
                // Replies of other types skip all view changes but still reach setLoading(false)
                // below.
                if(type.equals("search_posts")){
                    progressBar.setVisibility(View.GONE);
                    if(error) {
                        // After an error, the retry state with the connectivity message appears
                        // only when no posts are listed.
                        if (feedAdapter.getFeedArrayList().size() == 0) {
                            btnRefresh.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            txtStatus.stop();
                            txtStatus.setText(R.string.search_feed_connectivity);
                            searchView.setVisibility(View.VISIBLE);
                        }
                    }else{
                        JSONObject post_obj;
                        JSONArray posts_array = response.getJSONArray("posts");
                        // Returned posts are appended after the existing ones in server order, and
                        // the list is shown again.
                        if(posts_array.length()!=0) {
                            for (int i = 0; i < posts_array.length(); i++) {
                                post_obj=posts_array.getJSONObject(i);
                                Post post=new Post().setupPostFromJSON(post_obj);
                                feedAdapter.getFeedArrayList().add(post);
                            }
                            recyclerView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            feedAdapter.notifyDataSetChanged();
                        }else{
                            // An empty page marks the feed final; the not-found texts are shown
                            // only when the adapter has no items.
                            feedAdapter.setFinal(true);
                            if(feedAdapter.getItemCount()==0){
                                txtStatus.setTexts(new String[]{getString(R.string.search_not_found1), getString(R.string.search_not_found2)});
                                txtStatus.restart();
                                searchView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                feedAdapter.setLoading(false);
            } catch (JSONException e) {
                // A malformed reply gets the same retry state as an error reply when nothing is
                // listed.
                if (feedAdapter.getFeedArrayList().size() == 0) {
                    btnRefresh.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    txtStatus.stop();
                    txtStatus.setText(R.string.search_feed_connectivity);
                    searchView.setVisibility(View.VISIBLE);
                }
                e.printStackTrace();
            }
        } else {
            // A null response clears the loading flag, shows the retry state for an empty post
            // search, and always shows a toast.
            feedAdapter.setLoading(false);
            if (type.equals("search_posts") && feedAdapter.getFeedArrayList().size() == 0) {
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
    public void onAuthError(JSONObject response, ANError anError, String method) {
        // An error code of 403 gets its own message; any other auth failure gets a generic one.
        if (anError.getErrorCode() == 403) {
            Toast.makeText(getActivity(), "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
    }
}
