// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc): how video fits its view.
package com.sinch.android.rtc.video;

/** How a video frame is scaled into its view. */
public enum VideoScalingType {
    ASPECT_FIT,
    ASPECT_FILL,
    ASPECT_BALANCED
}
