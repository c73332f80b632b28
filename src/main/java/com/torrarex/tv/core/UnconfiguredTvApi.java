/*
 * TvApi implementation for when no service is set up: every call fails at once with a fresh
 * NOT_CONFIGURED TvApiException, so no network is touched.
 */
package com.torrarex.tv.core;

public final class UnconfiguredTvApi implements TvApi {

    @Override public TvModels.PairingChallenge beginPairing() throws TvApiException {
        throw unavailable();
    }

    @Override public TvModels.PairingPoll pollPairing(SecretValue deviceCode) throws TvApiException {
        throw unavailable();
    }

    @Override public TvModels.PublishedResult fetchPublished(
            SecretValue credential,
            String knownVersion
    ) throws TvApiException {
        throw unavailable();
    }

    private TvApiException unavailable() {
        return new TvApiException(TvApiException.Kind.NOT_CONFIGURED);
    }
}
