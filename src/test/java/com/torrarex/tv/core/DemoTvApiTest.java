/*
 * Exercises the demo service as TvControllerFactory.createDemo assembles it, under Robolectric so
 * that ShadowSystemClock can move time forward. The tests cover pairing codes and their withdrawal
 * and expiry, publishing and theme changes with the fixture's renderer projection, offline and
 * unknown-credential failures, and revocation. A further test starts a TvController over
 * UnconfiguredTvApi with inert stores and shows that pairing reports NOT_CONFIGURED.
 */
package com.torrarex.tv.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrarex.tv.core.TvApiException.Kind;
import com.torrarex.tv.core.TvModels.PublishedResult;
import com.torrarex.tv.TvControllerFactory;
import com.torrarex.tv.network.EnvelopeValidator;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The simulated service of the demo as the app builds it, with the fixture's projection. */
@RunWith(RobolectricTestRunner.class)
public class DemoTvApiTest {
    /**
     * Created per test instance, so each test starts from a fresh demo whose pairing codes count
     * from DEMO-1; the demo session is closed after each test.
     */
    private final TvControllerFactory.DemoSession demo = TvControllerFactory.createDemo();
    private final DemoTvApi api = demo.api;

    @After
    public void closeDemo() {
        demo.close();
    }

    /**
     * Passes only when the call throws a TvApiException of the given kind; a normal return fails
     * the test, and any other exception propagates.
     */
    private static void fails(Kind kind, ThrowingCall call) {
        try {
            call.run();
            fail("expected " + kind);
        } catch (TvApiException e) {
            assertEquals(kind, e.kind);
        }
    }

    /**
     * Needed because Runnable cannot throw the checked TvApiException.
     */
    private interface ThrowingCall {
        void run() throws TvApiException;
    }

    @Test
    public void pairsOnlyWhenApprovedBeforeTheCodeExpires() throws Exception {
        TvModels.PairingChallenge first = api.beginPairing();
        assertEquals("DEMO-1", first.userCode);
        // Approval applies to the current code; the next beginPairing replaces that code.
        api.approvePairing();
        TvModels.PairingChallenge second = api.beginPairing();
        assertEquals("DEMO-2", second.userCode);
        // A new code withdraws the earlier code and its approval.
        fails(Kind.UNAUTHORIZED, () -> api.pollPairing(first.deviceCode));
        // The new code is still pending because the approval given before it belonged to the
        // withdrawn code.
        assertEquals(TvModels.PairingPoll.Status.PENDING, api.pollPairing(second.deviceCode).status);
        api.approvePairing();
        TvModels.PairingPoll authorized = api.pollPairing(second.deviceCode);
        assertEquals(TvModels.PairingPoll.Status.AUTHORIZED, authorized.status);
        // The credential is handed out once; polling the same code again is UNAUTHORIZED.
        fails(Kind.UNAUTHORIZED, () -> api.pollPairing(second.deviceCode));

        TvModels.PairingChallenge late = api.beginPairing();
        // Two minutes passes the code's lifetime, so an approval given afterwards still leaves the
        // poll EXPIRED.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        api.approvePairing();
        assertEquals(TvModels.PairingPoll.Status.EXPIRED, api.pollPairing(late.deviceCode).status);
    }

    @Test
    public void publishesProjectedVersionsUntilRevoked() throws Exception {
        TvModels.PairingChallenge challenge = api.beginPairing();
        api.approvePairing();
        SecretValue credential = api.pollPairing(challenge.deviceCode).credential;
        // Changing the theme before anything is published still leaves the fetch EMPTY.
        api.nextTheme();
        assertEquals(PublishedResult.Status.EMPTY, api.fetchPublished(credential, null).status);

        // The first publication yields DEMO-v1 with no renderer bundle and the selected theme in
        // its JSON.
        api.publishNext();
        PublishedResult first = api.fetchPublished(credential, null);
        assertEquals("DEMO-v1", first.snapshot.version);
        assertNull(first.snapshot.rendererBundle);
        assertTrue(first.snapshot.json.contains("\"themeId\":\"ux0924-s02\""));
        // The projection passes the renderer's own check.
        assertEquals(first.snapshot.json, EnvelopeValidator.validateRendererProjection(first.snapshot.json));
        // Sending the current version as the known one returns UNCHANGED without a snapshot.
        assertEquals(PublishedResult.Status.UNCHANGED, api.fetchPublished(credential, "DEMO-v1").status);

        // A theme change after publishing yields DEMO-v2 without another publishNext, and a fetch
        // that knows DEMO-v1 receives it.
        api.nextTheme();
        PublishedResult themed = api.fetchPublished(credential, "DEMO-v1");
        assertEquals("DEMO-v2", themed.snapshot.version);
        assertNotEquals(first.snapshot.json, themed.snapshot.json);

        // Offline mode turns the fetch into a NETWORK failure until it is switched off.
        api.setOffline(true);
        fails(Kind.NETWORK, () -> api.fetchPublished(credential, null));
        api.setOffline(false);
        // A credential the service never issued is refused with UNAUTHORIZED for both fetching and
        // revoking.
        fails(Kind.UNAUTHORIZED, () -> api.fetchPublished(new SecretValue(new byte[] {1}), null));
        fails(Kind.UNAUTHORIZED, () -> api.revokeSelf(new SecretValue(new byte[] {1})));
        // After revoking its own credential, the same credential fetches REVOKED rather than
        // UNAUTHORIZED.
        api.revokeSelf(credential);
        assertEquals(PublishedResult.Status.REVOKED, api.fetchPublished(credential, null).status);
    }

    @Test
    public void aBuildWithoutTheServiceIsNotConfigured() {
        // Every store is an inert stub and the clock is fixed at zero, so only UnconfiguredTvApi
        // shapes the outcome.
        TvController controller = new TvController(new UnconfiguredTvApi(), new CredentialStore() {
            @Override public boolean isRevoked() { return false; }
            @Override public SecretValue read() { return null; }
            @Override public void saveAuthorized(SecretValue credential) {}
            @Override public void revokeAndClear() {}
            @Override public void clear() {}
        }, new PublishedStore() {
            @Override public TvModels.PublishedSnapshot read() { return null; }
            @Override public void write(TvModels.PublishedSnapshot snapshot) {}
            @Override public void clear() {}
        }, new Clock() {
            @Override public long nowMillis() { return 0L; }
            @Override public long monotonicMillis() { return 0L; }
        });
        controller.start();
        TvModels.ViewState state = controller.beginPairing();
        assertEquals(TvModels.Phase.ERROR, state.phase);
        assertEquals(Kind.NOT_CONFIGURED, state.problem);
        // NOT_CONFIGURED is reported as ERROR with no scheduled next action.
        assertEquals(0L, state.nextActionAtMonotonicMillis);
    }
}
