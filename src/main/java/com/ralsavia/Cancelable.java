/*
 * Contract for a stop request made across threads: cancel() sets the flag and isCancelled() reads
 * it.
 */
package com.ralsavia;

/**
 * A flag one thread sets to ask work running on another thread to stop.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
