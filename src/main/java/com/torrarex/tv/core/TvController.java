/*
 * Drives a TV client through device pairing, periodic sync of a published snapshot, and
 * self-revocation, while deciding whether content may be shown. The public synchronized entry
 * points change shared fields (phase, challenge, credential, snapshot, problem and the retry
 * schedule) and return a fresh ViewState from state(). Failures go through apiFailure,
 * selfRevokeFailure or storageFailure. These set the problem, phase and retryAction, then either
 * schedule a backoff or zero the schedule so that retry() can run at once. Timing gates compare
 * against the monotonic clock, and wall-clock values are kept for display. A pending self-revoke
 * outranks pairing and sync, which then return state or divert to requestSelfRevoke.
 */
package com.torrarex.tv.core;

import com.torrarex.tv.core.TvApiException.Kind;
import java.util.Objects;

public final class TvController implements AutoCloseable {
    /**
     * Upper bound on the display lease the server may grant: 180000 ms is three minutes.
     */
    public static final long MAX_DISPLAY_LEASE_MILLIS = 180_000L;
    /**
     * Base and cap for backoffMillis; before jitter the delays run 2000, 4000, 8000, 16000, 32000,
     * then 60000 because 64000 is capped.
     */
    private static final long INITIAL_RETRY_MILLIS = 2_000L;
    private static final long MAX_RETRY_MILLIS = 60_000L;

    /**
     * Receives the capped backoff delay and returns extra milliseconds; backoffMillis treats
     * negative results as zero and re-caps the sum at MAX_RETRY_MILLIS.
     */
    public interface RetryJitter {
        long addedDelayMillis(long cappedDelayMillis);
    }

    private final TvApi api;
    private final CredentialStore credentials;
    private final PublishedStore publications;
    private final Clock clock;
    private final RetryJitter retryJitter;
    private Runnable displayBlockedListener;

    private TvModels.Phase phase = TvModels.Phase.UNPAIRED;
    private TvModels.PairingChallenge challenge;
    private SecretValue credential;
    private TvModels.PublishedSnapshot snapshot;
    private Kind problem;
    /**
     * Wall-clock twin of nextActionMonotonic, exposed only through state(); gating uses the
     * monotonic value.
     */
    private long nextActionAt;
    /**
     * Zero means nothing is scheduled; resume's sticky storage-error and stalled self-revoke
     * checks depend on that exact value.
     */
    private long nextActionMonotonic;
    private long challengeDeadlineMonotonic;
    /**
     * Monotonic time until which the current snapshot may be displayed; zero whenever snapshot is
     * null.
     */
    private long leaseDeadlineMonotonic;
    private long lastVerifiedAt;
    private TvModels.RemoteStatus remoteStatus = TvModels.RemoteStatus.UNKNOWN;
    private Action retryAction = Action.NONE;
    /**
     * Ranges from 0 to 6; backoffMillis caps the shift at 5, and it resets whenever clearProblem
     * runs without preserveRetry.
     */
    private int retryAttempt;
    /**
     * Set when any local or API step of revoke() failed; retry() and requestSelfRevoke re-run
     * revoke while phase is REVOKED.
     */
    private boolean cleanupPending;
    private boolean selfRevokePending;
    private boolean closed;
    /**
     * Used until the first successful sync replaces it with the server's next poll delay.
     */
    private long snapshotPollDelayMillis = 60_000L;
    /**
     * While true, fetchPublished gets no version and an UNCHANGED reply is rejected as invalid.
     */
    private boolean fullSnapshotRequired = true;
    /**
     * Replaced after each successful sync; blockDisplay blocks the current instance in place, so
     * anyone holding an older permission sees it blocked.
     */
    private TvModels.DisplayPermission displayPermission = new TvModels.DisplayPermission(false);

    public TvController(
            TvApi api,
            CredentialStore credentials,
            PublishedStore publications,
            Clock clock
    ) {
        // Default jitter is uniform in [0, min(5000, bound/4)]: a bound of 8000 adds up to 2000.
        // At the 60000 cap the extra amount is absorbed by backoffMillis' final cap.
        this(api, credentials, publications, clock, upperBoundMillis -> {
            long jitter = Math.min(
                    5_000L,
                    upperBoundMillis / 4L
            );
            // Math.random is in [0,1), so multiplying by jitter+1 and truncating yields 0 through
            // jitter inclusive.
            return (long)(Math.random() * (jitter + 1L));
        });
    }

    public TvController(
            TvApi api,
            CredentialStore credentials,
            PublishedStore publications,
            Clock clock,
            RetryJitter retryJitter
    ) {
        this.api = Objects.requireNonNull(api, "api");
        this.credentials = Objects.requireNonNull(credentials, "credentials");
        this.publications = Objects.requireNonNull(publications, "publications");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.retryJitter = Objects.requireNonNull(retryJitter, "retryJitter");
        // Lets the API layer force publication off; blockPublication is synchronized, so a
        // callback from another thread waits for the controller's lock.
        this.api.setDisplayBlockedListener(() -> blockPublication());
    }

    public synchronized void setDisplayBlockedListener(Runnable listener) {
        displayBlockedListener = listener;
    }

    /**
     * Passing false resets retryAttempt and keeps the sticky storage-error guard in resume active.
     */
    public synchronized TvModels.ViewState start() {
        return resume(false);
    }

    private TvModels.ViewState resume(boolean preserveRetry) {
        requireOpen();
        // A storage error left with no scheduled retry stays put on start(); only retry(), which
        // passes true, gets past it.
        if (!preserveRetry
                && phase == TvModels.Phase.ERROR
                && problem == Kind.STORAGE
                && nextActionMonotonic == 0L) {
            blockPublication();
            return state();
        }
        // While backing off, nothing is displayed and transient API state is cleared, except
        // during a pending self-revoke. A clearing failure only records STORAGE and keeps the
        // schedule.
        if (clock.monotonicMillis() < nextActionMonotonic) {
            blockPublication();
            if (!selfRevokePending) {
                try {
                    api.clearTransientState();
                } catch (RuntimeException ignored) {
                    problem = Kind.STORAGE;
                }
            }
            return state();
        }
        // An outstanding challenge means the caller resumes pairing by polling.
        if (challenge != null) {
            return pollPairing();
        }
        if (phase == TvModels.Phase.REVOKED) {
            return state();
        }
        // A self-revoke that failed with no scheduled retry waits for an explicit retry() or
        // revokeSelf().
        if (selfRevokePending
                && problem != null
                && nextActionMonotonic == 0L) {
            blockPublication();
            return state();
        }
        if (selfRevokePending) {
            return requestSelfRevoke(true);
        }
        // Everything shown or held in memory is dropped before the stores are read, so a failed
        // read leaves nothing from before displayed.
        clearMemoryCredential();
        blockDisplay();
        notifyDisplayBlocked();
        snapshot = null;
        leaseDeadlineMonotonic = 0L;
        fullSnapshotRequired = true;
        remoteStatus = TvModels.RemoteStatus.UNKNOWN;
        clearProblem(preserveRetry);
        try {
            api.clearTransientState();
        } catch (RuntimeException ignored) {
            return storageFailure(Action.START);
        }
        try {
            // A pending self-revoke recorded by the API outranks everything else; the credential
            // is reread so the revoke call can present it.
            if (api.hasPendingSelfRevoke()) {
                selfRevokePending = true;
                credential = credentials.read();
                return requestSelfRevoke(preserveRetry);
            }
            // A resumable pairing outranks a stored revocation; otherwise revoke() re-runs the
            // full local cleanup.
            if (credentials.isRevoked()) {
                TvModels.PairingChallenge recovering = api.resumePairing();
                if (recovering != null) {
                    publications.clear();
                    return useChallenge(recovering);
                }
                return revoke();
            }
            // The local publication copy is wiped on each non-revoked start, so only a freshly
            // synced snapshot gets displayed.
            publications.clear();
            credential = credentials.read();
            if (credential == null) {
                TvModels.PairingChallenge recovering = api.resumePairing();
                if (recovering != null) {
                    return useChallenge(recovering);
                }
                phase = TvModels.Phase.UNPAIRED;
                return state();
            }
            // clearProblem above zeroed the schedule, so the sync is not gated.
            return syncPublished();
        } catch (TvApiException exception) {
            return apiFailure(exception, Action.START);
        } catch (StoreException exception) {
            clearMemoryCredential();
            snapshot = null;
            return storageFailure(Action.START);
        }
    }

    /**
     * Clears any previous challenge and resets retryAttempt before asking for a new one.
     */
    public synchronized TvModels.ViewState beginPairing() {
        return requestPairing(false);
    }

    private TvModels.ViewState requestPairing(boolean preserveRetry) {
        requireOpen();
        // Pairing is refused while a self-revoke is outstanding.
        if (selfRevokePending) {
            return state();
        }
        clearChallenge();
        clearProblem(preserveRetry);
        blockDisplay();
        snapshot = null;
        leaseDeadlineMonotonic = 0L;
        remoteStatus = TvModels.RemoteStatus.UNKNOWN;
        notifyDisplayBlocked();
        try {
            api.clearTransientState();
        } catch (RuntimeException ignored) {
            return storageFailure(Action.BEGIN_PAIRING);
        }
        try {
            TvModels.PairingChallenge received = api.beginPairing();
            // A null reply becomes INVALID_RESPONSE so it takes the same failure path as other API
            // errors.
            if (received == null) {
                throw new TvApiException(Kind.INVALID_RESPONSE);
            }
            return useChallenge(received);
        } catch (TvApiException exception) {
            return apiFailure(exception, Action.BEGIN_PAIRING);
        }
    }

    private TvModels.ViewState useChallenge(TvModels.PairingChallenge received) {
        clearChallenge();
        challenge = received;
        // A recovering receipt carries a relative remaining time; otherwise it is derived from
        // wall clock. It is then pinned to the monotonic clock: expiry at now+300000 with
        // monotonic 1000 gives a deadline of 301000.
        long remaining = received.recoveringCredentialReceipt
                ? received.recoveryRemainingMillis
                : received.expiresAtEpochMillis - clock.nowMillis();
        // A zero or negative remaining time expires the pairing at once, and finishPairing closes
        // the challenge just stored.
        if (remaining <= 0L) {
            return finishPairing(TvModels.Phase.PAIRING_EXPIRED);
        }
        challengeDeadlineMonotonic = safeAdd(clock.monotonicMillis(), remaining);
        phase = TvModels.Phase.PAIRING;
        clearProblem();
        scheduleAction(challenge.pollIntervalMillis);
        return state();
    }

    /**
     * After the deadline, only a challenge flagged as recovering a credential receipt replaces the
     * old one; any other reply is closed and pairing ends as expired.
     */
    private TvModels.ViewState recoverExpiredPairing() {
        if (clock.monotonicMillis() < nextActionMonotonic) {
            return state();
        }
        try {
            TvModels.PairingChallenge recovery = api.resumePairing();
            if (recovery != null && recovery.recoveringCredentialReceipt) {
                return useChallenge(recovery);
            }
            if (recovery != null) {
                recovery.close();
            }
            return finishPairing(TvModels.Phase.PAIRING_EXPIRED);
        } catch (TvApiException exception) {
            return apiFailure(exception, Action.POLL_PAIRING);
        }
    }

    public synchronized TvModels.ViewState pollPairing() {
        requireOpen();
        if (challenge == null) {
            return state();
        }
        // The deadline is checked before the backoff gate, so an expired challenge is resolved
        // even while waiting.
        if (clock.monotonicMillis() >= challengeDeadlineMonotonic) {
            return recoverExpiredPairing();
        }
        if (clock.monotonicMillis() < nextActionMonotonic) {
            return state();
        }
        try {
            TvModels.PairingPoll result = api.pollPairing(challenge.deviceCode);
            if (result == null) {
                throw new TvApiException(Kind.INVALID_RESPONSE);
            }
            // The deadline may pass during the request; unless the server confirmed a credential
            // receipt, the late result is dropped and any returned credential is closed.
            if (clock.monotonicMillis() >= challengeDeadlineMonotonic
                    && !result.confirmedCredentialReceipt) {
                if (result.credential != null) {
                    result.credential.close();
                }
                return finishPairing(TvModels.Phase.PAIRING_EXPIRED);
            }
            // Zeroing the schedule here lets acceptAuthorization's immediate syncPublished call
            // pass its gate.
            clearProblem();
            switch (result.status) {
                case PENDING:
                    phase = TvModels.Phase.PAIRING;
                    // The server can slow polling but not speed it up: interval 5000 with next
                    // delay 2000 waits 5000.
                    scheduleAction(Math.max(
                            challenge.pollIntervalMillis,
                            result.nextPollDelayMillis
                    ));
                    return state();
                case AUTHORIZED:
                    return acceptAuthorization(result.credential);
                case DENIED:
                    return finishPairing(TvModels.Phase.PAIRING_DENIED);
                case EXPIRED:
                    return finishPairing(TvModels.Phase.PAIRING_EXPIRED);
                default:
                    throw new TvApiException(Kind.INVALID_RESPONSE);
            }
        } catch (TvApiException exception) {
            return apiFailure(exception, Action.POLL_PAIRING);
        }
    }

    /**
     * Fetches the published snapshot with the in-memory credential and renews the display lease;
     * it is skipped when revoked, pairing, or self-revoking.
     */
    public synchronized TvModels.ViewState syncPublished() {
        requireOpen();
        if (phase == TvModels.Phase.REVOKED
                || challenge != null
                || selfRevokePending) {
            return state();
        }
        if (clock.monotonicMillis() < nextActionMonotonic) {
            return state();
        }
        if (credential == null) {
            phase = TvModels.Phase.UNPAIRED;
            snapshot = null;
            return state();
        }
        try {
            // Pending self-revoke is checked before and after the fetch, so one raised during the
            // request outranks its result.
            if (api.hasPendingSelfRevoke()) {
                selfRevokePending = true;
                return requestSelfRevoke(false);
            }
            // The lease is measured from the request start, so a slow response shortens the usable
            // lease instead of extending it.
            long requestStartedAt = clock.monotonicMillis();
            TvModels.PublishedResult result = api.fetchPublished(
                    credential,
                    !fullSnapshotRequired && snapshot != null ? snapshot.version : null
            );
            if (result == null) {
                throw new TvApiException(Kind.INVALID_RESPONSE);
            }
            if (api.hasPendingSelfRevoke()) {
                selfRevokePending = true;
                return requestSelfRevoke(false);
            }
            if (result.status
                    == TvModels.PublishedResult.Status.REVOKED) {
                return revoke();
            }
            // UNCHANGED cannot be applied without a base snapshot, so it is treated as an invalid
            // response.
            if (result.status
                    == TvModels.PublishedResult.Status.UNCHANGED
                    && (snapshot == null || fullSnapshotRequired)) {
                throw new TvApiException(Kind.INVALID_RESPONSE);
            }
            if (result.status
                    == TvModels.PublishedResult.Status.CHANGED) {
                // The store is written before the snapshot is adopted; if write throws, memory is
                // untouched and storageFailure blocks publication.
                publications.write(result.snapshot);
                snapshot = result.snapshot;
                fullSnapshotRequired = false;
            } else if (result.status
                    == TvModels.PublishedResult.Status.EMPTY) {
                snapshot = null;
                leaseDeadlineMonotonic = 0L;
                blockDisplay();
                notifyDisplayBlocked();
                publications.clear();
            }
            // Example: start 10000 with a granted lease of 600000 is capped to 180000, giving a
            // deadline of 190000; an UNCHANGED reply renews the lease on the kept snapshot.
            leaseDeadlineMonotonic = snapshot == null
                    ? 0L
                    : safeAdd(
                            requestStartedAt,
                            Math.min(
                                    MAX_DISPLAY_LEASE_MILLIS,
                                    result.displayLeaseMillis
                            )
                    );
            // The old permission is blocked before a new one is issued, so holders of the previous
            // object lose display rights.
            blockDisplay();
            displayPermission = new TvModels.DisplayPermission(snapshot != null);
            remoteStatus = TvModels.RemoteStatus.VERIFIED_ACTIVE;
            snapshotPollDelayMillis = result.nextPollDelayMillis;
            lastVerifiedAt = clock.nowMillis();
            phase = snapshot == null ? TvModels.Phase.WAITING_FOR_PUBLISH : TvModels.Phase.ACTIVE;
            clearProblem();
            return state();
        } catch (TvApiException exception) {
            return apiFailure(exception, Action.SYNC);
        } catch (StoreException exception) {
            return storageFailure(Action.SYNC);
        }
    }

    public synchronized TvModels.ViewState revokeSelf() {
        return requestSelfRevoke(false);
    }

    /**
     * Reads the target straight from the API without touching controller state.
     */
    public ConfirmedUnbindIntent.Target currentSelfRevokeTarget() {
        return api.currentSelfRevokeTarget();
    }

    private TvModels.ViewState requestSelfRevoke(boolean preserveRetry) {
        requireOpen();
        // Once revoked, only outstanding cleanup is retried.
        if (phase == TvModels.Phase.REVOKED) {
            return cleanupPending ? revoke() : state();
        }
        // Publication is blocked first, even when the call then returns because of backoff.
        blockPublication();
        if (selfRevokePending
                && clock.monotonicMillis() < nextActionMonotonic) {
            return state();
        }
        clearChallenge();
        clearProblem(preserveRetry);
        selfRevokePending = true;
        try {
            if (credential == null) {
                credential = credentials.read();
            }
            // With no credential anywhere and no request recorded by the API, the revoke fails as
            // UNAUTHORIZED; if the API has a pending request, revokeSelf is called even with a
            // null credential.
            if (credential == null
                    && !api.hasPendingSelfRevoke()) {
                return selfRevokeFailure(
                        new TvApiException(Kind.UNAUTHORIZED)
                );
            }
            api.revokeSelf(credential);
            return revoke();
        } catch (TvApiException exception) {
            return apiFailure(exception, Action.SELF_REVOKE);
        } catch (StoreException exception) {
            return selfRevokeFailure(
                    new TvApiException(Kind.STORAGE)
            );
        }
    }

    public synchronized TvModels.ViewState retry() {
        requireOpen();
        // An expired challenge is resolved before the backoff gate is consulted.
        if (challenge != null
                && clock.monotonicMillis() >= challengeDeadlineMonotonic) {
            return recoverExpiredPairing();
        }
        if (clock.monotonicMillis() < nextActionMonotonic) {
            return state();
        }
        if (phase == TvModels.Phase.REVOKED) {
            if (cleanupPending) {
                return revoke();
            }
            return state();
        }
        // START, BEGIN_PAIRING and SELF_REVOKE re-run with preserveRetry true, so repeated
        // failures keep growing the backoff; a successful step resets it through clearProblem.
        switch (retryAction) {
            case START:
                return resume(true);
            case BEGIN_PAIRING:
                return requestPairing(true);
            case POLL_PAIRING:
                return pollPairing();
            case SYNC:
                return syncPublished();
            case SELF_REVOKE:
                return requestSelfRevoke(true);
            default:
                return state();
        }
    }

    /**
     * Builds a new view from current fields on each call; without a challenge the user code is
     * null and its expiry zero.
     */
    public synchronized TvModels.ViewState state() {
        return new TvModels.ViewState(
                phase,
                snapshot,
                challenge == null ? null : challenge.userCode,
                challenge == null ? 0L : challenge.expiresAtEpochMillis,
                nextActionAt,
                lastVerifiedAt,
                remoteStatus,
                problem,
                cleanupPending,
                leaseDeadlineMonotonic,
                nextActionMonotonic,
                challengeDeadlineMonotonic,
                clock,
                displayPermission,
                snapshotPollDelayMillis
        );
    }

    /**
     * Old publications are wiped and the new credential is persisted before it becomes the
     * in-memory credential; a store failure closes the secret so it is not kept.
     */
    private TvModels.ViewState acceptAuthorization(SecretValue authorized) {
        if (authorized == null) {
            return apiFailure(
                    new TvApiException(Kind.INVALID_RESPONSE),
                    Action.POLL_PAIRING
            );
        }
        try {
            snapshot = null;
            leaseDeadlineMonotonic = 0L;
            blockDisplay();
            fullSnapshotRequired = true;
            publications.clear();
            credentials.saveAuthorized(authorized);
            clearMemoryCredential();
            credential = authorized;
            clearChallenge();
            cleanupPending = false;
            remoteStatus = TvModels.RemoteStatus.UNKNOWN;
            return syncPublished();
        } catch (StoreException exception) {
            authorized.close();
            clearChallenge();
            clearMemoryCredential();
            return storageFailure(Action.START);
        }
    }

    private TvModels.ViewState revoke() {
        // Repeated cleanup keeps retryAttempt so the cleanup backoff grows across failures.
        boolean repeatedCleanup = phase == TvModels.Phase.REVOKED;
        selfRevokePending = false;
        phase = TvModels.Phase.REVOKED;
        // lastVerifiedAt marks the first confirmation of revocation and is not moved by repeated
        // cleanup.
        if (remoteStatus
                != TvModels.RemoteStatus.VERIFIED_REVOKED) {
            lastVerifiedAt = clock.nowMillis();
        }
        remoteStatus = TvModels.RemoteStatus.VERIFIED_REVOKED;
        snapshot = null;
        leaseDeadlineMonotonic = 0L;
        blockDisplay();
        fullSnapshotRequired = true;
        clearChallenge();
        clearMemoryCredential();
        clearProblem(repeatedCleanup);
        cleanupPending = false;
        notifyDisplayBlocked();
        // Each cleanup step is tried on its own so one failure does not skip the rest; any failure
        // sets cleanupPending.
        try {
            api.clearTransientState();
        } catch (RuntimeException ignored) {
            cleanupPending = true;
        }
        try {
            credentials.revokeAndClear();
        } catch (StoreException exception) {
            cleanupPending = true;
        }
        try {
            publications.clear();
        } catch (StoreException exception) {
            cleanupPending = true;
        }
        // The API is told cleanup is complete only after every local step succeeded.
        if (!cleanupPending) {
            try {
                api.completeSelfRevokeCleanup();
            } catch (TvApiException
                    | RuntimeException exception) {
                cleanupPending = true;
            }
        }
        if (cleanupPending) {
            problem = Kind.STORAGE;
            scheduleAction(backoffMillis());
        }
        return state();
    }

    /**
     * Forgets the pairing locally without marking it revoked and ends UNPAIRED with problem
     * UNAUTHORIZED, or ERROR with STORAGE if any cleanup step failed. No retry is scheduled.
     */
    private TvModels.ViewState invalidateAuthorization() {
        selfRevokePending = false;
        phase = TvModels.Phase.UNPAIRED;
        remoteStatus = TvModels.RemoteStatus.UNKNOWN;
        snapshot = null;
        leaseDeadlineMonotonic = 0L;
        blockDisplay();
        fullSnapshotRequired = true;
        clearChallenge();
        clearMemoryCredential();
        clearProblem();
        notifyDisplayBlocked();
        boolean failed = false;
        try {
            api.clearTransientState();
        } catch (RuntimeException exception) {
            failed = true;
        }
        try {
            credentials.clear();
        } catch (StoreException exception) {
            failed = true;
        }
        try {
            publications.clear();
        } catch (StoreException exception) {
            failed = true;
        }
        problem = failed ? Kind.STORAGE : Kind.UNAUTHORIZED;
        if (failed) {
            phase = TvModels.Phase.ERROR;
        }
        return state();
    }

    private TvModels.ViewState finishPairing(TvModels.Phase finished) {
        clearChallenge();
        clearProblem();
        phase = finished;
        return state();
    }

    /**
     * Precedence: REVOKED revokes locally; UNBIND_PENDING, or a pending self-revoke reported by
     * the API, becomes a self-revoke failure; UNAUTHORIZED drops authorization. Remaining kinds
     * are transient or fatal.
     */
    private TvModels.ViewState apiFailure(TvApiException exception, Action action) {
        if (exception.kind == Kind.REVOKED) {
            return revoke();
        }
        if (exception.kind == Kind.UNBIND_PENDING) {
            selfRevokePending = true;
        }
        if (!selfRevokePending) {
            try {
                // If even this check fails, the failure is reported as a storage error with START
                // as the retry action.
                selfRevokePending = api.hasPendingSelfRevoke();
            } catch (TvApiException pendingException) {
                return storageFailure(Action.START);
            }
        }
        if (action == Action.SELF_REVOKE
                || selfRevokePending) {
            return selfRevokeFailure(exception);
        }
        if (exception.kind == Kind.UNAUTHORIZED) {
            return invalidateAuthorization();
        }
        problem = exception.kind;
        remoteStatus = TvModels.RemoteStatus.UNKNOWN;
        boolean transientFailure = exception.kind == Kind.NETWORK
                || exception.kind == Kind.TEMPORARY
                || exception.kind == Kind.RATE_LIMITED;
        if (transientFailure) {
            // A transient sync failure goes OFFLINE without clearing the snapshot or lease, while
            // a failure with a live challenge stays in PAIRING.
            phase = action == Action.SYNC
                    ? TvModels.Phase.OFFLINE
                    : challenge != null
                    ? TvModels.Phase.PAIRING
                    : TvModels.Phase.ERROR;
            retryAction = action;
            // Example: first attempt gives 2000 plus jitter, a retry-after of 10000 raises it to
            // 10000, and a poll interval of 5000 leaves 10000.
            long delay = Math.max(backoffMillis(), exception.retryAfterMillis);
            if (challenge != null) {
                delay = Math.max(delay, challenge.pollIntervalMillis);
            }
            scheduleAction(delay);
        } else {
            blockPublication();
            phase = TvModels.Phase.ERROR;
            // A fatal poll failure discards the challenge, so retry restarts from START instead of
            // polling a dead code.
            retryAction = action == Action.POLL_PAIRING ? Action.START : action;
            // Nothing is scheduled, so retry() may run at once.
            nextActionAt = 0L;
            nextActionMonotonic = 0L;
            if (action != Action.SYNC) {
                clearChallenge();
            }
        }
        return state();
    }

    /**
     * Leaves the device in REVOKE_UNCONFIRMED with SELF_REVOKE as the only retry action; only
     * NETWORK, TEMPORARY and RATE_LIMITED schedule a backoff.
     */
    private TvModels.ViewState selfRevokeFailure(TvApiException failure) {
        selfRevokePending = true;
        blockPublication();
        clearChallenge();
        phase = TvModels.Phase.REVOKE_UNCONFIRMED;
        remoteStatus = TvModels.RemoteStatus.UNKNOWN;
        problem = failure.kind;
        retryAction = Action.SELF_REVOKE;
        nextActionAt = 0L;
        nextActionMonotonic = 0L;
        if (failure.kind == Kind.UNAUTHORIZED) {
            try {
                api.clearTransientState();
            } catch (RuntimeException ignored) {
                problem = Kind.STORAGE;
            }
        }
        if (failure.kind == Kind.NETWORK
                || failure.kind == Kind.TEMPORARY
                || failure.kind == Kind.RATE_LIMITED) {
            scheduleAction(Math.max(backoffMillis(), failure.retryAfterMillis));
        }
        return state();
    }

    private TvModels.ViewState storageFailure(Action action) {
        // During a self-revoke, storage errors are reported as self-revoke failures so the revoke
        // remains the retry target.
        if (selfRevokePending) {
            return selfRevokeFailure(
                    new TvApiException(Kind.STORAGE)
            );
        }
        blockPublication();
        problem = Kind.STORAGE;
        remoteStatus = TvModels.RemoteStatus.UNKNOWN;
        phase = TvModels.Phase.ERROR;
        retryAction = action;
        nextActionAt = 0L;
        nextActionMonotonic = 0L;
        return state();
    }

    /**
     * Example: attempts 0, 1 and 5 give 2000, 4000 and 60000 before jitter; each call also
     * advances retryAttempt.
     */
    private long backoffMillis() {
        long delay = Math.min(MAX_RETRY_MILLIS, INITIAL_RETRY_MILLIS << Math.min(retryAttempt, 5));
        retryAttempt = Math.min(6, retryAttempt + 1);
        return Math.min(
                MAX_RETRY_MILLIS,
                safeAdd(delay, Math.max(0L, retryJitter.addedDelayMillis(delay)))
        );
    }

    private void clearProblem() {
        clearProblem(false);
    }

    /**
     * preserveRetry keeps retryAttempt so a retried action continues the same backoff sequence.
     */
    private void clearProblem(boolean preserveRetry) {
        problem = null;
        nextActionAt = 0L;
        nextActionMonotonic = 0L;
        retryAction = Action.NONE;
        if (!preserveRetry) {
            retryAttempt = 0;
        }
    }

    /**
     * Closes the challenge before dropping the reference.
     */
    private void clearChallenge() {
        if (challenge != null) {
            challenge.close();
        }
        challenge = null;
        challengeDeadlineMonotonic = 0L;
    }

    private void clearMemoryCredential() {
        if (credential != null) {
            credential.close();
        }
        credential = null;
    }

    /**
     * Saturates at Long.MAX_VALUE when a positive delay would overflow; negative delays pass
     * through unchanged.
     */
    private static long safeAdd(long now, long delay) {
        return delay > 0L && now > Long.MAX_VALUE - delay
                ? Long.MAX_VALUE
                : now + delay;
    }

    /**
     * Schedules the same delay on both clocks: wall clock for display, monotonic clock for gating.
     */
    private void scheduleAction(long delayMillis) {
        nextActionAt = safeAdd(clock.nowMillis(), delayMillis);
        nextActionMonotonic = safeAdd(clock.monotonicMillis(), delayMillis);
    }

    /**
     * The listener is read into a local, and its exceptions are swallowed so a failing listener
     * cannot abort a state transition.
     */
    private void notifyDisplayBlocked() {
        Runnable listener = displayBlockedListener;
        if (listener == null) {
            return;
        }
        try {
            listener.run();
        } catch (RuntimeException ignored) {
            // Listener failures are ignored.
        }
    }

    private void blockDisplay() {
        displayPermission.block();
    }

    /**
     * Synchronized because the API can call it through the registered listener from outside the
     * controller's lock.
     */
    private synchronized void blockPublication() {
        blockDisplay();
        snapshot = null;
        leaseDeadlineMonotonic = 0L;
        fullSnapshotRequired = true;
        notifyDisplayBlocked();
        try {
            publications.clear();
        } catch (StoreException ignored) {
            // Clearing the local copy is best effort.
        }
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("Controller is closed");
        }
    }

    /**
     * Repeat calls are no-ops; afterwards methods that call requireOpen throw. Only in-memory
     * secrets are closed, not the stores.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        blockDisplay();
        clearChallenge();
        clearMemoryCredential();
        snapshot = null;
        leaseDeadlineMonotonic = 0L;
        clearProblem();
        remoteStatus = TvModels.RemoteStatus.UNKNOWN;
        phase = TvModels.Phase.CLOSED;
        notifyDisplayBlocked();
        try {
            api.clearTransientState();
        } catch (RuntimeException ignored) {
            // Closing is best effort.
        }
        // The listener is dropped only after the final blocked notification has been sent.
        displayBlockedListener = null;
    }

    /**
     * What retry() re-runs; NONE makes retry() just return the current state.
     */
    private enum Action {
        NONE,
        START,
        BEGIN_PAIRING,
        POLL_PAIRING,
        SYNC,
        SELF_REVOKE
    }
}
