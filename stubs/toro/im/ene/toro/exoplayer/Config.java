/*
 * Stands in for toro's exoplayer Config (im.ene.toro.exoplayer): how ExoCreator builds media
 * sources (MediaSourceBuilder) and which cache, if any, they read through.
 */
package im.ene.toro.exoplayer;

import com.google.android.exoplayer2.upstream.cache.Cache;

public final class Config {
    final MediaSourceBuilder mediaSourceBuilder;
    final Cache cache;

    Config(MediaSourceBuilder mediaSourceBuilder, Cache cache) {
        this.mediaSourceBuilder = mediaSourceBuilder;
        this.cache = cache;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Config)) return false;
        Config other = (Config) o;
        return mediaSourceBuilder == other.mediaSourceBuilder && cache == other.cache;
    }

    @Override
    public int hashCode() {
        return 31 * mediaSourceBuilder.hashCode() + (cache != null ? cache.hashCode() : 0);
    }

    public static final class Builder {
        private MediaSourceBuilder mediaSourceBuilder = MediaSourceBuilder.DEFAULT;
        private Cache cache;

        public Builder setMediaSourceBuilder(MediaSourceBuilder mediaSourceBuilder) {
            this.mediaSourceBuilder = mediaSourceBuilder;
            return this;
        }

        public Builder setCache(Cache cache) {
            this.cache = cache;
            return this;
        }

        public Config build() {
            return new Config(mediaSourceBuilder, cache);
        }
    }
}
