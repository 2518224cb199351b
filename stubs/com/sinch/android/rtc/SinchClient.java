// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc): the calling client of one user.
package com.sinch.android.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.video.VideoController;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connects calls between the app's own clients through the app's server. While started, a
 * background thread asks the server for this user's call events about every 500 ms (at once after
 * a relayed push) and hands them to the CallClient. The first request decides whether the client
 * started (onClientStarted) or failed (onClientFailed). Listener callbacks run on the main thread.
 * No audio or video is carried.
 */
public class SinchClient {

    private static final long POLL_MILLIS = 500;

    private final String userId;
    private final CallClient callClient;
    private final VideoController videoController;
    private final List<SinchClientListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();

    private volatile boolean started;
    private boolean terminated;
    private boolean pollNow;
    private Thread poller;

    SinchClient(Context context, String userId) {
        this.userId = userId;
        this.callClient = new CallClient(userId);
        this.videoController = new VideoController(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    /** Calling is what this client does; the setting is accepted. */
    public void setSupportCalling(boolean supportCalling) {
    }

    /** Call pushes are the server's job; the setting is accepted. */
    public void setSupportManagedPush(boolean supportManagedPush) {
    }

    /** The client always polls while started, which is its active connection. */
    public void startListeningOnActiveConnection() {
    }

    public void addSinchClientListener(SinchClientListener listener) {
        listeners.add(listener);
    }

    public CallClient getCallClient() {
        return callClient;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    /** True from start() until terminate() or a failed start. */
    public boolean isStarted() {
        return started;
    }

    /** Starts polling; a terminated client cannot be started again. */
    public void start() {
        synchronized (lock) {
            if (started || terminated) {
                return;
            }
            started = true;
            poller = new Thread(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, "SinchClient-" + userId);
            poller.setDaemon(true);
            poller.start();
        }
    }

    /** Stops polling, hangs up the calls still going on and reports onClientStopped. */
    public void terminate() {
        synchronized (lock) {
            if (terminated) {
                return;
            }
            terminated = true;
            started = false;
            if (poller != null) {
                poller.interrupt();
            }
        }
        callClient.terminate();
        main.post(new Runnable() {
            @Override
            public void run() {
                for (SinchClientListener listener : listeners) {
                    listener.onClientStopped(SinchClient.this);
                }
            }
        });
    }

    /** A call push arrived (data map of the push): fetch this user's call events now. */
    public void relayRemotePushNotificationPayload(Map<String, String> payload) {
        if (SinchHelpers.isSinchPushPayload(payload)) {
            wake();
        }
    }

    /** A call push arrived (the push's "sinch" value): fetch this user's call events now. */
    public void relayRemotePushNotificationPayload(String payload) {
        wake();
    }

    private void wake() {
        synchronized (lock) {
            pollNow = true;
            lock.notifyAll();
        }
    }

    private void poll() {
        boolean announced = false;
        boolean failing = false;
        while (started) {
            try {
                callClient.pollEvents();
                failing = false;
                if (!announced) {
                    announced = true;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            for (SinchClientListener listener : listeners) {
                                listener.onClientStarted(SinchClient.this);
                            }
                        }
                    });
                }
            } catch (final Exception e) {
                if (!started) {
                    return;
                }
                if (!announced) {
                    started = false;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            for (SinchClientListener listener : listeners) {
                                listener.onClientFailed(SinchClient.this, new SinchError("call server not reachable: " + e));
                            }
                        }
                    });
                    return;
                }
                if (!failing) {
                    failing = true;
                    log(Log.WARN, "poll failed, retrying: " + e);
                }
            }
            synchronized (lock) {
                try {
                    if (!pollNow && started) {
                        lock.wait(POLL_MILLIS);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                pollNow = false;
            }
        }
    }

    private void log(final int level, final String message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (SinchClientListener listener : listeners) {
                    listener.onLogMessage(level, "SinchClient", message);
                }
            }
        });
    }
}
