package com.cyberel.socialapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cyberel.socialapp.utils.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.utils.SessionManager;

import server.StubServer;

/**
 * Starts a fresh stub server for each test and points the app at it; helpers to drive screens and
 * wait for the server's replies on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start(0);
        Config.SERVER_URL = "http://127.0.0.1:" + server.port() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
        // A process-wide singleton: drop the receivers this test's screens left registered.
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
    }

    /** Runs the main looper until the condition holds (replies arrive from OkHttp's threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the given one started, created and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue("started " + intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Calls the stub server directly (to set up other accounts and their content). */
    public JSONObject api(String path, String token, String... params) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < params.length; i += 2) form.add(params[i], params[i + 1]);
        Request.Builder request = new Request.Builder().url(Config.SERVER_URL + "api/v2/main.php/" + path)
                .header("App-Key", SessionManager.APP_KEY).post(form.build());
        if (token != null) request.header("Auth-Token", token);
        try (okhttp3.Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A new account on the server; returns its user JSON (with "auth"). */
    public JSONObject account(String username) {
        return api("register", null, "name", "User " + username, "username", username, "email", username + "@mail.test",
                "password", "secret1", "gender", "1", "appVersion", "1.5.1", "phoneModel", "test").optJSONObject("user");
    }

    /** Signs the app in as that account, as a successful login leaves it. */
    public static void signIn(JSONObject user) {
        try {
            new SessionManager(RuntimeEnvironment.getApplication()).createSession(new User().setupUserFromJSON(user));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Media plays as on a phone (Robolectric's player knows no file unless told). */
    @Before
    public void playableMedia() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    @After
    public void stopServices() {
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
    }

    /** Runs the services the app has started (Robolectric only records them): one instance each, as Android does. */
    public void runServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The running service of that type, created (and bindable) on first use; a start intent is handed to it. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type, Intent start) {
        ServiceController<T> service = (ServiceController<T>) services.get(type);
        if (service == null) {
            Application app = RuntimeEnvironment.getApplication();
            service = Robolectric.buildService(type, start).create();
            services.put(type, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), service.get().onBind(start));
        }
        if (start != null) service.withIntent(start).startCommand(0, 1);
        return service.get();
    }

    /** Answers the picker the activity opened last (Matisse's system picker) with this file. */
    public static void pick(Activity activity, File file) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** A small PNG file. */
    public static File png(String name) {
        try {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            javax.imageio.ImageIO.write(image, "png", file);
            return file;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls the stub server with GET. */
    public JSONObject apiGet(String pathAndQuery, String token) {
        Request.Builder request = new Request.Builder().url(Config.SERVER_URL + "api/v2/main.php/" + pathAndQuery)
                .header("App-Key", SessionManager.APP_KEY).header("Auth-Token", token);
        try (okhttp3.Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Everything the chat relay holds for that account. */
    public String relayed(JSONObject user) {
        return apiGet("chat/poll?since=0&wait=0", user.optString("auth")).toString();
    }

    /** Makes two accounts friends (a request and its acceptance). */
    public void befriend(JSONObject a, JSONObject b) {
        api("requests/new", a.optString("auth"), "friend_id", b.optString("id"));
        api("requests/accept", b.optString("auth"), "friend_id", a.optString("id"));
    }

    /** A row of a list, the list laid out first. */
    public static android.view.View row(androidx.recyclerview.widget.RecyclerView list, int position) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertTrue("no row " + position, holder != null);
        return holder.itemView;
    }

    /** Pulls the list down to refresh: what the layout calls once a pull is let go. */
    public static void pull(androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout) {
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
                org.robolectric.util.ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    /** Picks an item of the dialog on screen. */
    public static void choose(int item) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(((androidx.appcompat.app.AlertDialog) dialog).getListView()).performItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the positive button of the dialog on screen. */
    public static void confirm() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first RecyclerView under the view whose adapter is of the given type, or null. */
    public static androidx.recyclerview.widget.RecyclerView list(android.view.View view, Class<?> adapterType) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView
                && adapterType.isInstance(((androidx.recyclerview.widget.RecyclerView) view).getAdapter()))
            return (androidx.recyclerview.widget.RecyclerView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                androidx.recyclerview.widget.RecyclerView found = list(((android.view.ViewGroup) view).getChildAt(i), adapterType);
                if (found != null) return found;
            }
        return null;
    }
}
