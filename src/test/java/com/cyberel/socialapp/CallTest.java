/*
 * Robolectric tests for voice and video calls between two server accounts, anna and bert. Each
 * test creates both accounts with accounts(), signs one into the app and starts VoiceService. It
 * then acts either through the app's buttons or through api("call/...") requests, with which the
 * stub server plays the other side. Progress is polled with waitFor, on the call screen's views
 * and on the other account's call/events feed. The application class reports Google Play services
 * as present, so the calling service does not stop at that check.
 */
package com.cyberel.socialapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberel.socialapp.calling.CallActivity;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.services.MyFirebaseMessagingService;
import com.cyberel.socialapp.services.VoiceService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import store.innovativedeveloper.socialapp.R;

/**
 * Voice and video calls between two accounts: the app is one side, the other side signals through
 * the stub server's call calls as its own calling client would.
 */
@Config(application = CallTest.PhoneWithPlayServices.class)
public class CallTest extends AppTestBase {

    /** The app on a phone that has Google Play services, which VoiceService asks for. */
    public static class PhoneWithPlayServices extends AppHelper {
        /**
         * Robolectric has no Play services, so this override returns true to let VoiceService's
         * availability check pass in every test of this class.
         */
        @Override
        public boolean isGooglePlayServicesAvailable() {
            return true;
        }
    }

    /**
     * Server account JSON set by accounts(), whose "id" and "auth" fields the tests read; every
     * test calls accounts() before using them.
     */
    private JSONObject anna, bert;

    private void accounts() {
        anna = account("anna1");
        bert = account("bert1");
    }

    /** The call events the server holds for that account (fetching takes them). */
    private String events(JSONObject user) {
        // Each fetch removes the returned events, so a single result holds only what arrived since
        // the previous fetch; callers that need the whole history append the results.
        return api("call/events", null, "user", user.optString("id")).toString();
    }

    private static String text(android.app.Activity activity, int id) {
        // The view with that id must be a TextView, or the cast throws ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Anna's call to the app's user (bert), answered by the app's calling client with the call screen. */
    private CallActivity ring(boolean video, String id) throws JSONException {
        // The call id and the video flag are sent as strings, so true becomes "true". The app's
        // signed-in user (bert) is the callee, so bert must be signed in and VoiceService running
        // before this is called.
        api("call/start", null, "caller", anna.getString("id"), "callee", bert.getString("id"), "video", String.valueOf(video), "call_id", id);
        // The incoming call reaches the app asynchronously. peek leaves the started activity
        // queued, and the next line's get takes it off, so the following wait in the same session
        // sees a fresh start.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        CallActivity call = open(CallActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Incoming...", text(call, R.id.txtStatus));
        assertEquals(View.VISIBLE, call.findViewById(R.id.btnPick).getVisibility());
        return call;
    }

    @Test
    public void aVoiceCallRingsIsAnsweredAndEndsOnBothSides() throws Exception {
        accounts();
        signIn(anna);
        // The service instance is kept so that its last foreground notification can be read once
        // the call is connected.
        VoiceService voice = service(VoiceService.class, null);
        ChatActivity chat = open(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("id", bert.getLong("id")).putExtra("name", "User bert1").putExtra("icon", ""));
        chat.findViewById(R.id.btnCall).performClick();
        CallActivity call = next(chat, CallActivity.class);
        assertEquals("User bert1", text(call, R.id.txtTitle));
        assertEquals("Outgoing...", text(call, R.id.txtStatus));
        // A one-element array lets the lambda append. Because each fetch takes events away, the
        // text is collected across polls, and the caller id checked below is still present after
        // "incoming" is found.
        String[] ringing = {""};
        waitFor(() -> (ringing[0] += events(bert)).contains("\"incoming\""));
        assertTrue(ringing[0].contains("\"caller\":\"" + anna.getString("id") + "\""));

        // The server answers for bert, using the CALL_ID extra that the app put on the call
        // screen's intent when it placed the call.
        api("call/answer", null, "call_id", call.getIntent().getStringExtra("CALL_ID"));
        // The microphone button only becomes visible once the screen treats the call as answered,
        // so this wait marks the connected state.
        waitFor(() -> call.findViewById(R.id.btnMicrophone).getVisibility() == View.VISIBLE);
        assertEquals("Voice call with User bert1", shadowOf(shadowOf(voice).getLastForegroundNotification()).getContentTitle());
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        call.findViewById(R.id.btnMicrophone).performClick();
        call.findViewById(R.id.btnSpeakers).performClick();
        // Both toggles are checked on the system AudioManager, not on the buttons, so the clicks
        // must have reached the audio routing.
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());

        call.findViewById(R.id.btnEnd).performClick();
        assertTrue(call.isFinishing());
        // Ending the call on the app's side must reach bert as an "ended" event.
        waitFor(() -> events(bert).contains("\"ended\""));
        // Besides the AudioManager, the static VoiceService flags must be reset too. Otherwise a
        // later call in the same process would start muted or on the speaker.
        assertTrue(!audio.isMicrophoneMute() && !audio.isSpeakerphoneOn() && !VoiceService.MICROPHONE_MUTED && !VoiceService.SPEAKER_ON);
    }

    @Test
    public void videoCallsRingAreAnsweredShowVideoAndEndWhenTheCallerHangsUp() throws Exception {
        accounts();
        signIn(bert);
        // Bert is signed in here, so the app is the callee and anna's side is driven through the
        // server.
        service(VoiceService.class, null);
        // A second video call in the same session connects like the first.
        for (String id : new String[]{"call-1", "call-2"}) {
            // Each pass uses its own call id, so the hangup below targets only that call.
            CallActivity call = ring(true, id);
            // The caller's name is filled in asynchronously after the screen opens, so it is
            // polled rather than asserted.
            waitFor(() -> "User anna1".equals(text(call, R.id.txtTitle)));

            call.findViewById(R.id.btnPick).performClick();
            waitFor(() -> events(anna).contains("\"established\""));
            // The remote container must hold exactly one child view, the local one at least one;
            // both show that video rendering was attached after the answer.
            waitFor(() -> ((ViewGroup) call.findViewById(R.id.remoteVideo)).getChildCount() == 1
                    && ((ViewGroup) call.findViewById(R.id.localVideo)).getChildCount() > 0);

            // Hanging up through the server with the call id is the caller's side ending the call.
            api("call/hangup", null, "call_id", id);
            waitFor(() -> "Call ended".equals(text(call, R.id.txtStatus)));
            // Advances the main looper by two seconds of simulated time, so work posted with a
            // delay after "Call ended" runs before isFinishing is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(call.isFinishing());
        }
    }

    @Test
    public void aVoiceCallShowsTheCallersPictureAndStillEndsAfterThePhoneSleeps() throws Exception {
        accounts();
        signIn(bert);
        // Anna is stored in the local database with a picture file path, so the call screen has a
        // local picture for the caller.
        AppHelper.getInstance().getDBHandler().addUser(new User(anna.getString("id"), "User anna1", "anna1", png("anna.png").getPath()));
        service(VoiceService.class, null);
        api("call/start", null, "caller", anna.getString("id"), "callee", bert.getString("id"), "video", "false", "call_id", "call-1");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Built with an ActivityController instead of open so that the test can drive the
        // lifecycle itself below.
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        CallActivity call = screen.get();
        // The blurred backdrop is made from the loaded picture.
        waitFor(() -> ((ImageView) call.findViewById(R.id.backgroundView)).getDrawable() != null);

        // Pausing and resuming stands in for the phone sleeping and waking. The hangup that
        // follows must still reach the screen.
        screen.pause().resume();
        api("call/hangup", null, "call_id", "call-1");
        waitFor(() -> "Call ended".equals(text(call, R.id.txtStatus)));
    }

    @Test
    public void aDeclinedCallEndsForTheCaller() throws Exception {
        accounts();
        signIn(bert);
        service(VoiceService.class, null);
        CallActivity call = ring(false, "call-1");
        // Pressing end before pick declines the ringing call.
        call.findViewById(R.id.btnEnd).performClick();
        assertTrue(call.isFinishing());
        String[] seen = {""};
        // Events are accumulated so that an "established" event fetched on an earlier poll would
        // still fail the next assertion.
        waitFor(() -> (seen[0] += events(anna)).contains("\"ended\""));
        assertTrue(!seen[0].contains("\"established\""));
    }

    @Test
    public void aCallPushStartsTheCallingServiceAndRings() throws Exception {
        accounts();
        // The push token is registered for bert before the call starts, so the server has a device
        // to push the call to.
        api("update_token", bert.getString("auth"), "token", "bert-phone");
        signIn(bert);
        api("call/start", null, "caller", anna.getString("id"), "callee", bert.getString("id"), "video", "false", "call_id", "call-1");
        // Exactly one push must be recorded for that token; its data map is then handed to the
        // messaging service as a received message.
        List<Map<String, String>> pushes = server.push.sent("bert-phone");
        assertEquals(1, pushes.size());
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("bert-phone").setData(pushes.get(0)).build());
        // The push must start the calling service with this action; runServices then lets the
        // queued service run so that it can ring.
        assertEquals("Sinch.START_WITH_EXTRA", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
        runServices();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent ringing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("incoming_call", ringing.getStringExtra("action"));
        assertEquals("Incoming...", text(open(CallActivity.class, ringing), R.id.txtStatus));
    }

    @Test
    public void noCallStartsWithCallingTurnedOffInSettings() throws Exception {
        accounts();
        signIn(anna);
        Messages messages = Robolectric.buildActivity(Messages.class).setup().get();
        // Settings is reached through the inbox menu, and the click on callingView turns calling
        // off for anna before any call is tried.
        shadowOf(messages).clickMenuItem(R.id.settings);
        com.cyberel.socialapp.preferences.Settings settings = next(messages, com.cyberel.socialapp.preferences.Settings.class);
        settings.findViewById(R.id.callingView).performClick();

        service(VoiceService.class, null);
        ChatActivity chat = open(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("id", bert.getLong("id")).putExtra("name", "User bert1"));
        chat.findViewById(R.id.btnCall).performClick();
        assertEquals("Calling is not available right now", lastToast());
        // No call screen may start; the toast is the only result of the click.
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void aCallToSomeoneWhoTurnedCallingOffEndsAtOnce() throws Exception {
        accounts();
        // Bert turns calling off on the server with his own auth token, so the refusal comes from
        // the server and not from the app's settings.
        api("profile/edit", bert.getString("auth"), "allowCalling", "0");
        signIn(anna);
        service(VoiceService.class, null);
        ChatActivity chat = open(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("id", bert.getLong("id")).putExtra("name", "User bert1"));
        chat.findViewById(R.id.btnVideoCall).performClick();
        CallActivity call = next(chat, CallActivity.class);
        // The refusal can end the call before the screen is connected to it; then the screen closes.
        waitFor(() -> call.isFinishing() || "Call ended".equals(text(call, R.id.txtStatus)));
        // The refused call must never be delivered to bert as an incoming event.
        assertTrue(!events(bert).contains("\"incoming\""));
    }
}
