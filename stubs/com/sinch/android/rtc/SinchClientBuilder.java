// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc): builder of a SinchClient.
package com.sinch.android.rtc;

import android.content.Context;

/**
 * Collects the settings of a SinchClient. Only context and userId matter here: calls go through the
 * app's server (Config.SERVER_URL), so the application key, secret and environment host are
 * accepted and not used.
 */
public class SinchClientBuilder {

    private Context context;
    private String userId;

    SinchClientBuilder() {
    }

    public SinchClientBuilder context(Context context) {
        this.context = context;
        return this;
    }

    /** The id other clients call this user by. */
    public SinchClientBuilder userId(String userId) {
        this.userId = userId;
        return this;
    }

    public SinchClientBuilder applicationKey(String applicationKey) {
        return this;
    }

    public SinchClientBuilder applicationSecret(String applicationSecret) {
        return this;
    }

    public SinchClientBuilder environmentHost(String environmentHost) {
        return this;
    }

    public SinchClient build() {
        if (context == null) {
            throw new IllegalStateException("context must be set");
        }
        if (userId == null || userId.isEmpty()) {
            throw new IllegalStateException("userId must be set");
        }
        return new SinchClient(context, userId);
    }
}
