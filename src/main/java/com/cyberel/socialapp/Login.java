/*
 * Signs a user in with a username and password, and starts a password reset by email. A tap on the
 * login button checks both fields locally, then login() locks the form through changeStatus and
 * posts the credentials. The forget link opens an email dialog, then a confirm dialog, then posts
 * the address while a modal progress dialog is shown. Both requests go through one NetworkManager,
 * and their replies come back to onResponseReceived or onAuthError. Every failure path there
 * unlocks the form or closes the dialog before showing its message.
 */
package com.cyberel.socialapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;
import com.cyberel.socialapp.utils.Tools;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * Screen for signing in and for starting a password reset by email. A sign-in reply is matched by
 * the tag "login" and a reset reply by "reset_password". Both arrive in onResponseReceived.
 */
public class Login extends AppCompatActivity implements NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener {
    ImageView background, btnBack;
    SessionManager sessionManager;
    NetworkManager networkManager;
    EditText txtUsername, txtPassword;
    TextView btnForget;
    /**
     * Modal spinner used only for the reset request; the sign-in request shows progressBar
     * instead.
     */
    ProgressDialog progressDialog;
    Button btnLogin;
    /**
     * Made visible by changeStatus(true) while a sign-in request is pending.
     */
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // This activity is passed for both listener interfaces it implements.
        networkManager = new NetworkManager(Login.this, this, this);
        sessionManager = new SessionManager(this);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressDialog = new ProgressDialog(this);
        // The dialog cannot be dismissed by the user, so the reset request cannot be repeated
        // while one is pending. It is closed in onResponseReceived or onAuthError.
        progressDialog.setCancelable(false);
        btnForget = findViewById(R.id.btnForget);
        txtUsername = findViewById(R.id.txtUsername);
        txtPassword = findViewById(R.id.txtPassword);
        btnLogin = findViewById(R.id.btnLogin);
        progressBar = findViewById(R.id.progressBar);

        // Loads the banner drawable into the background image, scaled to fit inside the view.
        background = findViewById(im.ene.toro.R.id.image);
        GlideApp.with(this).load(R.drawable.banner_6).fitCenter().into(background);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasError = false;
                // The username is trimmed before the length check, so "  abc  " counts as 3
                // characters and fails; the password is checked untrimmed, so six spaces pass.
                if (txtUsername.getText().toString().trim().length() < 6) {
                    txtUsername.setError("Username should be at least 6 characters or more");
                    hasError = true;
                } else {
                    // Clearing the error here removes a message left over from an earlier failed
                    // attempt.
                    txtUsername.setError(null);
                }
                if (txtPassword.getText().toString().length() < 6) {
                    txtPassword.setError("Password should at least be 6 or more");
                    hasError = true;
                } else {
                    txtPassword.setError(null);
                }
                // Both fields are checked before this point, so each invalid one shows its own
                // error at once; the request is sent only when neither check failed.
                if (!hasError) {
                    login();
                }
            }
        });

        btnForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = getLayoutInflater();
                View inflated = inflater.inflate(R.layout.dialog_edittext, null);
                // The Proceed and Confirm handlers read this field later; they still hold the view
                // after the first dialog is dismissed.
                EditText txtEmail = inflated.findViewById(R.id.txtLink);
                new AlertDialog.Builder(Login.this, R.style.DialogLight)
                        .setTitle("Reset your password")
                        .setMessage("Please enter your account email address below to get a verification code:")
                        .setView(inflated)
                        .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Only a well-formed address reaches the confirm dialog; otherwise
                                // a toast is shown and no request is sent.
                                if (Tools.isValidEmail(txtEmail.getText())) {
                                    // The entered address replaces $email and is shown in bold
                                    // between line breaks, so the user can check it before the
                                    // code is sent.
                                    new AlertDialog.Builder(Login.this, R.style.DialogLight)
                                            .setMessage(Html.fromHtml("Confirm your email address:<br /><b>$email</b><br /><br />Is this OK, or would you like to edit it?".replace("$email", txtEmail.getText().toString())))
                                            .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    progressDialog.setMessage("Please wait..");
                                                    progressDialog.show();
                                                    HashMap<String, String> map = new HashMap<>();
                                                    map.put("email", txtEmail.getText().toString());
                                                    // The tag "reset_password" lets onResponseReceived
                                                    // tell this reply from a sign-in reply; the progress
                                                    // dialog stays open until that reply or onAuthError.
                                                    networkManager.post("https://api.example/socialapp/api/v2/main.php/verification/send_code", map, sessionManager.getAuthorization(true), Priority.HIGH, "reset_password");
                                                }
                                            })
                                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                } else {
                                    Toast.makeText(Login.this, "Email address is not valid", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Locks or unlocks the sign-in form. With true the button and both fields are disabled and the
     * progress bar is shown; with false the reverse happens. This keeps the credentials from
     * changing or being sent twice while a request is pending.
     */
    private void changeStatus(boolean status) {
        btnLogin.setEnabled(!status);
        progressBar.setVisibility(status ? View.VISIBLE : View.GONE);
        progressBar.setEnabled(status);

        txtUsername.setEnabled(!status);
        txtPassword.setEnabled(!status);
    }

    private void login() {
        changeStatus(true);
        HashMap<String, String> map = new HashMap<>();
        // The username is sent lowercased and trimmed, so "  Alice99 " goes out as "alice99"; the
        // password is sent exactly as typed.
        map.put("username", txtUsername.getText().toString().toLowerCase().trim());
        map.put("password", txtPassword.getText().toString());
        // The tag "login" is how onResponseReceived recognises this reply, so it must match the
        // check there. This call passes false to getAuthorization, while the reset request passes
        // true.
        networkManager.post("https://api.example/socialapp/api/v2/main.php/login", map, sessionManager.getAuthorization(false), Priority.HIGH, "login");
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean isError, String apiName) {
        if (response != null) {
            // This branch handles the sign-in reply, because login() tags its request "login".
            if (apiName.equals("login")) {
                try {
                    // On any sign-in error the form is unlocked first; if the reply has no error
                    // object, nothing else is shown.
                    if (isError) {
                        changeStatus(false);
                        if (response.has("error")) {
                            JSONObject errorObject = response.getJSONObject("error");
                            // Known codes get fixed messages; any other code shows the reply's
                            // message field, or a generic text when there is none.
                            if (errorObject.getString("code").equals("invalid_user")) {
                                Toast.makeText(this, "Username or password is not valid.", Toast.LENGTH_SHORT).show();
                            } else if (errorObject.getString("code").equals("user_suspended")) {
                                Toast.makeText(Login.this, "Your account is currently disabled by an administrator. Please contact support team for more information.", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(Login.this, errorObject.has("message") ? errorObject.getString("message") : "Unknown error occured", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // On success the user built from the reply's user object is stored as the
                        // session before the screen is left.
                        sessionManager.createSession(new User().setupUserFromJSON(response.getJSONObject("user")));
                        startActivity(new Intent(this, Home.class));
                        // finishAffinity closes this activity and those below it in the task with
                        // the same affinity, so back from Home does not return to the sign-in
                        // screens.
                        finishAffinity();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                } catch (JSONException e) {
                    changeStatus(false);
                    e.printStackTrace();
                }
            } else if (apiName.equals("reset_password")) {
                // The dialog is closed before parsing, so it also closes when the reply is
                // malformed.
                progressDialog.dismiss();
                try {
                    if (isError) {
                        // Only the invalid_user code gets a message. Other error codes close the
                        // dialog silently, and a reply without an error object throws and is only
                        // logged.
                        if (response.getJSONObject("error").getString("code").equals("invalid_user")) {
                            Toast.makeText(Login.this, "The account you are trying to reset doesn't exist in our database", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The token from the reply's result object is passed to the verification
                        // screen, and this screen stays open underneath it.
                        Intent intent = new Intent(Login.this, Verification.class);
                        intent.putExtra("token", response.getJSONObject("result").getString("token"));
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else{
            // A null reply can belong to either request, so both the reset dialog and the sign-in
            // form are released here.
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            changeStatus(false);
            Toast.makeText(this, "There was an unexpected error while making a request. Please try again in a while.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAuthError(JSONObject response, ANError error, String apiName) {
        // Authorization failures release both the dialog and the form, whichever request caused
        // them; 403 gets its own message and any other code a generic one.
        progressDialog.dismiss();
        changeStatus(false);
        if (error.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
    }
}
