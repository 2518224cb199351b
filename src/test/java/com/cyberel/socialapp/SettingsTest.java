/*
 * Drives Home's settings page through Robolectric against the stub server. Where it applies, each
 * result is checked in the widget text, in the signed-in session's User, and in the server's user
 * store. Each test signs in an account, builds Home, taps a row on the page returned by
 * settingsPage, takes the screen that tap starts with next, and answers any list dialog through
 * dialog(). Asynchronous saves are awaited with waitFor polling a condition. Local preferences are
 * read back through a PreferenceManager built on the data saver screen.
 */
package com.cyberel.socialapp;

import static com.cyberel.socialapp.ProfileTest.session;
import static com.cyberel.socialapp.ProfileTest.settingsPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.preferences.DataSaver;
import com.cyberel.socialapp.preferences.PreferenceManager;
import com.cyberel.socialapp.preferences.ProfileSettings;
import com.cyberel.socialapp.preferences.Settings;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import store.innovativedeveloper.socialapp.R;

/**
 * Home's settings page and the screens it opens: editing my profile, active status, data saver,
 * change log and about, and log out, against the stub server.
 */
public class SettingsTest extends AppTestBase {

    /**
     * Casts the dialog most recently shown, so it must be called right after the tap that opens
     * the wanted list dialog; any later dialog would replace it.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The view must be a TextView or the cast throws ClassCastException.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void editMyProfileAndPicture() throws Exception {
        JSONObject me = account("amelia1");
        signIn(me);
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        settingsPage(home).findViewById(R.id.profile_settings).performClick();
        ProfileSettings edit = next(home, ProfileSettings.class);
        ((EditText) edit.findViewById(R.id.txtName)).setText("Amelia Stone");
        ((EditText) edit.findViewById(R.id.txtAbout)).setText("Hello there");
        ((EditText) edit.findViewById(R.id.txtHomeland)).setText("Leeds");
        edit.findViewById(R.id.txtGender).performClick();
        // Picking list position 1 is expected to store gender 2, whereas relationship position 4
        // below is expected to store 4, as the assertions check.
        shadowOf(dialog().getListView()).performItemClick(1);
        edit.findViewById(R.id.txtRelationship).performClick();
        shadowOf(dialog().getListView()).performItemClick(4);
        // One tap on this row is expected to set denyFriendRequest to 1.
        edit.findViewById(R.id.friendRequestsView).performClick();
        edit.findViewById(R.id.btnSave).performClick();
        // Saving is asynchronous; the screen finishing is the signal that the reply was handled,
        // so the session checks must come after this wait.
        waitFor(edit::isFinishing);
        User user = session().getUserSession();
        assertEquals("Amelia Stone", user.name);
        assertEquals(2, user.gender);
        assertEquals(4, user.relationship);
        assertEquals(1, user.denyFriendRequest);
        // Homeland is checked on the server's store rather than the session, to prove the edit
        // reached the server.
        assertEquals("Leeds", server.store.users.get(me.getInt("id")).homeland);
        // The name is read only after pausing and resuming Home, so the assertion covers the page
        // refreshing on resume.
        controller.pause().resume();
        assertEquals("Amelia Stone", text(settingsPage(home).findViewById(R.id.txtName)));

        settingsPage(home).findViewById(R.id.profileIcon).performClick();
        ProfileSettings picture = next(home, ProfileSettings.class);
        picture.findViewById(R.id.btnChangePicture).performClick();
        File png = File.createTempFile("picture", ".png");
        png.deleteOnExit();
        // A real 600 by 400 image is written so the picked file can be decoded as a picture;
        // deleteOnExit removes it when the JVM ends.
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", png);
        // The picker was started for a result; replying with RESULT_OK and the file's Uri acts as
        // the user choosing it.
        ShadowActivity.IntentForResult pick = shadowOf(picture).getNextStartedActivityForResult();
        shadowOf(picture).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The upload counts as done once the session holds a non-empty picture path, which must
        // contain the server's /files/ segment.
        waitFor(() -> !session().getUserSession().profilePicture.isEmpty());
        assertTrue(session().getUserSession().profilePicture.contains("/files/"));
    }

    @Test
    public void activeStatusOffAndOn() throws Exception {
        JSONObject me = account("amelia1");
        signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        View page = settingsPage(home);
        page.findViewById(R.id.activeStatus).performClick();
        // Item 0 turns active status off and item 1 turns it on; the session, the label and the
        // server store are each checked.
        shadowOf(dialog().getListView()).performItemClick(0);
        waitFor(() -> session().getUserSession().allowActiveStatus == 0);
        assertEquals("Off", text(page.findViewById(R.id.txtActiveStatus)));
        assertEquals(0, server.store.users.get(me.getInt("id")).allowActiveStatus);

        page.findViewById(R.id.activeStatus).performClick();
        shadowOf(dialog().getListView()).performItemClick(1);
        waitFor(() -> session().getUserSession().allowActiveStatus == 1);
        assertEquals("On", text(page.findViewById(R.id.txtActiveStatus)));
    }

    @Test
    public void activeStatusShownOnOpenAndAnExpiredSessionClosesTheSpinner() throws Exception {
        JSONObject me = account("amelia1");
        signIn(me);
        View page = settingsPage(Robolectric.buildActivity(Home.class).setup().get());
        assertEquals("On", text(page.findViewById(R.id.txtActiveStatus)));
        // The store is shared with the stub server, so it is changed only under its lock; removing
        // the token makes the next request fail as an expired session.
        synchronized (server.store) {
            server.store.tokens.remove(me.getString("auth"));
        }
        page.findViewById(R.id.activeStatus).performClick();
        shadowOf(dialog().getListView()).performItemClick(0);
        // The latest dialog is now the progress spinner opened by the choice; the test passes only
        // if the failed request closes it.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void dataSaverSettings() {
        signIn(account("amelia1"));
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        settingsPage(home).findViewById(R.id.dataUsageView).performClick();
        DataSaver saver = next(home, DataSaver.class);
        // Reads the same preferences the screen writes, so each toggle can be checked straight
        // away without waiting.
        PreferenceManager preferences = new PreferenceManager(saver);
        saver.findViewById(R.id.dataSavingView).performClick();
        assertTrue(preferences.getSetting(PreferenceManager.DATA_SAVER_MODE, false));
        // Turning data saving on disables the auto play row; turning it off again enables the row
        // so it can be tapped below.
        assertFalse(saver.findViewById(R.id.viewAutoPlayVideo).isEnabled());

        saver.findViewById(R.id.dataSavingView).performClick();
        assertFalse(preferences.getSetting(PreferenceManager.DATA_SAVER_MODE, false));
        saver.findViewById(R.id.viewAutoPlayVideo).performClick();
        // Item 2 is saved as the string "2" and labelled Never.
        shadowOf(dialog().getListView()).performItemClick(2);
        assertEquals("2", preferences.getSetting(PreferenceManager.AUTO_PLAY_VIDEO, "0"));
        assertEquals("Never", text(saver.findViewById(R.id.txtAutoPlayStatus)));
    }

    @Test
    public void dataSaverOpensAgainWithItsRowsOff() {
        signIn(account("amelia1"));
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        settingsPage(home).findViewById(R.id.dataUsageView).performClick();
        DataSaver saver = next(home, DataSaver.class);
        saver.findViewById(R.id.dataSavingView).performClick();
        // Finishing and reopening shows that the disabled rows come from the saved data saver
        // setting, not from the tap on the old screen.
        saver.finish();
        settingsPage(home).findViewById(R.id.dataUsageView).performClick();
        DataSaver again = next(home, DataSaver.class);
        assertFalse(again.findViewById(R.id.viewAutoPlayVideo).isEnabled());
        assertFalse(again.findViewById(R.id.viewHighQualityImage).isEnabled());
    }

    @Test
    public void changeLogAboutAndBuy() {
        signIn(account("amelia1"));
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        View page = settingsPage(home);
        page.findViewById(R.id.changeLogsView).performClick();
        ChangeLogs logs = next(home, ChangeLogs.class);
        assertFalse(text(logs.findViewById(R.id.txtChanges)).isEmpty());

        page.findViewById(R.id.viewAbout).performClick();
        assertTrue(text(dialog().findViewById(android.R.id.message)).startsWith("SocialApp is"));
        page.findViewById(R.id.viewBuy).performClick();
        assertEquals("Purchases are not available on this device.", text(dialog().findViewById(android.R.id.message)));
    }

    @Test
    public void logOutLandsOnLoginSignup() {
        signIn(account("amelia1"));
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // A cached user is added to the local database so log out can be shown to clear it;
        // afterwards getUser still returns an object, but its name is null.
        AppHelper.getInstance().getDBHandler().addUser(new User("5", "User bob1", "bob1", ""));
        settingsPage(home).findViewById(R.id.settingsView).performClick();
        Settings settings = next(home, Settings.class);
        settings.findViewById(R.id.logoutView).performClick();
        confirm();
        assertFalse(session().isLogged());
        assertNull(AppHelper.getInstance().getDBHandler().getUser("5").name);
        // Log out must start LoginSignup from the settings screen and finish that screen.
        next(settings, LoginSignup.class);
        assertTrue(settings.isFinishing());
    }
}
