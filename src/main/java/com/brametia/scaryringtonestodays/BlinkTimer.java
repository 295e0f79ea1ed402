package com.brametia.scaryringtonestodays;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second between start() and stop(); the screens
 * use it to blink the current time while paused.
 */
public class BlinkTimer {

    private static final long PERIOD_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Checked after the task runs, so a stop() called from inside the task ends the chain.
            if (running) {
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        // The first tick comes one period after start, not at once.
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
