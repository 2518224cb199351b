/*
 * Drives the new-post flow end to end in Robolectric, from Home's new-post button through a
 * simulated content picker to AddPost, the upload service and the stub server's store. newPost
 * answers the picker by registering the file bytes under a content URI on the shadow content
 * resolver. upload taps upload and runs BackgroundPostManager by hand from the start intent that
 * postService fishes out, since Robolectric only records service starts. Results are checked three
 * ways: in the server's post map, in the completion notification found by done(), and in the
 * refreshed feed that refreshedTop reaches through the new-posts pill.
 */
package com.cyberel.socialapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyberel.socialapp.adapter.FeedAdapter;
import com.cyberel.socialapp.dataset.Post;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.services.BackgroundPostManager;
import com.hootsuite.nachos.NachoTextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import server.Store;
import store.innovativedeveloper.socialapp.R;

/**
 * A new post from Home's new-post entry: text, image, GIF and video through the picker, tags,
 * audience and check-in, uploaded in the background and shown at the top of the feed.
 */
public class AddPostTest extends AppTestBase {
    /** A 1x1 GIF. */
    static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, '!', (byte) 0xf9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};

    /**
     * Set by home() and read by mine() to filter the store's posts by this account's id, so home()
     * must run first.
     */
    JSONObject me;

    Home home() {
        me = account("amelia1");
        signIn(me);
        // Signing in before Home is built matters, because Home's feed loads on creation.
        return FeedTest.home();
    }

    /** Home's new-post entry: 0 text, 1 photo, 2 GIF, 3 video; media are picked as the given file. */
    static AddPost newPost(Home home, int kind, String name, byte[] file) {
        // Kind is the list position in the dialog the button opens; choose presses that item and
        // idles the looper.
        home.findViewById(R.id.btnNewPost).performClick();
        choose(kind);
        // Text posts (kind 0) open no picker, so only media kinds answer the GET_CONTENT request.
        if (kind > 0) {
            Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            Uri picked = Uri.parse("content://media.test/picked/" + name);
            shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(file));
            shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
            // If another content request follows the result, it is consumed so that next() sees
            // the AddPost start rather than the picker.
            if (Intent.ACTION_GET_CONTENT.equals(shadowOf(home).peekNextStartedActivity().getAction()))
                shadowOf(home).getNextStartedActivity();
        }
        return next(home, AddPost.class);
    }

    /** Taps upload, runs the post service as Android would, and returns the stored post. */
    Store.Post upload(AddPost add) {
        add.findViewById(R.id.btnUpload).performClick();
        // A valid post closes AddPost at once; the upload itself is left to the service.
        assertTrue(add.isFinishing());
        // startCommand(0, 1) delivers the recorded intent as the first start; postService()
        // returns null if no start was recorded.
        Robolectric.buildService(BackgroundPostManager.class, postService()).create().startCommand(0, 1);
        waitFor(() -> done() != null);
        // Takes the first of the account's stored posts, which is the new one only while the
        // account has a single post.
        return mine().values().iterator().next();
    }

    /** The start of the post upload service, if one was asked for. */
    static Intent postService() {
        Intent i;
        // Earlier starts of other services are consumed on the way; the loop ends with null once
        // the recorded queue is empty.
        do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (i != null && !i.getComponent().getClassName().equals(BackgroundPostManager.class.getName()));
        return i;
    }

    /** The upload's result notification (not the progress one). */
    static Notification done() {
        // The progress notification is titled "Uploading posts"; any other notification counts as
        // the result, success or failure.
        for (Notification n : shadowOf(notifications()).getAllNotifications())
            if (!"Uploading posts".equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }

    java.util.Map<Integer, Store.Post> mine() {
        java.util.Map<Integer, Store.Post> l = new java.util.LinkedHashMap<>();
        // Iterates under the store's monitor so the copy is not taken while another holder of that
        // lock changes the posts map.
        synchronized (server.store) {
            for (Store.Post p : server.store.posts.values()) if (p.userId == me.optInt("id")) l.put(p.id, p);
        }
        return l;
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The new-posts pill that the upload's broadcast brings up, tapped: the feed's first post. */
    static Post refreshedTop(Home home) {
        // Advances the main looper a simulated second so the work the upload's broadcast
        // schedules, such as the pill sliding in, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View pill = FeedTest.feedPage(home).getView().findViewById(R.id.btnNewPosts);
        // A translation of exactly zero means the pill is fully on screen, not partway through its
        // animation.
        assertEquals(0f, pill.getTranslationY(), 0f);
        pill.findViewById(R.id.viewNewPosts).performClick();
        waitFor(() -> !FeedTest.captions(home).isEmpty());
        // The feed list can hold entries other than posts, so the first Post instance is taken, or
        // null if there is none.
        for (Object o : FeedTest.items(home)) if (o instanceof Post) return (Post) o;
        return null;
    }

    static void served(String url, String type) throws Exception {
        // A plain OkHttp GET; the header must equal the type exactly, so a charset suffix would
        // fail the check.
        try (okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
            assertEquals(type, response.header("Content-Type"));
        }
    }

    @Test
    public void postTextShowsOnTopOfTheFeedAndOnTheProfile() throws Exception {
        Home home = home();
        AddPost add = newPost(home, 0, null, null);
        ((EditText) add.findViewById(R.id.txtCaption)).setText("Hello from the test");
        Store.Post post = upload(add);
        assertEquals("Hello from the test", post.caption);
        // A text post is stored with type 1 and, with no audience chosen, audience 3.
        assertEquals(1, post.type);
        assertEquals(3, post.audience);

        Notification done = done();
        assertEquals(home.getString(R.string.post_uploaded), done.extras.getString(Notification.EXTRA_TITLE));
        // The notification's pending intent should open PostActivity, which then loads the post
        // from its extras.
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(PostActivity.class.getName(), tap.getComponent().getClassName());
        PostActivity opened = open(PostActivity.class, tap);
        waitFor(() -> "Hello from the test".equals(opened.postObject.caption));

        assertEquals("Hello from the test", refreshedTop(home).caption);
        Profile profile = open(Profile.class, new Intent(home, Profile.class).putExtra("username", "amelia1"));
        java.util.List<Object> posts = ((FeedAdapter) ((RecyclerView) profile.findViewById(R.id.recyclerView)).getAdapter()).getFeedArrayList();
        waitFor(() -> !posts.isEmpty());
        assertEquals(post.id, ((Post) posts.get(0)).id);
    }

    @Test
    public void eachUploadedPostsNotificationOpensThatPost() {
        Home home = home();
        java.util.Set<Integer> opened = new java.util.HashSet<>();
        // Two uploads run one after another, each in its own AddPost, and the service is run
        // separately for each.
        for (int i = 1; i <= 2; i++) {
            AddPost add = newPost(home, 0, null, null);
            ((EditText) add.findViewById(R.id.txtCaption)).setText("Post " + i);
            add.findViewById(R.id.btnUpload).performClick();
            Robolectric.buildService(BackgroundPostManager.class, postService()).create().startCommand(0, 1);
            int uploaded = i;
            // Waiting for exactly i tappable notifications proves a second result adds a
            // notification instead of replacing the first.
            waitFor(() -> shadowOf(notifications()).getAllNotifications().stream().filter(n -> n.contentIntent != null).count() == uploaded);
        }
        for (Notification n : shadowOf(notifications()).getAllNotifications())
            if (n.contentIntent != null) opened.add(((Post) shadowOf(n.contentIntent).getSavedIntent().getParcelableExtra("postObj")).id);
        // Each notification's "postObj" extra must name a distinct stored post, and together they
        // cover every post of the account.
        assertEquals(mine().keySet(), opened);
    }

    @Test
    public void anEmptyTextPostIsRefused() {
        Home home = home();
        AddPost add = newPost(home, 0, null, null);
        ((EditText) add.findViewById(R.id.txtCaption)).setText("   ");
        add.findViewById(R.id.btnUpload).performClick();
        assertEquals("Your caption cannot be empty", lastToast());
        assertFalse(add.isFinishing());
        // No service start is recorded when the caption is refused.
        assertNull(postService());
    }

    @Test
    public void aVideoOverFifteenMegabytesIsNotUploaded() {
        Home home = home();
        // 16 MiB exceeds the 15 MB limit named in the toast, so the video is dropped when picked.
        AddPost add = newPost(home, 3, "long.mp4", new byte[16 * 1024 * 1024]);
        assertEquals(add.getString(R.string.maximum_video_size, 15), lastToast());
        add.findViewById(R.id.btnUpload).performClick();
        // With no media and no caption left, upload falls back to the empty-caption refusal.
        assertEquals("Your caption cannot be empty", lastToast());
        assertNull(postService());
    }

    @Test
    public void anEditRefusedForAnEndedSessionClosesItsDialog() throws Exception {
        me = account("amelia1");
        // The post is created straight through the API, so it is already in the feed when Home
        // loads.
        int id = api("add_post/text", me.getString("auth"), "caption", "Frist post").getJSONObject("post").getInt("id");
        signIn(me);
        Home home = FeedTest.home();
        // Menu entry 4 of that post opens AddPost for editing.
        FeedTest.menu(home, id, 4);
        AddPost edit = next(home, AddPost.class);
        // The server ends the session (as a password reset elsewhere does).
        synchronized (server.store) {
            // Removing the token makes the server reject the next call made with it.
            server.store.tokens.remove(me.getString("auth"));
        }
        ((EditText) edit.findViewById(R.id.txtCaption)).setText("First post");
        edit.findViewById(R.id.btnUpload).performClick();
        waitFor(() -> "Server is not responding to request.".equals(lastToast()));
        // The refusal must also dismiss the progress dialog the edit showed.
        assertFalse(edit.progressDialog.isShowing());
    }

    @Test
    public void anUploadThatCannotReachTheServerIsNotifiedAsFailed() {
        Home home = home();
        AddPost add = newPost(home, 0, null, null);
        ((EditText) add.findViewById(R.id.txtCaption)).setText("Lost in the post");
        add.findViewById(R.id.btnUpload).performClick();
        // The server stops after the tap but before the service runs, so the service's own request
        // cannot connect.
        server.stop();
        Robolectric.buildService(BackgroundPostManager.class, postService()).create().startCommand(0, 1);
        waitFor(() -> done() != null);
        assertEquals(add.getString(R.string.post_upload_failed), done().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Make sure internet connection is working", done().extras.getString(Notification.EXTRA_TEXT));
        // A failed task is removed from the shared post queue rather than left for a retry.
        assertTrue(AppHelper.getInstance().getPostQueue().postUploadTasks.isEmpty());
    }

    @Test
    public void postAnImage() throws Exception {
        Home home = home();
        AddPost add = newPost(home, 1, "red.png", FeedTest.png());
        assertEquals(View.VISIBLE, add.findViewById(R.id.contentImage).getVisibility());
        Store.Post post = upload(add);
        // Images are stored as type 2, GIFs as type 3 and videos as type 4.
        assertEquals(2, post.type);
        Post top = refreshedTop(home);
        assertEquals(post.id, top.id);
        served(top.contents.get(0), "image/png");
    }

    @Test
    public void postAGif() throws Exception {
        Home home = home();
        Store.Post post = upload(newPost(home, 2, "tiny.gif", GIF));
        assertEquals(3, post.type);
        served(refreshedTop(home).contents.get(0), "image/gif");
    }

    @Test
    public void previewAndPostAVideo() throws Exception {
        Home home = home();
        // A WAV clip stands in for video; the server serves it back with its own audio type.
        AddPost add = newPost(home, 3, "clip.wav", FeedTest.clip());
        add.findViewById(R.id.playOverlay).performClick();
        VideoActivity preview = next(add, VideoActivity.class);
        assertFalse(preview.isFinishing());
        // The preview receives the same local path that AddPost holds in its own intent.
        assertEquals(add.getIntent().getStringExtra("path"), preview.getIntent().getStringExtra("path"));
        Store.Post post = upload(add);
        assertEquals(4, post.type);
        served(refreshedTop(home).contents.get(0), "audio/x-wav");
    }

    @Test
    public void tagsAndAudience() throws Exception {
        Home home = home();
        AddPost add = newPost(home, 0, null, null);
        ((EditText) add.findViewById(R.id.txtCaption)).setText("Weekend");
        NachoTextView tags = add.findViewById(R.id.tagView);
        // Each newline ends a chip in the tag view, giving two tags.
        tags.append("travel\n");
        tags.append("food\n");
        add.findViewById(R.id.fab_audience).performClick();
        add.findViewById(R.id.fab_friends).performClick();
        assertEquals(add.getString(R.string.friends_audience), ((TextView) add.findViewById(R.id.txtAudience)).getText().toString());
        Store.Post post = upload(add);
        // Tags are stored as hashtags joined by single spaces.
        assertEquals("#travel #food", post.tags);
        // Choosing friends stores audience 2, where the default was 3.
        assertEquals(2, post.audience);
    }

    @Test
    public void checkInAPlace() throws Exception {
        Home home = home();
        AddPost add = newPost(home, 0, null, null);
        ((EditText) add.findViewById(R.id.txtCaption)).setText("Sightseeing");
        add.findViewById(R.id.btnLocation).performClick();
        SearchPlaces search = next(add, SearchPlaces.class);
        EditText query = search.findViewById(R.id.txtSearch);
        query.setText("Paris, France");
        // The search runs on the IME search action, not on each keystroke.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView places = search.findViewById(R.id.recyclerView);
        // Waits for both results and for the first row to be bound, so it can be clicked.
        waitFor(() -> places.getAdapter().getItemCount() == 2 && places.findViewHolderForAdapterPosition(0) != null);
        places.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(search.isFinishing());
        // Robolectric does not pass results between separately built activities, so SearchPlaces'
        // result is handed to AddPost by hand.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("Eiffel Tower", ((TextView) add.findViewById(R.id.txtAddress)).getText().toString());

        Store.Post post = upload(add);
        assertEquals("Eiffel Tower", post.place);
        // Coordinates are compared within 1e-6 degrees.
        assertEquals(48.8584, post.lat, 1e-6);
        assertEquals(2.2945, post.lng, 1e-6);
    }
}
