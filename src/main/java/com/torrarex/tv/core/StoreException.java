package com.torrarex.tv.core;

/** Secret-free storage failure suitable for display or observability. */
public final class StoreException extends Exception {
    /**
     * A fixed message, so no secret or store detail reaches display or logs.
     */
    public StoreException() {
        super("Native store operation failed");
    }
}
