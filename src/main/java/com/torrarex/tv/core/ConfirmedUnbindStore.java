package com.torrarex.tv.core;

/**
 * The unbind journal, holding at most one intent. Every operation may fail with StoreException.
 */
public interface ConfirmedUnbindStore {
    ConfirmedUnbindIntent read() throws StoreException;
    /**
     * Returns the intent that is journaled afterwards: the given one, or the one already held.
     */
    ConfirmedUnbindIntent saveIfAbsent(ConfirmedUnbindIntent value) throws StoreException;
    void markServerConfirmed(String operationId) throws StoreException;
    void clearConfirmed(String operationId) throws StoreException;
}
