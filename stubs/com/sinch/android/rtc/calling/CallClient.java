// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc): places and receives calls of one user.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyberel.socialapp.utils.Config;
import com.cyberel.socialapp.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Places calls and receives them through the app's server: every action is a form POST to
 * Config.SERVER_URL + "api/v2/main.php/call/{start|answer|hangup|events}". Actions run in order on
 * one background thread; their results and the polled events are applied on the main thread.
 * Created by SinchClient, which also drives pollEvents and terminate.
 */
public class CallClient {

    private static final String TAG = "CallClient";
    private static final OkHttpClient HTTP = new OkHttpClient();

    private final String userId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService actions = Executors.newSingleThreadExecutor();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    /** Ids of ended calls, so a late event cannot bring one back. */
    private final Set<String> finished = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final List<CallClientListener> listeners = new CopyOnWriteArrayList<>();

    /** For SinchClient: the call client of userId. */
    public CallClient(String userId) {
        this.userId = userId;
    }

    public void addCallClientListener(CallClientListener listener) {
        listeners.add(listener);
    }

    /** Calls another client by its user id (voice). */
    public Call callUser(String remoteUserId) {
        return place(remoteUserId, false);
    }

    /** Calls another client; the headers are not carried to the callee. */
    public Call callUser(String remoteUserId, Map<String, String> headers) {
        return place(remoteUserId, false);
    }

    /** Calls another client with video. */
    public Call callUserVideo(String remoteUserId) {
        return place(remoteUserId, true);
    }

    /** There is no telephone network here: the call ends right away. */
    public Call callPhoneNumber(String phoneNumber) {
        final Call call = new Call(this, UUID.randomUUID().toString(), phoneNumber, false, false);
        main.post(new Runnable() {
            @Override
            public void run() {
                call.ended();
            }
        });
        return call;
    }

    /** The call with that id while it has not ended, else null. */
    public Call getCall(String callId) {
        return callId == null ? null : calls.get(callId);
    }

    /**
     * For SinchClient's polling thread: fetches this user's pending call events and applies them on
     * the main thread. Throws when the server cannot be reached or refuses.
     */
    public void pollEvents() throws IOException, JSONException {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("user", userId);
        final JSONArray events = post("events", fields).optJSONArray("events");
        if (events == null || events.length() == 0) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    if (event != null) {
                        apply(event);
                    }
                }
            }
        });
    }

    /** For SinchClient.terminate: hangs up the calls still going on and stops the action thread. */
    public void terminate() {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (Call call : calls.values()) {
                    call.hangup();
                }
                actions.shutdown();
            }
        });
    }

    private Call place(String remoteUserId, boolean video) {
        Call call = new Call(this, UUID.randomUUID().toString(), remoteUserId, video, false);
        calls.put(call.getCallId(), call);
        send("start", call);
        return call;
    }

    /** Runs one call action on the action thread, then moves the call on or ends it. */
    void send(final String action, final Call call) {
        final Map<String, String> fields = new LinkedHashMap<>();
        fields.put("call_id", call.getCallId());
        if (action.equals("start")) {
            fields.put("caller", userId);
            fields.put("callee", call.getRemoteUserId());
            fields.put("video", String.valueOf(call.getDetails().isVideoOffered()));
        }
        if (actions.isShutdown()) {
            return;
        }
        actions.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    post(action, fields);
                    ok = true;
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "call/" + action + " failed for " + call.getCallId(), e);
                    ok = false;
                }
                final boolean success = ok;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!success) {
                            call.ended();
                        } else if (action.equals("start")) {
                            call.progressing();
                        } else if (action.equals("answer")) {
                            call.established();
                        }
                    }
                });
            }
        });
    }

    void forget(Call call) {
        finished.add(call.getCallId());
        calls.remove(call.getCallId());
    }

    /** One server event: {"call_id", "type": incoming|established|ended, "caller", "video"}. */
    private void apply(JSONObject event) {
        String callId = event.optString("call_id");
        String type = event.optString("type");
        Call call = calls.get(callId);
        if (type.equals("incoming")) {
            if (call != null || callId.isEmpty() || finished.contains(callId)) {
                return;
            }
            call = new Call(this, callId, event.optString("caller"), flag(event.opt("video")), true);
            calls.put(callId, call);
            for (CallClientListener listener : listeners) {
                listener.onIncomingCall(this, call);
            }
        } else if (call == null) {
            Log.d(TAG, "event " + type + " for unknown call " + callId);
        } else if (type.equals("established")) {
            call.established();
        } else if (type.equals("ended")) {
            call.ended();
        }
    }

    private static boolean flag(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /** POSTs the form to call/{action}; an HTTP error or an "error" member throws. */
    private static JSONObject post(String action, Map<String, String> fields) throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            form.add(field.getKey(), field.getValue());
        }
        Request request = new Request.Builder()
                .url(Config.SERVER_URL + "api/v2/main.php/call/" + action)
                .header("App-Key", SessionManager.APP_KEY)
                .post(form.build())
                .build();
        try (Response response = HTTP.newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new IOException("call/" + action + ": HTTP " + response.code() + " " + body);
            }
            JSONObject json = new JSONObject(body);
            if (json.has("error")) {
                throw new IOException("call/" + action + ": " + json.get("error"));
            }
            return json;
        }
    }
}
