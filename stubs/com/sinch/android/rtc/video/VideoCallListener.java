// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc): events of a video call.
package com.sinch.android.rtc.video;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

/** A CallListener that is also told about the remote video track. */
public interface VideoCallListener extends CallListener {

    /** The remote video is available; raised when a video call is established. */
    void onVideoTrackAdded(Call call);

    void onVideoTrackPaused(Call call);

    void onVideoTrackResumed(Call call);
}
