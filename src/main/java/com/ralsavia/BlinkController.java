/*
 * Repeats an action every 500 ms on the main looper. start() posts a Runnable that runs the action
 * and then posts itself again; stop() removes it and ends the chain.
 */
package com.ralsavia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable every half second on the main thread between start() and stop().
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;

    public BlinkController(final Runnable action) {
        blink = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first means a second start() restarts the chain instead of running two chains,
        // which would double the rate.
        handler.removeCallbacks(blink);
        handler.postDelayed(blink, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(blink);
    }
}
