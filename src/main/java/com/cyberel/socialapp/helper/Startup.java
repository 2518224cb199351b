/*
 * Entry activity with no layout that forwards to the home screen when a session is logged in, and
 * to the login/signup screen otherwise.
 */
package com.cyberel.socialapp.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.cyberel.socialapp.Home;
import com.cyberel.socialapp.LoginSignup;
import com.cyberel.socialapp.utils.SessionManager;

import store.innovativedeveloper.socialapp.R;

public class Startup extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(this);

        if (sessionManager.isLogged()) {
            startActivity(new Intent(this, Home.class));
            // finishAffinity closes this activity and the ones below it in the task, so Back does
            // not come back here. The fade override then applies to the launch just started.
            finishAffinity();

            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            startActivity(new Intent(this, LoginSignup.class));
            finishAffinity();

            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }
}
