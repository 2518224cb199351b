// Stand-in for the call signalling behind Sinch: calls area of the stub server.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static server.StubServer.fail;

/**
 * Calls area: the signalling the Sinch stand-in (stubs/com/sinch/android/rtc) uses to connect calls
 * between the app's clients. call/start rings the callee (an "incoming" event), call/answer tells
 * the caller the call is established, call/hangup ends it for both sides, and call/events hands a
 * user the events queued for it. A call nobody answers ends after a minute. The stand-in sends only
 * the App-Key header, so these calls are open; users are named by their ids. A callee with a device
 * token (update_token) also gets a call push {"sinch": ...} (kept by Push), which starts or wakes
 * its calling client.
 */
class Calls {
    static final long RING_MILLIS = 60000L;

    static class Call {
        String id;
        int caller, callee;
        boolean video, established, ended;
        long started = System.currentTimeMillis();
    }

    private final Store st;
    private final Map<String, Call> calls = new HashMap<>();
    private final Map<Integer, List<JSONObject>> events = new HashMap<>();

    Calls(StubServer s) {
        st = s.store;
        s.open("POST", "call/start", r -> {
            String id = r.need("call_id");
            Store.User caller = user(r, "caller"), callee = user(r, "callee");
            if (calls.containsKey(id)) return result(calls.get(id));
            if (caller.id == callee.id) throw fail("invalid_parameter", "You cannot call yourself.");
            if (st.blocked(caller.id, callee.id)) throw new StubServer.Fail(403, "user_blocked", "You can't call this user.");
            if (callee.allowCalling != 1) throw new StubServer.Fail(403, "calling_not_allowed", "This user does not take calls.");
            Call c = new Call();
            c.id = id;
            c.caller = caller.id;
            c.callee = callee.id;
            c.video = "true".equalsIgnoreCase(r.s("video", "false"));
            calls.put(id, c);
            push(c.callee, c, "incoming");
            if (!callee.fcm.isEmpty()) s.push.sinch(callee.fcm, new JSONObject().put("call_id", id).put("type", "incoming").toString());
            return result(c);
        });
        s.open("POST", "call/answer", r -> {
            Call c = call(r);
            if (c.ended) throw new StubServer.Fail(404, "call_ended", "The call has ended.");
            if (!c.established) {
                c.established = true;
                push(c.caller, c, "established");
            }
            return result(c);
        });
        s.open("POST", "call/hangup", r -> {
            Call c = call(r);
            end(c);
            return result(c);
        });
        s.open("POST", "call/events", r -> {
            Store.User u = user(r, "user");
            long now = System.currentTimeMillis();
            for (Call c : calls.values()) if (!c.ended && !c.established && now - c.started > RING_MILLIS) end(c);
            List<JSONObject> q = events.remove(u.id);
            return new JSONObject().put("events", new JSONArray(q == null ? new ArrayList<JSONObject>() : q));
        });
    }

    private Store.User user(StubServer.Req r, String k) {
        Store.User u = st.users.get(r.i(k));
        if (u == null || u.suspended) throw new StubServer.Fail(404, "invalid_user", "No such user.");
        return u;
    }

    private Call call(StubServer.Req r) {
        Call c = calls.get(r.need("call_id"));
        if (c == null) throw new StubServer.Fail(404, "call_not_found", "No such call.");
        return c;
    }

    private void end(Call c) throws Exception {
        if (c.ended) return;
        c.ended = true;
        push(c.caller, c, "ended");
        push(c.callee, c, "ended");
    }

    private void push(int user, Call c, String type) throws Exception {
        events.computeIfAbsent(user, k -> new ArrayList<>()).add(new JSONObject().put("call_id", c.id).put("type", type)
                .put("caller", String.valueOf(c.caller)).put("video", c.video));
    }

    private static JSONObject result(Call c) throws Exception {
        return new JSONObject().put("result", new JSONObject().put("call_id", c.id).put("established", c.established).put("ended", c.ended));
    }
}
