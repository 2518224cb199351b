// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc): push target of a callee.
package com.sinch.android.rtc;

/** Element type of CallListener.onShouldSendPushNotification; the call server sends pushes itself. */
public interface PushPair {
}
