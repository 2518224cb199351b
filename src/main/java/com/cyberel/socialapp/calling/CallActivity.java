/*
 * Shows the screen for one voice or video call and drives it from Sinch call events. onCreate
 * reads the peer user id, the action, the call type and the call id from the launching intent,
 * wires the buttons, and shows the peer's name and picture, taken from the local database or
 * fetched from the profile API. When the bound VoiceService connects, onServiceConnected looks up
 * the call by id, lays out the buttons for the action, and registers this activity as the call's
 * listener. onPause and onResume take that listener and the video views off and put them back.
 * Mute and speaker state live in static VoiceService fields, which both this screen and the
 * service read.
 */
package com.cyberel.socialapp.calling;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.androidnetworking.common.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;
import com.sinch.android.rtc.video.VideoCallListener;
import com.sinch.android.rtc.video.VideoController;
import com.cyberel.socialapp.BaseActivity;
import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.services.VoiceService;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import jp.wasabeef.blurry.Blurry;
import store.innovativedeveloper.socialapp.R;

public class CallActivity extends BaseActivity implements CallListener,
        VideoCallListener, VoiceService.onSinchListener {
    ImageView btnPick, btnEnd, btnMicrophone, btnSpeaker, backgroundView;
    TextView txtTitle, txtStatus;
    /**
     * id is the peer user's id, action selects the layout in onServiceConnected, and type "voice"
     * selects the blurred-background picture load.
     */
    String id, action, type ;
    /**
     * Taken from the "CALL_ID" extra and copied into the service before the call is looked up.
     */
    private String mCallId;
    Call call;
    VoiceService voiceService;
    User userObj;
    CircleImageView profileIcon;
    Ringtone ringtone;
    LinearLayout remoteView;
    SinchClient sinchClient;
    /**
     * Keeps addVideoViews from adding the same views twice; removeVideoViews sets it back to
     * false.
     */
    boolean mVideoViewsAdded = false;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onDurationProgressed(final long seconds) {
        // The text is set through runOnUiThread because views may only be changed on the main
        // thread, and nothing here fixes which thread the service calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtStatus.setText(VoiceService.formatTimespan(seconds));
            }
        });
    }

    /**
     * Changes the system microphone through the shared AudioManager; the button handler keeps
     * VoiceService.MICROPHONE_MUTED in step with it.
     */
    public void muteMicrophone(boolean mute) {
        AppHelper.getInstance().getAudioManager().setMicrophoneMute(mute);
    }

    public void loudspeaker(boolean on) {
        AppHelper.getInstance().getAudioManager().setSpeakerphoneOn(on);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        voiceService = getSinchServiceInterface().getSinchService();
        // The id is stored on the service first because the lookup on the next line reads it back
        // from the service.
        voiceService.callId = mCallId;
        call = getSinchServiceInterface().getCall(voiceService.callId);
        sinchClient = getSinchServiceInterface().getSinchService().mSinchClient;
        // From here on the service reports elapsed seconds to onDurationProgressed.
        getSinchServiceInterface().getSinchService().onSinchListener = this;

        // With no call for this id, the screen closes before any layout or listener work.
        if(call == null){
            Toast.makeText(voiceService, "Service has been terminated", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        voiceService.setOngoingCall(this,call);


        // An action that matches no case keeps the layout from the XML, but the listener is still
        // added below.
        switch (action) {
            case "incoming_call":
                // Only an incoming call rings; onCallEstablished, onCallEnded, the end button and
                // onDestroy all stop it.
                ringtone.play();
                txtStatus.setText("Incoming...");
                btnPick.setVisibility(View.VISIBLE);
                btnEnd.setVisibility(View.VISIBLE);
                btnSpeaker.setVisibility(View.GONE);
                btnMicrophone.setVisibility(View.GONE);
                if (call == null) {
                    finish();
                    return;
                }
                // An incoming video call previews the front camera inside the remote container
                // until the call is set up.
                if (call.getDetails().isVideoOffered()) {
                    sinchClient.getVideoController().setCaptureDevicePosition(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    remoteView.addView(sinchClient.getVideoController().getLocalView());
                    backgroundView.setVisibility(View.GONE);
                }
                break;
            case "on-going":
                // Picks up the running time from the static counter, so a screen reopened mid-call
                // shows the elapsed time at once.
                txtStatus.setText(VoiceService.formatTimespan(VoiceService.duration));
                btnEnd.setVisibility(View.VISIBLE);
                btnSpeaker.setVisibility(View.VISIBLE);
                btnMicrophone.setVisibility(View.VISIBLE);
                btnPick.setVisibility(View.GONE);
                if (call.getDetails().isVideoOffered()) {
                    addVideoViews();
                    backgroundView.setVisibility(View.GONE);
                    profileIcon.setVisibility(View.GONE);
                }

                break;
            case "call":
                txtStatus.setText("Outgoing...");
                btnPick.setVisibility(View.GONE);
                btnSpeaker.setVisibility(View.GONE);
                btnMicrophone.setVisibility(View.GONE);
                if (call.getDetails().isVideoOffered()) {
                    sinchClient.getVideoController().setCaptureDevicePosition(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    remoteView.addView(sinchClient.getVideoController().getLocalView());
                    backgroundView.setVisibility(View.GONE);
                    profileIcon.setVisibility(View.GONE);
                }
                break;
        }
        // The listener is added after the layout is set, so call events update views that are
        // already configured.
        call.addCallListener(this);
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
    }


    public void updateMicrophoneUI() {
        // Draws the button from the shared static flag, so it shows the current state even on a
        // newly created screen.
        if (VoiceService.MICROPHONE_MUTED ) {
            btnMicrophone.setImageResource(R.drawable.microphone_enabled_selector);
            btnMicrophone.setBackgroundResource(R.drawable.btn_checked_white);
        } else {
            btnMicrophone.setImageResource(R.drawable.microphone_normal_selector);
            btnMicrophone.setBackgroundResource(R.drawable.circle_shape);
        }
    }


    public void updateSpeakerUI() {
        if (VoiceService.SPEAKER_ON) {
            btnSpeaker.setImageResource(R.drawable.speaker_enabled_selector);
            btnSpeaker.setBackgroundResource(R.drawable.btn_checked_white);
        } else {
            btnSpeaker.setImageResource(R.drawable.speaker_normal_selector);
            btnSpeaker.setBackgroundResource(R.drawable.circle_shape);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        // These flags let an incoming call show over the lock screen and switch the display on.
        Window w  = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        id = getIntent().getStringExtra("user");
        action = getIntent().getStringExtra("action");
        type = getIntent().getStringExtra("type");
        mCallId = getIntent().getStringExtra("CALL_ID");


        // Looks up the peer in the local database by the id from the intent.
        userObj = AppHelper.getInstance().getDBHandler().getUser(id);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtStatus = (TextView) findViewById(R.id.txtStatus);
        backgroundView = (ImageView) findViewById(R.id.backgroundView);
        profileIcon = (CircleImageView) findViewById(R.id.profileIcon);
        btnPick = (ImageView) findViewById(R.id.btnPick);
        btnSpeaker = (ImageView) findViewById(R.id.btnSpeakers);
        btnMicrophone = (ImageView) findViewById(R.id.btnMicrophone);
        btnEnd = (ImageView) findViewById(R.id.btnEnd);
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        remoteView = findViewById(R.id.remoteVideo);

        txtTitle.setText(""+userObj.name);
        // A caller this phone has never chatted with is not stored yet: their profile is fetched.
        if (userObj.name == null) {
            loadCaller();
        }
        // The picture is loaded only when a path is stored.
        if(!userObj.profilePicture.equals("")){
            // Voice calls load a bitmap that fills both the round icon and the blurred background;
            // other types load into the icon only.
            if(type.equals("voice"))
                GlideApp.with(this)
                    .asBitmap()
                    .load(userObj.profilePicture)
                    .placeholder(R.drawable.boy)
                    .error(R.drawable.boy)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false leaves the failure to Glide; the submitted load has
                            // no view target, so both views keep what they show.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(final Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // A submitted load reports on Glide's worker thread, so the views are
                            // set on the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    profileIcon.setImageBitmap(bitmap);
                                    Blurry.with(CallActivity.this).from(bitmap).into(backgroundView);
                                }
                            });
                            // Returning true marks the bitmap as handled, so Glide does not
                            // deliver it to the target as well.
                            return true;
                        }
                    }).submit();
            else
                GlideApp.with(this)
                        .load(userObj.profilePicture)
                        .placeholder(R.drawable.boy)
                        .error(R.drawable.boy)
                        .fitCenter()
                        .into(profileIcon);
        }

        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ringing stops and the call is hung up, and the screen closes at once rather than
                // after onCallEnded's delay.
                ringtone.stop();
                profileIcon.setVisibility(View.VISIBLE);
                call.hangup();
                finish();
            }
        });
        btnPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only answers; the buttons change when onCallEstablished fires.
                call.answer();
            }
        });




        btnMicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static flag is flipped and applied to the audio system, then the button is
                // redrawn from that flag.
                if (VoiceService.MICROPHONE_MUTED) {
                    VoiceService.MICROPHONE_MUTED = false;
                    muteMicrophone(false);
                } else {
                    VoiceService.MICROPHONE_MUTED = true;
                    muteMicrophone(true);

                }
                updateMicrophoneUI();

            }
        });
        btnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like the microphone toggle, using the SPEAKER_ON flag and the speakerphone
                // setting.
                if (VoiceService.SPEAKER_ON) {
                    VoiceService.SPEAKER_ON = false;
                    loudspeaker(false);
                } else {
                    VoiceService.SPEAKER_ON = true;
                    loudspeaker(true);
                }
                updateSpeakerUI();

            }
        });
    }

    /**
     * Fetches the peer's profile with the session's authorization under the tag "caller". On
     * success it replaces userObj, stores the user so a later call finds the name locally, and
     * updates the title and icon. A null or error response is ignored and leaves the screen as it
     * is.
     */
    private void loadCaller() {
        new NetworkManager(this, new NetworkManager.onAPIResponseListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isError, String tag) {
                if (response == null || isError) {
                    return;
                }
                try {
                    // A response without a "profile" object throws JSONException, which is printed
                    // and leaves the screen unchanged.
                    userObj = new User().setupUserFromJSON(response.getJSONObject("profile"));
                    AppHelper.getInstance().getDBHandler().addUser(userObj);
                    txtTitle.setText(userObj.name);
                    if (!userObj.profilePicture.equals("")) {
                        GlideApp.with(CallActivity.this).load(userObj.profilePicture).placeholder(R.drawable.boy)
                                .error(R.drawable.boy).fitCenter().into(profileIcon);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).get(String.format("https://api.example/socialapp/api/v2/main.php/profile/%s", id), new HashMap<String, String>(),
                new SessionManager(this).getAuthorization(true), Priority.HIGH, "caller");
    }

    @Override
    public void finish() {
        // On API 21 and above the whole task is removed, so the call screen does not stay in the
        // recent apps list.
        if (Build.VERSION.SDK_INT >= 21) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The container and video views are cleared and the listener is removed while the screen
        // is hidden; onResume adds them back.
        remoteView.removeAllViews();
        removeVideoViews();
        if(call != null)
            call.removeCallListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener taken off in onPause is put back, so call events reach the screen again.
        if(call != null)
            call.addCallListener(this);
        // A video call gets its views back on resume; the flag that removeVideoViews cleared lets
        // addVideoViews run again.
        if(call !=null)
        if(call.getDetails().isVideoOffered()) {
            addVideoViews();
            backgroundView.setVisibility(View.GONE);
            profileIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCallProgressing(Call call) {

    }

    @Override
    public void onCallEstablished(Call call) {

        // Once connected, ringing stops and the in-call controls replace the answer button.
        ringtone.stop();
        btnSpeaker.setVisibility(View.VISIBLE);
        btnMicrophone.setVisibility(View.VISIBLE);
        btnPick.setVisibility(View.GONE);
        if(call.getDetails().isVideoOffered()) {
            profileIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCallEnded(Call call) {
        // All buttons are hidden, so nothing can act on the ended call while "Call ended" is
        // shown.
        ringtone.stop();
        removeVideoViews();
        txtStatus.setText("Call ended");
        btnPick.setVisibility(View.GONE);
        btnSpeaker.setVisibility(View.GONE);
        btnMicrophone.setVisibility(View.GONE);
        btnEnd.setVisibility(View.GONE);
        if (call.getDetails().isVideoOffered()) {
            removeVideoViews();
        }
        // The one-second delay, 1000 ms, leaves the status readable before the screen closes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);

    }


    /**
     * The local preview can sit in remoteView (the ringing or outgoing preview) or in localVideo.
     * Removing it from both covers either case. The remote view is taken out too, so that the next
     * call can add it again.
     */
    private void removeVideoViews() {
        // sinchClient is set only in onServiceConnected, so a pause before the service connects
        // returns here without doing anything.
        if (sinchClient == null) {
            return;
        }

        VideoController vc = sinchClient.getVideoController();
        if (vc != null) {
            remoteView.removeView(vc.getLocalView());
            remoteView.removeView(vc.getRemoteView());
            // Removing the local view from both parents covers whichever one currently holds it.
            RelativeLayout localView = (RelativeLayout) findViewById(R.id.localVideo);
            localView.removeView(vc.getLocalView());
            mVideoViewsAdded = false;
        }
    }
    private void addVideoViews() {
        // Returns early if the views are already added or the service has not connected yet.
        if (mVideoViewsAdded || sinchClient == null) {
            return;
        }

       final VideoController vc = sinchClient.getVideoController();
        if (vc != null) {

            // Clearing first removes the ringing or outgoing preview, because one view cannot have
            // two parents when it is added to localVideo below.
            remoteView.removeAllViews();
            remoteView.addView(vc.getRemoteView());
            RelativeLayout localView = (RelativeLayout) findViewById(R.id.localVideo);
           localView.addView(vc.getLocalView());
            // Tapping the local preview switches between front and back camera
            localView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vc.toggleCaptureDevicePosition();
                }
            });
            // Set only when the views were really added, so a missing controller lets a later call
            // try again.
            mVideoViewsAdded = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ringing when the screen is destroyed while a call is still ringing.
        ringtone.stop();
    }

    @Override
    public void onVideoTrackAdded(Call call) {
        // Adds the views once the remote video track arrives; if they are already added, the guard
        // makes this do nothing.
        addVideoViews();

    }

    @Override
    public void onVideoTrackPaused(Call call) {

    }

    @Override
    public void onVideoTrackResumed(Call call) {

    }

    @Override
    public void onShouldSendPushNotification(Call call, List<PushPair> list) {

    }
}
