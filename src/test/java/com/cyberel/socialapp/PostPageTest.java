/*
 * Tests PostActivity and Replies against the stub server. post(n) creates olivia1 and amelia1, a
 * text post by olivia with n comments, and signs amelia in. open starts the activity with the
 * parcelled Post the feed would pass and waits for isLoaded. Rows are driven through laidOut and
 * row, and menus through the latest AlertDialog. Results are checked both in the adapters' lists
 * and in server.store via stored(). Error paths are produced by stopping the server, removing a
 * session token or pointing SERVER_URL at a closed port.
 */
package com.cyberel.socialapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberel.socialapp.dataset.Comment;
import com.cyberel.socialapp.dataset.Post;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import server.Store;
import store.innovativedeveloper.socialapp.R;

/**
 * A post's page against the stub server: comments and paging, text, image and mention comments,
 * comment likes, edit and delete, replies.
 */
public class PostPageTest extends AppTestBase {
    /**
     * Set by post(). comment and reply use postId, so post must run before them.
     */
    JSONObject amelia, olivia;
    int postId;

    /** olivia1 posts with n comments of her own; amelia1 is signed in. */
    private JSONObject post(int n) throws Exception {
        olivia = account("olivia1");
        amelia = account("amelia1");
        JSONObject post = api("add_post/text", olivia.getString("auth"), "caption", "Hello #sunday").getJSONObject("post");
        postId = post.getInt("id");
        for (int i = 1; i <= n; i++) comment(olivia, "c" + i);
        signIn(amelia);
        return post;
    }

    private JSONObject comment(JSONObject user, String text) throws Exception {
        // Text comments are sent with type "1"; the image test below expects a stored type of 2.
        return api("post/" + postId + "/comment/add", user.getString("auth"), "post_id", "" + postId, "type", "1", "comment", text)
                .getJSONObject("comment");
    }

    /** Opens the post with the Intent the feed starts it with, and waits for its comments. */
    private static PostActivity open(JSONObject post) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class)
                .putExtra("postObj", new Post().setupPostFromJSON(post));
        PostActivity a = open(PostActivity.class, intent);
        // Tests read comments right after open, so they need the first load to have finished.
        waitFor(() -> a.isLoaded);
        return a;
    }

    private static List<Comment> comments(PostActivity a) {
        return a.commentsAdapter.getCommentArrayList();
    }

    /** Lays the list out (as a frame would) so its rows exist. */
    private static <V extends ViewGroup> V laidOut(V list) {
        // An exact width of 1080 and an unspecified height let the list take its full content
        // height. This gives every row a view holder; rows that are never laid out give null from
        // findViewHolderForAdapterPosition.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    public static View row(RecyclerView list, int position) {
        // Lays the list out again on each call, so rows added since the last call exist.
        return laidOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    private Store.Comment stored(int id) {
        return server.store.comments.get(id);
    }

    /** Long-presses the row and picks the menu item. */
    private static void menu(RecyclerView list, int position, String item) {
        row(list, position).performLongClick();
        android.widget.ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (!item.equals(l.getAdapter().getItem(i))) i++;
        shadowOf(l).performItemClick(i);
        // Runs the work the item click posts to the main thread before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes the edit dialog's text and presses Done. */
    private static void edit(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtDescription)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void openPostAndLoadEarlierComments() throws Exception {
        PostActivity a = open(post(12));
        assertEquals("Hello #sunday", a.txtCaption.getText().toString());
        // Twelve comments exist but only the latest ten (c3 to c12) load. Index 0 holds null, the
        // load-more row, giving 11 entries.
        assertEquals("12 comments", ((TextView) a.txtComments.getCurrentView()).getText().toString());
        assertEquals(11, comments(a).size());
        assertNull(comments(a).get(0));
        assertEquals("c3", comments(a).get(1).comment);

        // Load more fetches c1 and c2 in place of the null, leaving 12 entries in order c1 to c12.
        row(a.recyclerView, 0).findViewById(R.id.loadMore).performClick();
        waitFor(() -> !a.commentsAdapter.isLoading);
        assertEquals(12, comments(a).size());
        for (int i = 0; i < 12; i++) assertEquals("c" + (i + 1), comments(a).get(i).comment);
    }

    @Test
    public void textCommentSendsOnlyWithTextAndCountsGoBackToTheFeed() throws Exception {
        PostActivity a = open(post(0));
        // Send stays disabled for empty or whitespace-only text.
        assertFalse(a.btnSend.isEnabled());
        a.txtComment.setText("   ");
        assertFalse(a.btnSend.isEnabled());
        a.txtComment.setText("Nice one");
        assertTrue(a.btnSend.isEnabled());
        a.btnSend.performClick();
        // The new comment sits at index 0 with id 0 until the server answers with its id.
        waitFor(() -> comments(a).get(0).id != 0);
        assertFalse(comments(a).get(0).inProgress);
        assertTrue(stored(comments(a).get(0).id).text.contains("Nice one"));
        assertEquals("", a.txtComment.getText().toString());
        // The result carries the comment count and postId so the caller can update the post's
        // count.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("comments", 0));
        assertEquals(postId, shadowOf(a).getResultIntent().getIntExtra("postId", 0));
    }

    @Test
    public void aCommentThatCannotReachTheServerIsMarkedNotPosted() throws Exception {
        PostActivity a = open(post(0));
        // The server is stopped after the page has loaded, so only the send fails.
        server.stop();
        a.txtComment.setText("Nice one");
        a.btnSend.performClick();
        waitFor(() -> comments(a).get(0).isError);
        assertEquals("Your comment wasn't posted", lastToast());
    }

    /** Attaches a PNG to the comment through the picker, as the system picker hands it back; returns the picker's intent. */
    static Intent attachImage(PostActivity a) throws Exception {
        // Grants storage access so the attachment button opens the picker directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a.btnAttachment.performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40×30 PNG is registered under a media content Uri, so the activity's reads of
        // that Uri get these bytes.
        ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Returns the Uri to the activity as the system picker would.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return pick;
    }

    @Test
    public void anImageCommentThatCannotBeSentSaysSo() throws Exception {
        PostActivity a = open(post(0));
        attachImage(a);
        server.stop();
        a.btnSend.performClick();
        waitFor(() -> comments(a).get(0).isError);
        assertEquals("Your comment wasn't posted", lastToast());
        // A failed image send must leave the page open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void imageCommentFromThePicker() throws Exception {
        PostActivity a = open(post(0));
        assertEquals(Intent.ACTION_GET_CONTENT, attachImage(a).getAction());
        assertEquals(View.VISIBLE, a.findViewById(R.id.commentContentHolder).getVisibility());
        assertTrue(a.btnSend.isEnabled());

        a.btnSend.performClick();
        // Lays out row 0 while the image is still posting.
        row(a.recyclerView, 0);
        waitFor(() -> comments(a).get(0).id != 0);
        Store.Comment c = stored(comments(a).get(0).id);
        // Image comments are stored with type 2 and non-empty content.
        assertEquals(2, c.type);
        assertFalse(c.content.isEmpty());
        assertTrue(row(a.recyclerView, 0).findViewById(R.id.content).isShown());
        // Shown while posting, the row gets its time once posted.
        assertTrue(row(a.recyclerView, 0).findViewById(R.id.txtStamp).isShown());
    }

    @Test
    public void mentionAFriendFromTheSuggestions() throws Exception {
        PostActivity a = open(post(0));
        JSONObject harry = account("harry1");
        api("profile/harry1/follow", amelia.getString("auth"));
        // Appending "@harr" is typed text the watcher sees. amelia follows harry1 so he can appear
        // in the suggestions.
        a.txtComment.append("Thanks @harr");
        waitFor(() -> a.listPopupWindow.isShowing());
        // The popup's list is laid out so its first suggestion exists to be clicked.
        laidOut(a.listPopupWindow.getListView()).getChildAt(0).performClick();
        assertEquals("Thanks User harry1", a.txtComment.getText().toString());

        a.btnSend.performClick();
        waitFor(() -> comments(a).get(0).id != 0);
        boolean told = false;
        // Looks for a comment_mentioned note addressed to harry1 for this comment's id.
        for (Store.Note n : server.store.notes)
            told |= n.to == harry.getInt("id") && n.action.equals("comment_mentioned") && n.commentId == comments(a).get(0).id;
        assertTrue(told);
    }

    @Test
    public void likeACommentAndSeeWhoLikedIt() throws Exception {
        PostActivity a = open(post(1));
        View row = row(a.recyclerView, 0);
        // Tapping reactView likes the comment; the wait is for amelia's id in the stored likes.
        row.findViewById(R.id.reactView).performClick();
        int id = comments(a).get(0).id;
        waitFor(() -> stored(id).likes.contains(amelia.optInt("id")));
        assertEquals("1 likes", ((TextView) row.findViewById(R.id.txtReacts)).getText().toString());

        // Tapping the like count opens PostDetails listing who liked it.
        row.findViewById(R.id.txtReacts).performClick();
        PostDetails details = next(a, PostDetails.class);
        waitFor(() -> details.profilesListAdapter.getUserArrayList().size() == 1);
        assertEquals("amelia1", details.profilesListAdapter.getUserArrayList().get(0).username);
    }

    @Test
    public void editCopyAndDeleteOwnComment() throws Exception {
        JSONObject post = post(1);
        // amelia's comment is made before the page opens, so it loads as row 1 after olivia's c1.
        int mine = comment(amelia, "first try").getInt("id");
        PostActivity a = open(post);

        menu(a.recyclerView, 1, "Edit comment");
        edit("second try");
        waitFor(() -> !a.progressDialog.isShowing());
        // contains rather than equals because the stored and listed text is HTML.
        assertTrue(stored(mine).text.contains("second try"));
        assertTrue(comments(a).get(1).comment.contains("second try"));

        // The edit is stored as HTML; the clipboard gets its text.
        menu(a.recyclerView, 1, "Copy to clipboard");
        assertEquals("second try", clipboard());

        menu(a.recyclerView, 1, "Delete comment");
        // The row leaves the list at once, before the server confirms the delete.
        assertEquals(1, comments(a).size());
        waitFor(() -> stored(mine) == null);
    }

    @Test
    public void aCommentEditRefusedForAnEndedSessionClosesItsDialog() throws Exception {
        JSONObject post = post(1);
        comment(amelia, "first try");
        PostActivity a = open(post);
        // The server ends the session (as a password reset elsewhere does).
        synchronized (server.store) {
            // Removing amelia's token makes the server refuse her next request.
            server.store.tokens.remove(amelia.getString("auth"));
        }
        menu(a.recyclerView, 1, "Edit comment");
        edit("second try");
        waitFor(() -> "Server is not responding to request.".equals(lastToast()));
        // The progress dialog must close on the refusal, not stay open.
        assertFalse(a.progressDialog.isShowing());
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private int reply(JSONObject user, int commentId, String text) throws Exception {
        return api("post/" + postId + "/comment/" + commentId + "/reply/add", user.getString("auth"),
                "post_id", "" + postId, "type", "1", "comment", text).getJSONObject("comment").getInt("id");
    }

    /**
     * Opens Replies from row 0 through the given button and waits until its first load has hidden
     * the progress bar.
     */
    private static Replies replies(PostActivity a, int button) {
        row(a.recyclerView, 0).findViewById(button).performClick();
        Replies r = next(a, Replies.class);
        waitFor(() -> r.progressBar.getVisibility() == View.GONE);
        return r;
    }

    @Test
    public void replyToACommentAndPageItsReplies() throws Exception {
        PostActivity a = open(post(1));
        int cid = comments(a).get(0).id;
        // Eleven replies load as: the parent c1 at index 0, r1 to r10, then null as the load-more
        // row at index 11.
        for (int i = 1; i <= 11; i++) reply(olivia, cid, "r" + i);
        Replies r = replies(a, R.id.btnReply);
        List<Comment> l = r.commentsAdapter.getCommentArrayList();
        assertEquals(12, l.size());
        assertEquals("c1", l.get(0).comment);
        assertEquals("r10", l.get(10).comment);
        assertNull(l.get(11));

        // Load more replaces the null with r11.
        row(r.recyclerView, 11).findViewById(R.id.loadMore).performClick();
        waitFor(() -> !l.contains(null));
        assertEquals("r11", l.get(11).comment);

        assertFalse(r.btnSend.isEnabled());
        r.txtComment.setText("my reply");
        r.btnSend.performClick();
        // amelia's own reply is appended at index 12 with id 0 until the server answers.
        waitFor(() -> l.get(12).id != 0);
        assertEquals(cid, stored(l.get(12).id).parent);
        assertEquals("my reply", stored(l.get(12).id).text);
    }

    @Test
    public void repliesThatCannotLoadOrPostSaySo() throws Exception {
        PostActivity a = open(post(1));
        int cid = comments(a).get(0).id;
        Replies r = replies(a, R.id.btnReply);
        // The comment goes away before the reply is sent: the reply's row stops its spinner.
        api("post/" + postId + "/comment/" + cid + "/delete", olivia.getString("auth"));
        r.txtComment.setText("too late");
        r.btnSend.performClick();
        // Right after sending, the reply's row shows its spinner; after the error it must be
        // hidden.
        assertEquals(View.VISIBLE, row(r.recyclerView, 1).findViewById(R.id.progressBar).getVisibility());
        waitFor(() -> r.commentsAdapter.getCommentArrayList().get(1).isError);
        assertEquals(View.GONE, row(r.recyclerView, 1).findViewById(R.id.progressBar).getVisibility());

        // Without a connection the first load ends in the error text, not an endless spinner.
        com.cyberel.socialapp.utils.Config.SERVER_URL = "http://127.0.0.1:1/";
        row(a.recyclerView, 0).findViewById(R.id.btnReply).performClick();
        Replies offline = next(a, Replies.class);
        waitFor(() -> offline.progressBar.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, offline.errorLayout.getVisibility());
    }

    @Test
    public void editCopyAndDeleteOwnReply() throws Exception {
        JSONObject post = post(1);
        // Takes olivia's single comment from the store, since the page is not open yet.
        int cid = server.store.commentsOf(postId, 0).get(0).id;
        int mine = reply(amelia, cid, "a reply");
        // Opens Replies through the viewReplies button this time, not btnReply.
        Replies r = replies(open(post), R.id.viewReplies);

        menu(r.recyclerView, 1, "Edit comment");
        edit("a better reply");
        waitFor(() -> !r.progressDialog.isShowing());
        assertTrue(stored(mine).text.contains("a better reply"));
        assertTrue(r.commentsAdapter.getCommentArrayList().get(1).comment.contains("a better reply"));
        menu(r.recyclerView, 1, "Copy to clipboard");
        assertEquals("a better reply", clipboard());

        menu(r.recyclerView, 1, "Delete comment");
        assertEquals(1, r.commentsAdapter.getCommentArrayList().size());
        waitFor(() -> stored(mine) == null);
    }

    @Test
    public void aGifPlaysAndPausesOnTapOnItsPage() throws Exception {
        post(0);
        // Uploads a two-frame GIF post by olivia through FeedTest's helper and opens that post's
        // JSON fetched by amelia.
        int gif = FeedTest.media(olivia, "gif", FeedTest.twoFrameGif(), "two.gif");
        PostActivity a = open(apiGet("post/" + gif, amelia.getString("auth")).getJSONObject("post"));
        FeedTest.tapPlaysAndPauses(a.content);
    }
}
