// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc): events of one call.
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.PushPair;

import java.util.List;

/** Events of a call, delivered on the main thread. */
public interface CallListener {

    /** The callee's client was reached and is ringing. */
    void onCallProgressing(Call call);

    /** The callee answered. */
    void onCallEstablished(Call call);

    /** Either side hung up, the callee declined, or the call could not be placed. */
    void onCallEnded(Call call);

    /** Not raised here: the call server notifies the callee itself. */
    void onShouldSendPushNotification(Call call, List<PushPair> pushPairs);
}
