/*
 * Shows a fixed change-log layout under a toolbar whose back arrow closes the screen; the
 * toolbar's own title is hidden.
 */
package com.cyberel.socialapp;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import store.innovativedeveloper.socialapp.R;

/**
 * Shows what changed in each version of the app. The text lives in the layout.
 */
public class ChangeLogs extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_logs);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white_large);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // getSupportActionBar is non-null here only because setSupportActionBar ran just above.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
