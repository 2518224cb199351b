/*
 * Runs launch, sign-up, login, password reset and account suspension through the app's own screens
 * against the stub server, checking the local session and which activity opens next. signedIn
 * reads the session the app keeps, and waitFor polls it while replies arrive off the main thread.
 * The reset test reads the emailed code straight from the stub server, and the suspension test
 * flags the account there before Home's first call.
 */
package com.cyberel.socialapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.cyberel.socialapp.helper.Startup;
import com.cyberel.socialapp.utils.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;
import store.innovativedeveloper.socialapp.R;

/**
 * Launch, sign up, log in, password reset and suspension, run from the app's screens against the
 * stub server.
 */
public class AuthTest extends AppTestBase {

    /**
     * Sets a field's text directly; no keystrokes or IME events are simulated.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the stored session, so it tracks both sign-ins and forced sign-outs.
     */
    private static boolean signedIn() {
        return new SessionManager(RuntimeEnvironment.getApplication()).isLogged();
    }

    @Test
    public void launchGoesToLoginSignupSignedOutAndHomeSignedIn() {
        Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
        next(startup, LoginSignup.class);

        // With a stored session, the same launch screen must go to Home instead.
        signIn(account("amelia1"));
        startup = Robolectric.buildActivity(Startup.class).setup().get();
        next(startup, Home.class);
    }

    @Test
    public void signUpOpensHome() {
        LoginSignup start = Robolectric.buildActivity(LoginSignup.class).setup().get();
        start.findViewById(R.id.btnSignup).performClick();
        Register register = next(start, Register.class);
        type(register, R.id.txtName, "Amelia Jones");
        // Typed with a capital letter; the session below holds it lowercased.
        type(register, R.id.txtUsername, "Amelia1");
        type(register, R.id.txtEmail, "amelia@mail.test");
        type(register, R.id.txtPassword, "secret1");
        register.findViewById(R.id.txtGender).performClick();
        androidx.appcompat.app.AlertDialog genders = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second entry of the gender dialog, since sign-up needs a gender.
        shadowOf(genders.getListView()).performItemClick(1);
        register.findViewById(R.id.btnSignup).performClick();
        waitFor(AuthTest::signedIn);
        next(register, Home.class);
        assertEquals("amelia1", new SessionManager(register).getUserSession().username);

        // The same username again is refused on its field.
        new SessionManager(register).clearSession();
        Register again = Robolectric.buildActivity(Register.class).setup().get();
        type(again, R.id.txtName, "Other Person");
        type(again, R.id.txtUsername, "amelia1");
        type(again, R.id.txtEmail, "other@mail.test");
        type(again, R.id.txtPassword, "secret1");
        again.findViewById(R.id.txtGender).performClick();
        shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        again.findViewById(R.id.btnSignup).performClick();
        // The duplicate username comes back as an error on the username field, not as a sign-in.
        waitFor(() -> ((TextView) again.findViewById(R.id.txtUsername)).getError() != null);
        assertFalse(signedIn());
    }

    @Test
    public void logInRefusesWrongPasswordAndShortFieldsThenOpensHome() {
        account("amelia1");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // "amel" is refused by the screen itself, since the error is checked at once with no wait
        // for a reply.
        type(login, R.id.txtUsername, "amel");
        type(login, R.id.txtPassword, "secret1");
        login.findViewById(R.id.btnLogin).performClick();
        assertNotNull(((EditText) login.findViewById(R.id.txtUsername)).getError());

        // Login accepts the username in a different case.
        type(login, R.id.txtUsername, "Amelia1");
        type(login, R.id.txtPassword, "wrong12");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> "Username or password is not valid.".equals(lastToast()));
        // After a refused login the button is enabled again for another try.
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());

        type(login, R.id.txtPassword, "secret1");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(AuthTest::signedIn);
        next(login, Home.class);
    }

    @Test
    public void passwordResetWithEmailedCode() throws Exception {
        account("amelia1");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.btnForget).performClick();
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.txtLink)).setText("amelia1@mail.test");
        // The first dialog takes the email; the second, confirmed below, sends the code.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Verification verification = next(login, Verification.class);

        // Types a code guaranteed to differ from the one sent: "111111" if the emailed code is
        // "000000", else "000000".
        type(verification, R.id.txtCode, "000000".equals(StubServer.lastCode("amelia1@mail.test")) ? "111111" : "000000");
        verification.findViewById(R.id.btnVerify).performClick();
        waitFor(() -> lastToast() != null && lastToast().startsWith("The code you entered is not valid"));

        type(verification, R.id.txtCode, StubServer.lastCode("amelia1@mail.test"));
        verification.findViewById(R.id.btnVerify).performClick();
        waitFor(() -> shadowOf(verification).peekNextStartedActivity() != null);
        ResetPassword reset = next(verification, ResetPassword.class);
        type(reset, R.id.txtPassword, "newsecret");
        type(reset, R.id.txtConfirmPassword, "newsecret");
        reset.findViewById(R.id.btnReset).performClick();
        waitFor(() -> shadowOf(reset).peekNextStartedActivity() != null);
        next(reset, Login.class);

        // The new password logs in and the old one now gets "invalid_user".
        assertTrue(api("login", null, "username", "amelia1", "password", "newsecret").has("user"));
        assertEquals("invalid_user", api("login", null, "username", "amelia1", "password", "secret1")
                .getJSONObject("error").getString("code"));
    }

    @Test
    public void suspendedAccountIsSignedOutAtItsNextCall() {
        signIn(account("amelia1"));
        // Flags the account on the server after the session is stored, so only the app's next call
        // sees it.
        StubServer.suspend("amelia1");
        // Home's feed loads at once: that call meets the suspension.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitFor(() -> !signedIn());
        Intent next;
        // Skips any other activities Home started until the Startup one; null means Startup was
        // never started.
        do next = shadowOf(home).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(Startup.class.getName()));
        assertNotNull(next);
    }
}
