/*
 * Repeats a Runnable on the main thread's Handler. Each tick runs the task and then posts itself
 * again, and a shared running flag gates the chain. start and stop switch that flag, and stop also
 * removes the pending tick.
 */
package com.mivorio.dev800077.app987176;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread at a fixed interval until stopped.
 * Calling start() while it is already running does not add a second chain.
 */
public class ThrottledRunnable
{
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            if (!running)
                return;
            runnable.run();
            // The 500 ms wait is counted from the end of each run, so a slow run pushes every
            // later tick back.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public ThrottledRunnable(Runnable runnable)
    {
        this.runnable = runnable;
    }

    /** Starts the repeated runs; the first run happens at once (posted to the main thread). */
    public void start()
    {
        if (running)
            return;
        running = true;
        // Posting, rather than calling tick directly, means the first run always happens on the
        // main thread, even when start is called from another thread.
        handler.post(tick);
    }

    /** Stops the repeated runs. */
    public void stop()
    {
        running = false;
        // Removes the tick that is already waiting, so no further run happens after stop returns
        // on the main thread.
        handler.removeCallbacks(tick);
    }
}
