/*
 * Value types passed between the TV API, the pairing flow and the display layer, plus one mutable
 * display switch. PairingChallenge and PairingPoll carry the pairing handshake; they hold device
 * codes and credentials as SecretValue and keep them out of toString. PublishedResult reports one
 * snapshot fetch together with a lease and the delay before the next poll. ViewState bundles
 * phase, snapshot and deadlines for the screen, and reads its Clock on each call to turn monotonic
 * deadlines into remaining time. ViewState's DisplayPermission is held by reference, so a block()
 * made after construction still changes what canDisplay returns.
 */
package com.torrarex.tv.core;

import com.torrarex.tv.security.RendererBundle;

public final class TvModels {

    private TvModels() {}

    /**
     * Rejects null and whitespace-only text but returns the value untrimmed, so " v1 " is kept as
     * given.
     */
    private static String requireText(String value) {
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException("Missing value");
        return value;
    }

    /**
     * Each epoch timestamp field is paired with a monotonic deadline field; only the monotonic
     * deadlines feed the remaining-time methods and canDisplay.
     */
    public static final class ViewState {
        public final Phase phase;
        public final PublishedSnapshot snapshot;
        public final String userCode;
        public final long pairingExpiresAtEpochMillis;
        public final long pairingDeadlineMonotonicMillis;
        public final long nextActionAtEpochMillis;
        public final long nextActionAtMonotonicMillis;
        public final long lastVerifiedAtEpochMillis;
        public final RemoteStatus remoteStatus;
        public final TvApiException.Kind problem;
        public final boolean cleanupPending;
        public final long displayLeaseDeadlineMonotonicMillis;
        private final Clock clock;
        private final DisplayPermission displayPermission;
        public final long snapshotPollDelayMillis;
        /**
         * Computed once in the constructor, so this value goes stale, while
         * remainingDisplayLeaseMillis() reads the clock again on every call.
         */
        public final long displayLeaseRemainingMillis;

        /**
         * The parameter order differs from the field order: the display lease deadline,
         * next-action and pairing monotonic deadlines come after cleanupPending, so callers must
         * match this signature exactly.
         */
        ViewState(Phase phase,
                  PublishedSnapshot snapshot,
                  String userCode,
                  long pairingExpiresAtEpochMillis,
                  long nextActionAtEpochMillis,
                  long lastVerifiedAtEpochMillis,
                  RemoteStatus remoteStatus,
                  TvApiException.Kind problem,
                  boolean cleanupPending,
                  long displayLeaseDeadlineMonotonicMillis,
                  long nextActionAtMonotonicMillis,
                  long pairingDeadlineMonotonicMillis,
                  Clock clock,
                  DisplayPermission displayPermission,
                  long snapshotPollDelayMillis) {
            this.phase = phase;
            this.snapshot = snapshot;
            this.userCode = userCode;
            this.pairingExpiresAtEpochMillis = pairingExpiresAtEpochMillis;
            this.pairingDeadlineMonotonicMillis = pairingDeadlineMonotonicMillis;
            this.nextActionAtEpochMillis = nextActionAtEpochMillis;
            this.nextActionAtMonotonicMillis = nextActionAtMonotonicMillis;
            this.lastVerifiedAtEpochMillis = lastVerifiedAtEpochMillis;
            this.remoteStatus = remoteStatus;
            this.problem = problem;
            this.cleanupPending = cleanupPending;
            this.displayLeaseDeadlineMonotonicMillis = displayLeaseDeadlineMonotonicMillis;
            this.clock = clock;
            this.displayPermission = displayPermission;
            this.snapshotPollDelayMillis = snapshotPollDelayMillis;
            // This must run after clock and the lease deadline are assigned; with a positive
            // deadline and no clock yet, the call would fail with a NullPointerException.
            this.displayLeaseRemainingMillis = remainingDisplayLeaseMillis();
        }
        /**
         * All four checks must hold. Only ACTIVE and OFFLINE count, so a stored snapshot stays
         * hidden in every other phase. Example: ACTIVE, snapshot present, permission allowed,
         * lease deadline 5000 ms ahead gives true; once the deadline passes it gives false.
         * displayPermission is only read after the first two checks pass, and it must be non-null
         * by then.
         */
        public boolean canDisplay() {
            return snapshot != null
                    && (phase == Phase.ACTIVE || phase == Phase.OFFLINE)
                    && displayPermission.isAllowed()
                    && remainingDisplayLeaseMillis() > 0L;
        }

        /**
         * A deadline of zero or less means no lease and yields 0. Otherwise the result is clamped
         * at 0: deadline 10000 with the clock at 7500 gives 2500, and with the clock at 12000
         * gives 0.
         */
        public long remainingDisplayLeaseMillis() {
            if (displayLeaseDeadlineMonotonicMillis <= 0L) return 0L;
            return Math.max(0L, displayLeaseDeadlineMonotonicMillis - clock.monotonicMillis());
        }

        /**
         * Same rule as the display lease: a non-positive deadline yields 0, and an elapsed
         * deadline clamps to 0 rather than going negative.
         */
        public long remainingPairingMillis() {
            if (pairingDeadlineMonotonicMillis <= 0L) return 0L;
            return Math.max(0L, pairingDeadlineMonotonicMillis - clock.monotonicMillis());
        }

        /**
         * True when the device is offline and the server has confirmed neither an active nor a
         * revoked state.
         */
        public boolean isOfflineWithUnverifiedStatus() {
            return phase == Phase.OFFLINE && remoteStatus == RemoteStatus.UNKNOWN;
        }
    }

    public enum RemoteStatus {
        UNKNOWN, VERIFIED_ACTIVE, VERIFIED_REVOKED
    }

    /**
     * version and json must be non-blank. rendererBundle is optional and is null when the
     * two-argument constructor is used.
     */
    public static final class PublishedSnapshot {
        public final String version;
        public final String json;
        public final RendererBundle rendererBundle;

        public PublishedSnapshot(String version, String json) {
            this(version, json, null);
        }

        public PublishedSnapshot(String version, String json, RendererBundle rendererBundle) {
            this.version = requireText(version);
            this.json = requireText(json);
            this.rendererBundle = rendererBundle;
        }

        @Override
        public String toString() {
            // Fixed text, so logging a snapshot never prints its version, JSON or bundle.
            return "PublishedSnapshot[content omitted]";
        }
    }

    /**
     * Outcome of one snapshot fetch. Factories keep these rules: CHANGED always carries a non-null
     * snapshot, and every other status carries none. The lease must be zero or more and the poll
     * delay strictly positive. Where a factory omits them, the lease is 0 and the poll delay 60000
     * ms.
     */
    public static final class PublishedResult {
        public enum Status { CHANGED, UNCHANGED, EMPTY, REVOKED }

        public final Status status;
        public final PublishedSnapshot snapshot;
        public final long displayLeaseMillis;
        public final long nextPollDelayMillis;

        private PublishedResult(
                Status status,
                PublishedSnapshot snapshot,
                long displayLeaseMillis,
                long nextPollDelayMillis
        ) {
            this.status = status;
            this.snapshot = snapshot;
            if (displayLeaseMillis < 0L) throw new IllegalArgumentException("Invalid lease");
            this.displayLeaseMillis = displayLeaseMillis;
            // A zero or negative delay throws here, whereas PairingPoll clamps negative delays to
            // 0.
            if (nextPollDelayMillis <= 0L) {
                throw new IllegalArgumentException("Invalid snapshot poll delay");
            }
            this.nextPollDelayMillis = nextPollDelayMillis;
        }

        public static PublishedResult changed(PublishedSnapshot snapshot) {
            return changed(snapshot, 0L);
        }

        public static PublishedResult changed(PublishedSnapshot snapshot, long displayLeaseMillis) {
            // Fills in the 60000 ms poll delay used by every short factory.
            return changed(snapshot, displayLeaseMillis,
                    60000L);
        }

        public static PublishedResult changed(
                PublishedSnapshot snapshot,
                long displayLeaseMillis,
                long nextPollDelayMillis
        ) {
            return new PublishedResult(
                    Status.CHANGED,
                    java.util.Objects.requireNonNull(snapshot, "snapshot"),
                    displayLeaseMillis,
                    nextPollDelayMillis);
        }

        public static PublishedResult unchanged() {
            return unchanged(0L);
        }

        public static PublishedResult unchanged(long displayLeaseMillis) {
            return unchanged(displayLeaseMillis,
                    60000L);
        }

        public static PublishedResult unchanged(
                long displayLeaseMillis,
                long nextPollDelayMillis
        ) {
            return new PublishedResult(Status.UNCHANGED, null, displayLeaseMillis,
                    nextPollDelayMillis);
        }

        public static PublishedResult empty() {
            return empty(60000L);
        }

        public static PublishedResult empty(long nextPollDelayMillis) {
            // EMPTY always has a lease of 0 and only lets the caller pick the poll delay.
            return new PublishedResult(Status.EMPTY, null, 0L, nextPollDelayMillis);
        }

        /**
         * REVOKED takes no arguments: no snapshot, a lease of 0 and the fixed 60000 ms delay.
         */
        public static PublishedResult revoked() {
            return new PublishedResult(Status.REVOKED, null, 0L,
                    60000L);
        }
    }

    public enum Phase {
        UNPAIRED, PAIRING, PAIRING_EXPIRED, PAIRING_DENIED, WAITING_FOR_PUBLISH,
        ACTIVE, OFFLINE, REVOKE_UNCONFIRMED, REVOKED, ERROR, CLOSED
    }

    /**
     * Outcome of one pairing poll. credential is set only by the two AUTHORIZED factories and is
     * package-private, so code outside this package cannot read it. confirmedCredentialReceipt is
     * true only through authorizedRecovered.
     */
    public static final class PairingPoll {
        public enum Status { PENDING, AUTHORIZED, EXPIRED, DENIED }
        public final Status status;
        final SecretValue credential;
        public final long nextPollDelayMillis;
        final boolean confirmedCredentialReceipt;

        private PairingPoll(Status status, SecretValue credential, long nextPollDelayMillis) {
            this(status, credential, nextPollDelayMillis, false);
        }

        private PairingPoll(
                Status status,
                SecretValue credential,
                long nextPollDelayMillis,
                boolean confirmedCredentialReceipt
        ) {
            this.status = status;
            this.credential = credential;
            // Negative delays become 0 instead of failing; a delay of -5 is stored as 0.
            this.nextPollDelayMillis = Math.max(0L, nextPollDelayMillis);
            this.confirmedCredentialReceipt = confirmedCredentialReceipt;
        }

        public static PairingPoll pending(long nextPollDelayMillis) {
            return new PairingPoll(Status.PENDING, null, nextPollDelayMillis);
        }

        public static PairingPoll authorized(SecretValue credential) {
            return new PairingPoll(
                    Status.AUTHORIZED,
                    java.util.Objects.requireNonNull(credential, "credential"),
                    0L
            );
        }

        /**
         * Same as authorized, except the result is marked as a confirmed credential receipt.
         */
        public static PairingPoll authorizedRecovered(SecretValue credential) {
            return new PairingPoll(
                    Status.AUTHORIZED,
                    java.util.Objects.requireNonNull(credential, "credential"),
                    0L,
                    true
            );
        }

        public static PairingPoll expired() {
            return new PairingPoll(Status.EXPIRED, null, 0L);
        }

        public static PairingPoll denied() {
            return new PairingPoll(Status.DENIED, null, 0L);
        }

        @Override
        public String toString() {
            // Only the status is printed, never the credential.
            return "PairingPoll[" + status + "]";
        }
    }

    /**
     * Holds the device code and releases it through close(), so callers should use
     * try-with-resources. A normal challenge needs a non-blank user code. A recovering challenge
     * has no user code and an expiry of 0, and carries a remaining recovery window instead.
     */
    public static final class PairingChallenge implements AutoCloseable {
        public final String userCode;
        final SecretValue deviceCode;
        public final long expiresAtEpochMillis;
        public final long pollIntervalMillis;
        public final boolean recoveringCredentialReceipt;
        final long recoveryRemainingMillis;

        public PairingChallenge(String userCode,
                                SecretValue deviceCode,
                                long expiresAtEpochMillis,
                                long pollIntervalMillis) {
            this(userCode, deviceCode, expiresAtEpochMillis, pollIntervalMillis, false, 0L);
        }

        private PairingChallenge(String userCode,
                                 SecretValue deviceCode,
                                 long expiresAtEpochMillis,
                                 long pollIntervalMillis,
                                 boolean recoveringCredentialReceipt,
                                 long recoveryRemainingMillis) {
            // In recovery mode the user code is forced to null whatever is passed; otherwise blank
            // text throws.
            this.userCode = recoveringCredentialReceipt ? null : requireText(userCode);
            this.deviceCode = java.util.Objects.requireNonNull(deviceCode, "deviceCode");
            this.expiresAtEpochMillis = expiresAtEpochMillis;
            // The poll interval must be positive in both modes; 0 throws.
            if (pollIntervalMillis <= 0L) throw new IllegalArgumentException("Invalid poll interval");
            this.pollIntervalMillis = pollIntervalMillis;
            this.recoveringCredentialReceipt = recoveringCredentialReceipt;
            this.recoveryRemainingMillis = recoveryRemainingMillis;
        }

        public static PairingChallenge recovering(
                SecretValue deviceCode,
                long recoveryRemainingMillis,
                long pollIntervalMillis
        ) {
            // The window must lie in (0, 600000] ms: 1 and 600000 pass, while 0 and 600001 throw.
            // A null deviceCode fails later, in the constructor.
            if (recoveryRemainingMillis <= 0L
                    || recoveryRemainingMillis > 600000L) {
                throw new IllegalArgumentException("Invalid recovery window");
            }
            return new PairingChallenge(
                    null,
                    deviceCode,
                    0L,
                    pollIntervalMillis,
                    true,
                    recoveryRemainingMillis);
        }

        @Override
        public void close() {
            deviceCode.close();
        }

        @Override
        public String toString() {
            return "PairingChallenge[REDACTED]";
        }
    }

    /**
     * A one-way switch: the flag starts from the constructor, and the only mutator sets it to
     * false, so nothing here turns it back on. volatile makes a block() on one thread visible to
     * canDisplay on another.
     */
    static final class DisplayPermission {
        private volatile boolean allowed;

        DisplayPermission(boolean allowed) {
            this.allowed = allowed;
        }

        boolean isAllowed() {
            return allowed;
        }

        void block() {
            allowed = false;
        }
    }
}
