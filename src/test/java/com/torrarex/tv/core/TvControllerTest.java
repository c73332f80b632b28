/*
 * Drives TvController through scripted fakes to check its phases, scheduling and store handling.
 * Api answers each kind of call by popping the head of its own queue and throws a queued
 * TvApiException instead of returning it; an empty queue makes removeFirst throw
 * NoSuchElementException, so a test queues exactly the replies for the requests it expects. Creds
 * and Pub keep their state in fields with switches that make reads, saves or clears fail, and the
 * clock reads the mutable now and mono fields. Tests move mono forward by hand to reach poll
 * times, backoffs and lease deadlines.
 */
package com.torrarex.tv.core;

import static com.torrarex.tv.core.TvApiException.Kind.*;
import static com.torrarex.tv.core.TvModels.Phase.*;
import static org.junit.Assert.*;

import com.torrarex.tv.core.TvModels.PairingChallenge;
import com.torrarex.tv.core.TvModels.PairingPoll;
import com.torrarex.tv.core.TvModels.Phase;
import com.torrarex.tv.core.TvModels.PublishedResult;
import com.torrarex.tv.core.TvModels.PublishedSnapshot;
import com.torrarex.tv.core.TvModels.ViewState;
import java.util.ArrayDeque;
import java.util.Deque;
import org.junit.Test;

public class TvControllerTest {
    /**
     * Shared snapshot, so assertSame can prove the controller stored this exact instance.
     */
    private static final PublishedSnapshot SNAP = new PublishedSnapshot("v1", "{}");
    /**
     * The standard successful fetch, queued wherever a sync is expected to succeed.
     */
    private static final PublishedResult OK = PublishedResult.changed(SNAP, 60_000L);
    /**
     * Cloned wherever it is stored so that fake state never aliases the constant.
     */
    private static final byte[] TOKEN = {1, 2, 3};
    /**
     * Both static wildcard imports declare REVOKED, so an unqualified REVOKED would be ambiguous;
     * this alias names the phase and Kind.REVOKED names the failure.
     */
    private static final Phase REVOKED_PHASE = TvModels.Phase.REVOKED;

    private final Api api = new Api();
    private final Creds creds = new Creds();
    private final Pub pub = new Pub();
    /**
     * Epoch and monotonic times start far apart, so each assertion shows which clock the
     * controller used.
     */
    private long now = 1_700_000_000_000L;
    private long mono = 1_000L;
    private long jitter;
    private final Clock clock = new Clock() {
        @Override public long nowMillis() { return now; }
        @Override public long monotonicMillis() { return mono; }
    };

    private TvController controller() {
        // The jitter function ignores the base delay and returns the field, which lets a test
        // force negative or huge jitter.
        return new TvController(api, creds, pub, clock, delay -> jitter);
    }

    private static TvApiException ex(TvApiException.Kind kind) {
        return new TvApiException(kind);
    }

    private static void is(ViewState s, Phase phase, TvApiException.Kind problem) {
        assertEquals(phase, s.phase);
        assertEquals(problem, s.problem);
    }

    /**
     * Queues one fetch result, then syncs, so exactly one fetch may be sent.
     */
    private ViewState sync(TvController c, Object result) {
        api.fetches.add(result);
        return c.syncPublished();
    }

    /**
     * Queues the result on whichever queue the retried request reads: polls, fetches or revokes.
     */
    private ViewState retry(TvController c, Deque<Object> queue, Object result) {
        queue.add(result);
        return c.retry();
    }

    private PairingChallenge challenge(long lifetimeMillis) {
        // User code ABCD, epoch expiry lifetimeMillis after now, and a 5 s poll interval.
        return new PairingChallenge("ABCD", new SecretValue(new byte[] {9}), now + lifetimeMillis, 5_000L);
    }

    /** A controller holding a challenge whose first poll interval has passed. */
    private TvController pairing(long lifetimeMillis) {
        TvController c = controller();
        api.begins.add(challenge(lifetimeMillis));
        c.beginPairing();
        // The challenge's 5 s interval has now passed, so the next pollPairing sends a request.
        mono += 5_000L;
        return c;
    }

    private TvController paired() {
        // A stored, unrevoked credential; start() consumes the queued OK, leaving an ACTIVE
        // controller with an empty fetch queue.
        creds.saved = TOKEN.clone();
        creds.revoked = false;
        api.fetches.add(OK);
        TvController c = controller();
        c.start();
        return c;
    }

    @Test
    public void pairingFollowsPollOutcomesAndDeadlines() {
        TvController c = controller();
        assertEquals(UNPAIRED, c.start().phase);
        api.begins.add(challenge(600_000L));
        ViewState s = c.beginPairing();
        assertEquals(PAIRING, s.phase);
        assertEquals("ABCD", s.userCode);
        // The first poll is due one challenge interval after pairing begins.
        assertEquals(mono + 5_000L, s.nextActionAtMonotonicMillis);
        c.pollPairing(); // too early: nothing is queued, so a request would throw
        // Polls are never scheduled sooner than the challenge's interval, but may be later.
        mono += 5_000L;
        // The server asks for 1 s, below the 5 s floor, so the next poll is due in 5 s.
        api.polls.add(PairingPoll.pending(1_000L));
        assertEquals(mono + 5_000L, c.pollPairing().nextActionAtMonotonicMillis);
        mono += 5_000L;
        // A server interval of 9 s, longer than the floor, is kept as given.
        api.polls.add(PairingPoll.pending(9_000L));
        assertEquals(mono + 9_000L, c.pollPairing().nextActionAtMonotonicMillis);
        // A transient failure keeps the challenge; its retry waits at least the poll interval.
        mono += 9_000L;
        // NETWORK keeps the challenge open, and the retry waits the 5 s interval rather than a 2 s
        // backoff.
        api.polls.add(ex(NETWORK));
        s = c.pollPairing();
        is(s, PAIRING, NETWORK);
        assertEquals(mono + 5_000L, s.nextActionAtMonotonicMillis);
        mono += 5_000L;
        api.polls.add(PairingPoll.authorized(new SecretValue(TOKEN)));
        // Authorization comes from the queued poll; the same retry then saves the credential and
        // syncs with OK.
        s = retry(c, api.fetches, OK);
        is(s, ACTIVE, null);
        assertArrayEquals(TOKEN, creds.saved);
        assertArrayEquals("synced with the new credential", TOKEN, api.lastCredential);

        // Each terminal outcome runs on a fresh pairing; denied, expired and an invalid response
        // each close the challenge and clear its user code.
        for (Object[] outcome : new Object[][] {{PairingPoll.denied(), PAIRING_DENIED},
                {PairingPoll.expired(), PAIRING_EXPIRED}, {ex(INVALID_RESPONSE), ERROR}}) {
            c = pairing(600_000L);
            api.polls.add(outcome[0]);
            s = c.pollPairing();
            assertEquals(outcome[1], s.phase);
            assertNull("challenge closed", s.userCode);
        }
        // Past the deadline the challenge expires without another (unqueued) poll.
        assertEquals(PAIRING_EXPIRED, pairing(5_000L).pollPairing().phase);
        // A credential arriving after the deadline passed in flight is dropped and closed.
        creds.saved = null;
        // With a 10 s lifetime and 5 s already passed, the 5 s that duringCall adds in flight
        // reaches the deadline before the reply is handled; only mono moves, so the deadline is
        // reached on the monotonic clock.
        c = pairing(10_000L);
        SecretValue late = new SecretValue(TOKEN);
        api.polls.add(PairingPoll.authorized(late));
        api.duringCall = () -> mono += 5_000L;
        assertEquals(PAIRING_EXPIRED, c.pollPairing().phase);
        api.duringCall = null;
        assertNull(creds.saved);
        // The dropped credential has been closed, so copyBytes throws IllegalStateException.
        assertThrows(IllegalStateException.class, late::copyBytes);
        // A challenge that expires when it is issued ends the pairing at beginPairing.
        api.begins.add(challenge(0L));
        assertEquals(PAIRING_EXPIRED, controller().beginPairing().phase);
    }

    @Test
    public void syncAppliesResultsAndCapsTheDisplayLease() {
        creds.saved = TOKEN.clone();
        TvController c = controller();
        // The lease counts from when the request was sent, capped at 180 s.
        long sent = mono;
        // The first sync uses the 300 s value, capped at 180 s from the send time; the 10 s in
        // flight leaves 170000 ms.
        api.fetches.add(PublishedResult.changed(SNAP, 300_000L, 30_000L));
        api.duringCall = () -> mono += 10_000L;
        ViewState first = c.start();
        api.duringCall = null;
        is(first, ACTIVE, null);
        assertSame(SNAP, pub.stored);
        assertNull("first sync asks for a full snapshot", api.lastKnown);
        assertEquals(sent + TvController.MAX_DISPLAY_LEASE_MILLIS, first.displayLeaseDeadlineMonotonicMillis);
        assertEquals(170_000L, first.remainingDisplayLeaseMillis());
        assertTrue(first.canDisplay());

        // UNCHANGED grants a fresh 60 s lease counted from this request: displayable at 59999 ms,
        // lapsed at 60000 ms.
        ViewState s = sync(c, PublishedResult.unchanged(60_000L));
        assertEquals("v1", api.lastKnown);
        assertEquals(ACTIVE, s.phase);
        assertFalse("an older state loses display rights", first.canDisplay());
        mono += 59_999L;
        assertTrue(s.canDisplay());
        mono += 1L;
        assertFalse("lapsed lease", s.canDisplay());

        // EMPTY clears the stored snapshot and moves to WAITING_FOR_PUBLISH with nothing to
        // display.
        s = sync(c, PublishedResult.empty());
        assertEquals(WAITING_FOR_PUBLISH, s.phase);
        assertNull(pub.stored);
        assertFalse(s.canDisplay());
        // UNCHANGED without a held snapshot is an invalid response.
        is(sync(c, PublishedResult.unchanged(60_000L)), ERROR, INVALID_RESPONSE);
    }

    @Test
    public void transientSyncFailuresBackOffExponentiallyUpToSixtySeconds() {
        creds.saved = TOKEN.clone();
        TvController c = controller();
        // A transient failure at start gives OFFLINE with the first 2 s backoff on both clocks.
        api.fetches.add(ex(NETWORK));
        ViewState s = c.start();
        is(s, OFFLINE, NETWORK);
        assertEquals(now + 2_000L, s.nextActionAtEpochMillis);
        // Before the backoff ends, retry and start send nothing; with no fetch queued, a request
        // would throw.
        c.retry();
        c.start();
        c.syncPublished(); // backing off: nothing is queued, so a request would throw
        // The backoff doubles from 2 s to 4, 8, 16 and 32 s, then holds at the 60 s cap.
        for (long delay : new long[] {4_000L, 8_000L, 16_000L, 32_000L, 60_000L, 60_000L}) {
            mono = s.nextActionAtMonotonicMillis;
            s = retry(c, api.fetches, ex(TEMPORARY));
            assertEquals(OFFLINE, s.phase);
            assertEquals(mono + delay, s.nextActionAtMonotonicMillis);
        }
        // A Retry-After longer than the backoff is honoured.
        mono = s.nextActionAtMonotonicMillis;
        // RATE_LIMITED with a 90 s retry-after outlasts the 60 s cap and sets the delay.
        s = retry(c, api.fetches, new TvApiException(RATE_LIMITED, 90_000L));
        assertEquals(mono + 90_000L, s.nextActionAtMonotonicMillis);
        mono = s.nextActionAtMonotonicMillis;
        is(retry(c, api.fetches, OK), ACTIVE, null);

        // After a success the backoff starts again at 2 s; negative jitter counts as zero, and
        // OFFLINE keeps showing the held snapshot while its lease lasts.
        jitter = -5_000L;
        s = sync(c, ex(NETWORK));
        assertEquals(OFFLINE, s.phase);
        assertTrue(s.canDisplay());
        assertEquals(mono + 2_000L, s.nextActionAtMonotonicMillis);
        // Even with jitter at Long.MAX_VALUE, the total delay stays at the 60 s cap.
        jitter = Long.MAX_VALUE;
        mono = s.nextActionAtMonotonicMillis;
        s = retry(c, api.fetches, ex(NETWORK));
        assertEquals(mono + 60_000L, s.nextActionAtMonotonicMillis);
    }

    @Test
    public void failuresClearAuthorizationRevokeOrStopWithoutDelay() {
        // A non-transient failure blocks the publication and may be retried at once.
        TvController c = paired();
        // RENDERER_INCOMPATIBLE clears the stored publication and schedules nothing, so retry may
        // fetch at once.
        ViewState s = sync(c, ex(RENDERER_INCOMPATIBLE));
        is(s, ERROR, RENDERER_INCOMPATIBLE);
        assertNull(pub.stored);
        assertEquals(0L, s.nextActionAtMonotonicMillis);
        assertEquals(ACTIVE, retry(c, api.fetches, OK).phase);
        // UNAUTHORIZED clears the credential without setting the revocation fence...
        s = sync(c, ex(UNAUTHORIZED));
        // The credential is cleared but the fence stays down, so pairing again remains possible.
        is(s, UNPAIRED, UNAUTHORIZED);
        assertNull(creds.saved);
        assertFalse(creds.revoked);
        // ...and becomes a storage error if a clear fails.
        c = paired();
        // A clear that throws turns the UNAUTHORIZED handling into a STORAGE error.
        creds.failClear = true;
        is(sync(c, ex(UNAUTHORIZED)), ERROR, STORAGE);
        creds.failClear = false;

        // A REVOKED result revokes locally, then reports the cleanup complete; the fence holds.
        creds.saved = TOKEN.clone();
        // A new controller reads the stored credential; start() consumes the queued REVOKED
        // result.
        c = controller();
        api.fetches.add(PublishedResult.revoked());
        s = c.start();
        is(s, REVOKED_PHASE, null);
        assertEquals(TvModels.RemoteStatus.VERIFIED_REVOKED, s.remoteStatus);
        assertTrue(creds.revoked);
        // The cleanup is reported to the API exactly once, after the local revoke succeeded.
        assertEquals(1, api.cleanups);
        assertEquals(REVOKED_PHASE, c.syncPublished().phase); // no fetch is queued
        // A fresh controller sees the fence through isRevoked and stays REVOKED without fetching.
        assertEquals(REVOKED_PHASE, controller().start().phase);
        // A failed local clear leaves cleanup pending, unreported, and retried after a backoff.
        c = paired();
        // Kind.REVOKED thrown by the fetch is handled like a REVOKED result, but here the local
        // clear fails.
        creds.failClear = true;
        api.fetches.add(ex(TvApiException.Kind.REVOKED));
        int cleanups = api.cleanups;
        s = c.syncPublished();
        is(s, REVOKED_PHASE, STORAGE);
        assertTrue(s.cleanupPending);
        assertEquals(cleanups, api.cleanups);
        // The pending cleanup is retried after the first 2 s backoff.
        assertEquals(mono + 2_000L, s.nextActionAtMonotonicMillis);
        creds.failClear = false;
        mono += 2_000L;
        // Once clearing works, retry completes the cleanup and reports it, raising the count by
        // one.
        assertFalse(c.retry().cleanupPending);
        assertEquals(cleanups + 1, api.cleanups);

        // A storage failure ends in ERROR with no delay; start() leaves it, retry() re-reads.
        paired();
        // paired() above stored a credential and consumed its own OK; this read failure makes the
        // next controller's start end in ERROR STORAGE.
        creds.failRead = true;
        c = controller();
        is(c.start(), ERROR, STORAGE);
        // A second start leaves the error alone and does not read the store again.
        int reads = creds.reads;
        c.start();
        assertEquals(reads, creds.reads);
        creds.failRead = false;
        // retry reads the credential again and syncs with the queued OK.
        assertEquals(ACTIVE, retry(c, api.fetches, OK).phase);
        // A credential that cannot be saved is closed, not kept.
        creds.failSave = true;
        // With saves failing, an authorized poll leaves ERROR STORAGE and the received credential
        // is closed.
        c = pairing(600_000L);
        SecretValue received = new SecretValue(TOKEN);
        api.polls.add(PairingPoll.authorized(received));
        is(c.pollPairing(), ERROR, STORAGE);
        assertThrows(IllegalStateException.class, received::copyBytes);
    }

    @Test
    public void revokeSelfConfirmsOrStaysUnconfirmedUntilRetried() {
        TvController c = paired();
        // The first revoke request fails with NETWORK and leaves the revoke unconfirmed.
        api.revokes.add(ex(NETWORK));
        ViewState s = c.revokeSelf();
        is(s, REVOKE_UNCONFIRMED, NETWORK);
        // Display stops as soon as a revoke is pending, even while unconfirmed.
        assertFalse(s.canDisplay());
        assertEquals(mono + 2_000L, s.nextActionAtMonotonicMillis);
        // A pending revoke refuses syncing and a new pairing.
        assertEquals(REVOKE_UNCONFIRMED, c.syncPublished().phase);
        assertEquals(REVOKE_UNCONFIRMED, c.beginPairing().phase);
        // A non-transient failure gets no delay; start() does not resend it, retry() does.
        mono += 2_000L;
        // INVALID_RESPONSE is not transient, so it gets no delay.
        s = retry(c, api.revokes, ex(INVALID_RESPONSE));
        is(s, REVOKE_UNCONFIRMED, INVALID_RESPONSE);
        assertEquals(0L, s.nextActionAtMonotonicMillis);
        assertEquals(REVOKE_UNCONFIRMED, c.start().phase);
        // Two revoke requests so far: the original and the retry; start sent none.
        assertEquals(2, api.revokeCount);
        // The revoke queue is empty now, so the fake's revokeSelf succeeds and the controller
        // reaches REVOKED with the fence set.
        assertEquals(REVOKED_PHASE, c.retry().phase);
        assertEquals(3, api.revokeCount);
        assertTrue(creds.revoked);
    }

    private static void failIf(boolean failing) throws StoreException {
        if (failing) throw new StoreException();
    }

    /**
     * Scripted API: each method pops its own queue; only revokeSelf tolerates an empty queue.
     */
    private static final class Api implements TvApi {
        final Deque<Object> begins = new ArrayDeque<>(), polls = new ArrayDeque<>();
        final Deque<Object> fetches = new ArrayDeque<>(), revokes = new ArrayDeque<>();
        Runnable duringCall;
        int revokeCount, cleanups;
        String lastKnown;
        byte[] lastCredential;

        /**
         * removeFirst throws on an empty queue, which fails a test that sends an unexpected
         * request; duringCall runs after the reply is taken, standing for time spent in flight.
         */
        private Object next(Deque<Object> queue) throws TvApiException {
            Object next = queue.removeFirst();
            if (duringCall != null) duringCall.run();
            if (next instanceof TvApiException) throw (TvApiException) next;
            return next;
        }

        @Override public PairingChallenge beginPairing() throws TvApiException {
            return (PairingChallenge) next(begins);
        }

        @Override public PairingPoll pollPairing(SecretValue deviceCode) throws TvApiException {
            return (PairingPoll) next(polls);
        }

        @Override public PublishedResult fetchPublished(SecretValue credential, String known) throws TvApiException {
            // Records the credential and the known version of the latest fetch; copyBytes would
            // throw if the controller passed a closed credential.
            lastCredential = credential.copyBytes();
            lastKnown = known;
            return (PublishedResult) next(fetches);
        }

        @Override public void revokeSelf(SecretValue credential) throws TvApiException {
            revokeCount++;
            lastCredential = credential.copyBytes();
            // An empty revoke queue means success, so a test scripts only the failures.
            if (!revokes.isEmpty()) next(revokes);
        }

        @Override public void completeSelfRevokeCleanup() { cleanups++; }
    }

    private static final class Creds implements CredentialStore {
        byte[] saved;
        boolean revoked, failRead, failSave, failClear;
        int reads;

        @Override public boolean isRevoked() { return revoked; }
        /**
         * The fence is raised only after clear succeeds, so failClear leaves revoked false.
         */
        @Override public void revokeAndClear() throws StoreException { clear(); revoked = true; }
        @Override public void clear() throws StoreException { failIf(failClear); saved = null; }

        /**
         * Each read is counted, including failing ones, and returns a new SecretValue over the
         * stored bytes.
         */
        @Override public SecretValue read() throws StoreException {
            reads++;
            failIf(failRead);
            return saved == null ? null : new SecretValue(saved);
        }

        /**
         * Copies the bytes so the stored credential outlives the closed SecretValue, and lowers
         * the revocation fence.
         */
        @Override public void saveAuthorized(SecretValue credential) throws StoreException {
            failIf(failSave);
            saved = credential.copyBytes();
            revoked = false;
        }
    }

    /**
     * Snapshot store with no failure switch: write and clear only set the field.
     */
    private static final class Pub implements PublishedStore {
        PublishedSnapshot stored;

        @Override public PublishedSnapshot read() { return stored; }
        @Override public void write(PublishedSnapshot s) throws StoreException { stored = s; }
        @Override public void clear() { stored = null; }
    }
}
