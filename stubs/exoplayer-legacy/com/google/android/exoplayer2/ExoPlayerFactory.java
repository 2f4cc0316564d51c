/*
 * Stands in for ExoPlayer's ExoPlayerFactory, which ExoPlayer 2.14.2 no longer has: the two
 * newSimpleInstance forms the app calls, handed on to SimpleExoPlayer.Builder. The context may be a
 * fragment's nullable one, as the old API allowed.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(@Nullable Context context, TrackSelector trackSelector) {
        return new SimpleExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .build();
    }

    public static SimpleExoPlayer newSimpleInstance(@Nullable Context context, RenderersFactory renderersFactory,
                                                    TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();
    }
}
