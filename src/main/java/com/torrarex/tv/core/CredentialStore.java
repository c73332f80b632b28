package com.torrarex.tv.core;

/**
 * Holds the device credential and the revocation fence. Every operation but isRevoked may fail
 * with StoreException.
 */
public interface CredentialStore {
    boolean isRevoked();
    /**
     * Null means no credential is held. The caller closes the returned value.
     */
    SecretValue read() throws StoreException;
    /**
     * Replaces any earlier credential and lifts the revocation fence.
     */
    void saveAuthorized(SecretValue credential) throws StoreException;
    void revokeAndClear() throws StoreException;
    void clear() throws StoreException;
}
