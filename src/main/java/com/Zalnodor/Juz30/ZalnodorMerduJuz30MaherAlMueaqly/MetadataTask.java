package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

/**
 * A background lookup of a track's metadata, ending on the main thread in one of two receivers:
 * an {@link OnMetadataCompleteListener} gets the url and the {@link StreamInfo} found
 * ({@link StreamInfo#empty()} when nothing was), a {@link TrackInfoCallback} gets the file's tags
 * that {@link #readTags} read (null when the file could not be read). A cancelled task tells
 * neither.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamInfo> {
    static final String TAG = "MetadataTask";

    private final OnMetadataCompleteListener listener;

    private final TrackInfoCallback trackInfoCallback;

    /** The url looked up, handed back to the listener; set by doInBackground. */
    String url;

    /** The tags read by a file task; null until read. */
    private TrackInfo trackInfo;

    MetadataTask(OnMetadataCompleteListener listener) {
        this.listener = listener;
        this.trackInfoCallback = null;
    }

    MetadataTask(TrackInfoCallback trackInfoCallback) {
        this.listener = null;
        this.trackInfoCallback = trackInfoCallback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (trackInfoCallback != null) {
            trackInfoCallback.onTrackInfo(trackInfo);
        } else if (listener != null) {
            listener.onMetadataComplete(url, info != null ? info : StreamInfo.empty());
        }
    }

    /**
     * Reads artist, album and year from a retriever whose data source is set. Throws what the
     * retriever throws.
     */
    final void readTags(MediaMetadataRetriever retriever) {
        trackInfo = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            Log.w(TAG, "Could not release the retriever", e);
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
