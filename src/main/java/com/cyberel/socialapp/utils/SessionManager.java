/*
 * Keeps the signed-in user in private SharedPreferences as one JSON string, with the
 * pending-request count and FCM token under separate keys. createSession writes the whole user,
 * getUserSession parses it back into a fresh User, and updateSession and the count helpers read
 * the stored JSON, merge changed fields and write it back. Being signed in means only that the
 * user key exists; getAuthorization builds request headers from that state and the stored auth
 * token.
 */
package com.cyberel.socialapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyberel.socialapp.dataset.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import store.innovativedeveloper.socialapp.R;

/**
 * The signed-in user, kept as the server's user JSON in SharedPreferences, with the FCM token and
 * the headers every request sends.
 */
public class SessionManager {
    private static final String PREFS = "store.innovativedeveloper.socialapp.session";
    /**
     * pendingRequests lives outside the user JSON, so updateSession never touches it; only
     * createSession and updatePendingRequests write that key.
     */
    private static final String KEY_USER = "user", KEY_TOKEN = "fcm_token", KEY_PENDING = "pendingRequests";
    public static final String APP_KEY = "socialapp-android";

    private final Context context;
    private final SharedPreferences preferences;

    public SessionManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isLogged() {
        return preferences.contains(KEY_USER);
    }

    public void createSession(User user) {
        JSONObject json = new JSONObject();
        try {
            // A JSONException stops the put chain, yet the partly built object is still stored
            // below, so fields after the failing one are lost.
            json.put("id", user.id).put("name", user.name).put("username", user.username).put("auth", user.auth)
                    .put("profilePicture", user.profilePicture).put("about", user.about).put("homeland", user.homeland)
                    .put("joinedTime", user.joinedTime).put("gender", user.gender).put("relationship", user.relationship)
                    .put("allowActiveStatus", user.allowActiveStatus).put("allowCalling", user.allowCalling)
                    .put("totalFollowers", user.totalFollowers).put("totalPosts", user.totalPosts)
                    .put("totalFollowings", user.totalFollowings).put("totalFriends", user.totalFriends)
                    .put("isVerified", user.isVerified).put("denyFriendRequest", user.denyFriendRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // an immediate isLogged or getUserSession already sees the new user.
        preferences.edit().putString(KEY_USER, json.toString()).putInt(KEY_PENDING, user.pendingRequests).apply();
    }

    private JSONObject getUserJSON() {
        try {
            // A missing user falls back to an empty JSON text and unparseable text to an empty
            // object, so callers never receive null.
            return new JSONObject(preferences.getString(KEY_USER, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * A new User each call; an empty User when nobody is signed in.
     */
    public User getUserSession() {
        User user = new User();
        try {
            user.setupUserFromJSON(getUserJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        user.pendingRequests = preferences.getInt(KEY_PENDING, 0);
        return user;
    }

    /**
     * Merges every key of the object into the stored user.
     */
    public void updateSession(JSONObject values) {
        JSONObject user = getUserJSON();
        try {
            // Each key adds to or overwrites the stored user; if one throws, the keys merged so
            // far are still saved.
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                user.put(key, values.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        preferences.edit().putString(KEY_USER, user.toString()).apply();
    }

    private void addToCount(String key, int change) {
        try {
            // optInt yields 0 for a missing key, so an absent total with a change of -1 stores -1;
            // counts are not clamped.
            updateSession(new JSONObject().put(key, getUserJSON().optInt(key) + change));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 1 after a follow, 0 after an unfollow.
     */
    public void updateFollowings(int followed) {
        // Any value other than 1 counts as an unfollow and subtracts one.
        addToCount("totalFollowings", followed == 1 ? 1 : -1);
    }

    public void updatePosts(int count) {
        // count is a delta added to the stored total, e.g. 5 with -2 stores 3.
        addToCount("totalPosts", count);
    }

    public void updatePendingRequests(int count) {
        preferences.edit().putInt(KEY_PENDING, count).apply();
    }

    public void setFCMToken(String token) {
        preferences.edit().putString(KEY_TOKEN, token).apply();
    }

    public void clearSession() {
        // Removes every key here, the FCM token included, so isLogged turns false.
        preferences.edit().clear().apply();
    }

    /**
     * The app's key always; the user's token as well when withUser is true and someone is signed in.
     */
    public HashMap<String, String> getAuthorization(boolean withUser) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("App-Key", APP_KEY);
        if (withUser && isLogged()) headers.put("Auth-Token", getUserSession().auth);
        return headers;
    }

    /**
     * The ad settings that ship with the app (res/values/app_settings.xml).
     */
    public HashMap<String, Integer> getAppSettings() {
        HashMap<String, Integer> settings = new HashMap<>();
        // Values come from compiled resources, not from the server.
        settings.put("enable_ads", context.getResources().getInteger(R.integer.enable_ads));
        settings.put("turn_on_ads_feed", context.getResources().getInteger(R.integer.turn_on_ads_feed));
        settings.put("show_ads_on_post", context.getResources().getInteger(R.integer.show_ads_on_post));
        settings.put("show_ads_on_profile", context.getResources().getInteger(R.integer.show_ads_on_profile));
        settings.put("show_ads_on_feed", context.getResources().getInteger(R.integer.show_ads_on_feed));
        return settings;
    }
}
