package com.torrarex.tv.core;

/** Timing for a display hint that starts with the first rendered frame. */
public final class DisplayHintTiming {
    public static final long DURATION_MILLIS = 6_000;

    private boolean awaitingFirstFrame;
    private long deadline;

    public void beginSession() {
        awaitingFirstFrame = true;
        deadline = 0;
    }

    /** Starts the hint timer at the first frame of a session. */
    public void onFrameReady(long uptimeMillis) {
        // Only the first frame after beginSession starts the timer. Later frames never extend it.
        if (!awaitingFirstFrame) return;
        awaitingFirstFrame = false;
        deadline = uptimeMillis + DURATION_MILLIS;
    }

    public long remainingMillis(long uptimeMillis) {
        // Reports 0 until the first frame. A frame at 1000 gives a deadline of 7000, so at 4000
        // the remaining time is 3000.
        return awaitingFirstFrame ? 0 : Math.max(0, deadline - uptimeMillis);
    }
}
