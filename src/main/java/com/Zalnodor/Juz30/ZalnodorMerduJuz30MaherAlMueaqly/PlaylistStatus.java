package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

/**
 * The steps and outcomes of a playlist manager's LOAD, EXPAND and SAVE. The managers persist the
 * name of the current value, so renaming a constant breaks values already stored.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
