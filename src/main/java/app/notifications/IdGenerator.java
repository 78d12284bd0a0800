/*
 * Hands out increasing ints from one shared atomic counter, starting at 1. After Integer.MAX_VALUE
 * the counter wraps to negative values.
 */
package app.notifications;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
    private static final AtomicInteger counter = new AtomicInteger(0);

    public static int nextId() {
        return counter.incrementAndGet();
    }
}
