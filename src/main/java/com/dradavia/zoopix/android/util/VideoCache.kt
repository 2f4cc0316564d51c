/*
 * Lazily builds one shared ExoPlayer SimpleCache in an "exoCache" folder under the Facebook SDK
 * cache directory, evicting least-recently-used data beyond 100,000,000 bytes.
 */
package com.dradavia.zoopix.android.util

import com.facebook.FacebookSdk
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

object VideoCache {
    private var videoCache: SimpleCache? = null

    //in byte
    val cacheFileMaxSizeInBytes: Long = 100 * 1000 * 1000

    fun getInstance(): SimpleCache? {
        // SimpleCache locks its folder, so callers must reuse this instance rather than build
        // another on the same directory.
        if (videoCache == null) videoCache = SimpleCache(
            File(FacebookSdk.getCacheDir(), "exoCache"),
            LeastRecentlyUsedCacheEvictor(cacheFileMaxSizeInBytes)
        )


        return videoCache
    }

}
