/*
 * The flag is volatile, so a cancel() on one thread is seen by isCancelled() on another.
 */
package com.ralsavia;

public class DownloadCanceller implements Cancelable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
