/*
 * Reads, writes and clears a stored pending secret, each failing with StoreException.
 */
package com.torrarex.tv.core;

public interface PendingProtocolStore {
    SecretValue read() throws StoreException;
    void write(SecretValue value) throws StoreException;
    void clear() throws StoreException;
}
