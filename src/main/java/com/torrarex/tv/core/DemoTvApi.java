/*
 * Simulates a TV backend in memory: a client starts pairing to get a random device code, a control
 * call approves it, and the next poll swaps that code for a credential used to fetch versioned
 * display snapshots built by the injected projector. Every field is guarded by the instance
 * monitor, and the control methods (selectTheme, publishNext, approvePairing, setOffline, revoke)
 * play the server side. beginPairing must precede pollPairing, and only the credential from the
 * last authorized poll passes fetchPublished and revokeSelf. After close, every instance method
 * except close throws IllegalStateException.
 */
package com.torrarex.tv.core;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;

/** Self-contained pairing/device simulator. */
public final class DemoTvApi implements TvApi, AutoCloseable {
    /**
     * Pairing window, used both for the monotonic deadline checked on poll and for the wall-clock
     * expiry reported in the challenge.
     */
    private static final long PAIRING_MILLIS = 120_000L;
    private static final long POLL_MILLIS = 2_000L;
    /**
     * selectedTheme indexes this array, so its order sets the nextTheme cycle, and close resets
     * the selection to the first entry.
     */
    private static final String[] THEME_IDS = {
            "ux0924-s01", "ux0924-s02", "ux0924-s03",
            "ux0924-s04", "ux0924-s05", "ux0924-s06"
    };

    /** Builds a display-only projection of a simulated snapshot version. */
    public interface SnapshotProjector {
        /**
         * @param theme stable TV theme id selected by the demo.
         * @param version 1-based published version.
         * @param sampleRevision number of publish actions so far.
         * @param nowMillis injected wall-clock time.
         */
        String project(String theme, int version, int sampleRevision, long nowMillis)
                throws TvApiException;
    }

    private final Clock clock;
    private final SnapshotProjector projector;
    private final SecureRandom random = new SecureRandom();
    private boolean closed;
    private boolean approved;
    private boolean revoked;
    /**
     * Zero means nothing is published yet; otherwise fetchPublished reports it as "DEMO-v" plus
     * this number, so each increment makes a client holding the old version string receive a
     * changed result.
     */
    private int publishedVersion;
    private int selectedTheme;
    /**
     * Counts publishNext calls only; theme changes bump publishedVersion but leave this alone.
     */
    private int sampleRevision;
    private SecretValue pairingCode;
    private SecretValue activeCredential; // Simulated secure-store entry.
    /**
     * Monotonic-clock millis, reset to 0 whenever the pairing code is cleared.
     */
    private long pairingDeadline;
    /**
     * Only ever incremented to build challenge ids; close leaves it as is.
     */
    private int pairingNumber;
    /**
     * When true, every TvApi method fails with NETWORK; close does not reset it.
     */
    private boolean offline;

    public DemoTvApi(Clock clock, SnapshotProjector projector) {
        this.clock = Objects.requireNonNull(clock, "clock");
        this.projector = Objects.requireNonNull(projector, "projector");
    }

    public DemoTvApi(Clock clock) {
        // With this projector, any fetchPublished that reaches a changed snapshot throws
        // NOT_CONFIGURED.
        this(clock, (theme, version, sample, now) -> {
            throw new TvApiException(TvApiException.Kind.NOT_CONFIGURED);
        });
    }

    public static String[] themeIds() {
        return THEME_IDS.clone();
    }

    public synchronized String selectedThemeId() {
        requireOpen();
        return THEME_IDS[selectedTheme];
    }

    public synchronized void selectTheme(String themeId) {
        requireOpen();
        // A null or unknown id yields -1 and is rejected below.
        int index = Arrays.asList(THEME_IDS).indexOf(themeId);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown demo theme");
        }
        // Reselecting the current theme returns early so it does not bump the version.
        if (selectedTheme == index) {
            return;
        }
        selectedTheme = index;
        // Before the first publish a theme change creates no version; after it, for example,
        // version 3 becomes 4, so a client holding "DEMO-v3" gets the new theme as a changed
        // result.
        if (publishedVersion > 0) {
            publishedVersion++; // A theme change creates a changed snapshot.
        }
    }

    public synchronized void nextTheme() {
        // Wraps from the last index 5 back to 0.
        selectTheme(THEME_IDS[(selectedTheme + 1) % THEME_IDS.length]);
    }

    public synchronized void approvePairing() {
        requireOpen();
        // Approval only holds while a pairing code is outstanding; calling this with none clears
        // any earlier approval.
        approved = pairingCode != null;
    }

    public synchronized void publishNext() {
        requireOpen();
        publishedVersion++;
        sampleRevision++;
    }

    public synchronized void setOffline(boolean value) {
        requireOpen();
        offline = value;
    }

    public synchronized void revoke() {
        requireOpen();
        // Stays set until an authorized poll, so fetchPublished reports revoked for any credential
        // meanwhile.
        revoked = true;
        approved = false;
        clearPairingCode();
        clearActiveCredential();
    }

    @Override
    public synchronized void revokeSelf(SecretValue credential) throws TvApiException {
        requireOnline();
        // Once revoked, any credential, even null, passes, so a repeated self-revoke succeeds.
        if (!revoked && !matches(activeCredential, credential)) {
            throw new TvApiException(TvApiException.Kind.UNAUTHORIZED);
        }
        revoke();
    }

    @Override
    public synchronized TvModels.PairingChallenge beginPairing() throws TvApiException {
        requireOnline();
        // Invalidates any earlier code, so only the latest challenge's code can be polled.
        clearPairingCode();
        approved = false;
        pairingCode = newLocalSecret();
        pairingDeadline = clock.monotonicMillis() + PAIRING_MILLIS;
        // The challenge carries a copy, so the caller may close it without touching the stored
        // code.
        return new TvModels.PairingChallenge("DEMO-" + (++pairingNumber), pairingCode.copy(),
                clock.nowMillis() + PAIRING_MILLIS, POLL_MILLIS);
    }

    @Override
    public synchronized TvModels.PairingPoll pollPairing(SecretValue deviceCode) throws TvApiException {
        requireOnline();
        // Checked before expiry, so once an expired code has been cleared, later polls with it
        // throw UNAUTHORIZED instead of returning expired.
        if (!matches(pairingCode, deviceCode)) {
            throw new TvApiException(TvApiException.Kind.UNAUTHORIZED);
        }
        // For example, a pairing begun at monotonic 1000 has deadline 121000, and a poll at
        // exactly 121000 is already expired.
        if (clock.monotonicMillis() >= pairingDeadline) {
            clearPairingCode();
            return TvModels.PairingPoll.expired();
        }
        if (!approved) {
            return TvModels.PairingPoll.pending(POLL_MILLIS);
        }
        // Replaces any previous credential, so only one credential is valid at a time.
        clearActiveCredential();
        activeCredential = newLocalSecret();
        revoked = false;
        approved = false;
        // The device code is single-use; polling it again after authorization throws UNAUTHORIZED.
        clearPairingCode();
        return TvModels.PairingPoll.authorized(activeCredential.copy());
    }

    @Override
    public synchronized TvModels.PublishedResult fetchPublished(SecretValue credential, String knownVersion)
            throws TvApiException {
        requireOnline();
        // Checked before the credential, so a revoked state is reported even for a stale or null
        // credential.
        if (revoked) {
            return TvModels.PublishedResult.revoked();
        }
        if (!matches(activeCredential, credential)) {
            throw new TvApiException(TvApiException.Kind.UNAUTHORIZED);
        }
        if (publishedVersion == 0) {
            return TvModels.PublishedResult.empty(30_000);
        }
        String version = "DEMO-v" + publishedVersion;
        // For example, with publishedVersion 2 and knownVersion "DEMO-v2" the result is unchanged
        // and the projector is not called.
        if (version.equals(knownVersion)) {
            return TvModels.PublishedResult.unchanged(180_000, 30_000);
        }
        String displayJson = projector.project(THEME_IDS[selectedTheme], publishedVersion,
                sampleRevision, clock.nowMillis());
        // A null or whitespace-only projection is rejected rather than published.
        if (displayJson == null || displayJson.trim().isEmpty()) {
            throw new TvApiException(TvApiException.Kind.INVALID_RESPONSE);
        }
        return TvModels.PublishedResult.changed(new TvModels.PublishedSnapshot(version, displayJson),
                180_000, 30_000);
    }

    private SecretValue newLocalSecret() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        try {
            return new SecretValue(bytes);
        } finally {
            // SecretValue keeps its own clone, so the local buffer can be zeroed right away.
            Arrays.fill(bytes, (byte) 0);
        }
    }

    private static boolean matches(SecretValue expected, SecretValue actual) {
        // A missing secret on either side never matches.
        if (expected == null || actual == null) return false;
        byte[] left = expected.copyBytes();
        byte[] right = actual.copyBytes();
        try {
            // MessageDigest.isEqual compares without stopping at the first differing byte; both
            // copies are zeroed afterwards.
            return MessageDigest.isEqual(left, right);
        } finally {
            Arrays.fill(left, (byte) 0);
            Arrays.fill(right, (byte) 0);
        }
    }

    private void requireOnline() throws TvApiException {
        requireOpen();
        if (offline) throw new TvApiException(TvApiException.Kind.NETWORK);
    }

    private void requireOpen() {
        if (closed) throw new IllegalStateException("Simulator is closed");
    }

    private void clearPairingCode() {
        if (pairingCode != null) pairingCode.close();
        pairingCode = null;
        pairingDeadline = 0;
    }

    private void clearActiveCredential() {
        if (activeCredential != null) activeCredential.close();
        activeCredential = null;
    }

    @Override
    public synchronized void close() {
        // Repeated close calls are no-ops.
        if (closed) return;
        clearPairingCode();
        clearActiveCredential();
        approved = false;
        publishedVersion = 0;
        sampleRevision = 0;
        selectedTheme = 0;
        closed = true;
    }
}
