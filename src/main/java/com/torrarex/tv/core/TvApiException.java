/*
 * Carries a failure kind, also used as the message, and an optional retry delay that the
 * constructor clamps so negative values become 0.
 */
package com.torrarex.tv.core;

public final class TvApiException extends Exception {
    public enum Kind {
        NOT_CONFIGURED,
        NETWORK, TEMPORARY, RATE_LIMITED,
        UNAUTHORIZED, REVOKED, UNBIND_PENDING,
        RENDERER_INCOMPATIBLE, RENDERER_PACKAGE_INVALID,
        INVALID_RESPONSE, STORAGE
    }

    public final Kind kind;
    public final long retryAfterMillis;

    public TvApiException(Kind kind) {
        this(kind, 0);
    }

    public TvApiException(Kind kind, long retryAfterMillis) {
        super(kind.name());
        this.kind = kind;
        this.retryAfterMillis = Math.max(0, retryAfterMillis);
    }
}
