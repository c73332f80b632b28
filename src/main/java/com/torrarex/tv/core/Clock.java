package com.torrarex.tv.core;

/** Wall-clock and monotonic time, injected so that tests and the demo control both. */
public interface Clock {
    long nowMillis();

    /**
     * Never goes back and ignores wall-clock changes, so it suits deadlines and intervals.
     */
    long monotonicMillis();
}
