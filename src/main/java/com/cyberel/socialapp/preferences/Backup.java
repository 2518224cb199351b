/*
 * Activity that only shows the backup layout and adds no behavior of its own.
 */
package com.cyberel.socialapp.preferences;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import store.innovativedeveloper.socialapp.R;

public class Backup extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
    }
}
