/*
 * Shows the device-only switches for background running and calling, each saved to
 * PreferenceManager as soon as it changes. It also opens the blocked-list and backup screens and
 * logs out after a confirmation. Turning calling on or off here starts or stops the calling
 * service at once, while the background switch is only stored.
 */
package com.cyberel.socialapp.preferences;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.cyberel.socialapp.LoginSignup;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.services.ServiceManager;
import com.cyberel.socialapp.utils.SessionManager;

import store.innovativedeveloper.socialapp.R;

/**
 * App preferences kept on this device (background run, calling), the way to the blocked list and
 * backup screens, and logging out.
 */
public class Settings extends AppCompatActivity {
    Toolbar toolbar;
    SwitchCompat switchBackground, switchCalling;
    PreferenceManager preferenceManager;
    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white_large);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        preferenceManager = new PreferenceManager(this);
        sessionManager = new SessionManager(this);

        switchBackground = findViewById(R.id.switchBackground);
        switchCalling = findViewById(R.id.switchCalling);

        // Both are on until the user turns them off.
        switchBackground.setChecked(preferenceManager.getSetting(PreferenceManager.ALLOW_BACKGROUND, true));
        switchCalling.setChecked(preferenceManager.getSetting(PreferenceManager.ENABLE_CALLING, true));

        // Listeners are attached after the switches are seeded, so setting the initial state
        // neither rewrites preferences nor starts or stops the calling service.
        switchBackground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Saved on every change, whether it comes from the switch itself or from a row
                // tap.
                preferenceManager.updateSettings(PreferenceManager.ALLOW_BACKGROUND, checked);
            }
        });
        switchCalling.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                preferenceManager.updateSettings(PreferenceManager.ENABLE_CALLING, checked);
                // The calling service runs the Sinch client; without it no call comes in.
                if (checked) ServiceManager.startSinch(Settings.this);
                else ServiceManager.stopSinch(Settings.this);
            }
        });

        // Tapping a row flips its switch.
        findViewById(R.id.backgroundView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle fires the change listener, so a row tap saves the preference just as a
                // switch tap does.
                switchBackground.toggle();
            }
        });
        findViewById(R.id.callingView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchCalling.toggle();
            }
        });

        findViewById(R.id.blockedListView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.this, BlockedList.class));
            }
        });
        findViewById(R.id.backupView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.this, Backup.class));
            }
        });
        findViewById(R.id.logoutView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logging out happens only through the positive button; Cancel just closes the
                // dialog.
                new AlertDialog.Builder(Settings.this, R.style.DialogLight)
                        .setMessage("Do you want to log out?")
                        .setPositiveButton("Log out", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        });
    }

    /**
     * Stops the messaging and calling services, forgets the session and the local data, and
     * returns to the sign-in screen with nothing behind it.
     */
    private void logout() {
        // Messaging and calling are stopped before the session is cleared; MessagingService would
        // also stop itself on its next poll once it finds no session.
        ServiceManager.stop(this);
        ServiceManager.stopSinch(this);
        sessionManager.clearSession();
        // Clearing the local database keeps the previous account's chats from showing for whoever
        // signs in next.
        AppHelper.getInstance().getDBHandler().clearDatabase();
        startActivity(new Intent(this, LoginSignup.class));
        // finishAffinity closes every activity in this task, so Back from the sign-in screen
        // leaves the app instead of returning here.
        finishAffinity();
    }
}
