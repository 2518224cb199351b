/*
 * Tests notifications end to end against the stub server. The api calls create accounts and
 * actions, and the server records the notifications and the pushes they cause. The list tests
 * build Home and wait for the NotificationAdapter rows, reading the badge on tab index 2. The push
 * tests replay each push the server recorded for "device-1" through
 * MyFirebaseMessagingService.onMessageReceived and inspect what NotificationManager holds. Tests
 * that use me, bea or post call accounts() first. Each test calls signIn before building Home or
 * the service.
 */
package com.cyberel.socialapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyberel.socialapp.adapter.NotificationAdapter;
import com.cyberel.socialapp.dataset.Post;
import com.cyberel.socialapp.helper.DatabaseHandler;
import com.cyberel.socialapp.services.MyFirebaseMessagingService;
import com.cyberel.socialapp.services.NotificationIntent;
import com.cyberel.socialapp.utils.SessionManager;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import store.innovativedeveloper.socialapp.R;

/**
 * Notifications: the list on Home with its badge and targets, pushes as Firebase delivers them
 * (from what the stub server recorded) with their taps, and the device token.
 */
public class NotificationsTest extends AppTestBase {
    /**
     * Set by accounts(). They hold the JSON the server returned for each account, from which
     * auth(...) and ids are read.
     */
    private JSONObject me, bea;
    /**
     * Id of amelia's text post, read from the "post_id" field of the add_post response.
     */
    private int post;

    /** Two accounts; amelia has a post; her device has a token. */
    private void accounts() throws Exception {
        me = account("amelia1");
        bea = account("beatrice");
        // Gives amelia the token "device-1". This is the key that deliver and the foreground test
        // use to read her pushes back from server.push.sent.
        api("update_token", auth(me), "token", "device-1");
        post = api("add_post/text", auth(me), "caption", "Hello").getJSONObject("post").getInt("post_id");
    }

    private static String auth(JSONObject user) throws Exception {
        return user.getString("auth");
    }

    /**
     * Installs a single running-process entry for the app's own package in the shadow
     * ActivityManager. Its importance is FOREGROUND or CACHED, so code that reads process
     * importance sees the chosen state. The push test sets background before delivering; the
     * foreground test sets foreground so the push joins the open list.
     */
    private static void appInForeground(boolean foreground) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1,
                new String[]{app.getPackageName()});
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Hands every push the server sent to this device to the app, as Firebase would. */
    private List<String> deliver(MyFirebaseMessagingService service, List<Notification> shown) {
        List<String> actions = new ArrayList<>();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // One pass per recorded push, in the server's order. Index i of the returned actions
        // therefore matches index i of shown.
        for (Map<String, String> data : server.push.sent("device-1")) {
            // Clears the previous push's notification, so a count of exactly one afterwards means
            // this push posted it.
            manager.cancelAll();
            service.onMessageReceived(new RemoteMessage.Builder("device-1").setData(data).build());
            // A post_shared push is not waited for because the tap test expects it to show
            // nothing, so the wait could never succeed.
            if (!data.get("action").equals("post_shared")) waitFor(() -> shadowOf(manager).size() == 1);
            actions.add(data.get("action"));
            // Adds null when nothing is showing, so shown stays aligned with actions.
            shown.add(shadowOf(manager).size() == 1 ? shadowOf(manager).getAllNotifications().get(0) : null);
        }
        return actions;
    }

    private static RecyclerView list(Home home) {
        return list(home.getWindow().getDecorView(), NotificationAdapter.class);
    }

    private static List<com.cyberel.socialapp.dataset.Notification> rows(Home home) {
        return ((NotificationAdapter) list(home).getAdapter()).getNotificationArrayList();
    }

    /**
     * Tab 2 is the notifications page. A badge that was never created and one that is hidden both
     * read as 0, so a cleared badge compares equal to an unset one.
     */
    private static int badge(Home home) {
        TabLayout.Tab tab = ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(2);
        return tab.getBadge() == null || !tab.getBadge().isVisible() ? 0 : tab.getBadge().getNumber();
    }

    @Test
    public void likeCommentAndFollowAreListedCountedAndOpenTheirTargets() throws Exception {
        accounts();
        // Three actions by beatrice (like, comment, follow) give three rows and a badge of 3.
        api("post/" + post + "/like/1", auth(bea));
        api("post/" + post + "/comment/add", auth(bea), "post_id", String.valueOf(post), "type", "1", "comment", "Nice");
        api("profile/amelia1/follow", auth(bea));
        signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitFor(() -> rows(home).size() == 3);
        assertEquals(3, badge(home));

        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(2);
        assertEquals(0, badge(home));

        Map<String, String> opens = new HashMap<>();
        RecyclerView list = list(home);
        // Taps each row and turns the activity it starts into a "Class extra" string. The extra is
        // the username for profile targets, or otherwise the id of the parcelled Post.
        for (int i = 0; i < 3; i++) {
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            String target = intent.getComponent().getClassName().replace("com.cyberel.socialapp.", "") + " "
                    + (intent.hasExtra("username") ? intent.getStringExtra("username") : ((Post) intent.getParcelableExtra("postObj")).id);
            // Keyed by the row's action, so the assertions below hold whatever order the rows come
            // in.
            opens.put(rows(home).get(i).action, target);
        }
        // The name in each row is drawn black.
        android.text.Spanned text = (android.text.Spanned) ((android.widget.TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.txtNotification)).getText();
        android.text.TextPaint paint = new android.text.TextPaint();
        // Applies the first ClickableSpan's draw state to a fresh paint to read the colour the
        // span sets.
        text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].updateDrawState(paint);
        assertEquals(android.graphics.Color.BLACK, paint.getColor());
        assertEquals("Profile beatrice", opens.get("follow"));
        assertEquals("PostActivity " + post, opens.get("liked_post"));
        assertEquals("PostActivity " + post, opens.get("add_comment"));
    }

    @Test
    public void repeatedLikesFromOnePersonAreOneRowWithTheirCount() throws Exception {
        accounts();
        // Like, unlike, like again by the same person: the list must still show one row with a
        // count of 1, not 2.
        api("post/" + post + "/like/1", auth(bea));
        api("post/" + post + "/like/0", auth(bea));
        api("post/" + post + "/like/1", auth(bea));
        signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitFor(() -> rows(home).size() == 1);
        assertEquals(1, rows(home).get(0).counts);
    }

    @Test
    public void scrollingToTheEndOfTheListLoadsOlderNotifications() throws Exception {
        accounts();
        // Twenty-four posts each liked once give 24 notifications. The first load shows 20, and
        // scrolling past the end must fetch the remaining 4.
        for (int i = 0; i < 24; i++)
            api("post/" + api("add_post/text", auth(me), "caption", "Post " + i).getJSONObject("post").getInt("post_id") + "/like/1", auth(bea));
        signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitFor(() -> rows(home).size() == 20);
        list(home).smoothScrollBy(0, 100000);
        // Advances the main looper's clock so the smooth scroll finishes and the list's scroll
        // handling can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> rows(home).size() == 24);
    }

    @Test
    public void foregroundPushJoinsTheOpenListAndTheBadge() throws Exception {
        accounts();
        signIn(me);
        appInForeground(true);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Waits until the notifications list exists, so the push arrives while the list is open.
        waitFor(() -> list(home) != null);
        api("post/" + post + "/like/1", auth(bea));
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Takes the first push recorded for the device as the like just made.
        service.onMessageReceived(new RemoteMessage.Builder("device-1").setData(server.push.sent("device-1").get(0)).build());
        waitFor(() -> rows(home).size() == 1);
        assertEquals("liked_post", rows(home).get(0).action);
        assertEquals(1, badge(home));
    }

    @Test
    public void eachPushShowsItsNotificationAndATapOpensItsScreen() throws Exception {
        accounts();
        // Builds one of each notification type, and the order of these calls is the order asserted
        // below. carlos1 is the friend amelia asks, whose accept produces accept_request.
        JSONObject carl = account("carlos1");
        int comment = api("post/" + post + "/comment/add", auth(me), "post_id", String.valueOf(post), "type", "1", "comment", "Mine")
                .getJSONObject("comment").getInt("id");
        int hers = api("add_post/text", auth(bea), "caption", "Hi").getJSONObject("post").getInt("post_id");
        api("profile/amelia1/follow", auth(bea));
        api("requests/new", auth(bea), "friend_id", me.getString("id"));
        api("requests/new", auth(me), "friend_id", carl.getString("id"));
        api("requests/accept", auth(carl), "friend_id", me.getString("id"));
        api("post/" + post + "/like/1", auth(bea));
        api("post/" + post + "/comment/" + comment + "/like/1", auth(bea));
        api("post/" + post + "/comment/" + comment + "/reply/add", auth(bea), "post_id", String.valueOf(post), "type", "1", "comment", "Yes");
        // A comment on beatrice's own post whose HTML anchor carries amelia's id, producing the
        // comment_mentioned push.
        api("post/" + hers + "/comment/add", auth(bea), "post_id", String.valueOf(hers), "type", "1",
                "comment", "<b><a href='" + me.getString("id") + "'>Amelia</a></b> look");
        api("post/" + post + "/repost", auth(bea));
        api("post/" + post + "/comment/add", auth(bea), "post_id", String.valueOf(post), "type", "1", "comment", "Nice");
        server.push.admin("Maintenance tonight", true);

        signIn(me);
        // Background state, so each push becomes a system notification instead of joining an open
        // list.
        appInForeground(false);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        List<String> actions = deliver(service, shown);
        assertEquals(Arrays.asList("follow", "friend_request", "accept_request", "liked_post", "liked_comment", "add_reply",
                "comment_mentioned", "post_shared", "add_comment", "admin_notification"), actions);
        // beatrice's friend request raises amelia's stored pendingRequests to 1.
        assertEquals(1, new SessionManager(service).getUserSession().pendingRequests);

        // Taps come after every push has arrived: each notification keeps its own target.
        Map<String, String> expected = new HashMap<>();
        expected.put("follow", "Profile");
        expected.put("friend_request", "FriendRequests");
        expected.put("accept_request", "Profile");
        expected.put("liked_post", "PostActivity");
        expected.put("liked_comment", "PostActivity");
        expected.put("add_reply", "Replies");
        expected.put("comment_mentioned", "PostActivity");
        expected.put("add_comment", "PostActivity");
        for (int i = 0; i < actions.size(); i++) {
            String action = actions.get(i);
            Notification n = shown.get(i);
            if (action.equals("post_shared")) {
                assertNull(n);
            } else if (action.equals("admin_notification")) {
                assertEquals("Admin notification", n.getChannelId());
                assertEquals(Uri.parse("android.resource://" + service.getPackageName() + "/" + R.raw.open_ended),
                        manager.getNotificationChannel("Admin notification").getSound());
                assertNull(n.contentIntent);
            } else {
                // Replays the tap by handing the PendingIntent's saved intent straight to
                // NotificationIntent. The activity it opens is then read from the application.
                Intent tap = shadowOf(n.contentIntent).getSavedIntent();
                Robolectric.buildIntentService(NotificationIntent.class, tap).create().handleIntent();
                Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals(action, "com.cyberel.socialapp." + expected.get(action), opened.getComponent().getClassName());
                if (action.equals("add_reply")) assertEquals(String.valueOf(comment), opened.getStringExtra("comment_id"));
                if (action.equals("accept_request")) assertEquals("carlos1", opened.getStringExtra("username"));
            }
        }
        // Ten pushes arrived; the local notifications table must hold 8 of them.
        assertEquals(8, new DatabaseHandler(service).getNotificationsCount());
    }

    @Test
    public void newTokenIsSentToTheServerAndKept() throws Exception {
        signIn(account("amelia1"));
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("device-2");
        // Waits until the new token is saved under "fcm_token" in the session preferences.
        waitFor(() -> "device-2".equals(service.getSharedPreferences("store.innovativedeveloper.socialapp.session", Context.MODE_PRIVATE)
                .getString("fcm_token", null)));
        // Holds the store's monitor while reading, so the read does not overlap other code
        // synchronized on the same store.
        synchronized (server.store) {
            assertEquals("device-2", server.store.byUsername("amelia1").fcm);
        }
    }
}
