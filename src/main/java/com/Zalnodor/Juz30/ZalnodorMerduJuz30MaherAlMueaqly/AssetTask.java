package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of an asset file through its AssetFileDescriptor, which the task closes. A file
 * has no stream status: the StreamInfo result is always {@link StreamInfo#empty()}, the tags go to
 * a {@link TrackInfoCallback} (null when the file cannot be read).
 */
final class AssetTask extends MetadataTask<AssetFileDescriptor> {
    AssetTask(OnMetadataCompleteListener listener) {
        super(listener);
    }

    AssetTask(TrackInfoCallback trackInfoCallback) {
        super(trackInfoCallback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not read the tags of an asset", e);
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                Log.w(TAG, "Could not close an asset", e);
            }
        }
        return StreamInfo.empty();
    }
}
