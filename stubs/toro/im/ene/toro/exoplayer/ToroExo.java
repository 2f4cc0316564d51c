/*
 * Stands in for toro's ToroExo (im.ene.toro.exoplayer): one per application, keeping an ExoCreator
 * per Config. Its creators build SimpleExoPlayers and read media over DefaultDataSourceFactory,
 * through the Config's cache when it has one.
 */
package im.ene.toro.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;

public final class ToroExo {
    private static ToroExo instance;

    private final Context context;
    private final String userAgent;
    private final Map<Config, ExoCreator> creators = new HashMap<>();

    private ToroExo(Context context) {
        this.context = context;
        this.userAgent = Util.getUserAgent(context, context.getPackageName());
    }

    public static synchronized ToroExo with(Context context) {
        if (instance == null) instance = new ToroExo(context.getApplicationContext());
        return instance;
    }

    public synchronized ExoCreator getCreator(Config config) {
        ExoCreator creator = creators.get(config);
        if (creator == null) {
            creator = new DefaultCreator(config);
            creators.put(config, creator);
        }
        return creator;
    }

    private final class DefaultCreator implements ExoCreator {
        private final Config config;
        private final DataSource.Factory dataSourceFactory;

        DefaultCreator(Config config) {
            this.config = config;
            DataSource.Factory upstream = new DefaultDataSourceFactory(context, userAgent);
            this.dataSourceFactory = config.cache == null ? upstream
                    : new CacheDataSource.Factory().setCache(config.cache).setUpstreamDataSourceFactory(upstream);
        }

        @Override
        public SimpleExoPlayer createPlayer() {
            // Every player gets the SimpleExoPlayer.Builder defaults in this stub; toro's creator
            // builds its player from the Config, with its track selector and load control.
            return new SimpleExoPlayer.Builder(context).build();
        }

        @Override
        public MediaSource createMediaSource(Uri uri, String fileExt) {
            return config.mediaSourceBuilder.buildMediaSource(uri, fileExt, dataSourceFactory);
        }
    }
}
