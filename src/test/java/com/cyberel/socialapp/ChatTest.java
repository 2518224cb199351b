/*
 * Robolectric tests of chat between two stub-server accounts. The app is signed in as one account,
 * and the other account acts through api requests with its own auth token. say() sends a message
 * as that other account, and chatWith() and inbox() open the app's screens with the messaging
 * service running. Results are polled with waitFor on the activities' lists and on
 * relayed(account), which the tests check for what reached the other side. The tests read the
 * newest message at index 0 of chat.messages and the newest row at position 0 of the list.
 */
package com.cyberel.socialapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyberel.socialapp.fragment.Gifs;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import store.innovativedeveloper.socialapp.R;

/**
 * Chat between two accounts: the app is one of them, the other talks to the stub server directly.
 */
public class ChatTest extends AppTestBase {

    /**
     * Server account JSON set by accounts(); the tests read "id", "auth" and "name" from it, so
     * accounts() must run first.
     */
    private JSONObject anna, bert;

    private void accounts() {
        anna = account("anna1");
        bert = account("bert1");
    }

    /** Another account writes to the conversation (its data: message, type, content...). */
    private JSONObject say(JSONObject from, long conversation, JSONObject data) throws JSONException {
        // The timestamp is set when the call is made, and an empty "message" is added when absent,
        // so media messages carry the field as text messages do.
        data.put("timestamp", System.currentTimeMillis());
        if (!data.has("message")) data.put("message", "");
        // The local id is always 1. The server's reply is returned, and its "id" is the one the
        // delete actions use.
        String message = new JSONObject().put("id", 1).put("conversation_id", conversation).put("data", data).toString();
        return api("chat/send", from.getString("auth"), "message", message).getJSONObject("message");
    }

    private JSONObject text(String text) throws JSONException {
        // Type 1 marks plain text; the media tests send 3 with an uploaded URL for voice and 5
        // with a lat/long JSON string for a location.
        return new JSONObject().put("message", text).put("type", 1);
    }

    /** The conversation with that account, opened as the inbox opens it; the messaging service runs. */
    private ChatActivity chatWith(JSONObject other) throws JSONException {
        ChatActivity chat = open(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("id", other.getLong("id")).putExtra("name", other.getString("name")).putExtra("icon", "")
                .putExtra("isGroup", false));
        // Runs the services that opening the chat started, so that the messaging connection is up
        // before the test acts.
        runServices();
        return chat;
    }

    /** The inbox, opened from Home (which starts the messaging service). */
    private Messages inbox() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Runs the messaging service that Home started, so messages sent afterwards reach the
        // inbox.
        runServices();
        home.findViewById(R.id.btnMessages).performClick();
        return next(home, Messages.class);
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.txtChatMessage)).setText(text);
        // The text must be in the field before the click, because the send button reads it at
        // click time.
        chat.findViewById(R.id.btnSend).performClick();
    }

    @Test
    public void aMessageReachesTheInboxAndTheConversationWithReceipts() throws Exception {
        accounts();
        signIn(bert);
        Messages inbox = inbox();
        say(anna, bert.getLong("id"), text("hello bert"));
        // The row arrives asynchronously from the messaging service, so the count is polled.
        waitFor(() -> inbox.inboxAdapter.getItemCount() == 1);
        View row = row(inbox.recyclerView, 0);
        assertEquals("User anna1", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        assertEquals("hello bert", ((TextView) row.findViewById(R.id.txtMessage)).getText().toString());

        row.performClick();
        ChatActivity chat = next(inbox, ChatActivity.class);
        assertEquals("hello bert", chat.messages.get(0).message);
        // Opening the conversation must make the app report both delivered and seen to anna, not
        // just one of them.
        waitFor(() -> relayed(anna).contains("\"delivered\"") && relayed(anna).contains("\"seen\""));

        send(chat, "hi anna");
        // sentTime stays 0 until the server has accepted the message, so it marks the send as
        // done.
        waitFor(() -> chat.messages.get(0).sentTime != 0);
        assertTrue(relayed(anna).contains("hi anna"));
        String id = String.valueOf(chat.messages.get(0).uniq_id);
        // From anna's side the conversation id is bert's account id. The receipts name the message
        // by the uniq_id that the app gave it.
        api("chat/action", anna.getString("auth"), "type", "delivered", "message_id", id, "conversation_id", bert.getString("id"));
        waitFor(() -> chat.messages.get(0).deliveredTime != 0);
        api("chat/action", anna.getString("auth"), "type", "seen", "message_id", id, "conversation_id", bert.getString("id"));
        waitFor(() -> chat.messages.get(0).seenTime != 0);
    }

    @Test
    public void typingShowsOnTheOtherSide() throws Exception {
        accounts();
        signIn(anna);
        ChatActivity chat = chatWith(bert);
        // Typing refers to no message, so the message id is "0"; the status line must then show
        // "typing...".
        api("chat/action", bert.getString("auth"), "type", "typing", "message_id", "0", "conversation_id", anna.getString("id"));
        waitFor(() -> "typing...".contentEquals(((TextView) chat.findViewById(R.id.txtChatStatus)).getText()));

        ((EditText) chat.findViewById(R.id.txtChatMessage)).setText("h");
        waitFor(() -> relayed(bert).contains("\"typing\""));
    }

    @Test
    public void imageAndVideoMessagesAreUploadedSentAndOpen() throws Exception {
        accounts();
        signIn(anna);
        ChatActivity chat = chatWith(bert);
        chat.findViewById(R.id.btnAttachment).performClick();
        // Entry 0 of the attachment menu is the image picker; pick hands it the file and
        // runServices runs the upload.
        choose(0);
        pick(chat, png("photo.png"));
        runServices();
        waitFor(() -> chat.messages.get(0).sentTime != 0);
        // After the upload, content holds the server's http URL instead of a local path.
        assertTrue(chat.messages.get(0).content.startsWith("http"));
        assertTrue(relayed(bert).contains("\"type\":2"));
        row(chat.recyclerView, 0).findViewById(R.id.msgView).performClick();
        Intent photo = shadowOf(chat).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());

        // A small file in the activity's cache dir is picked as the video attachment.
        File video = new File(chat.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        chat.findViewById(R.id.btnAttachment).performClick();
        choose(1);
        pick(chat, video);
        runServices();
        // The type is checked as well, because index 0 may still hold the image until the new
        // video message is added.
        waitFor(() -> chat.messages.get(0).type == Constants.TYPE.VIDEO_MESSAGE && chat.messages.get(0).sentTime != 0);
        assertTrue(relayed(bert).contains("\"type\":4"));
        row(chat.recyclerView, 0).findViewById(R.id.msgView).performClick();
        assertEquals(VideoActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anImageThatCannotBeSentOrReadIsMarkedFailedAndLeavesTheQueue() throws Exception {
        accounts();
        signIn(anna);
        ChatActivity chat = chatWith(bert);
        String url = com.cyberel.socialapp.utils.Config.SERVER_URL;
        // Port 1 on localhost does not accept the upload, so the image ends marked as an error.
        // The URL is put back below before the next upload.
        com.cyberel.socialapp.utils.Config.SERVER_URL = "http://127.0.0.1:1/";
        chat.findViewById(R.id.btnAttachment).performClick();
        choose(0);
        pick(chat, png("offline.png"));
        runServices();
        waitFor(() -> chat.messages.get(0).isError);
        com.cyberel.socialapp.utils.Config.SERVER_URL = url;

        // The next photo is gone from the phone before its turn in the upload queue comes.
        File gone = png("gone.png");
        chat.findViewById(R.id.btnAttachment).performClick();
        choose(0);
        pick(chat, gone);
        // The file is deleted after it was queued and before runServices runs the upload, so the
        // task finds no file.
        assertTrue(gone.delete());
        runServices();
        // Two messages must exist, with the newest, the missing photo, marked as an error.
        waitFor(() -> chat.messages.size() == 2 && chat.messages.get(0).isError);
        // Both failed uploads must have been removed from the queue and not left to retry.
        assertTrue(AppHelper.getInstance().getFileQueue().fileUploadTasks.isEmpty());
    }

    @Test
    public void aVoiceMessageArrivesIsDownloadedAndPlays() throws Exception {
        accounts();
        signIn(anna);
        ChatActivity chat = chatWith(bert);
        File voice = new File(chat.getCacheDir(), "voice.m4a");
        Files.write(voice.toPath(), new byte[]{1, 2, 3, 4, 5});
        // Bert uploads the voice file himself with OkHttp, using the same App-Key and Auth-Token
        // headers, to get a server URL to send.
        Request upload = new Request.Builder().url(com.cyberel.socialapp.utils.Config.SERVER_URL + "api/v2/main.php/message_content/upload")
                .header("App-Key", "socialapp-android").header("Auth-Token", bert.getString("auth"))
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("content", "voice.m4a", RequestBody.create(MediaType.parse("audio/mp4"), voice)).build()).build();
        String url;
        try (okhttp3.Response response = new OkHttpClient().newCall(upload).execute()) {
            url = new JSONObject(response.body().string()).getString("url");
        }
        // Type 3 is a voice message; its content is the uploaded URL and its duration is 2.
        say(bert, anna.getLong("id"), new JSONObject().put("type", 3).put("content", url).put("duration", 2));
        // The message counts as downloaded once local_content is a local path rather than the URL
        // and isPending is cleared.
        waitFor(() -> !chat.messages.isEmpty() && chat.messages.get(0).local_content != null
                && !chat.messages.get(0).local_content.startsWith("http") && !chat.messages.get(0).isPending);
        File local = new File(chat.messages.get(0).local_content);
        // The downloaded file must have the same 5 bytes that were uploaded.
        assertEquals(5, local.length());

        View play = row(chat.recyclerView, 0).findViewById(R.id.btnPlay);
        play.performClick();
        // Starting playback swaps the button's image to the pause drawable, which is checked
        // through the resource it was created from.
        assertEquals(R.drawable.pause_72, shadowOf(((android.widget.ImageView) play).getDrawable()).getCreatedFromResId());
    }

    /** The sticker page of the chat's attachments, opened and filled. */
    static Gifs stickers(ChatActivity chat) {
        chat.findViewById(R.id.btnEmoji).performClick();
        // A one-element array carries the page found inside the lambda out of it.
        Gifs[] stickers = {null};
        waitFor(() -> {
            // The sticker page is created asynchronously, so the child fragments are searched on
            // each poll for a Gifs page whose view exists.
            for (androidx.fragment.app.Fragment page : chat.attachments.getChildFragmentManager().getFragments())
                if (page instanceof Gifs && page.getView() != null) stickers[0] = (Gifs) page;
            return stickers[0] != null;
        });
        RecyclerView grid = stickers[0].getView().findViewById(R.id.recyclerView);
        // The grid is filled asynchronously; the caller gets the page only once it shows at least
        // one sticker.
        waitFor(() -> grid.getAdapter().getItemCount() > 0);
        return stickers[0];
    }

    @Test
    public void aStickerIsPickedSentAndShown() throws Exception {
        accounts();
        signIn(anna);
        ChatActivity chat = chatWith(bert);
        Gifs stickers = stickers(chat);
        RecyclerView grid = stickers.getView().findViewById(R.id.recyclerView);
        // Tapping a sticker in the first cell sends it directly, with no further confirmation.
        row(grid, 0).findViewById(R.id.imageView).performClick();
        waitFor(() -> !chat.messages.isEmpty() && chat.messages.get(0).sentTime != 0);
        assertEquals(Constants.TYPE.STICKER, chat.messages.get(0).type);
        assertTrue(chat.messages.get(0).content.endsWith(".gif"));
        // Type 6 is the sticker type seen by the receiver, and its content is a .gif URL.
        assertTrue(relayed(bert).contains("\"type\":6"));
    }

    /** A sticker tapped just as a new search empties the grid sends nothing (and does not crash). */
    @Test
    public void aStickerTappedAsASearchStartsSendsNothing() throws Exception {
        accounts();
        signIn(anna);
        ChatActivity chat = chatWith(bert);
        Gifs stickers = stickers(chat);
        RecyclerView grid = stickers.getView().findViewById(R.id.recyclerView);
        // The view is taken before the search so that the tap lands on a cell whose data the
        // search clears.
        View sticker = row(grid, 0).findViewById(R.id.imageView);
        stickers.search("cat");
        sticker.performClick();
        // Lets any work posted by the stale tap run before checking that nothing was sent.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(chat.messages.isEmpty());
    }

    @Test
    public void aLocationIsSharedAndAReceivedOneShowsOnAMap() throws Exception {
        accounts();
        signIn(anna);
        // Permission, an enabled GPS provider and a simulated fix are set up before the chat
        // opens, so the location entry can read a position at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        ChatActivity chat = chatWith(bert);
        chat.findViewById(R.id.btnAttachment).performClick();
        // Entry 2 of the attachment menu shares the current location.
        choose(2);
        waitFor(() -> !chat.messages.isEmpty() && chat.messages.get(0).sentTime != 0);
        assertEquals(Constants.TYPE.LOCATION, chat.messages.get(0).type);
        // The latitude 48.85 set above must appear in what bert receives.
        assertTrue(relayed(bert).contains("48.85"));

        // Type 5 carries the position as a JSON string with lat and long keys, which the row shows
        // on a map view.
        say(bert, anna.getLong("id"), new JSONObject().put("type", 5).put("content", "{\"lat\":51.5,\"long\":-0.12}"));
        waitFor(() -> chat.messages.size() == 2);
        assertTrue(row(chat.recyclerView, 0).findViewById(R.id.mapView) != null);
    }

    @Test
    public void aMessageIsForwardedToAFriend() throws Exception {
        accounts();
        JSONObject carl = account("carl1");
        // Carl is anna's only friend, so the forward list should hold exactly one row.
        befriend(anna, carl);
        signIn(anna);
        Contacts contacts = forwardFromChat();
        waitFor(() -> contacts.profilesListAdapter.getItemCount() == 1);
        row(contacts.recyclerView, 0).findViewById(R.id.btnMessage).performClick();
        waitFor(() -> relayed(carl).contains("pass it on"));
        // The forwarded copy reaching carl is flagged isForwarded.
        assertTrue(relayed(carl).contains("\"isForwarded\":true"));
    }

    /** Sends "pass it on" to bert and picks Forward on it: the contacts screen that opens. */
    private Contacts forwardFromChat() throws Exception {
        ChatActivity chat = chatWith(bert);
        send(chat, "pass it on");
        waitFor(() -> chat.messages.get(0).sentTime != 0);
        row(chat.recyclerView, 0).performLongClick();
        // Entry 1 of a message's long-press menu is Forward; it opens the contacts screen.
        choose(1);
        return next(chat, Contacts.class);
    }

    /** After a forward, scrolling the friends down: the rows showing other friends can still send. */
    @Test
    public void afterAForwardTheOtherFriendsCanStillBeSentTo() throws Exception {
        accounts();
        // Fifteen friends give more rows than fit at once, so later rows are bound as the list
        // scrolls.
        for (int i = 0; i < 15; i++) befriend(anna, account("friend" + i));
        signIn(anna);
        Contacts contacts = forwardFromChat();
        waitFor(() -> contacts.profilesListAdapter.getItemCount() == 15);
        RecyclerView list = contacts.recyclerView;
        // Forwarding to the first friend must not leave the other rows disabled.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnMessage).performClick();
        for (int i = 1; i < 15; i++) {
            list.scrollToPosition(i);
            // Each scroll may trigger a refresh, which is awaited before the next so that all rows
            // have been bound.
            waitFor(() -> !contacts.swipeRefreshLayout.isRefreshing());
        }
        // Every visible row apart from position 0 must still have its send button enabled.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAdapterPosition(list.getChildAt(i)) > 0)
                assertTrue(list.getChildAt(i).findViewById(R.id.btnMessage).isEnabled());
    }

    @Test
    public void forwardingContactsPageInOnceAndASearchWithNoMatchEmptiesTheList() throws Exception {
        accounts();
        // Fifty-five friends exceed one page; the first page holds 50 rows.
        for (int i = 0; i < 55; i++) befriend(anna, account("friend" + i));
        signIn(anna);
        Contacts contacts = forwardFromChat();
        waitFor(() -> contacts.profilesListAdapter.getItemCount() == 50);
        // Scrolled to the end, and on a little before the next page comes: it is asked for once.
        ProfileTest.row(contacts.recyclerView, 49);
        // Scrolling back 30 pixels after reaching the end moves the list again before the next
        // page arrives, which could ask for that page a second time.
        contacts.recyclerView.scrollBy(0, -30);
        waitFor(() -> contacts.profilesListAdapter.getItemCount() >= 55);
        ProfileTest.settle();
        // After settling, exactly 55 rows show that the second page was appended once; a second
        // request would push the count above 55.
        assertEquals(55, contacts.profilesListAdapter.getItemCount());

        contacts.findViewById(R.id.btnSearch).performClick();
        contacts.txtSearch.setText("nobody");
        // The search runs through the keyboard's search action, as when the user presses search on
        // the keyboard.
        contacts.txtSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> contacts.profilesListAdapter.getItemCount() == 0 && !contacts.swipeRefreshLayout.isRefreshing());
        contacts.recyclerView.scrollBy(0, 400);
        // With no matches, scrolling must not bind any rows.
        assertEquals(0, contacts.recyclerView.getChildCount());
    }

    @Test
    public void messagesAreDeletedOnBothSides() throws Exception {
        accounts();
        signIn(anna);
        ChatActivity chat = chatWith(bert);
        send(chat, "oops");
        waitFor(() -> chat.messages.get(0).sentTime != 0);
        row(chat.recyclerView, 0).performLongClick();
        // Entry 2 of the message menu deletes the message; it disappears from the list at once and
        // the delete is relayed to bert.
        choose(2);
        assertTrue(chat.messages.isEmpty());
        waitFor(() -> relayed(bert).contains("\"delete\""));

        JSONObject theirs = say(bert, anna.getLong("id"), text("mine to take back"));
        waitFor(() -> chat.messages.size() == 1);
        // Bert deletes his own message by the server id from say(), and the copy in anna's list
        // must go too.
        api("chat/action", bert.getString("auth"), "type", "delete", "message_id", theirs.getString("id"), "conversation_id", anna.getString("id"));
        waitFor(() -> chat.messages.isEmpty());
    }

    @Test
    public void aMessageTakenBackWhileItsMenuIsOpenCanStillBeDeleted() throws Exception {
        accounts();
        signIn(anna);
        ChatActivity chat = chatWith(bert);
        JSONObject theirs = say(bert, anna.getLong("id"), text("soon gone"));
        waitFor(() -> chat.messages.size() == 1);
        row(chat.recyclerView, 0).performLongClick();
        // The message is removed remotely while its menu is still open, so the delete chosen next
        // finds it gone and must leave the list empty without failing.
        api("chat/action", bert.getString("auth"), "type", "delete", "message_id", theirs.getString("id"), "conversation_id", anna.getString("id"));
        waitFor(() -> chat.messages.isEmpty());
        choose(2);
        assertTrue(chat.messages.isEmpty());
    }

    @Test
    public void aConversationIsMutedUnmutedAndDeleted() throws Exception {
        accounts();
        signIn(bert);
        Messages inbox = inbox();
        NotificationManager notifications = (NotificationManager) inbox.getSystemService(Context.NOTIFICATION_SERVICE);
        say(anna, bert.getLong("id"), text("one"));
        waitFor(() -> inbox.inboxAdapter.getItemCount() == 1);
        // Clears the notification for message one so the counts below start from zero.
        notifications.cancelAll();

        row(inbox.recyclerView, 0).performLongClick();
        // In the inbox menu, entry 2 toggles mute: muting asks for confirmation and unmuting,
        // further down, does not.
        choose(2);
        confirm();
        assertTrue(inbox.inboxAdapter.getInboxArrayList().get(0).getIsMuted());
        say(anna, bert.getLong("id"), text("two"));
        // Waits for "two" to show in the row so that the message has been handled before the
        // absence of notifications is checked.
        waitFor(() -> "two".contentEquals(((TextView) row(inbox.recyclerView, 0).findViewById(R.id.txtMessage)).getText()));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        row(inbox.recyclerView, 0).performLongClick();
        choose(2);
        assertFalse(inbox.inboxAdapter.getInboxArrayList().get(0).getIsMuted());
        say(anna, bert.getLong("id"), text("three"));
        // Once unmuted, exactly one notification appears for "three".
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);

        row(inbox.recyclerView, 0).performLongClick();
        // Entry 0 of the inbox menu deletes the conversation after confirmation.
        choose(0);
        confirm();
        assertEquals(0, inbox.inboxAdapter.getItemCount());
    }

    @Test
    public void blockingFromTheInboxStopsTheirMessages() throws Exception {
        accounts();
        signIn(bert);
        Messages inbox = inbox();
        say(anna, bert.getLong("id"), text("hi"));
        waitFor(() -> inbox.inboxAdapter.getItemCount() == 1);
        row(inbox.recyclerView, 0).performLongClick();
        // Entry 1 of the inbox menu blocks the sender, and the conversation is then removed from
        // the inbox.
        choose(1);
        confirm();
        waitFor(() -> inbox.inboxAdapter.getItemCount() == 0);
        String refused = api("chat/send", anna.getString("auth"), "message",
                new JSONObject().put("id", 2).put("conversation_id", bert.getLong("id")).put("data", text("again")).toString()).toString();
        // The server refuses anna's next message with user_blocked; the reply is also the failure
        // message.
        assertTrue(refused, refused.contains("user_blocked"));
    }

    @Test
    public void bootStartsTheMessagingAndCallingServicesOnlyWhenSignedIn() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With no one signed in, the boot broadcast starts no service.
        assertEquals(null, shadowOf(app).getNextStartedService());

        signIn(account("amelia1"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Once signed in, boot queues the messaging service first and then the calling service
        // with the Sinch.START action, in that order.
        assertEquals(com.cyberel.socialapp.services.MessagingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent calling = shadowOf(app).getNextStartedService();
        assertEquals(com.cyberel.socialapp.services.VoiceService.class.getName(), calling.getComponent().getClassName());
        assertEquals("Sinch.START", calling.getAction());
    }
}
