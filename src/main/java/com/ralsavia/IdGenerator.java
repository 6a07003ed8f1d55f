/*
 * One static AtomicInteger shared by every caller; incrementAndGet gives 1, 2, 3 and so on, with
 * no two threads getting the same number.
 */
package com.ralsavia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call returns a number not returned before in this
 * process, so PendingIntents that differ only in their extras are not merged.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
