/*
 * Drives the app's Profile, Home, FriendRequests, FollowersList and BlockedList screens under
 * Robolectric. It checks actions on screen, through button labels, list counts, toasts and
 * dialogs, and where it can also in the stub server's store, whose follows, requests, friends,
 * blocks and tokens hold relations between account ids. Each test first creates accounts and
 * server-side state through account and api, then signs one account in, then opens screens,
 * because the screens load from the server as the signed-in user. Two tests poll or change the
 * store inside synchronized (server.store), and SearchTest reuses session.
 */
package com.cyberel.socialapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyberel.socialapp.preferences.BlockedList;
import com.cyberel.socialapp.preferences.Settings;
import com.cyberel.socialapp.utils.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.Store;
import store.innovativedeveloper.socialapp.R;

/**
 * Profiles, follows, friend requests, friend lists and blocking, run from the app's screens against
 * the stub server with two or more accounts.
 */
public class ProfileTest extends AppTestBase {

    /** Home's last page, fragment.Settings. */
    static View settingsPage(Home home) {
        // Walks every fragment Home's manager holds and returns the view of the first
        // fragment.Settings. The class is written out in full because the Settings activity from
        // preferences is imported under the same simple name.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments())
            if (fragment instanceof com.cyberel.socialapp.fragment.Settings) return fragment.getView();
        // An AssertionError fails the test here rather than with a NullPointerException at the
        // caller's findViewById.
        throw new AssertionError("no settings page");
    }

    /** The app's session store. */
    static SessionManager session() {
        return new SessionManager(RuntimeEnvironment.getApplication());
    }

    /** The row at this position, after the list is scrolled to it and laid out. */
    public static View row(RecyclerView list, int position) {
        // Scrolls first so a holder gets bound for the position; findViewHolderForAdapterPosition
        // returns null for unbound rows and the last line would then throw.
        list.scrollToPosition(position);
        // Measures and lays the list out at a fixed 480 by 800 pixels so the pending scroll is
        // applied now; the paging tests rely on this to reach the end of a list.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lets replies still on their way arrive (one second, the main looper running). */
    static void settle() {
        // The condition turns true only once the clock passes end, so waitFor returns after about
        // a second whatever the app does; it proves nothing more arrives, not that something does.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** A profile opened the way the app opens one by username. */
    static Profile openByUsername(String username) {
        // A bare, set-up Activity acts as the caller so that next can pick up the Profile it
        // starts; no load is awaited, for profiles that are refused rather than shown.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Profile.startById(from, username);
        return next(from, Profile.class);
    }

    /** A profile opened by username, once its reply is shown. */
    static Profile profile(String username) {
        Profile profile = openByUsername(username);
        // Callers read button labels only after this, once the reply has set them.
        waitFor(() -> profile.isLoaded);
        return profile;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Store store() {
        return server.store;
    }

    @Test
    public void myPostsOpenFromSettingsAndPageIn() throws Exception {
        JSONObject me = account("amelia1");
        // Twelve posts make two pages: the profile shows ten first, so the last two arrive only
        // after scrolling.
        for (int i = 0; i < 12; i++) api("add_post/text", me.getString("auth"), "caption", "post " + i);
        signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        settingsPage(home).findViewById(R.id.viewPosts).performClick();
        Profile profile = next(home, Profile.class);
        // The Settings entry opens the signed-in user's own profile by username.
        assertEquals("amelia1", profile.getIntent().getStringExtra("username"));
        waitFor(() -> profile.isLoaded);
        assertEquals("User amelia1", text(profile, R.id.txtName));
        assertEquals(10, profile.feedAdapter.getItemCount());

        // Binding row 9, the last of the first ten, brings in the other two; binding row 11 then
        // lets the adapter find there are no more, which isFinal reports.
        row(profile.recyclerView, 9);
        waitFor(() -> profile.feedAdapter.getItemCount() == 12);
        row(profile.recyclerView, 11);
        waitFor(() -> profile.feedAdapter.isFinal());
        // Still 12 once final: reaching the end added no rows.
        assertEquals(12, profile.feedAdapter.getItemCount());
    }

    @Test
    public void theProfilePictureShowsWithItsBlur() throws Exception {
        JSONObject bob = account("bob1");
        // The picture is uploaded straight over HTTP as a multipart form whose content part
        // carries the PNG, with bob's token in Auth-Token.
        okhttp3.RequestBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM).addFormDataPart("content", "p.png",
                okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/png"), png("p.png"))).build();
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(com.cyberel.socialapp.utils.Config.SERVER_URL + "api/v2/main.php/profile/picture")
                .header("App-Key", SessionManager.APP_KEY).header("Auth-Token", bob.getString("auth")).post(body).build()).execute().close();
        // Viewed by another account, so the picture comes through the server rather than the
        // uploader's own session.
        signIn(account("amelia1"));
        Profile profile = profile("bob1");
        waitFor(() -> profile.image.getDrawable() != null);
    }

    @Test
    public void followAndUnfollowWithTheProfileButton() throws Exception {
        JSONObject bob = account("bob1");
        // With denyFriendRequest set, bob's friend button offers Follow instead of Add as friend,
        // so the same button follows.
        api("profile/edit", bob.getString("auth"), "denyFriendRequest", "1");
        JSONObject me = account("amelia1");
        signIn(me);
        int a = me.getInt("id"), b = bob.getInt("id");
        Profile profile = profile("bob1");
        assertEquals("Follow", text(profile, R.id.btnFriend));

        profile.findViewById(R.id.btnFriend).performClick();
        waitFor(() -> store().follows.has(a, b));
        assertEquals("Following", text(profile, R.id.btnFriend));
        // The signed-in session's totalFollowings changes too, not only the store.
        assertEquals(1, session().getUserSession().totalFollowings);

        // Unfollowing asks first: the tap only opens a dialog, which confirm accepts.
        profile.findViewById(R.id.btnFriend).performClick();
        confirm();
        waitFor(() -> !store().follows.has(a, b));
        assertEquals("Follow", text(profile, R.id.btnFriend));
        assertEquals(0, session().getUserSession().totalFollowings);
    }

    @Test
    public void followFromTheMenuCountsInTheSession() throws Exception {
        JSONObject bob = account("bob1");
        JSONObject me = account("amelia1");
        signIn(me);
        int a = me.getInt("id"), b = bob.getInt("id");
        Profile profile = profile("bob1");
        // The menu's follow item toggles without any denyFriendRequest setting; a second tap
        // unfollows behind a confirmation.
        shadowOf(profile).clickMenuItem(R.id.follow);
        waitFor(() -> store().follows.has(a, b));
        assertEquals(1, session().getUserSession().totalFollowings);

        shadowOf(profile).clickMenuItem(R.id.follow);
        confirm();
        waitFor(() -> !store().follows.has(a, b));
        assertEquals(0, session().getUserSession().totalFollowings);
    }

    @Test
    public void friendRequestSentCancelledAcceptedAndUnfriended() throws Exception {
        JSONObject bob = account("bob1");
        JSONObject me = account("amelia1");
        signIn(me);
        int a = me.getInt("id"), b = bob.getInt("id");
        Profile profile = profile("bob1");
        // Without denyFriendRequest the friend button starts as Add as friend.
        assertEquals("Add as friend", text(profile, R.id.btnFriend));
        profile.findViewById(R.id.btnFriend).performClick();
        waitFor(() -> store().requests.has(a, b));
        assertEquals("Pending", text(profile, R.id.btnFriend));

        // Tapping Pending and confirming withdraws the request from the store.
        profile.findViewById(R.id.btnFriend).performClick();
        confirm();
        waitFor(() -> !store().requests.has(a, b));
        assertEquals("Add as friend", text(profile, R.id.btnFriend));

        // Now bob asks; a freshly opened profile gives a label from a new load, not the old
        // screen's state.
        api("requests/new", bob.getString("auth"), "friend_id", String.valueOf(a));
        Profile again = profile("bob1");
        assertEquals("Accept request", text(again, R.id.btnFriend));
        again.findViewById(R.id.btnFriend).performClick();
        confirm();
        waitFor(() -> store().friends.has(a, b));
        assertEquals("Friends", text(again, R.id.btnFriend));

        again.findViewById(R.id.btnFriend).performClick();
        confirm();
        // Both directions are checked so the test holds whichever way round the store keeps a
        // friendship.
        waitFor(() -> !store().friends.has(a, b) && !store().friends.has(b, a));
        assertEquals("Add as friend", text(again, R.id.btnFriend));
    }

    @Test
    public void friendRequestsFromHomeAcceptedAndRejected() throws Exception {
        JSONObject me = account("amelia1");
        JSONObject bob = account("bob1"), carol = account("carol1");
        int a = me.getInt("id"), b = bob.getInt("id"), c = carol.getInt("id");
        // Bob asks before carol, so carol's request is the newer.
        api("requests/new", bob.getString("auth"), "friend_id", String.valueOf(a));
        api("requests/new", carol.getString("auth"), "friend_id", String.valueOf(a));
        signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.btnRequests).performClick();
        FriendRequests requests = next(home, FriendRequests.class);
        waitFor(() -> requests.requestsAdapter.getItemCount() == 2);
        assertEquals("Friend Requests (2)", requests.txtTitle.getText().toString());

        // Newest first: carol, then bob.
        row(requests.recyclerView, 0).findViewById(R.id.btnAccept).performClick();
        waitFor(() -> requests.requestsAdapter.getItemCount() == 1);
        // Accepting carol stores the friendship and takes pendingRequests from 2 to 1.
        assertTrue(store().friends.has(a, c));
        assertEquals(1, session().getUserSession().pendingRequests);

        // With carol's row gone, bob's request has moved up to position 0.
        row(requests.recyclerView, 0).findViewById(R.id.btnReject).performClick();
        waitFor(() -> requests.requestsAdapter.getItemCount() == 0);
        // Rejecting leaves neither a request nor a friendship.
        assertFalse(store().requests.has(b, a) || store().friends.has(a, b));
        assertEquals("Friend Requests (0)", requests.txtTitle.getText().toString());
        assertEquals(View.VISIBLE, requests.emptyView.getVisibility());
    }

    /** Two requests accepted at once both leave; the rows that move up show their own buttons. */
    @Test
    public void requestsAcceptedTogetherLeaveAndTheNextRowsShowTheirButtons() throws Exception {
        JSONObject me = account("amelia1");
        int a = me.getInt("id");
        // Twelve requesters, user0 to user11, so two accepts leave ten rows behind.
        for (int i = 0; i < 12; i++) api("requests/new", account("user" + i).getString("auth"), "friend_id", String.valueOf(a));
        signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.btnRequests).performClick();
        FriendRequests requests = next(home, FriendRequests.class);
        waitFor(() -> requests.requestsAdapter.getItemCount() == 12);
        // The two accepts are tapped back to back, the second before the first reply is handled.
        requests.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnAccept).performClick();
        requests.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnAccept).performClick();
        // Both replies are in before the list is laid out again.
        for (int n = 0; n < 2; ) {
            // Sleeps and counts under the store's lock until both friendships exist, meaning both
            // accepts reached the server.
            Thread.sleep(20);
            synchronized (server.store) {
                n = store().friends.of(a).size();
            }
        }
        // A further pause lets both replies reach the app before the list lays out again, the
        // order this test needs.
        Thread.sleep(300);
        // Twelve minus the two accepted rows.
        waitFor(() -> requests.requestsAdapter.getItemCount() == 10);
        requests.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnAccept).performClick();
        waitFor(() -> requests.requestsAdapter.getItemCount() == 9);
        // Every row on screen must show its accept button and no spinner: a row moved into a
        // removed row's place must not keep that row's in-progress look.
        for (int i = 0; i < requests.recyclerView.getChildCount(); i++) {
            View row = requests.recyclerView.getChildAt(i);
            assertEquals(View.VISIBLE, row.findViewById(R.id.btnAccept).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.acceptProgressBar).getVisibility());
        }
    }

    @Test
    public void friendRequestsComeBackOnARefreshAndARefusedSessionStopsTheSpinner() throws Exception {
        JSONObject me = account("amelia1");
        JSONObject bob = account("bob1");
        signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.btnRequests).performClick();
        FriendRequests requests = next(home, FriendRequests.class);
        waitFor(() -> requests.emptyView.getVisibility() == View.VISIBLE);

        // Added after the screen loaded, so only the pull can bring it in.
        api("requests/new", bob.getString("auth"), "friend_id", me.getString("id"));
        pull(requests.swipeRefreshLayout);
        waitFor(() -> requests.requestsAdapter.getItemCount() == 1);
        assertEquals(View.GONE, requests.emptyView.getVisibility());

        // The server ends the session (as a password reset elsewhere does): the next refresh is refused.
        synchronized (store()) {
            // With amelia1's token gone, the server refuses her from now on.
            store().tokens.remove(me.getString("auth"));
        }
        pull(requests.swipeRefreshLayout);
        // The refused refresh shows this toast, and the spinner must stop rather than turn
        // forever.
        waitFor(() -> "Server is not responding to request.".equals(lastToast()));
        assertFalse(requests.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void myFollowersPageInOnceAndARefreshThatFindsNoneEmptiesTheList() throws Exception {
        JSONObject me = account("amelia1");
        java.util.List<JSONObject> fans = new java.util.ArrayList<>();
        // Fifty-five followers make a first page of fifty and a second of five.
        for (int i = 0; i < 55; i++) {
            fans.add(account("fan" + i));
            api("profile/amelia1/follow", fans.get(i).getString("auth"));
        }
        signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        settingsPage(home).findViewById(R.id.viewFollowers).performClick();
        FollowersList list = next(home, FollowersList.class);
        waitFor(() -> list.profilesListAdapter.getItemCount() == 50);
        // Scrolled to the end, and on a little before the next page comes: it is asked for once.
        row(list.recyclerView, 49);
        // Scrolling back 30 pixels fires another scroll near the end while the second page may
        // still be on its way.
        list.recyclerView.scrollBy(0, -30);
        waitFor(() -> list.profilesListAdapter.getItemCount() >= 55);
        // After a further second, exactly 55: asking twice for the second page would add its five
        // rows again, giving 60.
        settle();
        assertEquals(55, list.profilesListAdapter.getItemCount());

        // Every fan unfollows on the server; the open list keeps its 55 rows until the pull.
        for (JSONObject fan : fans) api("profile/amelia1/unfollow", fan.getString("auth"));
        pull(list.swipeRefreshLayout);
        waitFor(() -> !list.swipeRefreshLayout.isRefreshing());
        list.recyclerView.scrollBy(0, 400);
        // After a refresh that finds nobody, scrolling must reveal no leftover rows.
        assertEquals(0, list.recyclerView.getChildCount());
    }

    @Test
    public void myFriendsListOpensAFriendsProfile() throws Exception {
        JSONObject me = account("amelia1");
        JSONObject bob = account("bob1");
        // Bob asks and amelia1 accepts through the API, so they are friends before the app starts.
        api("requests/new", bob.getString("auth"), "friend_id", me.getString("id"));
        api("requests/accept", me.getString("auth"), "friend_id", bob.getString("id"));
        signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The friends entry opens the same FollowersList screen as the followers entry.
        settingsPage(home).findViewById(R.id.viewFriends).performClick();
        FollowersList list = next(home, FollowersList.class);
        waitFor(() -> list.profilesListAdapter.getItemCount() == 1);
        assertEquals("bob1", list.profilesListAdapter.getUserArrayList().get(0).username);

        row(list.recyclerView, 0).performClick();
        Profile profile = next(list, Profile.class);
        waitFor(() -> profile.isLoaded);
        assertEquals("Friends", text(profile, R.id.btnFriend));
    }

    @Test
    public void theBlockedListRefreshesToEmptyOnceNobodyIsBlocked() throws Exception {
        JSONObject bob = account("bob1");
        JSONObject me = account("amelia1");
        // The block goes through the API with the blocked user's numeric id in the path.
        api("user/" + bob.getInt("id") + "/block", me.getString("auth"));
        signIn(me);
        // Opened directly by intent, not through Settings.
        BlockedList blocked = open(BlockedList.class, new Intent(RuntimeEnvironment.getApplication(), BlockedList.class));
        RecyclerView list = blocked.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Unblocked on the server while the list still shows the row; the pull must replace it
        // with none.
        api("user/" + bob.getInt("id") + "/unblock", me.getString("auth"));
        SwipeRefreshLayout swipe = blocked.findViewById(R.id.swipeRefreshLayout);
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void blockFromTheProfileHidesItThenUnblockFromTheBlockedList() throws Exception {
        JSONObject bob = account("bob1");
        JSONObject me = account("amelia1");
        signIn(me);
        int a = me.getInt("id"), b = bob.getInt("id");
        Profile profile = profile("bob1");
        // Blocking from the menu asks first; after confirm the profile closes itself and a toast
        // names the user.
        shadowOf(profile).clickMenuItem(R.id.block);
        confirm();
        waitFor(profile::isFinishing);
        assertTrue(store().blocks.has(a, b));
        assertEquals("User bob1 added to block list.", lastToast());

        // Opened again by username, the server answers profile_unavailable: a dialog, and the screen closes.
        Profile hidden = openByUsername("bob1");
        // The latest dialog is the one whose negative button closes the screen.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(hidden::isFinishing);

        // Reaches the blocked list the way a user does: Home's settings page, the Settings
        // activity, then its blocked list entry.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        settingsPage(home).findViewById(R.id.settingsView).performClick();
        Settings settings = next(home, Settings.class);
        settings.findViewById(R.id.blockedListView).performClick();
        BlockedList blocked = next(settings, BlockedList.class);
        RecyclerView list = blocked.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The row's own unblock button removes both the row and the block in the store.
        row(list, 0).findViewById(R.id.btnUnblock).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(store().blocks.has(a, b));
    }
}
