package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids unique within the process, such as PendingIntent request codes. */
final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return LAST.incrementAndGet();
    }
}
