// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc): one call between two users.
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.video.VideoCallListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A call with one remote user. State changes come from the call server (through the CallClient)
 * or from answer/hangup here; listeners hear about each change once, on the main thread.
 */
public class Call {

    private final CallClient client;
    private final String callId;
    private final String remoteUserId;
    private final boolean incoming;
    private final CallDetails details;
    private final List<CallListener> listeners = new CopyOnWriteArrayList<>();
    private CallState state;

    Call(CallClient client, String callId, String remoteUserId, boolean video, boolean incoming) {
        this.client = client;
        this.callId = callId;
        this.remoteUserId = remoteUserId;
        this.incoming = incoming;
        this.details = new CallDetails(video);
        // An incoming call is already ringing; an outgoing one rings once the server has placed it.
        this.state = incoming ? CallState.PROGRESSING : CallState.INITIATING;
    }

    public String getCallId() {
        return callId;
    }

    public String getRemoteUserId() {
        return remoteUserId;
    }

    public CallDetails getDetails() {
        return details;
    }

    public void addCallListener(CallListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeCallListener(CallListener listener) {
        listeners.remove(listener);
    }

    /** Accepts a ringing incoming call; it is established once the server confirms. */
    public void answer() {
        if (incoming && state == CallState.PROGRESSING) {
            client.send("answer", this);
        }
    }

    /** Ends the call (or declines or cancels it) and tells the other side through the server. */
    public void hangup() {
        if (state != CallState.ENDED) {
            client.send("hangup", this);
            ended();
        }
    }

    void progressing() {
        if (state == CallState.INITIATING) {
            state = CallState.PROGRESSING;
            for (CallListener listener : listeners) {
                listener.onCallProgressing(this);
            }
        }
    }

    void established() {
        if (state == CallState.INITIATING || state == CallState.PROGRESSING) {
            state = CallState.ESTABLISHED;
            for (CallListener listener : listeners) {
                listener.onCallEstablished(this);
            }
            if (details.isVideoOffered()) {
                for (CallListener listener : listeners) {
                    if (listener instanceof VideoCallListener) {
                        ((VideoCallListener) listener).onVideoTrackAdded(this);
                    }
                }
            }
        }
    }

    void ended() {
        if (state != CallState.ENDED) {
            state = CallState.ENDED;
            client.forget(this);
            for (CallListener listener : listeners) {
                listener.onCallEnded(this);
            }
        }
    }

    @Override
    public String toString() {
        return "Call{" + callId + ", remote=" + remoteUserId + ", " + state + "}";
    }
}
