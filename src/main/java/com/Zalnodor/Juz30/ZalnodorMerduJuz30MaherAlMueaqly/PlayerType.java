package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

/**
 * The kind of player the audio screens drive. The extra PLAYER_TYPE carries its ordinal; STREAM is
 * the MediaPlayer of AudioService, which plays assets, cached or remote files and live streams.
 */
public enum PlayerType {
    STREAM;

    /** The type an int PLAYER_TYPE extra names, or fallback when the code is unknown. */
    static PlayerType fromCode(int code, PlayerType fallback) {
        PlayerType[] types = values();
        return code >= 0 && code < types.length ? types[code] : fallback;
    }
}
