/*
 * Drives the app's Home screen under Robolectric against the in-process stub server, reached
 * through server.store. Each test first seeds accounts and posts through the server's API, then
 * signs in and calls home(), which runs Startup through to Home and waits for the first feed page.
 * Checks read both sides: the Feed fragment's RecyclerView, its adapter list and its swipe-refresh
 * state, and the posts kept in server.store. The row and menu helpers scroll a post into view
 * before touching its buttons. Every read of server.store locks on it, and one test holds that
 * lock to hold back the server's answers.
 */
package com.cyberel.socialapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.cyberel.socialapp.adapter.FeedAdapter;
import com.cyberel.socialapp.adapter.FeedVideoViewHolder;
import com.cyberel.socialapp.adapter.TrendingAdapter;
import com.cyberel.socialapp.dataset.AdSet;
import com.cyberel.socialapp.dataset.Post;
import com.cyberel.socialapp.dataset.Trending;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.fragment.Feed;
import com.cyberel.socialapp.helper.Startup;
import com.cyberel.socialapp.preferences.PreferenceManager;
import com.cyberel.socialapp.utils.Config;
import com.cyberel.socialapp.utils.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import pl.droidsonroids.gif.GifDrawable;

import server.Store;
import store.innovativedeveloper.socialapp.R;

/**
 * Home and its feed, run from Startup against the stub server: the feed, paging, the new-posts pill, post
 * actions, photos, videos, ads and explore.
 */
public class FeedTest extends AppTestBase {
    /**
     * Both are set by people(); anEmptyFeedLeadsToExplore sets only me and never follows anyone.
     */
    JSONObject me, friend;

    /** Me and a friend whose posts I follow. */
    void people() throws Exception {
        me = account("amelia1");
        friend = account("bruno22");
        // The follow call carries my token, so it is me who follows bruno22; the feed tests rely
        // on this to see friend's posts next to my own.
        api("profile/bruno22/follow", me.getString("auth"));
    }

    int text(JSONObject user, String caption) throws Exception {
        // Posts as user through the add_post/text endpoint and returns the id the server assigned,
        // which tests then use to find the post's row and its stored record.
        return api("add_post/text", user.getString("auth"), "caption", caption).getJSONObject("post").getInt("id");
    }

    /** A post with a file, sent as the app sends it (multipart "content"). */
    static int media(JSONObject user, String kind, byte[] bytes, String name) throws Exception {
        // The caption is "A " plus kind, and the bytes go in a file part named content with a
        // generic octet-stream type, so only the file name hints at the format.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("caption", "A " + kind)
                .addFormDataPart("content", name, RequestBody.create(MediaType.parse("application/octet-stream"), bytes)).build();
        // The path ends in kind ("image", "gif" or "video" in these tests), and the App-Key and
        // Auth-Token headers make the request as user.
        Request request = new Request.Builder().url(Config.SERVER_URL + "api/v2/main.php/add_post/" + kind)
                .header("App-Key", SessionManager.APP_KEY).header("Auth-Token", user.getString("auth")).post(body).build();
        // The call runs synchronously on the test thread, and try-with-resources closes the
        // response so its connection is released.
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("post").getInt("id");
        }
    }

    /**
     * An 8x8 bitmap filled with red and encoded as PNG; GroupsTest uploads it too and then checks
     * a picture's corner pixel against red.
     */
    static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A two-frame GIF: AddPostTest's 1x1 GIF with its frame (from byte 19) given twice. */
    static byte[] twoFrameGif() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All but the last byte of the one-frame GIF, so the original's final byte does not end up
        // inside the result.
        out.write(AddPostTest.GIF, 0, AddPostTest.GIF.length - 1);
        // Then everything from byte 19 to the end, which adds the frame a second time and ends the
        // result with the original's final byte once.
        out.write(AddPostTest.GIF, 19, AddPostTest.GIF.length - 19);
        return out.toByteArray();
    }

    /** Once its still preview has loaded, a tap on a GIF fetches and plays it; a second tap pauses it. */
    static void tapPlaysAndPauses(ImageView content) {
        // A preview that lands after the GIF replaces it, so the tap waits for it as a user's eye does.
        waitFor(() -> ((com.bumptech.glide.request.Request) content.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)).isComplete());
        // The first tap loads the GIF and starts it; the waitFor below holds until the view's
        // drawable is a GifDrawable that is running.
        content.performClick();
        waitFor(() -> content.getDrawable() instanceof GifDrawable && ((GifDrawable) content.getDrawable()).isRunning());
        // A second tap on the same view pauses it, and the check runs at once, without waiting.
        content.performClick();
        assertFalse(((GifDrawable) content.getDrawable()).isRunning());
    }

    /** A fifth of a second of silence (WAV): the player reads it whatever the post calls it. */
    static byte[] clip() {
        // n is the number of sample bytes. At 8000 samples a second, one channel and 16 bits, the
        // byte rate is 16000, so 3200 bytes last 3200 / 16000 = 0.2 s.
        int n = 3200;
        // A 44-byte RIFF/WAVE header comes before the samples, and WAV stores its numbers
        // little-endian.
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size 36 + n is the whole length less the 8 bytes of "RIFF" and the size field.
        // The fmt chunk is 16 bytes: format 1 (PCM), 1 channel, 8000 Hz, 16000 bytes a second,
        // 2-byte blocks and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        // The sample bytes stay zero, so the clip is silence, and the backing array is exactly 44
        // + n bytes long.
        return b.array();
    }

    /**
     * Looks a post up by id under the store's lock, because the server thread writes to it; a
     * deleted post gives null, which editAndDeleteOwnPost waits for.
     */
    Store.Post stored(int id) {
        synchronized (server.store) {
            return server.store.posts.get(id);
        }
    }

    /** Startup → Home, with the first feed page in. */
    static Home home() {
        // next takes the Home that Startup started. The first page counts as in once the
        // swipe-refresh spinner stops.
        Home home = next(Robolectric.buildActivity(Startup.class).setup().get(), Home.class);
        waitFor(() -> !refreshing(home));
        return home;
    }

    static Feed feedPage(Home home) {
        // Scans Home's fragments for the Feed page and fails the test if none is attached.
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof Feed) return (Feed) f;
        throw new AssertionError("no feed page");
    }

    static RecyclerView feed(Home home) {
        return feedPage(home).getView().findViewById(R.id.recyclerView);
    }

    static List<Object> items(Home home) {
        // The adapter's own list, which holds ad rows (AdSet) as well as posts, in the order they
        // are shown.
        return ((FeedAdapter) feed(home).getAdapter()).getFeedArrayList();
    }

    static boolean refreshing(Home home) {
        return ((SwipeRefreshLayout) feedPage(home).getView().findViewById(R.id.swipeRefreshLayout)).isRefreshing();
    }

    static List<String> captions(Home home) {
        List<String> l = new ArrayList<>();
        // Only Post entries are kept, so ad rows are skipped and the captions come in feed order.
        for (Object o : items(home)) if (o instanceof Post) l.add(((Post) o).caption);
        return l;
    }

    /** The shown row of the post with this id. */
    static View row(Home home, int postId) {
        RecyclerView rv = feed(home);
        // The index in the adapter's list is also the row's adapter position.
        for (int i = 0; i < items(home).size(); i++) {
            if (items(home).get(i) instanceof Post && ((Post) items(home).get(i)).id == postId) {
                rv.scrollToPosition(i);
                // Idling the main looper lays out the scrolled list; without it
                // findViewHolderForAdapterPosition could return null.
                shadowOf(Looper.getMainLooper()).idle();
                return rv.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("post " + postId + " not in the feed");
    }

    static void menu(Home home, int postId, int item) {
        // Opens the post's overflow menu and picks an item by its index. The tests use 0 copy, 1
        // likes, 2 shares and 3 report on someone else's post, and 3 delete and 4 edit on mine.
        row(home, postId).findViewById(R.id.btnMore).performClick();
        choose(item);
    }

    @Test
    public void homeShowsOwnAndFollowedPostsNewestFirst() throws Exception {
        people();
        JSONObject other = account("carla33");
        text(friend, "Bruno's first");
        text(me, "My own post");
        text(other, "Not followed");
        text(friend, "Bruno's second");
        signIn(me);
        Home home = home();
        assertEquals(List.of("Bruno's second", "My own post", "Bruno's first"), captions(home));
    }

    @Test
    public void scrollingLoadsTheNextPage() throws Exception {
        people();
        // Twelve posts, of which the first page holds ten.
        for (int i = 1; i <= 12; i++) text(friend, "Post " + i);
        signIn(me);
        Home home = home();
        assertEquals(10, captions(home).size());
        // Scrolling to the last row asks for the next page, which brings the two oldest; "Post 1"
        // comes last at index 11.
        feed(home).scrollToPosition(items(home).size() - 1);
        waitFor(() -> captions(home).size() == 12);
        assertEquals("Post 1", captions(home).get(11));
    }

    /**
     * Once the end of the feed is reached (isFinal), a refresh through the new-posts view has to
     * page again: 15 posts means one first page of 10, and scrolling must still fetch the other 5.
     */
    @Test
    public void afterTheEndARefreshedFeedPagesAgain() throws Exception {
        people();
        for (int i = 1; i <= 3; i++) text(friend, "Post " + i);
        signIn(me);
        Home home = home();
        feed(home).scrollToPosition(items(home).size() - 1);
        waitFor(() -> ((FeedAdapter) feed(home).getAdapter()).isFinal());
        for (int i = 4; i <= 15; i++) text(friend, "Post " + i);
        feedPage(home).getView().findViewById(R.id.viewNewPosts).performClick();
        waitFor(() -> captions(home).size() >= 10);
        feed(home).scrollToPosition(items(home).size() - 1);
        waitFor(() -> captions(home).size() == 15);
    }

    @Test
    public void leavingHomeBeforeTheFeedArrivesDoesNotCrash() throws Exception {
        people();
        text(friend, "Late");
        signIn(me);
        // The server answers only once Home is gone.
        synchronized (server.store) {
            // Home is built and torn down while this thread holds the store's lock, so its feed
            // request cannot be answered until Home is destroyed.
            Robolectric.buildActivity(Home.class).setup().pause().stop().destroy();
        }
        // Two seconds after the lock is released, the late answer has had time to reach the
        // destroyed Home; the test passes if nothing threw.
        long until = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    @Test
    public void anAdRowComesEveryTenItems() throws Exception {
        people();
        for (int i = 1; i <= 12; i++) text(friend, "Post " + i);
        signIn(me);
        // The ad layout checked below holds only while ads on the feed are switched on.
        assertEquals(1, Config.SHOW_ADS_ON_FEED);
        Home home = home();
        List<Object> items = items(home);
        assertEquals(12, items.size());
        // Twelve items are ten posts and two ads: indexes 0 and 10 are AdSet, and 1 to 9 and 11
        // are posts.
        for (int i = 0; i < items.size(); i++) assertEquals("item " + i, i % 10 == 0, items.get(i) instanceof AdSet);
        // The ad row is shown as the feed's ad item.
        feed(home).scrollToPosition(10);
        shadowOf(Looper.getMainLooper()).idle();
        // The AdSet at position 10 is bound to the sponsored-ad holder.
        assertTrue(feed(home).findViewHolderForAdapterPosition(10) instanceof FeedAdapter.SponsoredAdViewHolder);
    }

    @Test
    public void likeAndUnlikeChangeTheCountOnTheServer() throws Exception {
        people();
        int id = text(friend, "Like me");
        signIn(me);
        Home home = home();
        row(home, id).findViewById(R.id.btnReact).performClick();
        // The first tap adds my like on the server and the second removes it; both are checked in
        // the stored post, not on screen.
        waitFor(() -> stored(id).likes.size() == 1);
        row(home, id).findViewById(R.id.btnReact).performClick();
        waitFor(() -> stored(id).likes.isEmpty());
    }

    @Test
    public void shareOnMyProfileReposts() throws Exception {
        people();
        int id = text(friend, "Share me");
        signIn(me);
        Home home = home();
        View pill = feedPage(home).getView().findViewById(R.id.btnNewPosts);
        // A second of looper time lets the pill settle; before there are new posts it sits above
        // the top, with a negative translationY.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pill.getTranslationY() < 0);
        row(home, id).findViewById(R.id.sharesView).performClick();
        // Item 0 of the share dialog shares the post to my own profile.
        choose(0);
        waitFor(() -> "Post successfully shared on your profile".equals(lastToast()));
        synchronized (server.store) {
            assertEquals(1, server.store.repostCount(stored(id)));
        }
        // The new-posts pill slides in; a tap refreshes the feed, my share on top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the share the pill has slid down to a translationY of 0.
        assertEquals(0f, pill.getTranslationY(), 0f);
        pill.findViewById(R.id.viewNewPosts).performClick();
        // Two posts now: Bruno's original and my repost, with the repost first.
        waitFor(() -> captions(home).size() == 2);
        for (Object o : items(home)) if (o instanceof Post) {
            assertTrue(((Post) o).getIsRepost());
            break;
        }
    }

    @Test
    public void editAndDeleteOwnPost() throws Exception {
        people();
        int id = text(me, "Frist post");
        int other = text(me, "Second post");
        signIn(me);
        Home home = home();
        // Item 4 on my own post opens AddPost for editing; the typo in the caption is corrected
        // there.
        menu(home, id, 4);
        AddPost edit = next(home, AddPost.class);
        ((EditText) edit.findViewById(R.id.txtCaption)).setText("First post");
        edit.findViewById(R.id.btnUpload).performClick();
        waitFor(edit::isFinishing);
        assertEquals("First post", stored(id).caption);
        // Robolectric does not pass a finished activity's result back by itself, so the started
        // intent and AddPost's result are fed to Home by hand, and only then does the list show
        // the edit.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, shadowOf(edit).getResultCode(),
                shadowOf(edit).getResultIntent());
        assertEquals(List.of("Second post", "First post"), captions(home));

        menu(home, other, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> stored(other) == null);
        assertEquals(List.of("First post"), captions(home));
    }

    @Test
    public void copyAndReportSomeoneElsesPost() throws Exception {
        people();
        int id = text(friend, "Buy cheap watches");
        signIn(me);
        Home home = home();
        // Item 0 copies the caption onto the clipboard.
        menu(home, id, 0);
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Buy cheap watches", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu(home, id, 3);
        // Item 3 reports the post, and the first reason in the dialog is picked.
        choose(0);
        waitFor(() -> "Report submitted.".equals(lastToast()));
        assertEquals(1, stored(id).reports.size());
    }

    @Test
    public void viewLikesAndSharesOpensTheirProfiles() throws Exception {
        people();
        JSONObject carla = account("carla33");
        int id = text(friend, "Popular");
        // Carla likes and reposts through the API, so she is the only entry in both lists.
        api("post/" + id + "/like/1", carla.getString("auth"));
        api("post/" + id + "/repost", carla.getString("auth"));
        signIn(me);
        Home home = home();
        // Item 1 lists the likes and item 2 the shares; in both lists the first row opens Carla's
        // profile.
        for (int item : new int[]{1, 2}) {
            menu(home, id, item);
            PostDetails details = next(home, PostDetails.class);
            RecyclerView list = details.findViewById(R.id.recyclerView);
            waitFor(() -> list.getAdapter().getItemCount() > 0 && list.findViewHolderForAdapterPosition(0) != null);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            Profile profile = next(details, Profile.class);
            assertEquals("carla33", ((User) profile.getIntent().getParcelableExtra("profileUser")).username);
        }
    }

    @Test
    public void fiftyFiveLikesPageInOnceAndARefreshDropsTheUnliked() throws Exception {
        people();
        int id = text(friend, "Popular");
        synchronized (server.store) {
            // Adds 55 new users straight to the post's likes under the lock, without going through
            // the API.
            for (int i = 0; i < 55; i++)
                server.store.posts.get(id).likes.add(server.store.addUser("Fan " + i, "fan" + i, "fan" + i + "@mail.test", "secret1", 1).id);
        }
        signIn(me);
        Home home = home();
        menu(home, id, 1);
        PostDetails details = next(home, PostDetails.class);
        RecyclerView list = details.findViewById(R.id.recyclerView);
        // The first page of likes holds 50.
        waitFor(() -> details.profilesListAdapter.getItemCount() == 50);
        ProfileTest.row(list, 49);
        // Each scroll event near the end, while the next page is on its way, asks for it once only.
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        waitFor(() -> details.profilesListAdapter.getItemCount() >= 55 && !details.profilesListAdapter.isLoading());
        // The pause and idle give any second request time to land, so a count above 55 would show
        // that a page was fetched twice.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(55, details.profilesListAdapter.getItemCount());

        synchronized (server.store) {
            server.store.posts.get(id).likes.clear();
        }
        // After the likes are cleared on the server, a pull-to-refresh has to empty the list
        // instead of keeping the old rows.
        pull(details.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> details.profilesListAdapter.getItemCount() == 0 && !details.profilesListAdapter.isLoading());
        list.scrollBy(0, -300);
        // Even after scrolling, no rows are shown once the refresh has come back empty.
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void aPhotoOpensFullScreenAndSaves() throws Exception {
        people();
        int id = media(friend, "image", png(), "red.png");
        signIn(me);
        Home home = home();
        // A photo post's image view carries the id from the toro library, and tapping it opens
        // PhotoActivity.
        row(home, id).findViewById(im.ene.toro.R.id.content).performClick();
        PhotoActivity photo = next(home, PhotoActivity.class);
        String link = photo.getIntent().getStringExtra("link");
        // PhotoActivity gets the file's server URL as the link extra.
        assertTrue(link, link.contains("/files/"));

        // Write permission is granted first, so the save in menu item 0 goes straight to
        // DownloadManager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photo.findViewById(R.id.btnMenu).performClick();
        choose(0);
        DownloadManager downloads = (DownloadManager) photo.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first queued download request uses the same URL that PhotoActivity was given.
        assertEquals(link, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void aGifPlaysAndPausesOnTap() throws Exception {
        people();
        int id = media(friend, "gif", twoFrameGif(), "two.gif");
        signIn(me);
        tapPlaysAndPauses(row(home(), id).findViewById(R.id.content));
    }

    @Test
    public void aVideoAutoplaysAndCountsAViewWhenItEnds() throws Exception {
        people();
        int id = media(friend, "video", clip(), "clip.wav");
        signIn(me);
        // The auto-play setting is stored as "0" before Home is built, and the video is expected
        // to start without a tap.
        new PreferenceManager(RuntimeEnvironment.getApplication()).updateSettings(PreferenceManager.AUTO_PLAY_VIDEO, "0");
        Home home = home();
        FeedVideoViewHolder video = (FeedVideoViewHolder) feed(home).getChildViewHolder(row(home, id));
        ((LinearLayoutManager) feed(home).getLayoutManager()).scrollToPositionWithOffset(video.getAdapterPosition(), 0);
        waitFor(video::isPlaying);
        // Each of up to 100 rounds moves the looper on 100 ms and sleeps 20 ms of real time for
        // the player, about 10 s of looper time in all, well beyond the 0.2 s clip.
        for (int i = 0; i < 100 && stored(id).views.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Exactly one view is counted when the clip ends.
        assertEquals(1, stored(id).views.size());
    }

    /** Scrolling down the feed, past the rows it keeps, only the post with a check-in shows a place. */
    @Test
    public void aCheckInShowsOnlyOnItsOwnPost() throws Exception {
        people();
        // Thirty plain posts come before the check-in post, so it is the oldest and lies several
        // pages down.
        for (int i = 1; i <= 30; i++) text(friend, "Post " + i);
        api("add_post/text", friend.getString("auth"), "caption", "Here", "checkInAddress", "Central Park", "lat", "40.78", "long", "-73.96");
        signIn(me);
        Home home = home();
        RecyclerView rv = feed(home);
        // The size is read again on each pass, since scrolling loads more pages while the loop
        // runs.
        for (int i = 0; i < items(home).size(); i++) {
            rv.scrollToPosition(i);
            waitFor(() -> !refreshing(home));
            for (int c = 0; c < rv.getChildCount(); c++) {
                RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(c));
                // Rows whose adapter position is -1 (on their way out) and ad rows are skipped; a
                // reused row must hide the location again.
                if (h.getAdapterPosition() >= 0 && items(home).get(h.getAdapterPosition()) instanceof Post)
                    assertEquals(((Post) items(home).get(h.getAdapterPosition())).hasCheckIn ? View.VISIBLE : View.GONE,
                            h.itemView.findViewById(R.id.locationView).getVisibility());
            }
        }
        assertEquals(31, captions(home).size());
    }

    /** A GIF played, then a refresh put a text post at its place: tapped again, the GIF still starts. */
    @Test
    public void aGifStartsAfterARefreshMovedThePlayedOne() throws Exception {
        people();
        int id = media(friend, "gif", twoFrameGif(), "two.gif");
        signIn(me);
        Home home = home();
        tapPlaysAndPauses(row(home, id).findViewById(R.id.content));
        text(friend, "Newer");
        feedPage(home).getView().findViewById(R.id.viewNewPosts).performClick();
        // Two posts: "Newer" on top and the GIF below it.
        waitFor(() -> captions(home).size() == 2);
        // The text post is on screen at the place the GIF played from, the GIF below it.
        ((LinearLayoutManager) feed(home).getLayoutManager()).scrollToPositionWithOffset(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView gif = feed(home).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.content);
        tapPlaysAndPauses(gif);
    }

    @Test
    public void withoutAConnectionTheFeedOffersARetry() throws Exception {
        people();
        text(friend, "Offline");
        signIn(me);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the first load fails before any request is sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Home home = home();
        assertEquals("Please make sure internet is connected on your phone.", lastToast());
        View error = feedPage(home).getView().findViewById(R.id.serverErrorLayout);
        assertEquals(View.VISIBLE, error.getVisibility());

        // A connected Wi-Fi network is put back before the retry button is tapped.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        error.findViewById(R.id.btnRefresh).performClick();
        // The retry loads Bruno's one post and hides the error layout.
        waitFor(() -> captions(home).size() == 1);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void anEmptyFeedLeadsToExplore() throws Exception {
        // No follow, so my feed is empty even though Carla has posted.
        me = account("amelia1");
        JSONObject carla = account("carla33");
        int id = text(carla, "Hello world");
        signIn(me);
        Home home = home();
        assertTrue(items(home).isEmpty());
        View empty = feedPage(home).getView().findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.findViewById(R.id.btnExplore).performClick();
        // The explore button moves the pager to page 1, where the Explore fragment lives.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());
        Home.Explore explore = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof Home.Explore) explore = (Home.Explore) f;
        TrendingAdapter trending = (TrendingAdapter) ((RecyclerView) explore.getView().findViewById(R.id.recyclerView)).getAdapter();
        // Explore shows two sections: people first, posts second.
        waitFor(() -> trending.getItemCount() == 2);
        Trending people = trending.getTrendingArrayList().get(0), posts = trending.getTrendingArrayList().get(1);
        assertEquals("carla33", ((User) people.contentList.get(0)).username);
        assertEquals("Hello world", ((Post) posts.contentList.get(0)).caption);
        assertEquals(1, people.contentList.size());

        // A popular post's like goes through the feed page; a person opens their profile.
        RecyclerView sections = explore.getView().findViewById(R.id.recyclerView);
        // Each section row holds its own horizontal RecyclerView.
        RecyclerView postsRow = sections.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.recyclerView);
        waitFor(() -> postsRow.findViewHolderForAdapterPosition(0) != null);
        postsRow.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnReact).performClick();
        // The like from the explore list reaches the server as well.
        waitFor(() -> stored(id).likes.size() == 1);
        RecyclerView peopleRow = sections.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recyclerView);
        peopleRow.findViewHolderForAdapterPosition(0).itemView.performClick();
        next(home, Profile.class);
    }
}
