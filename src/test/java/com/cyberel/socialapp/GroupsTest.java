/*
 * Tests group chats with three accounts: the app is signed in as anna, while bert and carl act
 * only through the stub server's API. Helpers set up friendships and a server-side group, read its
 * members and the first listed group back through the API, and walk the screens in the order the
 * app opens them: Groups, ChatActivity, GroupSetting and GroupMembers. groupId holds the id of the
 * group made last by group(), and members() reads that group. SelectParticipants is started for a
 * result, and its result is handed back to the caller by hand.
 */
package com.cyberel.socialapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyberel.socialapp.dataset.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import store.innovativedeveloper.socialapp.R;

/**
 * Groups with three accounts: the app is anna, bert and carl act through the stub server.
 */
public class GroupsTest extends AppTestBase {

    /**
     * Set by accounts(); aLongMembersListPagesInOnce sets only anna.
     */
    private JSONObject anna, bert, carl;
    /**
     * Overwritten on every call to group(), so after several calls only the last group's id is
     * kept.
     */
    private long groupId;

    private void accounts() {
        anna = account("anna1");
        bert = account("bert1");
        carl = account("carl1");
        // Anna's friends are the ones SelectParticipants offers her: two of them here.
        befriend(anna, bert);
        befriend(anna, carl);
    }

    /** A group made on the server by its admin with these members. */
    private void group(JSONObject admin, JSONObject... members) throws JSONException {
        StringBuilder ids = new StringBuilder();
        // Ids are joined with commas and no comma in front, e.g. two members give "a,b".
        for (JSONObject m : members) ids.append(ids.length() == 0 ? "" : ",").append(m.getString("id"));
        // The admin is whoever makes the call; the name and description are the same in every
        // test.
        groupId = api("group/create", admin.getString("auth"), "group_name", "Weekend plans", "group_description", "Who brings what",
                "participants", ids.toString()).getJSONObject("result").getLong("id");
    }

    private JSONArray members(JSONObject viewer) {
        // The viewer's token decides whose view is read; optJSONArray gives null if the reply has
        // no users array.
        return apiGet("group/participants?group_id=" + groupId, viewer.optString("auth")).optJSONArray("users");
    }

    private JSONObject listed(JSONObject viewer) {
        // Only the first group of the first page; optJSONObject(0) gives null for an empty list,
        // which theAdminDeletesTheGroup checks.
        return apiGet("group/list?from=0", viewer.optString("auth")).optJSONArray("groups").optJSONObject(0);
    }

    /** My groups, as the inbox's menu opens them, and a tap on the first. */
    private ChatActivity groupChat() {
        // Opens Groups directly, waits for at least one row and taps the first, so the chat opened
        // is the first group listed.
        Groups groups = Robolectric.buildActivity(Groups.class).setup().get();
        waitFor(() -> groups.groupListAdapters.getItemCount() > 0);
        row(groups.recyclerView, 0).findViewById(R.id.groupLayout).performClick();
        return next(groups, ChatActivity.class);
    }

    private GroupSetting groupSetting() {
        ChatActivity chat = groupChat();
        chat.findViewById(R.id.btnInfo).performClick();
        return next(chat, GroupSetting.class);
    }

    private GroupMembers groupMembers() {
        GroupSetting setting = groupSetting();
        setting.findViewById(R.id.viewMembers).performClick();
        GroupMembers members = next(setting, GroupMembers.class);
        // Two members (anna and the one other member) must be loaded before rows are looked up.
        waitFor(() -> members.participantsAdapter.getItemCount() == 2);
        return members;
    }

    /** The members list's row of that account. */
    private View memberRow(GroupMembers members, JSONObject user) {
        // indexOf matches on User's equals against a User built from the id alone; if nothing
        // matches, at is -1.
        int at = members.participantsAdapter.getUserArrayList().indexOf(new com.cyberel.socialapp.dataset.User(user.optLong("id"), "", ""));
        return row(members.recyclerView, at);
    }

    private static void typeInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtLink)).setText(text);
        confirm();
    }

    /** Picks friends in SelectParticipants (started for a result by the given screen) and hands the result back. */
    private static void selectParticipants(android.app.Activity from, int count) {
        // Takes the pending launch for a result and builds SelectParticipants from its intent.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        SelectParticipants select = Robolectric.buildActivity(SelectParticipants.class, started.intent).setup().get();
        // Waits until the friends list is complete and no request is in flight, so the count check
        // sees every friend.
        waitFor(() -> select.friendsAdapter.isFinal() && select.pendingRequests == 0);
        assertEquals(count, select.friendsAdapter.getItemCount());
        // Tapping each of the first count rows selects every friend offered.
        for (int i = 0; i < count; i++) row(select.recyclerView, i).performClick();
        select.findViewById(R.id.btnDone).performClick();
        // The picked participants reach the caller only through this handed-back result.
        shadowOf(from).receiveResult(started.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /**
     * "Team" has four letters and is refused with a toast; after two friends are picked, "Weekend
     * plans" is accepted and opens the new group's chat.
     */
    @Test
    public void aGroupIsCreatedWithoutAnIconAndChattedIn() throws Exception {
        accounts();
        signIn(anna);
        Messages inbox = Robolectric.buildActivity(Messages.class).setup().get();
        shadowOf(inbox).clickMenuItem(R.id.create_group);
        CreateGroup create = next(inbox, CreateGroup.class);
        ((EditText) create.findViewById(R.id.txtGroupName)).setText("Team");
        create.findViewById(R.id.btnCreate).performClick();
        assertEquals("Group name should be 5 characters long", lastToast());

        // The first row of CreateGroup's list starts SelectParticipants for a result.
        row(create.recyclerView, 0).performClick();
        selectParticipants(create, 2);
        ((EditText) create.findViewById(R.id.txtGroupName)).setText("Weekend plans");
        create.findViewById(R.id.btnCreate).performClick();
        // Creating the group is asynchronous, so the test waits for the next activity to be
        // started.
        waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        ChatActivity chat = next(create, ChatActivity.class);
        assertEquals("Weekend plans", ((TextView) chat.findViewById(R.id.txtChatName)).getText().toString());
        // The group's three opening notes, none of them sent, each on its own row.
        assertEquals(3, chat.messages.size());

        runServices();
        ((EditText) chat.findViewById(R.id.txtChatMessage)).setText("hello team");
        chat.findViewById(R.id.btnSend).performClick();
        // messages is newest first, so index 0 is the message just sent; its sentTime stays 0
        // until the server has taken it.
        waitFor(() -> chat.messages.get(0).sentTime != 0);
        assertTrue(relayed(bert).contains("hello team") && relayed(carl).contains("hello team"));
        // Carl's relayed messages include the group name, carried in the opening notes.
        assertTrue(relayed(carl).contains("Weekend plans"));

        long id = chat.conversationId;
        // Bert sends through the API with his own token; the message body is JSON nesting the
        // text, type and timestamp under data.
        api("chat/send", bert.getString("auth"), "message", new JSONObject().put("id", 1).put("conversation_id", id).put("isGroup", true)
                .put("data", new JSONObject().put("message", "count me in").put("type", 1).put("timestamp", System.currentTimeMillis())).toString());
        // Five rows: the three opening notes, anna's message and bert's reply.
        waitFor(() -> chat.messages.size() == 5);
        Message reply = chat.messages.get(0);
        assertEquals("count me in", reply.message);
        // The sender name comes from bert's account as the server has it.
        assertEquals("User bert1", reply.sender_name);
    }

    /** A member without a picture shows no other member's picture on a row reused while scrolling. */
    @Test
    public void aMemberWithoutAPictureNeverShowsAnothersPicture() throws Exception {
        accounts();
        group(anna, bert, carl);
        okhttp3.Request upload = new okhttp3.Request.Builder().url(com.cyberel.socialapp.utils.Config.SERVER_URL + "api/v2/main.php/profile/picture")
                .header("App-Key", com.cyberel.socialapp.utils.SessionManager.APP_KEY).header("Auth-Token", bert.getString("auth"))
                .post(new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM).addFormDataPart("content", "red.png",
                        okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/png"), FeedTest.png())).build()).build();
        // The response is closed at once; only the upload's effect on the server matters.
        new okhttp3.OkHttpClient().newCall(upload).execute().close();
        signIn(anna);
        ChatActivity chat = groupChat();
        runServices();
        // Sixteen messages alternate between bert (even i) and carl (odd i), so rows are reused
        // across the two senders while scrolling.
        for (int i = 0; i < 16; i++)
            api("chat/send", (i % 2 == 0 ? bert : carl).getString("auth"), "message", new JSONObject().put("id", 1).put("conversation_id", groupId)
                    .put("isGroup", true).put("data", new JSONObject().put("message", "note " + i).put("type", 1).put("timestamp", System.currentTimeMillis())).toString());
        waitFor(() -> chat.messages.size() >= 16);
        for (int i = 0; i < chat.messages.size(); i++) {
            chat.recyclerView.scrollToPosition(i);
            Thread.sleep(100); // lets the pictures in view load
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (int c = 0; c < chat.recyclerView.getChildCount(); c++) {
                View row = chat.recyclerView.getChildAt(c);
                int at = chat.recyclerView.getChildAdapterPosition(row);
                android.graphics.drawable.Drawable icon = ((android.widget.ImageView) row.findViewById(R.id.profileIcon)).getDrawable();
                // Only carl's rows with a bitmap drawable are checked; if that bitmap's corner
                // were red, it would be bert's picture.
                if (at >= 0 && chat.messages.get(at).sender_id == carl.getLong("id") && icon instanceof android.graphics.drawable.BitmapDrawable) {
                    android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) icon).getBitmap();
                    assertTrue(b.getPixel(0, 0) != android.graphics.Color.RED);
                }
            }
        }
    }

    @Test
    public void myGroupsAreListedAndOpen() throws Exception {
        accounts();
        group(bert, anna);
        signIn(anna);
        Messages inbox = Robolectric.buildActivity(Messages.class).setup().get();
        // The inbox menu's view-groups item opens Groups.
        shadowOf(inbox).clickMenuItem(R.id.view_groups);
        Groups groups = next(inbox, Groups.class);
        waitFor(() -> groups.groupListAdapters.getItemCount() == 1);
        View row = row(groups.recyclerView, 0);
        assertEquals("Weekend plans", ((TextView) row.findViewById(R.id.txtGroupName)).getText().toString());
        row.findViewById(R.id.groupLayout).performClick();
        ChatActivity chat = next(groups, ChatActivity.class);
        // The chat opens on the group's id, marked as a group.
        assertEquals(groupId, chat.conversationId);
        assertTrue(chat.isGroup);
    }

    /** The grid laid out and scrolled by dy, as a finger moves it. */
    private static void scroll(Groups groups, int dy) {
        // A fixed 480x800 measure and layout give the list a real size, so scrollBy moves it; a
        // large dy goes all the way to the end.
        groups.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        groups.recyclerView.layout(0, 0, 480, 800);
        groups.recyclerView.scrollBy(0, dy);
    }

    @Test
    public void aRefreshEmptiesTheGridAndPagesAgain() throws Exception {
        accounts();
        // Twenty-five groups: a first page of 20, then 5 more.
        for (int i = 0; i < 25; i++) group(bert, anna);
        signIn(anna);
        Groups groups = Robolectric.buildActivity(Groups.class).setup().get();
        waitFor(() -> groups.groupListAdapters.getItemCount() == 20 && !groups.isLoading);
        scroll(groups, 100000);
        waitFor(() -> groups.groupListAdapters.getItemCount() == 25 && !groups.isLoading);
        scroll(groups, 100000);
        // A third scroll finds nothing more and marks the list final.
        waitFor(() -> groups.isFinal && !groups.isLoading);

        // Back at the top, a pull; scrolling while the refresh loads, then to the end once it is in.
        scroll(groups, -100000);
        // Pulled at the top; the scroll of 300 happens while the refresh is loading.
        pull(groups.findViewById(R.id.swipeRefreshLayout));
        scroll(groups, 300);
        // The refresh leaves one page of 20, not the 25 from before.
        waitFor(() -> groups.groupListAdapters.getItemCount() == 20 && !groups.isLoading);
        scroll(groups, 100000);
        // Paging starts over after a refresh, so scrolling brings in the other 5.
        waitFor(() -> groups.groupListAdapters.getItemCount() == 25);
    }

    @Test
    public void theAdminRenamesDescribesAndChangesAndRemovesThePhoto() throws Exception {
        accounts();
        group(anna, bert);
        signIn(anna);
        GroupSetting setting = groupSetting();
        setting.findViewById(R.id.btnGroupName).performClick();
        typeInDialog("Weekend trip");
        // The new name shows once the server has accepted it.
        waitFor(() -> "Weekend trip".contentEquals(((TextView) setting.findViewById(R.id.txtName)).getText()));
        setting.findViewById(R.id.btnGroupDescription).performClick();
        typeInDialog("Tents and food");
        waitFor(() -> "Tents and food".contentEquals(((TextView) setting.findViewById(R.id.txtDescription)).getText()));
        // Bert's view of the group list shows the new name and description.
        assertEquals("Weekend trip", listed(bert).getString("group_name"));
        assertEquals("Tents and food", listed(bert).getString("group_description"));

        // Read permission is granted so the picker opens straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        setting.findViewById(R.id.icon).performClick();
        choose(0);
        // The picked PNG is uploaded as the group photo, and bert's list then gives an http URL.
        pick(setting, png("group.png"));
        waitFor(() -> "Group photo updated".equals(lastToast()));
        assertTrue(listed(bert).getString("group_picture").startsWith("http"));

        // With a photo set, menu item 0 and a confirmation remove it on the server and in the
        // screen's group object.
        setting.findViewById(R.id.icon).performClick();
        choose(0);
        confirm();
        waitFor(() -> listed(bert).optString("group_picture").isEmpty());
        waitFor(() -> setting.groupObj.group_picture.isEmpty() && "Group photo removed".equals(lastToast()));
    }

    @Test
    public void theAdminAddsAMember() throws Exception {
        accounts();
        group(anna, bert);
        signIn(anna);
        GroupSetting setting = groupSetting();
        // Bert is already in the group, so only carl is offered.
        shadowOf(setting).clickMenuItem(R.id.add_participants);
        // Bert is in the group already: carl alone is offered.
        selectParticipants(setting, 1);
        // Three members on the server: anna, bert and carl.
        waitFor(() -> members(anna).length() == 3);
    }

    @Test
    public void anAdminIsMadeAndUnmade() throws Exception {
        accounts();
        group(anna, bert);
        signIn(anna);
        GroupMembers members = groupMembers();
        // Item 0 of bert's row menu makes him admin, and the same item later takes it back.
        memberRow(members, bert).findViewById(R.id.btnMenu).performClick();
        choose(0);
        // As the test reads the list, bert is the second entry in the server's participants list.
        waitFor(() -> members(bert).optJSONObject(1).optBoolean("isAdmin"));
        waitFor(() -> memberRow(members, bert).findViewById(R.id.imgAdmin).getVisibility() == View.VISIBLE);

        memberRow(members, bert).findViewById(R.id.btnMenu).performClick();
        choose(0);
        waitFor(() -> memberRow(members, bert).findViewById(R.id.imgAdmin).getVisibility() == View.GONE);
        assertTrue(!members(bert).optJSONObject(1).optBoolean("isAdmin"));
    }

    @Test
    public void aLongMembersListPagesInOnce() throws Exception {
        // With 54 others, the group has 55 members including anna.
        anna = account("anna1");
        JSONObject[] others = new JSONObject[54];
        for (int i = 0; i < others.length; i++) others[i] = account("member" + i);
        group(anna, others);
        signIn(anna);
        GroupSetting setting = groupSetting();
        setting.findViewById(R.id.viewMembers).performClick();
        GroupMembers members = next(setting, GroupMembers.class);
        // The first page of members holds 50.
        waitFor(() -> members.participantsAdapter.getItemCount() == 50);
        // Scrolled to the end, and on a little before the next page comes: it is asked for once.
        ProfileTest.row(members.recyclerView, 49);
        // Scrolled to the last row and then back 30 pixels before the next page comes, the list
        // must ask for that page only once.
        members.recyclerView.scrollBy(0, -30);
        waitFor(() -> members.participantsAdapter.getItemCount() >= 55);
        // After things settle, the count stays at 55, so no page came twice.
        ProfileTest.settle();
        assertEquals(55, members.participantsAdapter.getItemCount());
    }

    @Test
    public void theAdminRemovesAMember() throws Exception {
        accounts();
        group(anna, bert);
        signIn(anna);
        GroupMembers members = groupMembers();
        memberRow(members, bert).findViewById(R.id.btnMenu).performClick();
        // Item 1 of bert's row menu removes him, leaving anna alone.
        choose(1);
        waitFor(() -> members.participantsAdapter.getItemCount() == 1);
        assertEquals(1, members(anna).length());
    }

    @Test
    public void aMemberLeavesButNotTheOnlyAdmin() throws Exception {
        accounts();
        group(anna, bert);
        signIn(anna);
        GroupSetting setting = groupSetting();
        setting.findViewById(R.id.btnLeaveGroup).performClick();
        confirm();
        // Anna is the only admin, so the server refuses her leaving, and the toast says so.
        waitFor(() -> lastToast() != null && lastToast().startsWith("You are the only group admin"));

        // Once bert is made admin through the API, anna may leave.
        api("group/assign_admin", anna.getString("auth"), "group_id", String.valueOf(groupId), "member_id", bert.getString("id"));
        setting.findViewById(R.id.btnLeaveGroup).performClick();
        confirm();
        waitFor(setting::isFinishing);
        // Bert is the only member left.
        assertEquals(1, members(bert).length());
    }

    @Test
    public void theAdminDeletesTheGroup() throws Exception {
        accounts();
        group(anna, bert);
        signIn(anna);
        GroupSetting setting = groupSetting();
        setting.findViewById(R.id.btnDeleteGroup).performClick();
        confirm();
        waitFor(setting::isFinishing);
        // Bert's group list is empty once the group is deleted.
        assertTrue(listed(bert) == null);
        // Opening the deleted group's chat directly hides the composer, so nothing can be sent.
        ChatActivity chat = open(ChatActivity.class, new Intent(setting, ChatActivity.class).putExtra("id", groupId).putExtra("isGroup", true));
        assertEquals(View.GONE, chat.findViewById(R.id.composerView).getVisibility());
    }
}
