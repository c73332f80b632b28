/*
 * Keeps secret bytes in a private array that callers only ever receive as fresh copies, so close
 * zeroes the sole internal buffer. Access is synchronized; after close, copyBytes and copy throw
 * IllegalStateException, and toString never reveals the contents.
 */
package com.torrarex.tv.core;

import java.util.Arrays;
import java.util.Objects;

/** Mutable secret carrier. Use close() as soon as transport has consumed the bytes. */
public final class SecretValue implements AutoCloseable {
    private byte[] bytes;

    public SecretValue(byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes");
        if (bytes.length == 0) {
            throw new IllegalArgumentException("Empty secret");
        }
        // The caller's array is cloned, so the caller may zero its own buffer afterwards.
        this.bytes = bytes.clone();
    }

    public synchronized byte[] copyBytes() {
        if (bytes == null) {
            throw new IllegalStateException("Secret was closed");
        }
        return bytes.clone();
    }

    public synchronized SecretValue copy() {
        if (bytes == null) {
            throw new IllegalStateException("Secret was closed");
        }
        return new SecretValue(bytes);
    }

    @Override
    public synchronized void close() {
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
        bytes = null;
    }

    @Override
    public String toString() {
        return "[REDACTED]";
    }
}
