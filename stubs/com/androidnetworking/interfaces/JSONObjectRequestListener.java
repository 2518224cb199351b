// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking): JSON reply callback.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

/**
 * Receives the outcome of ANRequest.getAsJSONObject on the main thread.
 */
public interface JSONObjectRequestListener {
    void onResponse(JSONObject response);

    void onError(ANError anError);
}
