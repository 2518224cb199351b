// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc): handle for signed client registration.
package com.sinch.android.rtc;

/** Parameter type of SinchClientListener.onRegistrationCredentialsRequired, which is never raised here. */
public interface ClientRegistration {
}
