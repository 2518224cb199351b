/*
 * Application subclass that sets up shared services when the process starts and then holds them
 * for the rest of the app. onCreate records the static instance that getInstance returns. It
 * starts the networking, ads and Firebase libraries, copies the ad switches from the saved app
 * settings into Config, and installs the emoji provider. Finally it marks pending messages as
 * failed when the background uploader service is not running. Other code gets the database
 * handler, session manager, upload queues and audio manager through lazy getters. The Sinch client
 * and the remote-data map go through plain setters.
 */
package com.cyberel.socialapp.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.androidnetworking.AndroidNetworking;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.sinch.android.rtc.SinchClient;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;
import com.cyberel.socialapp.services.BackgroundFileUploader;
import com.cyberel.socialapp.services.FileQueue;
import com.cyberel.socialapp.services.FileUploadTask;
import com.cyberel.socialapp.services.PostQueue;
import com.cyberel.socialapp.services.PostUploadTask;
import com.cyberel.socialapp.utils.Config;
import com.cyberel.socialapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import store.innovativedeveloper.socialapp.R;

public class AppHelper extends MultiDexApplication {
    /**
     * Set in onCreate, so getInstance returns null if it is called before the application object
     * has been created.
     */
    static AppHelper mInstance;
    DatabaseHandler dbHandler;
    SessionManager sessionManager;
    SinchClient sinchClient;
    Map<String, String> remoteData;
    FileQueue fileQueue;
    PostQueue postQueue;
    AudioManager audioManager;

    /**
     * Compares the fully qualified class name with the component class of every running service
     * that ActivityManager reports. Returns true on the first match and false when none match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other setup so getInstance works as early as possible.
        mInstance = this;

        AndroidNetworking.initialize(getApplicationContext());
        MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID));

        // The session manager has to exist before the settings read below, and the database
        // handler before the pending-message check at the end.
        sessionManager = new SessionManager(this);
        dbHandler = new DatabaseHandler(this);

        FirebaseApp.initializeApp(this);

        HashMap<String, Integer> appSettings = sessionManager.getAppSettings();
        // Saved flags are integers where 1 means on. For example, enable_ads of 1 sets ENABLE_ADS
        // true and any other number sets it false. SHOW_ADS_ON_FEED keeps the raw integer instead
        // of a flag.
        Config.ENABLE_ADS = appSettings.get("enable_ads") == 1;
        Config.TURN_ADS_ON_FEED = appSettings.get("turn_on_ads_feed") == 1;
        Config.TURN_ADS_ON_POST = appSettings.get("show_ads_on_post") == 1;
        Config.TURN_ADS_ON_PROFILE = appSettings.get("show_ads_on_profile") == 1;
        Config.SHOW_ADS_ON_FEED = appSettings.get("show_ads_on_feed");

        EmojiManager.install(new GoogleEmojiProvider());

        if (!isMyServiceRunning(BackgroundFileUploader.class)) { //uploader not running, pending messages can't complete
            dbHandler.markPendingMessagesAsError();
        }
        Log.e("AppHelper", "App has been started!");

    }

    /**
     * Holders for objects that other code sets. The getters return null until the matching setter
     * has been called.
     */
    public SinchClient getSinchClient() {
        return sinchClient;
    }

    public void setSinchClient(SinchClient sinchClient) {
        this.sinchClient = sinchClient;
    }


    public Map<String, String> getRemoteData() {
        return remoteData;
    }

    public void setRemoteData(Map<String, String> remoteData) {
        this.remoteData = remoteData;
    }


    public static synchronized AppHelper getInstance() {
        return mInstance;
    }

    public FileQueue getFileQueue() {
        // Created on the first call and reused afterwards, so every caller that goes through the
        // application instance shares one queue.
        if (fileQueue == null) fileQueue = new FileQueue(this, new FileQueue.Callback() {
            @Override
            public void onAdd(ArrayList<FileUploadTask> queue, FileUploadTask task) {

            }

            @Override
            public void onRemove(FileUploadTask task) {

            }
        });

        return fileQueue;
    }

    public PostQueue getPostQueue() {
        // Same lazy, shared pattern as getFileQueue, used for post uploads.
        if (postQueue == null) postQueue = new PostQueue(this, new PostQueue.Callback() {
            @Override
            public void onAdd(ArrayList<PostUploadTask> queue, PostUploadTask task) {

            }

            @Override
            public void onRemove(PostUploadTask task) {

            }
        });
        return postQueue;
    }

    public boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS gives false, for example Play services being missing or
        // needing an update.
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            return false;
        } else return true;
    }

    public DatabaseHandler getDBHandler() {
        // Normally already created in onCreate; the null check builds it here if it was not.
        if (dbHandler == null) dbHandler = new DatabaseHandler(this);

        return dbHandler;
    }

    public AudioManager getAudioManager() {
        // The system audio service is looked up once and cached for later calls.
        if (audioManager == null)
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager;
    }

    public SessionManager getSessionManager() {
        if (sessionManager == null) {
            sessionManager = new SessionManager(this);
        }
        return sessionManager;
    }

    /**
     * Returns true when either the GPS or the network location provider is enabled. Each check has
     * its own try block, so an exception from one leaves only its flag false and the other check
     * still runs. For example, GPS throwing while network is enabled still gives true.
     */
    public boolean isGPSAvailable() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (gps_enabled || network_enabled) return true;
        else return false;
    }

}
