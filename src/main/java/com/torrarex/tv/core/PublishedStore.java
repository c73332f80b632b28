/*
 * Reads, writes and clears a stored published snapshot; every operation may fail with
 * StoreException.
 */
package com.torrarex.tv.core;

public interface PublishedStore {
    TvModels.PublishedSnapshot read() throws StoreException;
    void write(TvModels.PublishedSnapshot snapshot) throws StoreException;
    void clear() throws StoreException;
}
