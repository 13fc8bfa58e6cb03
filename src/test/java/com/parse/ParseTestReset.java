package com.parse;

/** Robolectric runs CollonApplication.onCreate for every test: Parse is reset in between. */
public class ParseTestReset {
    public static void reset() {
        // The eventually-queue was never started (nothing saves eventually), and its onDestroy
        // fails on the missing connectivity notifier.
        eventuallyQueueDropped();
        Parse.destroy();
    }

    private static void eventuallyQueueDropped() {
        Parse.eventuallyQueue = null;
    }
}
