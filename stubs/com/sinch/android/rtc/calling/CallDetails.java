// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc): facts about a call.
package com.sinch.android.rtc.calling;

/** Details of a call. */
public class CallDetails {

    private final boolean videoOffered;

    CallDetails(boolean videoOffered) {
        this.videoOffered = videoOffered;
    }

    /** True for a video call. */
    public boolean isVideoOffered() {
        return videoOffered;
    }
}
