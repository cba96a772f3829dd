package com.bramerio.terpopuler.offline.terbaru;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes. With flags 0 a reused code would bring back an old intent's extras,
 * so the count starts from the clock and a restarted process does not repeat earlier codes.
 */
final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
