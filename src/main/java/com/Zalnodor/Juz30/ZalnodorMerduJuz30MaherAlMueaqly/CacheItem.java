package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

/**
 * One record of the audio cache: whether the track's file is downloaded, where it is, the
 * download or playback state shown in the track list, and the stored playback progress.
 */
public class CacheItem {

    /** Download and playback states a cached track can be in */
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** True once the whole file is on disk */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** The file's name under the cache directory (an absolute path is kept as it is) */
    public String filePath = "";
    public int progress;

    /** A new record that tracks nothing: not cached, state NONE, no file */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /** A copy, so that readers on other threads see one consistent record */
    CacheItem copy() {
        CacheItem c = new CacheItem();
        c.cached = cached;
        c.state = state;
        c.filePath = filePath;
        c.progress = progress;
        return c;
    }
}
