/*
 * Runs the TV app's user flows end to end: TvRemote opens MainActivity, presses keys, and reads
 * the screen as text. TvServiceStandIn answers over HTTPS on the port of the torrarex.tv.origin
 * property and is steered by commands. Each test starts the service, trusts it, sends "interval
 * 1", and installs and resets AndroidKeyStoreStandIn; afterwards it closes the remote and stops
 * the service. Helpers build on each other: choose moves the focus and presses OK, pair and
 * pairAndPublish bring the app to the waiting and active screens, and demoTool with demoPublished
 * does the same in demo mode.
 */
package com.torrarex.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrarex.tv.stubs.AndroidKeyStoreStandIn;
import com.torrarex.tv.stubs.TvRemote;
import com.torrarex.tv.stubs.TvServiceStandIn;

import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs as a TV user runs them: MainActivity under Robolectric, driven by remote keys, against
 * the TV service stand-in over HTTPS.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private TvServiceStandIn service;
    private TvRemote remote;

    @Before
    public void startService() throws Exception {
        // The port comes from the torrarex.tv.origin system property, which must be set for the
        // tests to run.
        service = TvServiceStandIn.start(URI.create(System.getProperty("torrarex.tv.origin")).getPort());
        service.trust();
        service.command("interval 1");
        AndroidKeyStoreStandIn.install();
        AndroidKeyStoreStandIn.reset();
    }

    @After
    public void stopService() {
        // Null when a test failed before opening a remote.
        if (remote != null) remote.close();
        service.stop();
    }

    /**
     * Expected text comes from the activity's own string resources, so the checks follow the app's
     * formatting.
     */
    private String text(int id, Object... arguments) {
        return remote.activity().getString(id, arguments);
    }

    private void assertShows(int id) {
        // The current screen is the failure message, so a failing check shows what was displayed.
        assertTrue(remote.screen(), remote.screen().contains(text(id)));
    }

    private void keys(String... keys) {
        for (String key : keys) remote.press(key);
    }

    private void passUntilShown(int id) {
        // Advances time until the text appears, for up to 10_000 in the same units that
        // remote.pass uses.
        assertTrue(remote.screen(), remote.passUntil(text(id), 10_000));
    }

    /** Moves to the menu button with this label, as a user does with the d-pad, and presses OK. */
    private void choose(int label) {
        // "*[label]" marks the focused button. Only one step to the right is tried, so the wanted
        // button must be focused already or sit just right of the focus.
        String wanted = "*[" + text(label) + "]";
        if (!remote.screen().contains(wanted)) keys("right");
        assertTrue(remote.screen(), remote.screen().contains(wanted));
        keys("ok");
    }

    /** Starts pairing and waits until the code approved at the portal has paired. */
    private void pair() {
        choose(R.string.tv_start_pairing);
        // Called with null here, whereas aRestartDuringPairingResumesIt passes an explicit user
        // code.
        service.approve(null);
        passUntilShown(R.string.tv_waiting);
    }

    /** Pairs, then checks for updates once published. */
    private void pairAndPublish() {
        remote = TvRemote.open();
        pair();
        // Published before Check updates is pressed, so the sync that follows finds content.
        service.publish();
        choose(R.string.tv_check_updates);
        assertShows(R.string.tv_active);
    }

    /** Settings, then the grid's reconnect item. */
    private void reconnect() {
        choose(R.string.tv_settings);
        // Moves from the focused settings item one step right to the reconnect item.
        keys("right", "ok");
    }

    @Test
    public void opensUnpairedOnAFreshInstall() {
        remote = TvRemote.open();
        assertShows(R.string.tv_unpaired);
        assertTrue(remote.screen().contains("[" + text(R.string.tv_start_pairing) + "]"));
    }

    @Test
    public void pairsWithTheCodeApprovedAtThePortal() {
        remote = TvRemote.open();
        choose(R.string.tv_start_pairing);
        assertShows(R.string.tv_pairing);
        String screen = remote.screen();
        assertTrue(screen, screen.contains(service.latestUserCode()));
        assertTrue(screen, screen.contains("[image: " + text(R.string.tv_qr_description) + "]"));
        // The pairing screen shows the user code, a QR image and a countdown. After
        // remote.pass(2_000), either 9:59 or 9:58 is accepted, depending on where the first tick
        // falls.
        assertTrue(screen, screen.contains(text(R.string.tv_pairing_expires, "10:00")));
        remote.pass(2_000);
        screen = remote.screen();
        assertTrue(screen, screen.contains(text(R.string.tv_pairing_expires, "9:59"))
                || screen.contains(text(R.string.tv_pairing_expires, "9:58")));
        service.approve(null);
        passUntilShown(R.string.tv_waiting);
        assertShows(R.string.tv_waiting_detail);
    }

    @Test
    public void aRestartDuringPairingResumesIt() {
        remote = TvRemote.open();
        choose(R.string.tv_start_pairing);
        String code = service.latestUserCode();
        // Closing and reopening restarts the activity. The same user code must reappear, and
        // approving that exact code must still pair.
        remote.close();
        remote = TvRemote.open();
        assertTrue(remote.screen(), remote.screen().contains(code));
        service.approve(code);
        passUntilShown(R.string.tv_waiting);
    }

    @Test
    public void deniedOrExpiredPairingOffersPairingAgain() {
        remote = TvRemote.open();
        choose(R.string.tv_start_pairing);
        service.deny(null);
        passUntilShown(R.string.tv_pairing_denied);
        choose(R.string.tv_pair_again);
        // After Pair again, "expire" moves the new attempt to the expired screen, with Pair again
        // offered once more.
        service.command("expire");
        passUntilShown(R.string.tv_pairing_expired);
        assertTrue(remote.screen().contains("[" + text(R.string.tv_pair_again) + "]"));
    }

    @Test
    public void aNewVersionReplacesTheOldOnReconnect() {
        pairAndPublish();
        // A second publish, so the reconnect must bring in version "2".
        service.publish();
        reconnect();
        assertShows(R.string.tv_active);
        choose(R.string.tv_settings);
        keys("ok");
        // Formats the device-info text with empty fields and version "2", takes its fourth line
        // and trims it, so the check compares only the content-version line.
        String contentVersion = text(R.string.tv_device_info_body, "", "", "", "2").split("\n")[3];
        assertTrue(remote.screen(), remote.screen().contains(contentVersion.trim()));
    }

    @Test
    public void fullScreenShowsTheVerifiedDashboardUntilBack() {
        pairAndPublish();
        choose(R.string.tv_fullscreen);
        // "[web page]" appears while the dashboard is rendered full screen; Back returns to the
        // active screen without it.
        assertTrue(remote.screen(), remote.screen().contains("[web page]"));
        assertShows(R.string.tv_fullscreen_return);
        keys("back");
        assertShows(R.string.tv_active);
        assertFalse(remote.screen().contains("[web page]"));
    }

    @Test
    public void reopeningAfterPairingGoesStraightToTheDashboard() {
        pairAndPublish();
        remote.close();
        remote = TvRemote.open();
        // Once paired and published, a reopened activity goes straight to the dashboard with no
        // key press.
        assertTrue(remote.screen(), remote.screen().contains("[web page]"));
    }

    @Test
    public void offlineShowsARetryCountdownAndComesBack() {
        remote = TvRemote.open();
        pair();
        // Offline before the first sync, so no content is cached and the empty offline screen
        // appears.
        service.setOffline(true);
        choose(R.string.tv_check_updates);
        assertShows(R.string.tv_offline);
        assertShows(R.string.tv_offline_empty);
        String screen = remote.screen();
        // Two seconds of back-off and up to half a second of jitter.
        assertTrue(screen, screen.contains(text(R.string.tv_retry_wait, 2))
                || screen.contains(text(R.string.tv_retry_wait, 3)));
        service.setOffline(false);
        // Once the service is back, the retry countdown alone leads back to the waiting screen.
        passUntilShown(R.string.tv_waiting);
    }

    @Test
    public void serviceFailuresGetTheirOwnScreens() {
        pairAndPublish();
        // A 503 maps to TEMPORARY in ContractTvApi.failure. The cached dashboard stays on screen,
        // and the app returns to active without a key press.
        service.command("fail 503 5");
        reconnect();
        assertShows(R.string.tv_sync_unavailable);
        assertShows(R.string.tv_offline_cached);
        passUntilShown(R.string.tv_active);
        // A 426 maps to RENDERER_INCOMPATIBLE and a 400 to INVALID_RESPONSE, and each gets its own
        // screen. After these, one more Retry shows the active screen again.
        service.command("fail 426");
        reconnect();
        assertShows(R.string.tv_renderer_upgrade);
        service.command("fail 400");
        choose(R.string.tv_retry);
        assertShows(R.string.tv_invalid_content);
        choose(R.string.tv_retry);
        assertShows(R.string.tv_active);
    }

    @Test
    public void settingsShowDeviceInformationAndPrivacy() {
        pairAndPublish();
        choose(R.string.tv_settings);
        String screen = remote.screen();
        // All five settings items must be listed as buttons; the first, device info, shows the
        // app's version name.
        for (int item : new int[]{R.string.tv_device_info, R.string.tv_retry, R.string.tv_unbind,
                R.string.tv_about_privacy, R.string.tv_close}) {
            assertTrue(screen, screen.contains("[" + text(item) + "]"));
        }
        keys("ok");
        assertTrue(remote.screen(), remote.screen().contains(BuildConfig.VERSION_NAME));
        keys("back");
        choose(R.string.tv_settings);
        // Down then right reaches the privacy item, whose screen shows the data-notice QR image.
        keys("down", "right", "ok");
        assertTrue(remote.screen(), remote.screen().contains("[image: " + text(R.string.tv_data_notice_qr) + "]"));
    }

    @Test
    public void unbindIsConfirmedByTheServiceOrRetried() {
        pairAndPublish();
        // With the service offline, the confirmed unbind cannot reach the service, so the
        // unconfirmed screen appears. Once the service is back online, the app completes it
        // without a key press, and the service's device list shows the device as revoked.
        service.setOffline(true);
        choose(R.string.tv_settings);
        keys("down", "ok");
        assertShows(R.string.tv_unbind_confirm);
        keys("right", "ok");
        assertShows(R.string.tv_unbind_unconfirmed);
        service.setOffline(false);
        passUntilShown(R.string.tv_revoked);
        assertTrue(remote.screen().contains("[" + text(R.string.tv_pair_again) + "]"));
        assertTrue(service.command("devices"), service.command("devices").contains("revoked"));
    }

    @Test
    public void revokedInThePortalOrRefusedByTheService() {
        pairAndPublish();
        // A 401 maps to UNAUTHORIZED and the authorization-invalid screen. The test then pairs
        // again, to show that a revoke made at the service is also detected.
        service.command("fail 401");
        reconnect();
        assertShows(R.string.tv_authorization_invalid);
        pair();
        // Revokes the device just paired, so the next Check updates shows the revoked screen.
        service.revokeNewestDevice();
        choose(R.string.tv_check_updates);
        assertShows(R.string.tv_revoked);
    }

    @Test
    public void backAsksBeforeClosing() {
        remote = TvRemote.open();
        // OK on the first back prompt keeps the activity open; choosing the button to its right
        // closes it.
        keys("back");
        assertShows(R.string.tv_exit_confirm);
        keys("ok");
        assertFalse(remote.finished());
        keys("back", "right", "ok");
        assertTrue(remote.finished());
    }

    /** Demo tools from Settings, then the tool at this place in the list. */
    private void demoTool(int place) {
        choose(R.string.tv_settings);
        // Two steps up from the focused settings item opens the demo tools list; place counts the
        // further steps down.
        keys("up", "up", "ok");
        for (int i = 0; i < place; i++) keys("down");
        keys("ok");
    }

    /** Starts the demo, approves its code, publishes and syncs. */
    private void demoPublished() {
        remote = TvRemote.open();
        // Tool 4 starts demo mode, which shows the demo badge and the code "DEMO-1".
        demoTool(4);
        assertTrue(remote.screen(), remote.screen().contains("DEMO-1"));
        assertShows(R.string.tv_demo_badge);
        choose(R.string.tv_demo_approve);
        passUntilShown(R.string.tv_demo_waiting);
        choose(R.string.tv_demo_publish);
        assertShows(R.string.tv_demo_publish_queued);
        reconnect();
        assertShows(R.string.tv_active);
    }

    @Test
    public void demoModeSimulatesTheServiceOnScreen() {
        demoPublished();
        // The demo dashboard shows its lease badge with 180.
        assertTrue(remote.screen(), remote.screen().contains(text(R.string.tv_demo_lease_badge, 180)));
        demoTool(1);
        assertShows(R.string.tv_active);
        // Tool 2 used once shows the offline screen; used again, it leads back to active after
        // waiting.
        demoTool(2);
        assertShows(R.string.tv_offline);
        demoTool(2);
        passUntilShown(R.string.tv_active);
        demoTool(3);
        // Tool 3 shows the revoked screen, and Reset returns the demo to its "DEMO-1" start.
        assertShows(R.string.tv_revoked);
        choose(R.string.tv_demo_reset);
        assertTrue(remote.screen(), remote.screen().contains("DEMO-1"));
    }

    @Test
    public void demoFullScreenShowsItsDashboardAndToolsOnMenu() {
        demoPublished();
        choose(R.string.tv_fullscreen);
        assertShows(R.string.tv_demo_fullscreen_return);
        // The theme label is compared exactly as displayed; publishing from the menu replaces the
        // first label with the second.
        assertTrue(remote.screen(), remote.screen().contains("主题 ux0924-s01"));
        keys("menu");
        assertTrue(remote.screen(), remote.screen().contains("*[" + text(R.string.tv_demo_publish) + "]"));
        keys("right", "ok");
        assertTrue(remote.screen(), remote.screen().contains("主题 ux0924-s02"));
        keys("back");
        assertFalse(remote.screen(), remote.screen().contains(text(R.string.tv_demo_theme)));
        assertTrue(remote.screen(), remote.screen().contains("[web page]"));
        // Menu, then four steps right, reaches the button that returns the demo to its "DEMO-1"
        // start.
        keys("menu", "right", "right", "right", "right", "ok");
        assertTrue(remote.screen(), remote.screen().contains("DEMO-1"));
    }
}
