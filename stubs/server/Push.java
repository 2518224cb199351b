// Stand-in for the app's REST backend: push messages. No push service can be reached here, so each
// notification the server records is kept as the FCM data message it would send to the recipient's
// device token (update_token); a test hands these to the app's FirebaseMessagingService.
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data messages (title, action, data) sent to each FCM token, in the shape
 * MyFirebaseMessagingService reads: data = {"user": sender, "notification": Notification}; a call
 * push is {"sinch": payload}.
 */
public class Push {
    private final StubServer s;
    private final Map<String, List<Map<String, String>>> sent = new HashMap<>();

    Push(StubServer s) {
        this.s = s;
        s.store.noteListeners.add(this::note);
    }

    private void note(Store.Note n) {
        Store st = s.store;
        Store.User to = st.users.get(n.to);
        if (to.fcm.isEmpty()) return;
        StubServer.Req r = new StubServer.Req(s, "POST", "push", null);
        r.me = to;
        try {
            send(to.fcm, n.action, new JSONObject().put("user", st.user(r, st.users.get(n.from))).put("notification", st.note(r, n)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(String token, String action, JSONObject data) {
        Map<String, String> m = new HashMap<>();
        m.put("title", "Social App");
        m.put("action", action);
        m.put("data", data.toString());
        sent.computeIfAbsent(token, k -> new ArrayList<>()).add(m);
    }

    /** A call push: the data message {"sinch": payload} the app relays to its calling client. */
    void sinch(String token, String payload) {
        Map<String, String> m = new HashMap<>();
        m.put("sinch", payload);
        sent.computeIfAbsent(token, k -> new ArrayList<>()).add(m);
    }

    /** An administrator's notice, sent to every device that has a token. */
    public void admin(String content, boolean playSound) {
        synchronized (s.store) {
            for (Store.User u : s.store.users.values()) {
                if (u.fcm.isEmpty()) continue;
                try {
                    send(u.fcm, "admin_notification", new JSONObject().put("notification",
                            new JSONObject().put("content", content).put("isPlaySound", playSound)));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The data messages sent to this token so far, oldest first. */
    public List<Map<String, String>> sent(String token) {
        synchronized (s.store) {
            return new ArrayList<>(sent.getOrDefault(token, new ArrayList<>()));
        }
    }
}
