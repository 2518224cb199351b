/*
 * Exercises the story flow end to end through Robolectric against the stub server, reading and
 * changing server.store only under its lock to set up and check state. Stories are created either
 * through Home's picker result or by story(), which posts the same multipart upload directly. The
 * viewer is reached by tapping a user's bubble in Home's story strip, found by bubble(). Because
 * loading and uploads are asynchronous, each step waits with waitFor on a condition such as the
 * bubble appearing, loaded() turning true or the store changing. The viewer sets a result, which
 * the test hands to Home or the archive with receiveResult.
 */
package com.cyberel.socialapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberel.socialapp.adapter.ProfilesListAdapter;
import com.cyberel.socialapp.adapter.StoriesAdapter;
import com.cyberel.socialapp.dataset.Story;
import com.cyberel.socialapp.fragment.BottomStoryViews;
import com.cyberel.socialapp.utils.Config;
import com.cyberel.socialapp.utils.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import server.Store;
import store.innovativedeveloper.socialapp.R;

/**
 * Stories: add one from Home, watch another user's stories, see the viewers, delete, and restore or
 * delete expired ones from the archive.
 */
public class StoryTest extends AppTestBase {

    /**
     * Creates a new file in the app's cache directory on each call, holding only four bytes:
     * enough for an upload body, but not a complete image.
     */
    private static File picture() throws Exception {
        File file = File.createTempFile("story", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(file.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        return file;
    }

    /** Uploads a picture as that user's story, as the app does; returns the story id. */
    private static int story(JSONObject user) throws Exception {
        // The file goes in a form part named content with a png media type, and is sent with the
        // app key and the user's auth token.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("content", "s.png", RequestBody.create(MediaType.parse("image/png"), picture())).build();
        Request request = new Request.Builder().url(Config.SERVER_URL + "api/v2/main.php/story/add")
                .header("App-Key", SessionManager.APP_KEY).header("Auth-Token", user.getString("auth")).post(body).build();
        // Runs the call synchronously on the test thread and closes the response; the id is read
        // from the story object in the JSON reply, so any other reply throws.
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("story").getInt("id");
        }
    }

    /**
     * The story must exist or this throws NullPointerException; optInt gives 0 for a user without
     * an id.
     */
    private boolean viewedBy(int story, JSONObject user) {
        synchronized (server.store) {
            return server.store.stories.get(story).views.contains(user.optInt("id"));
        }
    }

    /** The bubble of this user's stories in Home's strip, or null while it is not there. */
    private static View bubble(Activity home, String username) {
        // The strip is the RecyclerView whose adapter is a StoriesAdapter; it is null while Home
        // shows none.
        RecyclerView strip = list(home.getWindow().getDecorView(), StoriesAdapter.class);
        if (strip == null) return null;
        ArrayList<Story> stories = ((StoriesAdapter) strip.getAdapter()).getStoryArrayList();
        for (int i = 0; i < stories.size(); i++)
            if (stories.get(i).user.username.equals(username)) {
                // A user can be in the list but not laid out yet; then no holder exists and null
                // is returned, so callers poll this until it is not null.
                RecyclerView.ViewHolder holder = strip.findViewHolderForAdapterPosition(i);
                return holder == null ? null : holder.itemView;
            }
        return null;
    }

    /** Whether the viewer has its stories (one progress segment each). */
    private static boolean loaded(StoryActivity viewer) {
        // Zero children means the stories reply has not been applied yet.
        return ((ViewGroup) viewer.findViewById(R.id.storiesProgressBar)).getChildCount() > 0;
    }

    /** Signs in, opens Home and taps this user's bubble in the strip. */
    private StoryActivity openStories(JSONObject me, String username) {
        signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The view found while waiting is not kept, so the bubble is looked up again before the
        // tap.
        waitFor(() -> bubble(home, username) != null);
        bubble(home, username).performClick();
        StoryActivity viewer = next(home, StoryActivity.class);
        waitFor(() -> loaded(viewer));
        return viewer;
    }

    @Test
    public void addStoryFromHomeShowsItInTheStrip() throws Exception {
        signIn(account("amelia1"));
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.btnAddStory).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        // The add button must launch the picker with Home.UPLOAD_STORY, the request code the
        // result is routed by.
        assertEquals(Home.UPLOAD_STORY, pick.requestCode);
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // The user's own bubble appearing shows the upload finished and the strip reloaded; the
        // store must then hold exactly that one story.
        waitFor(() -> bubble(home, "amelia1") != null);
        synchronized (server.store) {
            assertEquals(1, server.store.stories.size());
        }
    }

    @Test
    public void anotherUserMovesThroughTheStoriesAndEachIsMarkedViewed() throws Exception {
        JSONObject bea = account("beatrice"), me = account("amelia1");
        int first = story(bea), second = story(bea), third = story(bea);
        // amelia1 follows beatrice through the api before opening Home, then waits for beatrice's
        // bubble in her strip.
        api("profile/beatrice/follow", me.getString("auth"));
        StoryActivity viewer = openStories(me, "beatrice");
        // Opening marks only the first story viewed.
        waitFor(() -> viewedBy(first, me));
        assertFalse(viewedBy(second, me));

        viewer.findViewById(R.id.skip).performClick();
        waitFor(() -> viewedBy(second, me));
        // Trace: skip showed the second story; reverse goes back to the first, skip returns to the
        // second, and a second skip reaches the third, which is the one then awaited.
        viewer.findViewById(R.id.reverse).performClick();
        viewer.findViewById(R.id.skip).performClick();
        viewer.findViewById(R.id.skip).performClick();
        waitFor(() -> viewedBy(third, me));
        // A viewer who is not the owner gets no menu.
        assertEquals(View.GONE, viewer.findViewById(R.id.btnMenu).getVisibility());

        // Tapping the name opens that user's Profile and finishes the viewer.
        viewer.findViewById(R.id.txtName).performClick();
        Intent profile = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void ownerSeesWhoViewedTheStory() throws Exception {
        JSONObject bea = account("beatrice"), me = account("amelia1");
        int id = story(bea);
        // Records amelia1's view on the server directly, passing the owner's id as story_user_id.
        api("story/" + id + "/viewed", me.getString("auth"), "story_user_id", bea.getString("id"));
        StoryActivity viewer = openStories(bea, "beatrice");
        viewer.findViewById(R.id.txtViews).performClick();
        // Idling the main looper lets the bottom sheet fragment be added before the fragment
        // manager is searched.
        shadowOf(Looper.getMainLooper()).idle();
        BottomStoryViews sheet = null;
        for (Fragment f : viewer.getSupportFragmentManager().getFragments())
            if (f instanceof BottomStoryViews) sheet = (BottomStoryViews) f;
        ProfilesListAdapter viewers = (ProfilesListAdapter) ((RecyclerView) sheet.getDialog().findViewById(R.id.recyclerView)).getAdapter();
        // The sheet loads its viewers asynchronously, so the list is polled until it holds the
        // single viewer.
        waitFor(() -> viewers.getUserArrayList().size() == 1);
        assertEquals("amelia1", viewers.getUserArrayList().get(0).username);
    }

    @Test
    public void whoViewedTheStoryStaysOpenThroughARotation() throws Exception {
        JSONObject bea = account("beatrice"), me = account("amelia1");
        int id = story(bea);
        api("story/" + id + "/viewed", me.getString("auth"), "story_user_id", bea.getString("id"));
        signIn(bea);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitFor(() -> bubble(home, "beatrice") != null);
        bubble(home, "beatrice").performClick();
        // The viewer is built from the intent Home started, under a controller, so it can be
        // recreated as on a rotation.
        org.robolectric.android.controller.ActivityController<StoryActivity> controller =
                Robolectric.buildActivity(StoryActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        waitFor(() -> loaded(controller.get()));
        controller.get().findViewById(R.id.txtViews).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate the sheet is looked up in the new activity's fragment manager; its title
        // and its viewer list must be restored there.
        controller.recreate();
        BottomStoryViews sheet = null;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments())
            if (f instanceof BottomStoryViews) sheet = (BottomStoryViews) f;
        assertEquals("Seen by 1 people", ((android.widget.TextView) sheet.getDialog().findViewById(R.id.txtTitle)).getText().toString());
        ProfilesListAdapter viewers = (ProfilesListAdapter) ((RecyclerView) sheet.getDialog().findViewById(R.id.recyclerView)).getAdapter();
        waitFor(() -> viewers.getUserArrayList().size() == 1);
    }

    @Test
    public void ownerDeletesStoriesAndHomeRefreshesTheStrip() throws Exception {
        JSONObject bea = account("beatrice");
        int first = story(bea), second = story(bea);
        signIn(bea);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitFor(() -> bubble(home, "beatrice") != null);
        bubble(home, "beatrice").performClick();
        // peek leaves the started intent for next() to take, and keeps it so the viewer's result
        // can be handed back to Home later.
        ShadowActivity.IntentForResult opened = shadowOf(home).peekNextStartedActivityForResult();
        StoryActivity viewer = next(home, StoryActivity.class);
        waitFor(() -> loaded(viewer));

        // Each pass deletes the story on screen with menu item 0, then waits until the server has
        // dropped it.
        for (int id : new int[]{first, second}) {
            viewer.findViewById(R.id.btnMenu).performClick();
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(menu.getListView()).performItemClick(0);
            shadowOf(Looper.getMainLooper()).idle();
            waitFor(() -> {
                synchronized (server.store) {
                    return !server.store.stories.containsKey(id);
                }
            });
        }
        // Once the last story is gone, the viewer finishes with RESULT_OK.
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());

        // Handing that result to Home makes it reload the strip, which disappears once no stories
        // are left.
        shadowOf(home).receiveResult(opened.intent, Activity.RESULT_OK, null);
        waitFor(() -> list(home.getWindow().getDecorView(), StoriesAdapter.class) == null);
    }

    @Test
    public void theOwnersMenuAndViewCountWaitForTheStories() throws Exception {
        JSONObject bea = account("beatrice");
        int id = story(bea);
        signIn(bea);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitFor(() -> bubble(home, "beatrice") != null);
        bubble(home, "beatrice").performClick();
        StoryActivity viewer;
        // Tapped before the stories reply is in (the server answers once the taps are done).
        synchronized (server.store) {
            viewer = next(home, StoryActivity.class);
            viewer.findViewById(R.id.btnMenu).performClick();
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            // The menu may not open at all before the stories are in, so a missing dialog is
            // allowed; the final check is that the story was not deleted.
            if (menu != null) shadowOf(menu.getListView()).performItemClick(0);
            viewer.findViewById(R.id.txtViews).performClick();
        }
        waitFor(() -> loaded(viewer));
        synchronized (server.store) {
            assertTrue(server.store.stories.containsKey(id));
        }
    }

    @Test
    public void expiredStoriesAreInTheArchiveToRestoreOrDelete() throws Exception {
        JSONObject bea = account("beatrice");
        int restored = story(bea), deleted = story(bea);
        synchronized (server.store) {
            // Moving each story's time back by Store.DAY makes it expired, so the archive lists
            // both.
            server.store.stories.get(restored).time -= Store.DAY;
            server.store.stories.get(deleted).time -= Store.DAY;
        }
        signIn(bea);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.viewArchive).performClick();
        StoryArchive archive = next(home, StoryArchive.class);
        RecyclerView grid = archive.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);

        for (int i = 0; i < 2; i++) {
            // Position 0 is opened each time because the previous pass removed its item.
            waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
            grid.findViewHolderForAdapterPosition(0).itemView.performClick();
            ShadowActivity.IntentForResult opened = shadowOf(archive).peekNextStartedActivityForResult();
            StoryActivity viewer = next(archive, StoryActivity.class);
            // Grid order is not relied on; the story id in the opened intent decides whether to
            // restore or delete.
            if (((Story) opened.intent.getParcelableExtra("story")).id == restored) {
                viewer.findViewById(R.id.btnRestore).performClick();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                waitFor(() -> "Story added back on your profile".equals(lastToast()));
            } else {
                viewer.findViewById(R.id.btnMenu).performClick();
                shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Both actions end the viewer with result code 1; passing it to the archive removes
            // the item, so the count goes from 2 to 1 and then to 0.
            assertEquals(1, shadowOf(viewer).getResultCode());
            shadowOf(archive).receiveResult(opened.intent, 1, shadowOf(viewer).getResultIntent());
            assertEquals(1 - i, grid.getAdapter().getItemCount());
        }
        // At the end the server must have dropped the deleted story and made the restored one live
        // again.
        waitFor(() -> {
            synchronized (server.store) {
                return !server.store.stories.containsKey(deleted) && server.store.live(server.store.stories.get(restored));
            }
        });
    }
}
