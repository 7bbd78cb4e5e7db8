package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

/**
 * Receives a file's tags from an {@link AssetTask} or {@link UrlTask} on the main thread.
 */
interface TrackInfoCallback {
    /**
     * @param trackInfo the tags read (missing ones are ""), or null when the file could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
