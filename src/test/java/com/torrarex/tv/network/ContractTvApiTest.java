/*
 * Runs ContractTvApi beneath a real TvController over a scripted NativeTransportPort. The
 * transport logs each request as one line of method, path, optional "@token" and optional UTF-8
 * body, and answers from a queue of replies or thrown TvApiExceptions. The credential, pending
 * pairing record, unbind journal and published snapshot live in test fields, so open() builds a
 * new api and controller over the same state, as after a restart. Both clock readings return now,
 * and the tests assert the exact request lines and the stored records after each step.
 */
package com.torrarex.tv.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrarex.tv.core.Clock;
import com.torrarex.tv.core.ConfirmedUnbindIntent;
import com.torrarex.tv.core.ConfirmedUnbindStore;
import com.torrarex.tv.core.CredentialStore;
import com.torrarex.tv.core.DemoPublishedFixture;
import com.torrarex.tv.core.PendingProtocolStore;
import com.torrarex.tv.core.PublishedStore;
import com.torrarex.tv.core.SecretValue;
import com.torrarex.tv.core.StoreException;
import com.torrarex.tv.core.TvApiException;
import com.torrarex.tv.core.TvApiException.Kind;
import com.torrarex.tv.core.TvController;
import com.torrarex.tv.core.TvModels;
import com.torrarex.tv.core.TvModels.Phase;
import com.torrarex.tv.security.RendererBundleTest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** ContractTvApi under TvController, against a scripted transport. */
public class ContractTvApiTest {
    /**
     * The claim response body that the credential store ends up holding.
     */
    private static final String CREDENTIAL =
            "{\"deviceId\":\"demo-device\",\"credentialVersion\":2,\"deviceSecret\":\"device-secret-0123456789\"}";

    /**
     * One line per request, in send order; tests index into it to check sequence and content.
     */
    private final List<String> sent = new ArrayList<>();
    private final Deque<Object> replies = new ArrayDeque<>();
    /**
     * Captured from the api so a test can fire the transport's authorization denial itself.
     */
    private Runnable authorizationDenied;
    /**
     * JSON text of the pending pairing record: its stage, device code, interval, claim id and
     * claim deadline.
     */
    private String pendingRecord;
    private String credential;
    private boolean revokedFence;
    /**
     * The single journaled unbind intent, or null when nothing is journaled.
     */
    private ConfirmedUnbindIntent journal;
    private long now = 1_000_000L;

    private final NativeTransportPort transport = new NativeTransportPort() {
        @Override public Reply request(String method, String path, byte[] body, String token)
                throws TvApiException {
            // The token appears only when one was passed, and the body is decoded as UTF-8 text.
            sent.add(method + " " + path + (token == null ? "" : " @" + token)
                    + (body == null ? "" : " " + new String(body, StandardCharsets.UTF_8)));
            // remove throws NoSuchElementException on an empty queue, so a request the test did
            // not script fails it.
            Object next = replies.remove();
            if (next instanceof TvApiException) throw (TvApiException) next;
            return (Reply) next;
        }

        @Override public void setAuthorizationDeniedListener(Runnable listener) {
            authorizationDenied = listener;
        }
    };
    private final Clock clock = new Clock() {
        @Override public long nowMillis() { return now; }
        // Epoch and monotonic time share one value, so advancing now moves deadlines and poll
        // times together.
        @Override public long monotonicMillis() { return now; }
    };
    private final PendingProtocolStore pending = new PendingProtocolStore() {
        @Override public SecretValue read() { return pendingRecord == null ? null : secret(pendingRecord); }
        @Override public void write(SecretValue value) { pendingRecord = text(value); }
        @Override public void clear() { pendingRecord = null; }
    };
    private final CredentialStore credentials = new CredentialStore() {
        @Override public boolean isRevoked() { return revokedFence; }
        @Override public SecretValue read() { return credential == null ? null : secret(credential); }
        @Override public void saveAuthorized(SecretValue value) { credential = text(value); revokedFence = false; }
        @Override public void revokeAndClear() { credential = null; revokedFence = true; }
        // clear sets the revocation fence too, unlike a plain clear elsewhere.
        @Override public void clear() { revokeAndClear(); }
    };
    /**
     * Journal fake that enforces the order of steps: confirmation needs the journaled operation
     * id, and clearing needs a confirmed or empty journal.
     */
    private final ConfirmedUnbindStore unbinds = new ConfirmedUnbindStore() {
        @Override public ConfirmedUnbindIntent read() { return journal; }
        @Override public ConfirmedUnbindIntent saveIfAbsent(ConfirmedUnbindIntent value) {
            if (journal == null) journal = value;
            return journal;
        }
        @Override public void markServerConfirmed(String operationId) throws StoreException {
            if (journal == null || !journal.operationId.equals(operationId)) throw new StoreException();
            // Confirmation replaces the intent with a copy whose serverConfirmed is true.
            journal = new ConfirmedUnbindIntent(journal.deviceId, journal.credentialVersion, operationId, true);
        }
        @Override public void clearConfirmed(String operationId) throws StoreException {
            // Clearing an unconfirmed intent throws, so a cleanup attempted before server
            // confirmation shows up as a store failure.
            if (journal != null && !journal.serverConfirmed) throw new StoreException();
            journal = null;
        }
    };
    private final PublishedStore published = new PublishedStore() {
        private TvModels.PublishedSnapshot snapshot;
        @Override public TvModels.PublishedSnapshot read() { return snapshot; }
        @Override public void write(TvModels.PublishedSnapshot value) { snapshot = value; }
        @Override public void clear() { snapshot = null; }
    };

    /** A new api and controller over the same stores, as after a restart. */
    private TvController open() {
        // The version string given here is sent as appVersion in the begin-pairing request.
        ContractTvApi api = new ContractTvApi(transport, credentials, pending, unbinds, clock, "0.2.1");
        // Zero jitter keeps every scheduled time exact.
        return new TvController(api, credentials, published, clock, delay -> 0L);
    }

    private void reply(int status, String json) {
        replies.add(NativeTransportPort.Reply.json(status, json));
    }

    /** Begins pairing with a one-minute code polled every second, then lets a second pass. */
    private void beginPairing(TvController controller, String userCode, String deviceCode) {
        // One-second interval, so advancing now by 1000 ms makes the first poll due.
        reply(200, "{\"userCode\":\"" + userCode + "\",\"deviceCode\":\"" + deviceCode
                + "\",\"expiresInSeconds\":60,\"intervalSeconds\":1}");
        controller.beginPairing();
        now += 1_000L;
    }

    private void replySession(String token) {
        // A 600 s session; a sync after that long rotates a new one.
        reply(200, "{\"accessToken\":\"" + token + "\",\"expiresInSeconds\":600}");
    }

    @Test
    public void pairsThroughPollAndClaimThenWaitsForPublish() throws Exception {
        TvController controller = open();
        assertEquals(Phase.UNPAIRED, controller.start().phase);
        reply(200, "{\"userCode\":\"ABCD-1234\",\"deviceCode\":\"device-code-1\",\"expiresInSeconds\":600,\"intervalSeconds\":5}");
        TvModels.ViewState state = controller.beginPairing();
        assertEquals(Phase.PAIRING, state.phase);
        assertEquals("ABCD-1234", state.userCode);
        // expiresInSeconds 600 gives an epoch expiry 600000 ms after now.
        assertEquals(now + 600_000L, state.pairingExpiresAtEpochMillis);
        assertEquals("POST /pairings {\"appVersion\":\"0.2.1\",\"rendererProtocol\":1}", sent.get(0));
        // The pending record is written as soon as pairing begins, at stage "pairing".
        assertEquals("pairing", new JSONObject(pendingRecord).getString("stage"));

        now += 5_000L;
        // The server's 9 s interval sets the next poll time.
        reply(200, "{\"status\":\"pending\",\"intervalSeconds\":9}");
        state = controller.pollPairing();
        assertEquals(Phase.PAIRING, state.phase);
        assertEquals(now + 9_000L, state.nextActionAtMonotonicMillis);

        now += 9_000L;
        // One poll chains four requests: the approved poll, the claim, a session rotation signed
        // with the device secret, and a snapshot fetch with the access token.
        reply(200, "{\"status\":\"approved\"}");
        reply(200, "{\"deviceId\":\"demo-device\",\"credentialVersion\":2,\"deviceSecret\":\"device-secret-0123456789\"}");
        replySession("access-token-0123456789");
        reply(200, "{\"state\":\"unpublished\",\"pollAfterSeconds\":45}");
        state = controller.pollPairing();
        assertEquals(Phase.WAITING_FOR_PUBLISH, state.phase);
        // pollAfterSeconds 45 becomes a 45000 ms snapshot poll delay.
        assertEquals(45_000L, state.snapshotPollDelayMillis);
        // Compares both as re-serialized JSON rather than raw text.
        assertEquals(new JSONObject(CREDENTIAL).toString(), new JSONObject(credential).toString());
        // Requests 0 and 1 were the begin and the pending poll, so the approved poll is request 2.
        assertEquals("POST /pairings/poll {\"deviceCode\":\"device-code-1\"}", sent.get(2));
        assertTrue(sent.get(3).startsWith("POST /pairings/claim {\"deviceCode\":\"device-code-1\",\"claimId\":"));
        assertEquals("POST /sessions/rotate @device-secret-0123456789 {\"deviceId\":\"demo-device\",\"credentialVersion\":2}",
                sent.get(4));
        assertEquals("GET /snapshot?period=month&rendererProtocol=1 @access-token-0123456789", sent.get(5));
        // The first session of the credential drops the pending record.
        assertNull(pendingRecord);
    }

    @Test
    public void claimResumesAfterRestartWithTheSameClaimId() throws Exception {
        TvController controller = open();
        controller.start();
        beginPairing(controller, "ABCD-1234", "device-code-1");
        reply(200, "{\"status\":\"approved\"}");
        // The claim after approval fails with NETWORK; the pairing stays open and the record keeps
        // the claim id.
        replies.add(new TvApiException(Kind.NETWORK));
        assertEquals(Phase.PAIRING, controller.pollPairing().phase);
        String claimId = new JSONObject(pendingRecord).getString("claimId");
        // The claim deadline is counted from the approval, 600 s later, not from the code's 60 s
        // expiry.
        assertEquals(now + 600_000L, new JSONObject(pendingRecord).getLong("claimDeadline"));

        // Restarted past the pairing code's own expiry: the claim window still holds.
        now += 120_000L;
        // The new controller resumes from the pending record, 120 s past the code's 60 s lifetime.
        TvController restarted = open();
        TvModels.ViewState state = restarted.start();
        assertEquals(Phase.PAIRING, state.phase);
        // No user code is shown while only the claim remains.
        assertNull(state.userCode);
        // Claim deadline minus now: 600000 - 120000 = 480000 ms.
        assertEquals(480_000L, state.remainingPairingMillis());
        now += 1_000L;
        // The resumed poll goes straight to the claim: claim, session, then snapshot.
        reply(200, CREDENTIAL);
        replySession("access-token-0123456789");
        reply(200, "{\"state\":\"unpublished\",\"pollAfterSeconds\":30}");
        assertEquals(Phase.WAITING_FOR_PUBLISH, restarted.pollPairing().phase);
        // The claim is third from last among the requests and repeats the stored claim id.
        assertTrue(sent.get(sent.size() - 3).contains("\"claimId\":\"" + claimId + "\""));
        assertNotNull(credential);

        // Past the claim window, the record is dropped on start.
        pendingRecord = "{\"stage\":\"claiming\",\"deviceCode\":\"d\",\"interval\":1000,\"claimId\":\"c\",\"claimDeadline\":1}";
        // A claim deadline of 1 lies far before now, so start discards the record and reports
        // UNPAIRED.
        credential = null;
        assertEquals(Phase.UNPAIRED, open().start().phase);
        assertNull(pendingRecord);
    }

    @Test
    public void deniedExpiredAndLapsedClaimEndThePairing() {
        TvController controller = open();
        controller.start();
        beginPairing(controller, "ABCD-1234", "device-code-1");
        // A denied poll ends pairing and removes the pending record.
        reply(200, "{\"status\":\"denied\"}");
        assertEquals(Phase.PAIRING_DENIED, controller.pollPairing().phase);
        assertNull(pendingRecord);

        beginPairing(controller, "ABCD-1235", "device-code-2");
        // An approval followed by 410 on the claim ends pairing as expired and removes the record.
        reply(200, "{\"status\":\"approved\"}");
        reply(410, "{\"error\":\"gone\"}");
        assertEquals(Phase.PAIRING_EXPIRED, controller.pollPairing().phase);
        assertNull(pendingRecord);
    }

    @Test
    public void publishedSnapshotIsCheckedWithItsRendererPackage() throws Exception {
        credential = CREDENTIAL;
        TvController controller = open();
        long serverTime = System.currentTimeMillis();
        // The fixture envelope for theme ux0924-s02 at configuration version 4, stamped with the
        // current system time.
        String envelope = DemoPublishedFixture.envelope("ux0924-s02", 4, 1, serverTime);
        String bundle = rendererPackage("ux0924-s02");
        String version = new JSONObject(bundle).getString("version");
        replySession("access-token-0123456789");
        // A stored credential starts with a session rotation, then the snapshot, then the renderer
        // package named by its version.
        reply(200, published(version, envelope));
        reply(200, bundle);
        TvModels.ViewState state = controller.start();
        assertEquals(Phase.ACTIVE, state.phase);
        assertEquals("4", state.snapshot.version);
        assertEquals(version, state.snapshot.rendererBundle.version);
        assertTrue(state.canDisplay());
        // The package is fetched by the version from the published reply, as the third request.
        assertEquals("GET /renderer?version=" + version + " @access-token-0123456789", sent.get(2));

        // The known version is sent, the configuration may then be null, the session and the
        // package are reused, and the same content is unchanged.
        now += state.snapshotPollDelayMillis;
        // A snapshot poll delay later, the same envelope returns with a null configuration.
        JSONObject same = new JSONObject(envelope);
        same.put("configuration", JSONObject.NULL);
        reply(200, published(version, same.toString()));
        TvModels.ViewState next = controller.syncPublished();
        assertEquals(Phase.ACTIVE, next.phase);
        // The held snapshot instance is kept, since the content has not changed.
        assertTrue(next.snapshot == state.snapshot);
        assertEquals("GET /snapshot?period=month&knownConfigVersion=4&rendererProtocol=1 @access-token-0123456789",
                sent.get(3));
        // Only the snapshot request was sent: the session and the package were reused.
        assertEquals(4, sent.size());

        // The display-blocked listener follows the transport's authorization denial.
        authorizationDenied.run();
        // After the denial, the controller's state no longer allows display.
        assertFalse(controller.state().canDisplay());

        // Past the session's renewal time a new session is rotated; a package without the
        // envelope's theme is refused.
        now += 600_000L;
        // This package's only theme is ux0924-s01, while the envelope still names ux0924-s02.
        String other = rendererPackage("ux0924-s01");
        replySession("access-token-9876543210");
        reply(200, published(new JSONObject(other).getString("version"), envelope));
        reply(200, other);
        next = controller.syncPublished();
        // The 600 s session has lapsed, so the sync begins with a rotation.
        assertTrue(sent.get(4).startsWith("POST /sessions/rotate"));
        assertEquals(Phase.ERROR, next.phase);
        assertEquals(Kind.RENDERER_PACKAGE_INVALID, next.problem);
    }

    @Test
    public void tamperedPackageAndRevokedSnapshot() throws Exception {
        credential = CREDENTIAL;
        String envelope = DemoPublishedFixture.envelope("ux0924-s02", 4, 1, System.currentTimeMillis());
        JSONObject bundle = new JSONObject(rendererPackage("ux0924-s02"));
        // Changing a file's content after packing makes the package fail its check, reported as
        // RENDERER_PACKAGE_INVALID.
        bundle.getJSONArray("files").getJSONObject(0).put("content", "<p>changed</p>");
        replySession("access-token-0123456789");
        reply(200, published(bundle.getString("version"), envelope));
        reply(200, bundle.toString());
        TvModels.ViewState state = open().start();
        assertEquals(Kind.RENDERER_PACKAGE_INVALID, state.problem);

        replySession("access-token-0123456789");
        // A snapshot state of "revoked" moves to REVOKED and clears the credential through
        // revokeAndClear.
        reply(200, "{\"state\":\"revoked\"}");
        assertEquals(Phase.REVOKED, open().start().phase);
        assertNull(credential);
    }

    @Test
    public void statusesMapToKinds() throws Exception {
        // Each status and the kind it maps to; 302 and 418 have no mapping and become
        // INVALID_RESPONSE.
        Object[][] cases = {
                {401, Kind.UNAUTHORIZED}, {403, Kind.UNAUTHORIZED}, {409, Kind.UNBIND_PENDING},
                {410, Kind.REVOKED}, {426, Kind.RENDERER_INCOMPATIBLE}, {429, Kind.RATE_LIMITED},
                {503, Kind.TEMPORARY}, {418, Kind.INVALID_RESPONSE}, {302, Kind.INVALID_RESPONSE}
        };
        ContractTvApi api = new ContractTvApi(transport, credentials, pending, unbinds, clock, "0.2.1");
        for (Object[] item : cases) {
            // The third argument "7" becomes a 7000 ms retry-after on RATE_LIMITED and TEMPORARY
            // only; every other kind carries 0.
            replies.add(new NativeTransportPort.Reply((Integer) item[0],
                    "{}".getBytes(StandardCharsets.UTF_8), "7"));
            try {
                api.beginPairing();
                fail("status " + item[0]);
            } catch (TvApiException e) {
                assertEquals("status " + item[0], item[1], e.kind);
                boolean hinted = item[1] == Kind.RATE_LIMITED || item[1] == Kind.TEMPORARY;
                assertEquals(hinted ? 7_000L : 0L, e.retryAfterMillis);
            }
        }
        // A 200 whose body breaks the shape is an invalid response.
        reply(200, "{\"userCode\":\"A\",\"deviceCode\":\"d\",\"expiresInSeconds\":0,\"intervalSeconds\":1}");
        // A zero expiresInSeconds on a 200 fails the shape check and is reported as
        // INVALID_RESPONSE.
        try {
            api.beginPairing();
            fail();
        } catch (TvApiException e) {
            assertEquals(Kind.INVALID_RESPONSE, e.kind);
        }
    }

    @Test
    public void unbindIsJournaledConfirmedAndResumedAfterRestart() throws Exception {
        credential = CREDENTIAL;
        TvController controller = open();
        replySession("access-token-0123456789");
        reply(200, "{\"state\":\"unpublished\",\"pollAfterSeconds\":30}");
        controller.start();
        // The revoke target comes from the stored credential's device id and version.
        ConfirmedUnbindIntent.Target target = controller.currentSelfRevokeTarget();
        assertEquals("demo-device", target.deviceId);
        assertEquals(2L, target.credentialVersion);

        // The revoke request fails with NETWORK; the journal keeps its intent unconfirmed.
        replies.add(new TvApiException(Kind.NETWORK));
        TvModels.ViewState state = controller.revokeSelf();
        assertEquals(Phase.REVOKE_UNCONFIRMED, state.phase);
        String operationId = journal.operationId;
        assertFalse(journal.serverConfirmed);
        // Requests 0 and 1 were the session and the snapshot; the revoke is signed with the device
        // secret and carries the journal's operation id.
        assertEquals("POST /devices/self/revoke @device-secret-0123456789 {\"deviceId\":\"demo-device\","
                + "\"credentialVersion\":2,\"operationId\":\"" + operationId + "\"}", sent.get(2));

        // After a restart without the credential, the journaled operation is repeated without a
        // token; 410 counts as done, and the cleanup empties the journal.
        credential = null;
        // With no credential left, the journaled revoke is sent again without a token; a 410 reply
        // counts as done.
        reply(410, "{\"error\":\"revoked\"}");
        state = open().start();
        assertEquals(Phase.REVOKED, state.phase);
        assertFalse(state.cleanupPending);
        assertEquals("POST /devices/self/revoke {\"deviceId\":\"demo-device\",\"credentialVersion\":2,"
                + "\"operationId\":\"" + operationId + "\"}", sent.get(3));
        // Server confirmation lets clearConfirmed empty the journal, and the local revoke raises
        // the fence.
        assertNull(journal);
        assertTrue(revokedFence);
    }

    /**
     * Builds a published-state reply that names the renderer version and embeds the envelope as a
     * JSON object.
     */
    private static String published(String rendererVersion, String envelope) throws Exception {
        return new JSONObject().put("state", "published").put("rendererVersion", rendererVersion)
                .put("envelope", new JSONObject(envelope)).toString();
    }

    /** A package in RendererBundle's canonical form, with one page. */
    private static String rendererPackage(String... themes) throws Exception {
        // A one-page package for the given themes, built by RendererBundleTest.pack.
        return RendererBundleTest.pack(themes,
                new String[][] {{"index.html", "text/html", "<p>renderer</p>"}}).toString();
    }

    private static SecretValue secret(String text) {
        return new SecretValue(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(SecretValue value) {
        return new String(value.copyBytes(), StandardCharsets.UTF_8);
    }
}
