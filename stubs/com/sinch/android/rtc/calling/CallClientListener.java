// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc): incoming call notification.
package com.sinch.android.rtc.calling;

/** Told about incoming calls, on the main thread. */
public interface CallClientListener {

    void onIncomingCall(CallClient callClient, Call incomingCall);
}
