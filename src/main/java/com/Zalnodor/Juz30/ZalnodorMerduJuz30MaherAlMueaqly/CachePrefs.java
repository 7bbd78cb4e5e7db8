package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

/**
 * The audio cache's switches. The app offers no setting for them, so they keep their defaults:
 * caching on, cached copies used for streamed tracks, no automatic re-download of queued tracks.
 */
public final class CachePrefs {

    private static boolean cacheEnabled = true;
    private static boolean streamCachingEnabled = true;
    private static boolean autoDownloadEnabled = false;

    private CachePrefs() {
    }

    /** Whether tracks may be downloaded into the cache and deleted from it */
    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /** Whether a downloaded copy counts as present (and is played instead of the stream) */
    public static boolean isStreamCachingEnabled() {
        return streamCachingEnabled;
    }

    /** Whether tracks left QUEUED are queued again when the list is synchronised */
    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
