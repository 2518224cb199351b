// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking): entry point, over OkHttp 3.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

/**
 * Starts request builders and cancels requests in flight. Requests run on OkHttp's dispatcher and
 * report on the main thread.
 */
public final class AndroidNetworking {

    private AndroidNetworking() {
    }

    /** Prepares the shared client. */
    public static void initialize(Context ctx) {
        ANRequest.defaultClient();
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    /** Form-encoded POST. */
    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url, "POST");
    }

    /** Form-encoded PUT. */
    public static ANRequest.PostRequestBuilder put(String url) {
        return new ANRequest.PostRequestBuilder(url, "PUT");
    }

    /** Multipart POST. */
    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }

    /** Cancels every request in flight; a cancelled request reports nothing. */
    public static void cancelAll() {
        ANRequest.cancelAllRequests();
    }
}
