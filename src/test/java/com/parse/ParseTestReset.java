package com.parse;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

/** Robolectric runs CollonApplication.onCreate for every test: Parse is reset in between. */
public class ParseTestReset {
    public static void reset() throws InterruptedException {
        settle();
        // The eventually-queue was never started (nothing saves eventually), and its onDestroy
        // fails on the missing connectivity notifier.
        eventuallyQueueDropped();
        Parse.destroy();
    }

    /**
     * A request or image load still on its way would answer on the main looper after this test,
     * while the next one sets up without Parse: let them end first (for at most 10 seconds).
     */
    private static void settle() throws InterruptedException {
        ThreadPoolExecutor[] pools = {(ThreadPoolExecutor) ParseRequest.NETWORK_EXECUTOR,
                (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR};
        long end = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            boolean busy = false;
            for (ThreadPoolExecutor pool : pools) {
                busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static void eventuallyQueueDropped() {
        Parse.eventuallyQueue = null;
    }
}
