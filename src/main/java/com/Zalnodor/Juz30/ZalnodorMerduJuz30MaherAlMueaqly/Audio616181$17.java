package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

final class Audio616181$17 implements TrackInfoCallback {
    final Audio616181 audio;

    final AudioItem item;

    Audio616181$17(Audio616181 audio_, AudioItem item_) {
        audio = audio_;
        item = item_;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // Old fields are cleared first so nothing from a previous track leaks through.
        Audio616181.clearTrackInfo(audio);
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio616181.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio616181.updateTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
