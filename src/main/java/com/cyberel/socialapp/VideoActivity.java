/*
 * Plays the file named by the "path" extra full screen with an ExoPlayer bound to the layout's
 * PlayerView, starting as soon as it is prepared. The player is created only after the path is
 * checked. onPause pauses it and onDestroy detaches and releases it; both check for null because
 * the early exit never creates one.
 */
package com.cyberel.socialapp;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;

import store.innovativedeveloper.socialapp.R;

/**
 * Full-screen preview of a local video file (extra "path"), e.g. the one picked for a new post.
 */
public class VideoActivity extends AppCompatActivity {
    PlayerView playerView;
    SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);

        String path = getIntent().getStringExtra("path");
        // A null or missing path closes the screen before any player exists, which is why later
        // callbacks check player for null.
        if (path == null || !new File(path).exists()) {
            Toast.makeText(this, "Unable to play this video.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        playerView = findViewById(R.id.playerView);
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(new File(path))));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) player.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // Detaches the view before releasing, and clears the field so the released player is
            // not touched again.
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }
}
