/*
 * Entry screen that offers a choice between signing in and registering. Each button opens its
 * screen with a fade transition and leaves this screen open.
 */
package com.cyberel.socialapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import store.innovativedeveloper.socialapp.R;

public class LoginSignup extends AppCompatActivity {
    ImageView background;
    Button btnLogin;
    Button btnSignUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_signup);
        btnLogin = findViewById(R.id.btnSignIn);
        btnSignUp = findViewById(R.id.btnSignup);

        background = findViewById(im.ene.toro.R.id.image);
        // Loads the banner drawable into the background image, fitted inside the view.
        GlideApp.with(this).load(R.drawable.banner_5).fitCenter().into(background);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginSignup.this, Login.class);
                // This activity is not finished, so back from either opened screen returns here.
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginSignup.this, Register.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }
}
