package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its url. A file has no stream status: the StreamInfo
 * result is always {@link StreamInfo#empty()}, the tags go to a {@link TrackInfoCallback} (null
 * when the file cannot be read).
 */
final class UrlTask extends MetadataTask<String> {
    UrlTask(OnMetadataCompleteListener listener) {
        super(listener);
    }

    UrlTask(TrackInfoCallback trackInfoCallback) {
        super(trackInfoCallback);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not read the tags of " + url, e);
        } finally {
            release(retriever);
        }
        return StreamInfo.empty();
    }
}
