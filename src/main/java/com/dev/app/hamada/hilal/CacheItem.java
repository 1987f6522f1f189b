package com.dev.app.hamada.hilal;

/** One entry of an AudioCacheMap: what is known of a source (track URI) and its cached file. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is taken to be on disk. */
    public boolean cached;
    /** The path of the downloaded file, or "". */
    public String fileName = "";
    /** The stored play position. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
