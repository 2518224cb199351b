// Stand-in for toro-ext-exoplayer (im.ene.toro3:toro-ext-exoplayer): player event listener types.
package im.ene.toro.exoplayer;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.List;

/**
 * Something that plays a media item into a view. Only the listener types are part of this stand-in;
 * ExoPlayerViewHelper does the playing.
 */
@SuppressWarnings("deprecation")
public interface Playable {

    /**
     * All ExoPlayer callbacks in one listener: player state, video, text and metadata events.
     * Every method has an empty default.
     */
    interface EventListener extends Player.EventListener, VideoListener, TextOutput, MetadataOutput {
        @Override
        default void onCues(@NonNull List<Cue> cues) {
        }

        @Override
        default void onMetadata(@NonNull Metadata metadata) {
        }
    }

    /** An EventListener to extend, overriding only what is needed. */
    class DefaultEventListener implements EventListener {
    }
}
