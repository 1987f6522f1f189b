package com.dev.app.hamada.hilal;

/** A party that follows the cache: AudioCacheService, and the screens' cache connection. */
public interface PlaylistLoader {
    /** Told of every change to a cache entry, with the entry's state after the change. */
    interface StatusListener {
        void setStatus(String key, CacheItem.CacheState status);
    }
}
