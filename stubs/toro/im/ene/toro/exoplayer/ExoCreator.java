/*
 * Stands in for toro's ExoCreator (im.ene.toro.exoplayer): makes the players and media sources of
 * one Config; ToroExo.getCreator hands it out.
 */
package im.ene.toro.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;

public interface ExoCreator {

    SimpleExoPlayer createPlayer();

    MediaSource createMediaSource(Uri uri, String fileExt);
}
