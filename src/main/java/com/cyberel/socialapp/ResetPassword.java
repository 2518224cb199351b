/*
 * Lets the user set a new password after verification, using the token passed in the intent. The
 * reset button checks both fields locally and only then sends the new password with the token,
 * behind a progress dialog that cannot be cancelled. The server's reply comes to
 * onResponseReceived under the reset_password tag, where error codes map to messages and success
 * sends the user to Login and clears the task's activities. Authorization failures come to
 * onAuthError, which also dismisses the dialog.
 */
package com.cyberel.socialapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

public class ResetPassword extends AppCompatActivity implements NetworkManager.onAuthorizationListener, NetworkManager.onAPIResponseListener {
    EditText txtPassword, txtConfirmPassword;
    AppCompatButton btnReset;
    ProgressDialog progressDialog;
    NetworkManager networkManager;
    SessionManager sessionManager;
    /**
     * Reset token from the intent's token extra; it is sent along with the new password.
     */
    String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        token = getIntent().getStringExtra("token");
        networkManager = new NetworkManager(this, this, this);
        sessionManager = new SessionManager(this);
        btnReset = (AppCompatButton) findViewById(R.id.btnReset);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are always checked, so both errors can appear after one tap; the
                // request goes out only if neither check fails.
                boolean thereIsError = false;
                // Length is measured after trimming, so "abc12 " counts as 5 and is rejected.
                if (txtPassword.getText().toString().trim().length() < 6) {
                    txtPassword.setError("Password should at least be 6 or more");
                    thereIsError = true;
                } else {
                    txtPassword.setError(null);
                }
                // The match is exact and untrimmed: "abc123 " and "abc123" do not match.
                if (!txtConfirmPassword.getText().toString().equals(txtPassword.getText().toString())) {
                    txtConfirmPassword.setError("Confirm password doesn't match. Please type it again");
                    thereIsError = true;
                } else {
                    txtConfirmPassword.setError(null);
                }
                if (!thereIsError) {
                    progressDialog.setMessage("Resetting your password...");
                    progressDialog.show();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("newPassword", txtPassword.getText().toString());
                    map.put("token", token);
                    // This request passes false to getAuthorization, while the Replies screen
                    // passes true.
                    networkManager.post("https://app.example/api/v2/main.php/verification/reset_password", map, sessionManager.getAuthorization(false), Priority.HIGH, "reset_password");
                }
            }
        });
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean isError, String tag) {
        // A null response dismisses the dialog, if one exists, and shows a generic message.
        if (response != null) {
            if (tag.equals("reset_password")) {
                progressDialog.dismiss();
                try {
                    if (isError) {
                        // request_expired closes the screen, while an invalid code keeps it open
                        // so the user can try again.
                        if (response.getJSONObject("error").getString("code").equals("request_expired")) {
                            Toast.makeText(this, "Verification request has been expired. Please try again", Toast.LENGTH_SHORT).show();
                            finish();
                        } else if (response.getJSONObject("error").getString("code").equals("invalid_verification_code")) {
                            Toast.makeText(this, "The code you entered is not valid. Please enter a valid code we have sent to you", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "Unknown error while verifying your account. Please try again later", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "You can now login with your new password.", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(this, Login.class));
                        // finishAffinity closes this activity and those below it in the task, so
                        // Back from Login does not return to the reset flow.
                        this.finishAffinity();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(this, "There was an unexpected error while making a request. Please try again in a while.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAuthError(JSONObject response, ANError e, String tag) {
        // The dialog is dismissed first so a failed request does not leave the screen blocked.
        progressDialog.dismiss();
        if (e.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
    }
}
