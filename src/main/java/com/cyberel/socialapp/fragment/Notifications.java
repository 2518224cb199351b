/*
 * Shows the user's notifications in a list that is filled from the local database and kept current
 * from the server. When the view is created, the list is first filled from the database and then
 * the newest page is requested from the server. Each server page is written into the database, and
 * the list is then rebuilt from the database, so the adapter only ever shows what the database
 * returns. Scrolling near the end requests the page after the last item's uniq_id, and
 * pull-to-refresh requests from "0" again. A local broadcast, received only while the fragment is
 * resumed, reloads the list from the database.
 */
package com.cyberel.socialapp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.cyberel.socialapp.Home;
import com.cyberel.socialapp.adapter.NotificationAdapter;
import com.cyberel.socialapp.dataset.Notification;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.helper.DatabaseHandler;
import com.cyberel.socialapp.services.NotificationIntent;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

public class Notifications extends Fragment implements NotificationAdapter.ItemOnClickListener, NetworkManager.onAuthorizationListener, NetworkManager.onAPIResponseListener {

    RecyclerView recyclerView;
    NotificationAdapter notificationAdapter;
    View emptyView;
    NetworkManager networkManager;
    SessionManager sessionManager;
    /**
     * isLoading blocks a second page request while one is in flight. isFinal is set by an empty
     * server page or an empty local store and stops scroll paging until a non-empty page clears
     * it.
     */
    boolean isLoading = false, isFinal = false;
    /**
     * Rows from the end at which the next page is requested. With 20 items, a request fires once
     * the last visible position reaches 15, because 20 <= 15 + 5.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set after any "get_notifications" response arrives, whether or not it was an error.
     */
    boolean isOnlineLoaded;
    boolean isLocalLoaded;

    @Override
    public void onNotification(View view, int position, Notification notification) {

        // Only unread items are marked. The database row, the in-memory item at the same position
        // and that row's view are updated together, so the list and the Home badge agree without a
        // reload.
        if (notification.isRead == 0) {
            AppHelper.getInstance().getDBHandler().markNotificationsSeen(notification.id);
            notificationAdapter.getNotificationArrayList().get(position).isRead = 1;
            notificationAdapter.notifyItemChanged(position);
            // getActivity() is null while the fragment is detached. The cast assumes the host
            // activity is Home.
            if (getActivity() != null) {
                ((Home) getActivity()).updateNotificationsBadge();
            }
        }
        // Opens the notification's target whatever its read state. The User is built from the
        // sender fields carried on the notification.
        NotificationIntent.handleNotification(getContext(), notification,
                new User(notification.user_id, notification.name, notification.username,
                        notification.profilePicture));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_notifications, container, false);
        networkManager = new NetworkManager(getContext(), this, this);
        sessionManager = new SessionManager(getContext());
        recyclerView = v.findViewById(R.id.recyclerView);
        emptyView = v.findViewById(R.id.emptyView);
        swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        // The adapter starts empty, and its own list is then changed in place by the load methods,
        // so notify calls are enough to refresh it.
        notificationAdapter = new NotificationAdapter(getContext(), new ArrayList<Notification>(), this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(notificationAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);
                // The paging check runs when the scroll state changes, not on every scroll offset.
                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition();
                if (!isLoading && !isFinal && (totalItemCount <= lastVisibleItem + visibleThreshold)) {
                    isLoading = true;
                    Log.e("Notifications", "last uniq_id: " + notificationAdapter.getNotificationArrayList().get(notificationAdapter.notificationArrayList.size() - 1).uniq_id);
                    // The next page is keyed by the uniq_id of the last row. The response adds the
                    // page to the database and rebuilds the list.
                    loadNotification(notificationAdapter.getNotificationArrayList().get(notificationAdapter.notificationArrayList.size() - 1).uniq_id);
                }
            }
        });
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(com.devlomi.record_view.R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Asks for the newest page again. The spinner is turned off in onResponseReceived.
                loadNotification("0");
            }
        });
        // The local copy is shown at once, then the server is asked for anything newer.
        loadNotification();
        loadNotification("0");

        return v;
    }

    /**
     * Serves the page after last_uniq_id from the database when the database has one. It falls
     * back to the server only when nothing is stored past that id, and in that case the spinner
     * stays on until the response arrives.
     */
    public void loadMore(String last_uniq_id) {
        swipeRefreshLayout.setRefreshing(true);
        ArrayList<Notification> notificationArrayList = AppHelper.getInstance().getDBHandler().getNotifications(last_uniq_id);
        if (notificationArrayList.size() > 0) {
            notificationAdapter.getNotificationArrayList().addAll(notificationArrayList);
            notificationAdapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
        } else {
            loadNotification(last_uniq_id);
        }
    }

    public void loadNotification() {
        DatabaseHandler dbHandler = AppHelper.getInstance().getDBHandler();
        // Replaces the whole list with the database's first page (key "0") instead of appending to
        // it.
        notificationAdapter.getNotificationArrayList().clear();
        notificationAdapter.getNotificationArrayList().addAll(dbHandler.getNotifications("0"));
        notificationAdapter.notifyDataSetChanged();
        if (notificationAdapter.getNotificationArrayList().size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // An empty store marks the list final so that scrolling does not try to page.
            isFinal = true;
            isLoading = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Becoming visible marks every notification seen through the no-argument overload and
            // refreshes the badge.
            AppHelper.getInstance().getDBHandler().markNotificationsSeen();
            if (getActivity() != null) {
                ((Home) getActivity()).updateNotificationsBadge();
            }
        }
    }

    /**
     * "0" asks for the newest page, and any other id asks for the page after it. The reply comes
     * back in onResponseReceived under the tag "get_notifications".
     */
    public void loadNotification(String uniq_id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("uniq_id", uniq_id);
        networkManager.get("https://backend.example/socialapp/api/v2/main.php/notifications", params, sessionManager.getAuthorization(true), Priority.HIGH, "get_notifications");
        if (getActivity() != null) {
            ((Home) getActivity()).updateNotificationsBadge();
        }
    }


    /**
     * The parcelable extra only gates the reload, and the list itself is re-read from the
     * database.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("notificationObj")) {
                Notification notification = intent.getParcelableExtra("notificationObj");

                loadNotification();
                // Notifications are marked seen only when this fragment is the one on screen.
                if (getUserVisibleHint()) {
                    AppHelper.getInstance().getDBHandler().markNotificationsSeen();
                }
                ((Home) getActivity()).updateNotificationsBadge();

            }
        }
    };

    @Override
    public void onResponseReceived(JSONObject jsonObject, boolean isError, String tag) {
        try {
            if (tag.equals("get_notifications")) {
                // The flags and the spinner are reset before the error check, so a failed request
                // still allows another try.
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                isOnlineLoaded = true;
                if (isError == false) {
                    JSONArray notificationArray = jsonObject.getJSONArray("notifications");
                    if (notificationArray.length() != 0) {
                        for (int i = 0; i < notificationArray.length(); i++) {
                            Notification notification = new Notification().setupNotificationFromJSON(notificationArray.getJSONObject(i));
                            // Each item is stored first, and loadNotification() then rebuilds the
                            // list from the database.
                            AppHelper.getInstance().getDBHandler().addNotification(notification);
                        }
                        isFinal = false;
                        loadNotification();
                        ((Home) getActivity()).updateNotificationsBadge();
                    } else {
                        // An empty page ends scroll paging.
                        isFinal = true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthError(JSONObject jsonObject, ANError anError, String tag) {
        // A 403 is told apart from every other auth failure.
        if (anError.getErrorCode() == 403) {
            Toast.makeText(getActivity(), "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts reach the fragment only while
        // it is resumed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter("notification_broadcast"));
        Log.e("Notifications", "onResume");
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.e("Notifications", "onPause");
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }
}
