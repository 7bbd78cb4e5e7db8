package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.app.PendingIntent;

/**
 * What the audio cache offers to the screens: each track is known by its key, its remote uri.
 * AudioCacheService implements it over the map of the selected cache file.
 */
public interface CacheApi {

    /** Told of every change of a record's state */
    interface CacheListener {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }

    void setDownloaded(String key, boolean downloaded);
    void setProgress(String key, int value);
    void setStatus(String key, CacheItem.CacheState status);
    void setProgressAndStatus(String key, int value, CacheItem.CacheState status);
    boolean isCached(String key);
    boolean isTracked(String key);
    String getFileName(String key);
    CacheItem getItem(String key);
    String getFilePath(String key);
    String getCacheDirectory();
    boolean enqueueDownload(String key);
    boolean deleteCachedFile(String key);
    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent options);
    void cancelDownload(String key);
}
