/*
 * Contract between the TV client and its backend: begin pairing, poll with the device code until a
 * credential is authorized, then fetch published snapshots with that credential and the last known
 * version. Defaults make resume return null, self-revoke cleanup and listeners no-ops, while
 * revokeSelf fails with NOT_CONFIGURED unless overridden.
 */
package com.torrarex.tv.core;

public interface TvApi {
    default TvModels.PairingChallenge resumePairing() throws TvApiException { return null; }

    TvModels.PairingChallenge beginPairing() throws TvApiException;
    TvModels.PairingPoll pollPairing(SecretValue deviceCode) throws TvApiException;
    TvModels.PublishedResult fetchPublished(SecretValue credential, String knownVersion) throws TvApiException;
    default void revokeSelf(SecretValue credential) throws TvApiException {
        throw new TvApiException(TvApiException.Kind.NOT_CONFIGURED);
    }
    default boolean hasPendingSelfRevoke() throws TvApiException { return false; }
    default ConfirmedUnbindIntent.Target currentSelfRevokeTarget() { return null; }
    default void completeSelfRevokeCleanup() throws TvApiException {}
    default void setDisplayBlockedListener(Runnable listener) {}
    default void clearTransientState() {}
}
