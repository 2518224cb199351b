/*
 * Shows the user profiles that match the search activity's query, in a list fetched from the
 * server. A query arrives through submit from the host activity. The fragment also picks one up
 * itself in onActivityCreated, or when it becomes visible, if the activity's query differs from
 * the one it last ran. submit empties the adapter's list and calls searchUsers, which sends one
 * GET tagged "search_profiles". onResponseReceived matches that tag, appends the parsed users and
 * switches between the progress bar, the result list and the status view with its fading text,
 * while the adapter's loading and final flags record an in-flight request and an empty page.
 */
package com.cyberel.socialapp.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class SearchProfiles extends Fragment implements SearchActivity.SearchListener, ProfilesListAdapter.onItemListener, NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener {
    RecyclerView recyclerView;
    ProfilesListAdapter searchUsersAdapter;
    SessionManager sessionManager;
    NetworkManager networkManager;
    /**
     * Holds the last query that was run. It starts empty, so any non-empty activity query counts
     * as new in the comparisons in onActivityCreated and setUserVisibleHint.
     */
    String query = "";
    ProgressBar progressBar;
    FadingTextView txtStatus;
    View searchView;
    /**
     * Set in onAttach by casting the host, so attaching this fragment to any other activity throws
     * ClassCastException there.
     */
    private SearchActivity searchActivity;
    private int totalItemCount, lastVisibleItem;
    /**
     * Used by the scroll check below: with 20 items and item 15 last visible, 20 <= 15 + 5 holds,
     * so the list counts as near its end.
     */
    private int visibleThreshold = 5;

    @Override
    public void onItemClick(View view, int position, User user) {
        Profile.startActivity(getActivity(), user);
    }

    @Override
    public void submit(String query) {
        // A blank or whitespace-only query is ignored, which leaves the current results and the
        // stored query untouched.
        if (query.trim().isEmpty()) return;
        this.query = query;
        // Clearing the final flag and the list before searchUsers makes the "from" offset it sends
        // 0, so a new query starts at the first result.
        searchUsersAdapter.setFinal(false);
        searchUsersAdapter.getUserArrayList().clear();
        searchUsers();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_profiles, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        searchView = view.findViewById(R.id.searchView);
        progressBar = view.findViewById(R.id.progressBar);
        txtStatus = view.findViewById(R.id.txtStatus);
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        searchActivity = (SearchActivity) getActivity();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sessionManager = new SessionManager(getActivity());
        // The activity is the context, and this fragment is both the response listener and the
        // auth listener, so every callback lands in onResponseReceived or onAuthError below.
        networkManager = new NetworkManager(searchActivity, this, this);
        searchUsersAdapter = new ProfilesListAdapter(new ArrayList<>(), getActivity(), this);
        searchUsersAdapter.setUserArrayList(new ArrayList<>());
        searchUsersAdapter.setHasStableIds(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(searchUsersAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (!searchUsersAdapter.isLoading() && !searchUsersAdapter.isFinal() && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // Further pages are not loaded on scroll.
                }
            }
        });
        // The views and the adapter exist only from this point, so a query already typed in the
        // activity is first searched here rather than in onAttach.
        if (searchActivity != null && !searchActivity.getQuery().equals(query)) {
            this.query = searchActivity.getQuery();
            submit(query);
        }
    }

    /**
     * Hides the list and the status view, shows the spinner and stops the fading text until the
     * response arrives. The "from" parameter is the current list size, so it is 0 right after
     * submit and counts the users already shown otherwise.
     */
    public void searchUsers() {
        searchUsersAdapter.setLoading(true);
        progressBar.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        txtStatus.stop();
        HashMap<String, String> data = new HashMap<>();
        data.put("from", searchUsersAdapter.getUserArrayList().size() + "");
        // Uri.encode keeps spaces and slashes in the query inside the single path segment, and the
        // "search_profiles" tag is what onResponseReceived matches.
        networkManager.get(String.format("https://api.example/socialapp/api/v2/main.php/search/%s/profiles", Uri.encode(query)), data, sessionManager.getAuthorization(true), Priority.HIGH, "search_profiles");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Re-runs the search when this page becomes visible and the activity's query changed while
        // it was hidden.
        if (isVisibleToUser && searchActivity != null && !searchActivity.getQuery().equals(query)) {
            this.query = searchActivity.getQuery();
            submit(query);
        }
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean isError, String identifier) {
        // A null response restores the status view only for the search request, but the toast is
        // shown whatever the identifier.
        if (response == null) {
            if (identifier.equals("search_profiles")) {
                progressBar.setVisibility(View.GONE);
                txtStatus.setText(R.string.search_feed_connectivity);
                searchView.setVisibility(View.VISIBLE);
            }
            Toast.makeText(getActivity(), "There was an unexpected error while making a request. Please try again in a while.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            if (identifier.equals("search_profiles")) {
                Log.e("SearchProfiles", "result: " + response.toString());
                progressBar.setVisibility(View.GONE);
                // Process the JSON
                if (!isError) {
                    // If "users" is missing, getJSONArray throws JSONException, and the catch
                    // below only prints the stack trace.
                    JSONArray users = response.getJSONArray("users");
                    // An empty page marks the search final. The not-found text appears only when
                    // the list is also empty, so an empty page that follows earlier results leaves
                    // them on screen.
                    if (users.length() != 0) {
                        for (int i = 0; i < users.length(); i++) {
                            // Get current json object
                            JSONObject user = users.getJSONObject(i);

                            // Appends rather than replaces, so the list gathers every page fetched
                            // since the last submit.
                            searchUsersAdapter.getUserArrayList().add(new User().setupUserFromJSON(user));
                        }

                        // Update the adapter and notify data set changed
                        searchUsersAdapter.notifyDataSetChanged();

                        // Show the results
                        recyclerView.setVisibility(View.VISIBLE);
                        searchView.setVisibility(View.GONE);
                    } else {
                        searchUsersAdapter.setFinal(true);
                        if (searchUsersAdapter.getItemCount() == 0) {
                            txtStatus.setTexts(new String[]{getString(R.string.search_not_found1), getString(R.string.search_not_found2)});
                            txtStatus.restart();
                            searchView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // A server-reported error shows the connectivity text, and the existing list
                    // stays hidden.
                    txtStatus.setText(R.string.search_feed_connectivity);
                    searchView.setVisibility(View.VISIBLE);
                }
                // The loading flag is reset after both the success path and the server-error path.
                searchUsersAdapter.setLoading(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageClick(View view, int position, User user) {
    }

    @Override
    public void onAuthError(JSONObject response, ANError error, String identifier) {
        // A 403 is reported as a request the server denied; every other auth error code gets the
        // generic no-response message.
        if (error.getErrorCode() == 403) {
            Toast.makeText(getActivity(), "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
    }
}
