// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc): client lifecycle callbacks.
package com.sinch.android.rtc;

/** Lifecycle events of a SinchClient, delivered on the main thread. */
public interface SinchClientListener {

    /** The client could not reach the call server on start; it no longer runs. */
    void onClientFailed(SinchClient client, SinchError error);

    /** The client reached the call server and now receives calls. */
    void onClientStarted(SinchClient client);

    /** terminate() has stopped the client. */
    void onClientStopped(SinchClient client);

    /** Diagnostics; level is an android.util.Log level. */
    void onLogMessage(int level, String area, String message);

    /** Not raised by this stand-in, which needs no signed registration. */
    void onRegistrationCredentialsRequired(SinchClient client, ClientRegistration clientRegistration);
}
