// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc): states of a call.
package com.sinch.android.rtc.calling;

/** A call moves INITIATING → PROGRESSING (ringing) → ESTABLISHED → ENDED, and may end from any state. */
public enum CallState {
    INITIATING,
    PROGRESSING,
    ESTABLISHED,
    ENDED
}
