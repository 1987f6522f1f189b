package com.dev.app.hamada.hilal;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that differ within the process, such as PendingIntent request codes. */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
