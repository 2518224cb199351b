// Stand-in for toro-ext-exoplayer (im.ene.toro3:toro-ext-exoplayer): plays one Uri into a ToroPlayer's PlayerView, over ExoPlayer 2.14.2.
package im.ene.toro.exoplayer;

import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns a SimpleExoPlayer for one ToroPlayer: initialize creates and prepares it (paused) in the
 * player's PlayerView, play and pause drive playWhenReady, release frees it and remembers the
 * position. Event listeners stay registered across initialize/release.
 */
public class ExoPlayerViewHelper {

    private final ToroPlayer player;
    private final Uri uri;
    private final PlayerView playerView;
    private final List<Playable.EventListener> listeners = new ArrayList<>();
    private PlaybackInfo playbackInfo = new PlaybackInfo();
    private float volume = 1f;
    @Nullable
    private SimpleExoPlayer exoPlayer;

    /** The player's getPlayerView() must be an ExoPlayer PlayerView. */
    public ExoPlayerViewHelper(@NonNull ToroPlayer player, @NonNull Uri uri) {
        View view = player.getPlayerView();
        if (!(view instanceof PlayerView)) {
            throw new IllegalArgumentException("ToroPlayer's player view must be a PlayerView, got " + view);
        }
        this.player = player;
        this.uri = uri;
        this.playerView = (PlayerView) view;
    }

    /** Creates and prepares the ExoPlayer (if not yet done), starting at playbackInfo's position. */
    public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {
        if (playbackInfo != null) {
            this.playbackInfo = new PlaybackInfo(playbackInfo);
        }
        if (exoPlayer == null) {
            SimpleExoPlayer exo = new SimpleExoPlayer.Builder(playerView.getContext()).build();
            exoPlayer = exo;
            for (Playable.EventListener listener : listeners) {
                attach(exo, listener);
            }
            exo.setVolume(volume);
            long position = this.playbackInfo.getResumePosition();
            if (position != C.TIME_UNSET) {
                exo.setMediaItem(MediaItem.fromUri(uri), Math.max(0, position));
            } else {
                exo.setMediaItem(MediaItem.fromUri(uri));
            }
            exo.setPlayWhenReady(false);
            exo.prepare();
        }
        playerView.setPlayer(exoPlayer);
    }

    public void play() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    public boolean isPlaying() {
        return exoPlayer != null && exoPlayer.getPlayWhenReady();
    }

    public float getVolume() {
        return volume;
    }

    /** 0 (mute) to 1; kept across initialize/release. */
    public void setVolume(float volume) {
        this.volume = volume;
        if (exoPlayer != null) {
            exoPlayer.setVolume(volume);
        }
    }

    /** The current position while a player exists, else the last known one. */
    @NonNull
    public PlaybackInfo getLatestPlaybackInfo() {
        if (exoPlayer != null) {
            long position = exoPlayer.isCurrentWindowSeekable()
                    ? Math.max(0, exoPlayer.getCurrentPosition()) : C.TIME_UNSET;
            playbackInfo = new PlaybackInfo(exoPlayer.getCurrentWindowIndex(), position);
        }
        return new PlaybackInfo(playbackInfo);
    }

    public void addEventListener(@NonNull Playable.EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (exoPlayer != null) {
                attach(exoPlayer, listener);
            }
        }
    }

    public void removeEventListener(@Nullable Playable.EventListener listener) {
        if (listener != null && listeners.remove(listener) && exoPlayer != null) {
            detach(exoPlayer, listener);
        }
    }

    /** Frees the ExoPlayer; initialize may create a new one, resuming where this one stopped. */
    public void release() {
        SimpleExoPlayer exo = exoPlayer;
        if (exo == null) {
            return;
        }
        playbackInfo = getLatestPlaybackInfo();
        if (playerView.getPlayer() == exo) {
            playerView.setPlayer(null);
        }
        for (Playable.EventListener listener : listeners) {
            detach(exo, listener);
        }
        exoPlayer = null;
        exo.release();
    }

    @SuppressWarnings("deprecation")
    private static void attach(SimpleExoPlayer exo, Playable.EventListener listener) {
        exo.addListener(listener);
        exo.addVideoListener(listener);
        exo.addTextOutput(listener);
        exo.addMetadataOutput(listener);
    }

    @SuppressWarnings("deprecation")
    private static void detach(SimpleExoPlayer exo, Playable.EventListener listener) {
        exo.removeListener(listener);
        exo.removeVideoListener(listener);
        exo.removeTextOutput(listener);
        exo.removeMetadataOutput(listener);
    }

    @Override
    public String toString() {
        return "ExoPlayerViewHelper{player=" + player + ", uri=" + uri + "}";
    }
}
