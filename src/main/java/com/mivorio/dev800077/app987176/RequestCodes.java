/*
 * Gives each caller a fresh int from one counter shared across the process.
 */
package com.mivorio.dev800077.app987176;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct PendingIntent request codes, so intents built apart do not replace each other. */
public final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes()
    {
    }

    /** A code not returned before in this process (1, 2, 3, ...). */
    public static int next()
    {
        // The counter starts at 0, so the first call returns 1. Because the increment is atomic,
        // two threads calling at once never get the same code.
        return lastCode.incrementAndGet();
    }
}
