/*
 * Sign-up screen that checks five inputs on the device, posts them to the register endpoint and,
 * on success, saves the returned user as the session and opens Home. The register button's
 * listener runs every check and calls register only when none fails. changeSignUpStatus locks the
 * form while the request is pending and unlocks it on each failure path in the callbacks. `gender`
 * holds the index picked in the gender dialog, with -1 meaning no choice yet.
 */
package com.cyberel.socialapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public class Register extends AppCompatActivity implements NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener {

    EditText txtName, txtUsername, txtEmail, txtPassword, txtGender;
    ImageView btnBack, background;
    Button btnRegister;
    ProgressBar progressBar;
    SessionManager sessionManager;

    NetworkManager networkManager;

    /**
     * Index into the dialog's list: 0 is Male and 1 is Female. register sends it plus one, so the
     * server gets 1 or 2.
     */
    int gender = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        networkManager = new NetworkManager(this, this, this);
        sessionManager = new SessionManager(this);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtName = findViewById(R.id.txtName);
        txtUsername = findViewById(R.id.txtUsername);
        txtEmail = findViewById(R.id.txtEmail);
        txtPassword = findViewById(R.id.txtPassword);
        txtGender = findViewById(R.id.txtGender);
        btnRegister = findViewById(R.id.btnSignup);
        progressBar = findViewById(R.id.progressBar);
        background = findViewById(im.ene.toro.R.id.image);

        GlideApp.with(this).load(R.drawable.banner_6).fitCenter().into(background);

        txtGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current gender is passed as the checked item, so -1 opens the dialog with
                // nothing selected and a later visit shows the earlier choice.
                String genders[] = {"Male", "Female"};
                AlertDialog.Builder builder = new AlertDialog.Builder(Register.this);
                builder.setTitle("Gender");
                builder.setSingleChoiceItems(genders, gender, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap stores the index, shows the label and closes the dialog without a
                        // confirm button.
                        gender = which;
                        txtGender.setText(genders[which]);
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every field is checked in one pass, so all errors show at once instead of
                // stopping at the first. Fields that pass have any earlier error cleared.
                int errors = 0;
                // The name is trimmed before its length is measured: "  abcd  " counts as 4 and
                // fails.
                if (txtName.getText().toString().trim().length() < 5){
                    errors++;
                    txtName.setError("Name should be at least 6 characters or more");
                }else{
                    txtName.setError(null);
                }

                if (txtUsername.getText().toString().trim().length() < 6){
                    errors++;
                    txtUsername.setError("Username should be at least 6 characters or more");
                }else{
                    txtUsername.setError(null);
                }

                // The email must be at least 6 characters and also pass Tools.isValidEmail.
                if (txtEmail.getText().toString().trim().length() < 6 || !Tools.isValidEmail(txtEmail.getText().toString().trim())){
                    errors++;
                    txtEmail.setError("Please enter a valid email address");
                }else{
                    txtEmail.setError(null);
                }

                // The password is not trimmed, so spaces count toward its length.
                if (txtPassword.getText().toString().length() < 6){
                    errors++;
                    txtPassword.setError("Password should at least be 6 or more");
                }else{
                    txtPassword.setError(null);
                }

                if (gender==-1){
                    errors++;
                    txtGender.setError("Please select your gender");
                }else{
                    txtGender.setError(null);
                }

                if (errors==0){
                    register();
                }

            }
        });
    }

    /**
     * true disables every input and the button and shows the progress bar; false does the reverse.
     * On success it is never reset, because the screen closes.
     */
    private void changeSignUpStatus(boolean status){
        btnRegister.setEnabled(!status);
        progressBar.setVisibility(status ? View.VISIBLE : View.GONE);
        progressBar.setEnabled(status);
        txtName.setEnabled(!status);
        txtUsername.setEnabled(!status);
        txtEmail.setEnabled(!status);
        txtPassword.setEnabled(!status);
        txtGender.setEnabled(!status);
    }

    /**
     * Sends the form as POST parameters tagged "register". The username is lowercased and trimmed
     * and the email is trimmed, but the name and password are sent as typed. The authorization
     * comes from sessionManager with false, since no session exists yet.
     */
    private void register(){
        changeSignUpStatus(true);
        HashMap<String, String> params = new HashMap<>();
        params.put("name", txtName.getText().toString());
        params.put("username", txtUsername.getText().toString().toLowerCase().trim());
        params.put("email", txtEmail.getText().toString().trim());
        params.put("password", txtPassword.getText().toString());
        params.put("gender", String.valueOf(gender + 1));
        params.put("appVersion", "1.5.1");
        // The device model is sent along with a fixed app version string.
        params.put("phoneModel", Build.MODEL);
        networkManager.post("https://api.example/socialapp/api/v2/main.php/register", params, sessionManager.getAuthorization(false), Priority.HIGH, "register");
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean error, String type) {
        // A null response unlocks the form and shows a generic retry message.
        if (response!=null) {
            try {

                if (type.equals("register")) {
                    if (error) {
                        changeSignUpStatus(false);
                        // An error reply without an "error" object only unlocks the form and shows
                        // nothing. The two duplicate codes mark the matching field, and any other
                        // code shows the server's message or a fallback.
                        if (response.has("error")) {
                            JSONObject errorObject = response.getJSONObject("error");
                            if (errorObject.getString("code").equals("username_already_exist")) {
                                txtUsername.setError("Username already exist");
                            }
                            else if (errorObject.getString("code").equals("email_already_exist")) {
                                txtEmail.setError("Email already exist");
                            } else {
                                Toast.makeText(this, errorObject.has("message")?errorObject.getString("message"):"Unknown error occured", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Log.e("Register", "response: user received");
                        // The session is stored before Home starts, so Home already has the new
                        // user.
                        sessionManager.createSession(new User().setupUserFromJSON(response.getJSONObject("user")));
                        startActivity(new Intent(this, Home.class));
                        // finishAffinity removes this screen and the ones below it in the task, so
                        // Back from Home does not return to sign-up.
                        finishAffinity();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }

            } catch (JSONException e) {
                // A reply that cannot be parsed only unlocks the form, with no message.
                changeSignUpStatus(false);
                e.printStackTrace();
            }
        }else{
            changeSignUpStatus(false);
            Toast.makeText(this, "There was an unexpected error while making a request. Please try again in a while.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike the success path, the screen stays open: the form is unlocked and a message based on
     * the status code is shown.
     */
    @Override
    public void onAuthError(JSONObject response, ANError error, String tag) {
        changeSignUpStatus(false);
        if (error.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
    }
}
