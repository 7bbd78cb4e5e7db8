package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

/**
 * Forwards stream metadata for one item and keeps selected error messages.
 */
final class Audio616181$16 implements ShoutcastTask.Listener {
    final Audio616181 audio;

    final AudioItem item;

    Audio616181$16(Audio616181 audio_, AudioItem item_) {
        audio = audio_;
        item = item_;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Audio616181.onMetadataReady(audio, item, streamInfo);
    }

    @Override
    public final void onError(String msg, int trackType) {
        // Only track types -3 and -1 store the message. Errors for any other type are dropped.
        if (trackType == -3 || trackType == -1)
            audio.errorMessage = msg;
    }
}
