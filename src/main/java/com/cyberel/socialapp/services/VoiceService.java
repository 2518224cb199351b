/*
 * Background service that owns the Sinch calling client for the logged-in user and drives the call
 * UI around it. onCreate builds and starts the client, whose listeners publish it through
 * AppHelper, relay a push payload that arrived with a START_WITH_EXTRA command, and open
 * CallActivity for incoming calls. For a call passed to setOngoingCall, establishment moves the
 * service to the foreground with an ongoing notification that a 500 ms Timer keeps updated with
 * the elapsed time, and the end of the call tears that down and resets audio. Bound components use
 * SinchServiceInterface to reach the service and place calls.
 */
package com.cyberel.socialapp.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.sinch.android.rtc.ClientRegistration;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientBuilder;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.calling.CallListener;
import com.sinch.android.rtc.video.VideoScalingType;
import com.cyberel.socialapp.calling.CallActivity;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.preferences.PreferenceManager;
import com.cyberel.socialapp.utils.SessionManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import store.innovativedeveloper.socialapp.R;

public class VoiceService extends Service {
    public static final String CALL_ID = "CALL_ID";
    static final String TAG = "VoiceService";
    /**
     * Notified by MySinchClientListener when the client starts or fails; set through
     * setStartListener.
     */
    private StartFailedListener mListener;
    private SinchServiceInterface mSinchServiceInterface = new SinchServiceInterface();
    /**
     * Null until start builds it; stop and onClientFailed set it back to null so a later start can
     * build a new one.
     */
    public SinchClient mSinchClient;
    /**
     * showOngoingCall looks the current call up by this id, so it must name that call before
     * callStarted runs; onIncomingCall sets it.
     */
    public String callId = "";

    private SessionManager sessionManager;

    /**
     * Receives the elapsed time on each timer tick when set; ticks run on the Timer thread.
     */
    public onSinchListener onSinchListener;
    public NotificationCompat.Builder mBuilder;
    public NotificationManager mNotifyManager;

    /**
     * Guards callEnded so the cleanup runs once, and only for a call that was established.
     */
    public boolean isCallEstablished = false;
    public long mCallStart = 0L;
    public Timer mTimer;
    public UpdateCallDurationTask mDurationTask;
    /**
     * Static flags shared with callers; callEnded resets both to false along with the audio
     * settings.
     */
    public static boolean MICROPHONE_MUTED;
    public static boolean SPEAKER_ON;
    /**
     * Latest elapsed call time in ms, written by UpdateCallDurationTask.
     */
    public static long duration;

    /**
     * Goes straight to the AudioManager held by AppHelper; the static flags are not updated here.
     */
    public static void muteMicrophone(boolean state){
        AppHelper.getInstance().getAudioManager().setMicrophoneMute(state);
    }

    public static void loudspeaker(boolean state){
        AppHelper.getInstance().getAudioManager().setSpeakerphoneOn(state);
    }

    /**
     * Ties the call's lifecycle to this service: establishing it starts the foreground
     * notification and timer, ending it runs the cleanup.
     */
    public void setOngoingCall(final Context context, Call call) {
        call.addCallListener(new CallListener() {
            @Override
            public void onCallProgressing(Call call) {

            }

            @Override
            public void onCallEstablished(Call call) {
                callStarted(context);
            }

            @Override
            public void onCallEnded(Call call) {
                callEnded(context);
            }

            @Override
            public void onShouldSendPushNotification(Call call, List<PushPair> list) {

            }
        });

    }

    /**
     * showOngoingCall runs before the timer is scheduled because each tick's updateOngoingDuration
     * reuses the mBuilder it creates.
     */
    public void callStarted(Context context) {
        this.isCallEstablished = true;
        this.mCallStart = System.currentTimeMillis();
        showOngoingCall();
        mTimer = new Timer();
        mDurationTask = new UpdateCallDurationTask();
        // First tick right away, then every 500 ms after the previous one.
        mTimer.schedule(mDurationTask, 0, 500);
    }

    public void callEnded(Context context) {
        if (this.isCallEstablished) {
            this.isCallEstablished = false;
            // Cancelling the task and the Timer stops the ticks and ends the Timer's thread.
            mDurationTask.cancel();
            mTimer.cancel();
            VoiceService.muteMicrophone(false);
            VoiceService.loudspeaker(false);
            MICROPHONE_MUTED = false;
            SPEAKER_ON = false;
            // Passing true also removes the ongoing-call notification.
            stopForeground(true);

            Toast.makeText(context, "Your call has ended", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Timer task: duration is now minus mCallStart, e.g. a call started at 1000 ms and checked at
     * 66000 ms gives 65000, shown as "01:05".
     */
    public class UpdateCallDurationTask extends TimerTask {
        @Override
        public void run() {
            duration = System.currentTimeMillis() - mCallStart;
            if(VoiceService.this.onSinchListener!=null){
                onSinchListener.onDurationProgressed(duration);
            }
            updateOngoingDuration();
        }
    }

    /**
     * Whole seconds only, with minutes not wrapped into hours: 3725000 ms is 3725 s, 62 minutes
     * and 5 seconds, giving "62:05".
     */
    public static String formatTimespan(long durationMillis) {
        long seconds = durationMillis / 1000;
        long minutes = seconds / 60;
        seconds %= 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public void showOngoingCall() {
        boolean video;
        // Both the video flag and the remote user come from the call found by callId; the remote
        // user id is resolved to a User through the local database.
        video = mSinchClient.getCallClient().getCall(callId).getDetails().isVideoOffered();
        User caller = AppHelper.getInstance().getDBHandler().getUser(mSinchClient.getCallClient().getCall(callId).getRemoteUserId());
        Intent targetIntent = new Intent(this, CallActivity.class);
        targetIntent.putExtra("user", caller.id);
        targetIntent.putExtra("action","on-going");
        targetIntent.putExtra("type", video ? "video" : "voice");
        targetIntent.putExtra(CALL_ID, callId);
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT makes an existing pending intent with request code 1 carry these new
        // extras.
        PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 1, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String notificationChannelId = "On-going call";
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mBuilder = new NotificationCompat.Builder(this, notificationChannelId);
        mBuilder.setContentTitle((video ? "Video" : "Voice") + " call with " + caller.name)
                .setContentText("On-going")
                .setContentIntent(pending)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        // From Android O a notification needs its channel to exist; creating it again on later
        // calls is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, "When a call is on-going", NotificationManager.IMPORTANCE_DEFAULT);
            mNotifyManager.createNotificationChannel(notificationChannel);
        }

        // Notification id 1 is also used by updateOngoingDuration, so its updates replace this
        // notification.
        startForeground(1,mBuilder.build());
    }

    public void updateOngoingDuration() {
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // setOnlyAlertOnce keeps the twice-a-second updates from sounding or vibrating again.
        mBuilder.setContentText("On-going " + formatTimespan(duration))
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        mNotifyManager.notify(1, mBuilder.build());
    }
    @Override
    public void onCreate() {
        super.onCreate();
        sessionManager = new SessionManager(this);

        // Starting here means the client is built as soon as the service exists, before
        // onStartCommand delivers any push payload.
        start(sessionManager.getUserSession().id);
    }
    /**
     * Push payload from a START_WITH_EXTRA start command; onClientStarted relays it to the client.
     */
    String remoteData = "";
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Other actions, or a null intent, only fall through to the default handling.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("Sinch.START_WITH_EXTRA")) {
                remoteData = intent.getStringExtra("extras");
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a started client is terminated here.
        if (mSinchClient != null && mSinchClient.isStarted()) {
            mSinchClient.terminate();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every binding gets the same binder instance, created with the service.
        return mSinchServiceInterface;
    }

    private boolean isStarted() {
        return (mSinchClient != null && mSinchClient.isStarted());
    }

    /**
     * Nulling the field after terminate is what lets start build a fresh client later.
     */
    private void stop() {
        if (mSinchClient != null) {
            mSinchClient.terminate();
            mSinchClient = null;
        }
    }

    public void start(String username) {
        // Without Google Play services no client is built and the user only sees a toast.
        if (AppHelper.getInstance().isGooglePlayServicesAvailable()) {
            // Creates at most one client, and only when allowCalling is 1 and calling is on in the
            // app's Settings. Otherwise the call does nothing.
            if (mSinchClient == null && sessionManager.getUserSession().allowCalling == 1
                    && new PreferenceManager(this).getSetting(PreferenceManager.ENABLE_CALLING, true)) {
                mSinchClient = Sinch.getSinchClientBuilder().context(this).userId(username)
                        .applicationKey("YOUR_SINCH_APPLICATION_KEY")
                        .applicationSecret("YOUR_SINCH_APPLICATION_SECRET")
                        .environmentHost("clientapi.sinch.com")
                        .build();
                // Calling, managed push, listeners and video scaling are set before start(), so
                // the listeners are in place for onClientStarted or onClientFailed.
                mSinchClient.setSupportCalling(true);
                mSinchClient.setSupportManagedPush(true);
                mSinchClient.startListeningOnActiveConnection();
                mSinchClient.addSinchClientListener(new MySinchClientListener());
                mSinchClient.getCallClient().addCallClientListener(new SinchCallClientListener());
                mSinchClient.getVideoController().setResizeBehaviour(VideoScalingType.ASPECT_FILL);
                mSinchClient.start();

                Log.d("CallingService", "Service has been started and running");
            }
        } else {
            Toast.makeText(this, R.string.calling_service_wont_work, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike start(String), it checks only allowCalling == 1 and relays the intent's "extras"
     * payload right after build, before the client starts; intent must not be null.
     */
    public void start(String username, Intent intent) {
        if (mSinchClient == null && sessionManager.getUserSession().allowCalling == 1) {
           SinchClientBuilder clientBuilder = Sinch.getSinchClientBuilder().context(this).userId(username)
                    .applicationKey("YOUR_SINCH_APPLICATION_KEY")
                    .applicationSecret("YOUR_SINCH_APPLICATION_SECRET")
                    .environmentHost("clientapi.sinch.com");
           mSinchClient = clientBuilder.build();
           if(intent.hasExtra("extras")){
               mSinchClient.relayRemotePushNotificationPayload(intent.getStringExtra("extras"));
           }

            mSinchClient.setSupportCalling(true);
            mSinchClient.setSupportManagedPush(true);
            mSinchClient.startListeningOnActiveConnection();
            mSinchClient.addSinchClientListener(new MySinchClientListener());
            mSinchClient.getCallClient().addCallClientListener(new SinchCallClientListener());
            mSinchClient.getVideoController().setResizeBehaviour(VideoScalingType.ASPECT_FILL);
            mSinchClient.start();

            Log.d("CallingService", "Service has been started and running");
        }
    }

    public interface StartFailedListener {
        void onStartFailed(SinchError error);
        void onStarted();
    }

    private class MySinchClientListener implements SinchClientListener {

        /**
         * Clears the client and remote data held by AppHelper, notifies mListener, then terminates
         * and nulls the client so start can try again.
         */
        @Override
        public void onClientFailed(SinchClient client, SinchError error) {
            AppHelper.getInstance().setSinchClient(null);
            AppHelper.getInstance().setRemoteData(null);

            if (mListener != null) {
                mListener.onStartFailed(error);
            }
            mSinchClient.terminate();
            mSinchClient = null;
        }

        /**
         * Publishes the started client through AppHelper before relaying the stored push payload.
         */
        @Override
        public void onClientStarted(SinchClient client) {
            AppHelper.getInstance().setSinchClient(client);
            Log.d(TAG, "SinchClient started");
            if (mListener != null) {
                mListener.onStarted();
            }
            if(!remoteData.equals("")){
                Log.e("Sinch","extras " + remoteData);
                mSinchClient.relayRemotePushNotificationPayload(remoteData);
            }
        }

        @Override
        public void onClientStopped(SinchClient client) {
            Log.d(TAG, "SinchClient stopped");
            AppHelper.getInstance().setRemoteData(null);

        }

        /**
         * Forwards SDK log lines to Logcat at the matching level; a level outside these five is
         * dropped.
         */
        @Override
        public void onLogMessage(int level, String area, String message) {
            switch (level) {
                case Log.DEBUG:
                    Log.d(area, message);
                    break;
                case Log.ERROR:
                    Log.e(area, message);
                    break;
                case Log.INFO:
                    Log.i(area, message);
                    break;
                case Log.VERBOSE:
                    Log.v(area, message);
                    break;
                case Log.WARN:
                    Log.w(area, message);
                    break;
            }
        }

        @Override
        public void onRegistrationCredentialsRequired(SinchClient client,
                                                      ClientRegistration clientRegistration) {
        }
    }

    private class SinchCallClientListener implements CallClientListener {
        /**
         * Stores the call id for showOngoingCall and opens CallActivity; FLAG_ACTIVITY_NEW_TASK is
         * needed to start an activity from a service.
         */
        @Override
        public void onIncomingCall(CallClient callClient, Call call) {
            Log.d(TAG,"Incoming call");
            callId = call.getCallId();
            Intent incoming = new Intent(VoiceService.this, CallActivity.class);
            incoming.putExtra("action","incoming_call");
            incoming.putExtra("type",call.getDetails().isVideoOffered() ? "video" : "voice");
            incoming.putExtra("user",call.getRemoteUserId());
            incoming.putExtra(CALL_ID, call.getCallId());
            incoming.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(incoming);
        }
    }

    /**
     * Returned from onBind; the call methods dereference mSinchClient, so they need a client built
     * by start, and isStarted reports whether one is running.
     */
    public class SinchServiceInterface extends Binder {
        public VoiceService getSinchService(){
            return VoiceService.this;
        }
        public Call callPhoneNumber(String phoneNumber) {
            return mSinchClient.getCallClient().callPhoneNumber(phoneNumber);
        }

        public Call callUser(long userId) {
            // Clients register as the plain user id (onCreate), so that is the id dialled.
            return mSinchClient.getCallClient().callUser(String.valueOf(userId));
        }

        public Call callUserVideo(long userId) {
            return mSinchClient.getCallClient().callUserVideo(String.valueOf(userId));
        }

        /**
         * Passes the user id string through as given, with custom call headers.
         */
        public Call callUser(String userId, Map<String, String> headers) {
            return mSinchClient.getCallClient().callUser(userId, headers);
        }

        /**
         * Returns the session username, which can differ from the id the client registered with.
         */
        public String getUserName() {
            return sessionManager.getUserSession().username;
        }

        public boolean isStarted() {
            return VoiceService.this.isStarted();
        }

        public void startClient( String username) {
            start(username);
        }

        public void stopClient() {
            stop();
        }

        /**
         * Replaces any earlier listener.
         */
        public void setStartListener(StartFailedListener listener) {
            mListener = listener;
        }

        public Call getCall(String callId) {
            return mSinchClient.getCallClient().getCall(callId);
        }

    }

    /**
     * Called about every 500 ms with the elapsed call time in ms, from the Timer thread.
     */
    public interface onSinchListener{
        void onDurationProgressed(long duration);
    }


}
