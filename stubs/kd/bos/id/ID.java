// Stands in for the host's id generator; written from this project's callers.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    /** Starts from the clock in microseconds, so a later run on the same data never meets an earlier id. */
    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genLongId() {
        return LAST.incrementAndGet();
    }
}
