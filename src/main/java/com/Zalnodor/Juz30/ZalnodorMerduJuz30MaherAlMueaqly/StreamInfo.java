package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

/**
 * The state of a live stream as its server's SHOUTcast v1 status page (7.html) reports it.
 * {@link #empty()} is one shared instance that stands for "no stream data"; callers compare it by
 * identity.
 */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /** STREAMSTATUS: 1 while a source feeds the server, 0 when the stream is down. */
    public final int status;

    public final int currentListeners;

    public final int uniqueListeners;

    public final int peakListeners;

    public final int maxListeners;

    /** In kbit/s. */
    public final int bitrate;

    private final String streamTitle;

    /** The arguments come in the order of the fields of 7.html. */
    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** The song now playing; "" when the server names none. */
    public String getStreamTitle() {
        return streamTitle;
    }

    static StreamInfo empty() {
        return EMPTY;
    }
}
