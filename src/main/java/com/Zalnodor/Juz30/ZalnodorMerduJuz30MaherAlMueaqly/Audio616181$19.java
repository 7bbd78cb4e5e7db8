package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. No track fields are changed, so earlier values stay.
 */
final class Audio616181$19 implements java.lang.Runnable {
    final Audio616181 audio;

    Audio616181$19(Audio616181 audio_) {
        audio = audio_;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
