/*
 * Sends the emailed code together with the reset token to the server's check_code endpoint, then
 * moves on to ResetPassword with the token the server returns. The Verify button checks the field,
 * locks the form through changeStatus and posts the request. Every answer, including auth errors,
 * unlocks the form again before anything else. An expired request closes the screen, a rejected
 * code keeps it open for another try, and success replaces this screen with ResetPassword.
 */
package com.cyberel.socialapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * Second step of a password reset: the user types the code that was emailed, the server checks it
 * against the "token" extra, and ResetPassword opens with the token.
 */
public class Verification extends AppCompatActivity implements NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener {
    EditText txtCode;
    Button btnVerify;
    ProgressBar progressBar;
    NetworkManager networkManager;
    SessionManager sessionManager;
    String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        // Sent with the code; the token in the server's reply is what goes on to ResetPassword.
        token = getIntent().getStringExtra("token");
        networkManager = new NetworkManager(this, this, this);
        sessionManager = new SessionManager(this);
        txtCode = findViewById(R.id.txtCode);
        btnVerify = findViewById(R.id.btnVerify);
        progressBar = findViewById(R.id.progressBar);
        ((ImageView) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is trimmed both for this check and when sent, so surrounding spaces
                // never reach the server.
                if (txtCode.getText().toString().trim().isEmpty()) {
                    txtCode.setError("Please enter the code we have sent to your email");
                    return;
                }
                // Locking the field and button stops a second tap from sending another request
                // while one is pending.
                changeStatus(true);
                HashMap<String, String> map = new HashMap<>();
                map.put("token", token);
                map.put("code", txtCode.getText().toString().trim());
                networkManager.post("https://api.example/socialapp/api/v2/main.php/verification/check_code", map, sessionManager.getAuthorization(false), Priority.HIGH, "check_code");
            }
        });
    }

    /**
     * true locks the form and shows the progress bar; false reverses both.
     */
    private void changeStatus(boolean status) {
        btnVerify.setEnabled(!status);
        txtCode.setEnabled(!status);
        progressBar.setVisibility(status ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean isError, String tag) {
        // Unlocked first so the form is usable again even if parsing below throws.
        changeStatus(false);
        try {
            if (response == null) {
                Toast.makeText(this, "There was an unexpected error while making a request. Please try again in a while.", Toast.LENGTH_SHORT).show();
            } else if (isError) {
                // An error body without error.code throws JSONException, which is caught below
                // with the form already unlocked and no message shown.
                if (response.getJSONObject("error").getString("code").equals("request_expired")) {
                    Toast.makeText(this, "Verification request has been expired. Please try again", Toast.LENGTH_SHORT).show();
                    // An expired request cannot be retried with another code, so the screen
                    // closes.
                    finish();
                } else {
                    Toast.makeText(this, "The code you entered is not valid. Please enter a valid code we have sent to you", Toast.LENGTH_SHORT).show();
                }
            } else {
                Intent intent = new Intent(this, ResetPassword.class);
                intent.putExtra("token", response.getJSONObject("result").getString("token"));
                startActivity(intent);
                // Finishing removes this screen, so Back from ResetPassword does not return to
                // code entry.
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthError(JSONObject response, ANError error, String tag) {
        changeStatus(false);
        // The screen stays open and unlocked, so the user can try again.
        Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
    }
}
