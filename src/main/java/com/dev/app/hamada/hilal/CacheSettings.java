package com.dev.app.hamada.hilal;

/** The cache's switches. The app has no settings screen, so they are fixed here. */
public final class CacheSettings {
    /** Caching on: downloads and deletes run, and cached files are checked on disk. */
    private static final boolean ENABLED = true;
    /** Items left QUEUED (e.g. by an earlier run) are handed to the downloader again. */
    private static final boolean AUTO_DOWNLOAD = true;

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static boolean isAutoDownload() {
        return AUTO_DOWNLOAD;
    }
}
