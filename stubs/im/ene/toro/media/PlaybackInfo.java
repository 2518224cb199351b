// Stand-in for toro (im.ene.toro3:toro): saved playback position.
package im.ene.toro.media;

import com.google.android.exoplayer2.C;

/**
 * Window index and position (ms) to resume from; C.INDEX_UNSET / C.TIME_UNSET mean "from the start".
 */
public class PlaybackInfo {

    private int resumeWindow;
    private long resumePosition;

    public PlaybackInfo() {
        this(C.INDEX_UNSET, C.TIME_UNSET);
    }

    public PlaybackInfo(int resumeWindow, long resumePosition) {
        this.resumeWindow = resumeWindow;
        this.resumePosition = resumePosition;
    }

    public PlaybackInfo(PlaybackInfo other) {
        this(other.resumeWindow, other.resumePosition);
    }

    public long getResumePosition() {
        return resumePosition;
    }

    @Override
    public String toString() {
        return "PlaybackInfo{window=" + resumeWindow + ", position=" + resumePosition + "}";
    }
}
