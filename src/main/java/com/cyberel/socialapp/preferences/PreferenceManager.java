/*
 * Thin wrapper over one private SharedPreferences file that holds user settings and the last known
 * location. Its typed setters commit each write immediately, and its getters read string and
 * boolean values.
 */
package com.cyberel.socialapp.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    public static String ALLOW_BACKGROUND = "ALLOW_BACKGROUND";
    public static String ENABLE_CALLING = "ALLOW_CALLING";
    public static String DATA_SAVER_MODE = "DATA_SAVER_MODE";
    public static String AUTO_PLAY_VIDEO = "AUTO_PLAY_VIDEO"; //0 = always / 1 = only wi-fi / 2 = never
    public static String AUTO_PLAY_GIF = "AUTO_PLAY_GIF"; //0 = always / 1 = only wi-fi / 2 = never
    public static String HIGH_QUALITY_IMAGE = "HIGH_QUALITY_IMAGE"; //0 = always / 1 = only wi-fi / 2 = never
    public static String TURN_LOCATION_UPDATE = "TURN_LOCATION_UPDATE";
    public static String LAST_LATITUDE = "LAST_LATITUDE";
    public static String LAST_LONGITUDE = "LAST_LONGITUDE";

    /**
     * Static, so every instance reads through the same preferences. Each constructor call
     * reassigns it using the same file name.
     */
    static SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private Context context;

    public PreferenceManager(Context context) {
        this.context = context;

        prefs = context.getSharedPreferences("store.innovativedeveloper.socialapp.settings", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void updateSettings(String key, int value) {
        editor.putInt(key, value);
        // commit writes synchronously, so the value is saved by the time the call returns.
        editor.commit();
    }

    public void updateSettings(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public void updateSettings(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * A key has to be read with the type it was written with, or SharedPreferences throws
     * ClassCastException. That is why the autoplay and quality indexes are stored as strings and
     * DATA_SAVER_MODE as a boolean.
     */
    public String getSetting(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getSetting(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void updateLocation(String lat, String lng) { //latest updated location
        // Both coordinates go into one commit, so they are saved together.
        editor.putString(LAST_LATITUDE, lat);
        editor.putString(LAST_LONGITUDE, lng);

        editor.commit();
    }

}
