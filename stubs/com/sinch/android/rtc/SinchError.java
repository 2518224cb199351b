// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc): why a client failed.
package com.sinch.android.rtc;

/** The reason passed to SinchClientListener.onClientFailed. */
public class SinchError {

    private final String message;

    public SinchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "SinchError: " + message;
    }
}
