// Stand-in for toro: how an ExoPlayable builds its media (media source builder, optional cache).
package im.ene.toro.exoplayer;

import com.google.android.exoplayer2.upstream.cache.Cache;

/**
 * Holds only the media source builder and the cache; the library's Config also sets the load
 * control, bandwidth meter and DRM.
 */
public final class Config {
    final MediaSourceBuilder mediaSourceBuilder;
    final Cache cache;

    Config(MediaSourceBuilder mediaSourceBuilder, Cache cache) {
        this.mediaSourceBuilder = mediaSourceBuilder;
        this.cache = cache;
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
