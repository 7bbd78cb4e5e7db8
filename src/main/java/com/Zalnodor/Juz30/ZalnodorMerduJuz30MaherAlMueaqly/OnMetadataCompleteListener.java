package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

/**
 * Told on the main thread when a {@link MetadataTask} has finished (not when it was cancelled).
 */
interface OnMetadataCompleteListener {
    /**
     * @param url  the url the task looked up (the stream or file url; null for an asset)
     * @param info what was found; {@link StreamInfo#empty()} when nothing was
     */
    void onMetadataComplete(String url, StreamInfo info);
}
