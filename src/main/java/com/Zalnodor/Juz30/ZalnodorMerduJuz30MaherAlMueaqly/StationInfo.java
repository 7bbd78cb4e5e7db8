package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.content.Context;

/** The station that shares name: this app is one station, whose name is the app's. */
final class StationInfo {
    private StationInfo() {
    }

    static int getDefaultStationId(Context context) {
        return 0;
    }

    static String getStationName(Context context, int stationId) {
        return context.getString(R.string.app_name);
    }
}
