// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc): entry point that hands out client builders.
package com.sinch.android.rtc;

/** Creates SinchClientBuilders. */
public final class Sinch {

    private Sinch() {
    }

    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder();
    }
}
