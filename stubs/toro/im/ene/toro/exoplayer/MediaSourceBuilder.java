/*
 * Stands in for toro's MediaSourceBuilder (im.ene.toro.exoplayer): turns a uri into an ExoPlayer
 * MediaSource, HLS for .m3u8 streams and progressive otherwise; LOOPING repeats it endlessly.
 */
package im.ene.toro.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

public interface MediaSourceBuilder {

    MediaSource buildMediaSource(Uri uri, String fileExt, DataSource.Factory dataSourceFactory);

    MediaSourceBuilder DEFAULT = (uri, fileExt, dataSourceFactory) -> {
        MediaItem item = MediaItem.fromUri(uri);
        // DASH and SmoothStreaming uris also get a progressive source in this stub, while toro's
        // DEFAULT builds DashMediaSource and SsMediaSource for them.
        if (Util.inferContentType(uri, fileExt) == C.TYPE_HLS) {
            return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(item);
        }
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(item);
    };

    MediaSourceBuilder LOOPING = (uri, fileExt, dataSourceFactory) ->
            new LoopingMediaSource(DEFAULT.buildMediaSource(uri, fileExt, dataSourceFactory));
}
