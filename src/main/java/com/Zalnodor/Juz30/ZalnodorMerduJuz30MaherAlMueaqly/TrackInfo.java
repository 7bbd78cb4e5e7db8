package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

/**
 * The tags of an audio file. A tag the file does not carry is "" (never null).
 */
final class TrackInfo {
    public String artist;

    public String album;

    public String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
