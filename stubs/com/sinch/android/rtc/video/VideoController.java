// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc): the views of a video call.
package com.sinch.android.rtc.video;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Hands out the local preview and remote video views. No video is carried and no camera is opened,
 * so both are plain dark views (the same instance on every call), and the camera and scaling
 * settings have nothing to act on.
 */
public class VideoController {

    private final Context context;
    private View localView;
    private View remoteView;

    public VideoController(Context context) {
        this.context = context;
    }

    public View getLocalView() {
        if (localView == null) {
            localView = new View(context);
            localView.setBackgroundColor(Color.DKGRAY);
        }
        return localView;
    }

    public View getRemoteView() {
        if (remoteView == null) {
            remoteView = new View(context);
            remoteView.setBackgroundColor(Color.BLACK);
        }
        return remoteView;
    }

    /** Selects the camera (android.hardware.Camera.CameraInfo.CAMERA_FACING_*); no camera is opened. */
    public void setCaptureDevicePosition(int facing) {
    }

    /** Switches between front and back camera; no camera is opened. */
    public void toggleCaptureDevicePosition() {
    }

    public void setResizeBehaviour(VideoScalingType type) {
    }
}
