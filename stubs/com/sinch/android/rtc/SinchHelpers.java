// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc): push payload check.
package com.sinch.android.rtc;

import java.util.Map;

/** Helpers for push messages. */
public final class SinchHelpers {

    private SinchHelpers() {
    }

    /** True when a push data map is a call push, i.e. has a "sinch" key. */
    public static boolean isSinchPushPayload(Map<?, ?> payload) {
        return payload != null && payload.containsKey("sinch");
    }
}
