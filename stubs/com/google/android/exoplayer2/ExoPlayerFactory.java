// Stand-in for ExoPlayer's ExoPlayerFactory (removed before 2.14): maps the old factory call onto ExoPlayer 2.14.2's SimpleExoPlayer.Builder.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

/**
 * The pre-2.12 way to create a player, kept for callers written against it.
 */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /** Same as new SimpleExoPlayer.Builder(context, renderersFactory) with the given track selector and load control. */
    public static SimpleExoPlayer newSimpleInstance(Context context, RenderersFactory renderersFactory,
                                                    TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();
    }
}
