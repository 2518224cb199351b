// Stand-in for toro (im.ene.toro3:toro): a list item that a Container can play.
package im.ene.toro;

import android.view.View;

import androidx.annotation.NonNull;

import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

/**
 * A ViewHolder in a Container that holds a playable view. The Container initializes it when it is
 * attached, plays or pauses it when the scroll settles, and releases it when it is detached.
 */
public interface ToroPlayer {

    /** The view that shows the playback; its visible area decides wantsToPlay. */
    @NonNull
    View getPlayerView();

    /** Where playback stands now, so it can resume there later. */
    @NonNull
    PlaybackInfo getCurrentPlaybackInfo();

    /** Prepares playback, resuming from playbackInfo. */
    void initialize(@NonNull Container container, @NonNull PlaybackInfo playbackInfo);

    void play();

    void pause();

    boolean isPlaying();

    /** Frees the playback resources; initialize may be called again afterwards. */
    void release();

    /** Whether this player would like to play now (usually: enough of it is visible). */
    boolean wantsToPlay();

    /** Sort key among the candidates; lower plays first. */
    int getPlayerOrder();
}
