package com.mivorio.dev686881.app882918;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, each one new while the app runs. */
public final class NotificationIdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private NotificationIdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
