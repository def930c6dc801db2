package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every half second on the main thread (the screens blink their time label with it). */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** (Re)starts the ticks; calling it while running keeps one series. */
    public void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MS);
    }

    /** Stops the ticks; the tick's last effect (the label's visibility) stays as it is. */
    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
