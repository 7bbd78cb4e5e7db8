package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

/**
 * Fallback display with no track info: only title and description come from the item, and every
 * other field is blank.
 */
final class Audio616181$18 implements java.lang.Runnable {
    final Audio616181 audio;

    final AudioItem item;

    Audio616181$18(Audio616181 audio_, AudioItem item_) {
        audio = audio_;
        item = item_;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio616181.clearTrackInfo(audio);
        Audio616181.updateTrackInfoDialog(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio616181.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
