/*
 * Runs the given toggle repeatedly on the main looper: each tick runs it and reposts itself, so
 * start and stop only add or remove that one self-renewing callback.
 */
package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle on the main thread every half second between start and stop. */
final class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public final void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkHelper(Runnable toggle) {
        this.toggle = toggle;
    }

    void start() {
        // Removing first keeps a second start from running two tick chains at once, which would
        // toggle twice per interval.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
