/*
 * Runs the TV screen. It drives a TvController through pairing, publication sync, offline and
 * unbind phases, and turns each ViewState it returns into either a menu panel or a fullscreen
 * WebView rendering. Controller calls run off the main thread: runOperation queues them through
 * the unbind coordinator, and their results come back as main-thread posts. A post is dropped
 * unless the activity is started and the generation counter still matches the epoch captured when
 * the work was queued. scheduleNext then arms the next poll or retry on the shared worker, while
 * the fullscreen flags and a display lease timer decide when rendering may show.
 */
package com.torrarex.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torrarex.tv.core.ConfirmedUnbindCoordinator;
import com.torrarex.tv.core.ConfirmedUnbindIntent;
import com.torrarex.tv.core.DisplayHintTiming;
import com.torrarex.tv.core.TvApiException;
import com.torrarex.tv.core.TvController;
import com.torrarex.tv.core.TvModels;
import com.torrarex.tv.security.DisplayPayload;
import com.torrarex.tv.security.RendererDiagnostics;
import com.torrarex.tv.security.TrustedRenderer;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class MainActivity extends Activity {
    /**
     * Poll interval used only in demo mode for the ACTIVE and WAITING_FOR_PUBLISH phases; real
     * sessions use the controller's snapshotPollDelayMillis plus random jitter instead.
     */
    private static final long DEFAULT_SYNC_MILLIS = 30_000L;
    /**
     * Static single-thread scheduler shared by every instance of this activity in the process. It
     * runs the coordinator's work and the delayed polls from scheduleNext, so at most one of those
     * tasks runs at a time.
     */
    private static final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1);
    /**
     * Static single-thread executor handed to the unbind coordinator as its journal executor.
     */
    private static final ExecutorService journalWorker = Executors.newSingleThreadExecutor();
    /**
     * Static, so a failed unbind commit outlives this activity instance. While it is set,
     * executeOperation refuses every non-durable operation and shows the save-failed screen with
     * an unbind retry; confirmUnbind clears it before each new attempt.
     */
    private static final AtomicBoolean unbindCommitFailed = new AtomicBoolean();
    /**
     * Target of the last unbind attempt. It is static so that a retry can reuse it after the
     * controller has no target of its own, or from a new activity instance. It is cleared once the
     * controller reports REVOKED with no cleanup pending.
     */
    private static volatile ConfirmedUnbindIntent.Target retryUnbindTarget;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True between onResume and onPause; background work and posted callbacks check it and discard
     * their results when it is false.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Epoch counter. onResume, onPause, onDestroy and a network-available restart increment it,
     * and each queued operation captures the value so that results from an older epoch are
     * discarded.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private final RendererDiagnostics rendererDiagnostics = new RendererDiagnostics();
    private final DisplayHintTiming displayHintTiming = new DisplayHintTiming();
    /**
     * Volatile because it is created and replaced on worker threads but also read on the main
     * thread.
     */
    private volatile TvController controller;
    private ConfirmedUnbindCoordinator unbindCoordinator;
    /**
     * Latest ViewState applied on the main thread. It is null while a start, restart or unbind is
     * in progress, and most methods treat null as nothing to show or act on.
     */
    private TvModels.ViewState state;

    private FrameLayout display;
    private WebView webView;
    private TrustedRenderer renderer;
    private LinearLayout menu;
    private LinearLayout pairingRow;
    private TextView displayNotice;
    private TextView buildNotice;
    private TextView status;
    private TextView detail;
    private TextView expires;
    private ImageView qr;
    private TextView code;
    private LinearLayout demoControls;
    private HorizontalScrollView demoBar;
    private Button demoPublish;
    private Button demoTheme;
    private Button demoNetwork;
    private Button demoReset;
    private Button demoRevoke;
    private Button primary;
    private Button secondary;
    private AlertDialog activeDialog;

    private Bitmap qrBitmap;
    /**
     * User code whose QR image is currently shown; showPairingCode reuses the existing bitmap when
     * the code matches and encodes again only when it differs.
     */
    private String qrCode;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback connectivityCallback;
    /**
     * Pending poll or retry from scheduleNext. It is written on the worker and cancelled from
     * either thread, hence volatile.
     */
    private volatile ScheduledFuture<?> scheduled;
    /**
     * fullscreen means the display layer is showing now. fullscreenRequested survives
     * suspendFullscreen so fullscreen can resume once content is displayable again; only
     * leaveFullscreen clears it.
     */
    private boolean fullscreen;
    private boolean fullscreenRequested;
    /**
     * When set, maybeEnterAutomaticFullscreen enters fullscreen by itself once a verified ACTIVE
     * state arrives. D-pad keys on the buttons, dialogs, Back and unbind clear it; onCreate and a
     * pause during requested fullscreen set it.
     */
    private boolean automaticFullscreenPending;
    private boolean demoMode;
    /**
     * busy is true while startup or a controller operation is outstanding. manualActionPending
     * marks a user-started operation, and automatic poll results are ignored while it is set.
     * unbindInFlight selects the unbind wording for the blocked-display message.
     */
    private boolean busy;
    private boolean manualActionPending;
    private boolean unbindInFlight;
    /**
     * primaryAction is what the primary button runs. configureActions always resets
     * secondaryAction to NONE, because the secondary button opens settings instead.
     */
    private Action primaryAction = Action.NONE;
    private Action secondaryAction = Action.EXIT;

    /**
     * Ticks once a second while started, refreshing the pairing expiry text, the retry-button
     * countdowns and the demo lease badge. It stops rescheduling itself once started is false, and
     * onPause also removes it.
     */
    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            if (!started.get()) return;
            updatePairingCountdown();
            updateRetryCountdown();
            updateBuildNotice();
            main.postDelayed(this, 1_000);
        }
    };
    private final Runnable hideDisplayHint = this::updateDisplayNotice;
    /**
     * Fires when the lease armed by armDisplayLease runs out. If the state can still display, the
     * lease was renewed and the timer is re-armed for the new remaining time. Otherwise the screen
     * drops out of fullscreen while keeping the request, and offers a sync in ACTIVE or a retry in
     * other phases.
     */
    private final Runnable expireDisplayLease = new Runnable() {
        @Override
        public void run() {
            if (!started.get() || state == null || state.snapshot == null) return;
            if (state.canDisplay()) {
                armDisplayLease();
            } else {
                suspendFullscreen();
                setMessage(R.string.tv_display_paused, R.string.tv_display_paused_detail);
                configureActions(
                        R.string.tv_retry,
                        state.phase == TvModels.Phase.ACTIVE ? Action.SYNC : Action.RETRY,
                        R.string.tv_exit,
                        Action.EXIT
                );
            }
        }
    };
    /**
     * Snapshot version that was current when the renderer last reported a finished frame; reset
     * whenever the renderer is torn down.
     */
    private String renderedVersion;
    /**
     * Set when the renderer process is gone or the WebView cannot be created. From then on this
     * instance never renders again, and the failure screen offers only exit.
     */
    private boolean rendererUnavailable;
    /**
     * rendererLoaded tells updateDisplay whether the current renderer has already been given a
     * bundle. rendererReady is set by onRendered and cleared before each render, so the WebView
     * becomes visible only after a frame arrives.
     */
    private boolean rendererLoaded;
    private boolean rendererReady;
    /**
     * demoOffline mirrors the simulated network switch of the demo API. demoPublicationQueued
     * keeps the publish-queued wording until a snapshot with a new version is applied.
     */
    private boolean demoOffline;
    private boolean demoPublicationQueued;

    private TvControllerFactory.DemoSession demoSession;

    /**
     * The unbind coordinator is built first because every controller operation, including the
     * close in onDestroy, is queued through it. The screen starts in a connecting state where only
     * exit works; the controller itself is started in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unbindCoordinator = new ConfirmedUnbindCoordinator(
                TvControllerFactory.confirmedUnbindStore(getApplicationContext()),
                journalWorker,
                worker);
        // Cancelled polls are removed from the worker queue at once instead of waiting out their
        // delay, and delayed tasks are dropped if the worker is ever shut down.
        worker.setRemoveOnCancelPolicy(true);
        worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        buildViews();
        // Marks the first verified ACTIVE state after launch to open fullscreen without a key
        // press.
        automaticFullscreenPending = true;
        status.setText(R.string.tv_connecting);
        detail.setText(R.string.tv_processing);
        configureActions(R.string.tv_processing, Action.NONE, R.string.tv_exit, Action.EXIT);
        applyImmersiveMode();
    }

    /**
     * Creates the WebView only once and adds it at index 0 of the display layer, so the notice and
     * demo bar added in buildViews stay drawn above it. It is not focusable, so D-pad focus stays
     * on the native controls. A new TrustedRenderer and listener are bound on every call;
     * enterFullscreen calls this only when no renderer exists.
     */
    private void initializeRenderer() {
        if (webView == null) {
            webView = new WebView(this);
            webView.setBackgroundColor(color(R.color.tv_background));
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
            display.addView(webView, 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        renderer = new TrustedRenderer(this, webView, new TrustedRenderer.Listener() {
            @Override
            public void onCapabilities(String capabilities) {
                rendererDiagnostics.capabilities(capabilities);
            }

            @Override
            public void onEntryReady() {
                rendererDiagnostics.renderState(1);
            }

            // Shows the WebView only if the activity is still started, fullscreen and displayable.
            // If fullscreen was requested but an ACTIVE or OFFLINE state can no longer display, it
            // suspends so the request survives and fullscreen can resume later. In any other case
            // it leaves fullscreen entirely.
            @Override
            public void onRendered() {
                rendererDiagnostics.renderState(2);
                rendererReady = true;
                renderedVersion = state != null && state.snapshot != null ? state.snapshot.version : null;
                if (started.get() && fullscreen && state != null && state.canDisplay()) {
                    webView.setVisibility(View.VISIBLE);
                    displayHintTiming.onFrameReady(SystemClock.uptimeMillis());
                    updateDisplayNotice();
                } else if (started.get() && state != null && fullscreenRequested
                        && (state.phase == TvModels.Phase.ACTIVE
                                || state.phase == TvModels.Phase.OFFLINE)) {
                    suspendFullscreen();
                } else {
                    leaveFullscreen();
                }
            }

            // A renderer process crash marks the renderer unavailable for the rest of this
            // instance; other failures show the retryable failure screen. The failure name is
            // appended after showRendererFailure has set the detail text, so it is not
            // overwritten.
            @Override
            public void onFailure(TrustedRenderer.Failure failure) {
                rendererDiagnostics.failure(failure.name());
                rendererDiagnostics.renderState(3);
                if (failure == TrustedRenderer.Failure.RENDER_PROCESS_GONE) {
                    rendererUnavailable = true;
                }
                showRendererFailure();
                detail.append("\n诊断码：" + failure.name());
            }
        });
    }

    /**
     * Every resume starts over. The previous state is dropped, the screen shows connecting with
     * only exit, and a fresh epoch is taken so anything still queued from before the pause is
     * ignored. In demo mode the session is replaced on the worker before start, and the network
     * and publish flags reset to match the new session.
     */
    @Override
    protected void onResume() {
        super.onResume();
        displayHintTiming.beginSession();
        state = null;
        manualActionPending = false;
        unbindInFlight = false;
        busy = true;
        leaveFullscreen();
        setMessage(R.string.tv_connecting, R.string.tv_processing);
        configureActions(R.string.tv_processing, Action.NONE, R.string.tv_exit, Action.EXIT);
        started.set(true);
        if (demoMode) {
            demoOffline = false;
            demoPublicationQueued = false;
        }
        // The WebView is resumed only if it exists and its renderer process has not died.
        if (!rendererUnavailable && webView != null) webView.onResume();
        final int epoch = generation.incrementAndGet();
        runOperation(epoch, () -> {
            if (demoMode) replaceDemoSession();
            controller.start();
        });
        // The countdown tick and connectivity watch begin after the start is queued, so a network
        // callback that arrives now sees busy with no state and is skipped.
        main.post(countdown);
        watchConnectivity();
    }

    /**
     * Invalidates the epoch and cancels the scheduled poll so that in-flight work cannot update
     * the screen. It also removes all three main-thread timers and tears down fullscreen and
     * pairing output.
     */
    @Override
    protected void onPause() {
        started.set(false);
        // Remembers requested fullscreen so the next verified ACTIVE state after resume returns to
        // it.
        if (fullscreenRequested) automaticFullscreenPending = true;
        if (activeDialog != null) activeDialog.dismiss();
        stopWatchingConnectivity();
        generation.incrementAndGet();
        cancelScheduled();
        main.removeCallbacks(countdown);
        main.removeCallbacks(hideDisplayHint);
        main.removeCallbacks(expireDisplayLease);
        leaveFullscreen();
        state = null;
        manualActionPending = false;
        unbindInFlight = false;
        busy = true;
        configureActions(R.string.tv_processing, Action.NONE, R.string.tv_exit, Action.EXIT);
        clearPairingImage();
        if (!rendererUnavailable && webView != null) webView.onPause();
        super.onPause();
    }

    /**
     * Closing the demo session or controller is queued through the coordinator, so it runs after
     * operations already queued ahead of it on the worker. removeCallbacksAndMessages(null) clears
     * every pending main-thread post, including result posts from operations still running.
     */
    @Override
    protected void onDestroy() {
        started.set(false);
        generation.incrementAndGet();
        cancelScheduled();
        main.removeCallbacksAndMessages(null);
        if (renderer != null) renderer.destroy();
        clearPairingImage();
        unbindCoordinator.enqueueAfterJournal(
                () -> {
                    if (demoSession != null) demoSession.close();
                    else if (controller != null) controller.close();
                },
                null);
        super.onDestroy();
    }

    /**
     * Each time the window regains focus, for example after a dialog closes, the immersive flags
     * are reapplied, a pending automatic fullscreen is attempted and focus moves to a usable
     * button if needed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveMode();
            maybeEnterAutomaticFullscreen();
            ensureUsableFocus();
        }
    }

    /**
     * Back works in layers. In fullscreen with the demo bar visible it only hides the bar; in
     * fullscreen it returns to the menu and cancels automatic re-entry; from the menu it asks for
     * exit confirmation with Cancel focused.
     */
    @Override
    public void onBackPressed() {
        if (fullscreen && demoControls != null && demoControls.getVisibility() == View.VISIBLE) {
            showDemoControls(false);
            return;
        }
        if (fullscreen) {
            automaticFullscreenPending = false;
            leaveFullscreen();
            primary.requestFocus();
        } else {
            showModal(new AlertDialog.Builder(this)
                    .setTitle(R.string.tv_exit_confirm)
                    .setMessage(R.string.tv_exit_confirm_detail)
                    .setNegativeButton(R.string.tv_cancel, null)
                    .setPositiveButton(R.string.tv_exit, (dialog, which) -> finish())
                    .create(), true);
        }
    }

    /**
     * In demo fullscreen the Menu key toggles the demo bar and focuses its first button when
     * shown. The key is consumed only in that case; all others go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (demoMode && fullscreen && keyCode == KeyEvent.KEYCODE_MENU) {
            boolean show = demoControls.getVisibility() != View.VISIBLE;
            showDemoControls(show);
            if (show) demoPublish.requestFocus();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds two full-size layers in one FrameLayout. The display layer holds the WebView slot,
     * the return hint and the demo bar, and starts hidden. The menu layer holds the brand row,
     * status panel, pairing row and two action buttons. enterFullscreen and suspendFullscreen
     * switch between the layers by visibility.
     */
    private void buildViews() {
        final int background = color(R.color.tv_background);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(background);

        display = new FrameLayout(this);
        display.setVisibility(View.GONE);
        displayNotice = label(R.string.tv_fullscreen_return, 16, R.color.tv_text);
        displayNotice.setBackgroundColor(background);
        displayNotice.setPadding(dp(18), dp(10), dp(18), dp(10));
        FrameLayout.LayoutParams noticeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        noticeParams.bottomMargin = dp(16);
        display.addView(displayNotice, noticeParams);
        // The demo bar scrolls horizontally so all five demo buttons fit on narrow screens; it
        // sits at the same bottom position as the return hint.
        demoBar = new HorizontalScrollView(this);
        demoControls = new LinearLayout(this);
        demoControls.setBackgroundColor(background);
        demoControls.setPadding(dp(8), dp(8), dp(8), dp(8));
        demoBar.addView(demoControls);
        demoPublish = demoButton(R.string.tv_demo_publish, Action.DEMO_PUBLISH);
        demoTheme = demoButton(R.string.tv_demo_theme, Action.DEMO_THEME);
        demoNetwork = demoButton(R.string.tv_demo_disconnect, Action.DEMO_NETWORK);
        demoRevoke = demoButton(R.string.tv_demo_revoke, Action.DEMO_REVOKE);
        // The reset button runs DEMO_START, which builds a fresh demo session and starts pairing.
        demoReset = demoButton(R.string.tv_demo_reset, Action.DEMO_START);
        showDemoControls(false);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(64),
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        barParams.bottomMargin = dp(16);
        display.addView(demoBar, barParams);
        root.addView(display, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        menu = column();
        menu.setPadding(dp(24), dp(12), dp(24), dp(12));
        LinearLayout brand = new LinearLayout(this);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_tv);
        logo.setContentDescription(getString(R.string.app_name));
        brand.addView(logo, new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView title = label(R.string.tv_title, 20, R.color.tv_text);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = dp(10);
        brand.addView(title, titleParams);
        // The badge text is filled in by updateBuildNotice; a text resource of 0 leaves it empty
        // until then.
        buildNotice = label(0, 14, R.color.tv_muted);
        LinearLayout.LayoutParams noticeBadgeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        noticeBadgeParams.leftMargin = dp(16);
        brand.addView(buildNotice, noticeBadgeParams);
        menu.addView(brand, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout center = new FrameLayout(this);
        // Height 0 with weight 1 lets the center area take all the space between the brand row and
        // the remote hint; the panel is centered inside it.
        menu.addView(center, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout panel = column();
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(24), dp(12), dp(24), dp(12));
        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(color(R.color.tv_panel));
        panelBackground.setCornerRadius(dp(8));
        panel.setBackground(panelBackground);
        // The panel is 560dp wide but keeps 24dp free on each side on narrow screens. For example,
        // density 2.0 and a 1920px width give min(1120, 1824) = 1120px.
        int panelWidth = Math.min(dp(560),
                getResources().getDisplayMetrics().widthPixels - dp(48));
        center.addView(panel, new FrameLayout.LayoutParams(
                panelWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        status = label(R.string.tv_connecting, 24, R.color.tv_text);
        status.setGravity(Gravity.CENTER);
        status.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(status, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        detail = label(R.string.tv_processing, 18, R.color.tv_muted);
        detail.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = dp(8);
        panel.addView(detail, detailParams);

        pairingRow = new LinearLayout(this);
        pairingRow.setOrientation(LinearLayout.HORIZONTAL);
        pairingRow.setGravity(Gravity.CENTER);
        pairingRow.setVisibility(View.GONE);
        LinearLayout.LayoutParams pairingParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pairingParams.topMargin = dp(8);
        panel.addView(pairingRow, pairingParams);
        qr = new ImageView(this);
        qr.setContentDescription(getString(R.string.tv_qr_description));
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qr.setVisibility(View.GONE);
        pairingRow.addView(qr, new LinearLayout.LayoutParams(dp(112), dp(112)));
        LinearLayout pairingText = column();
        pairingText.setPadding(dp(20), 0, 0, 0);
        pairingText.setGravity(Gravity.CENTER);
        pairingRow.addView(pairingText, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The code view allows two lines because codes of up to 64 characters pass validUserCode.
        code = label(0, 26, R.color.tv_text);
        code.setGravity(Gravity.CENTER);
        code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        code.setMaxLines(2);
        code.setVisibility(View.GONE);
        pairingText.addView(code, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        expires = label(0, 16, R.color.tv_muted);
        expires.setGravity(Gravity.CENTER);
        expires.setVisibility(View.GONE);
        LinearLayout.LayoutParams expiresParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        expiresParams.topMargin = dp(8);
        pairingText.addView(expires, expiresParams);

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = dp(12);
        panel.addView(actions, actionsParams);
        primary = button();
        secondary = button();
        primary.setSingleLine(true);
        secondary.setSingleLine(true);
        primary.setMinHeight(dp(46));
        secondary.setMinHeight(dp(46));
        primary.setPadding(dp(12), dp(8), dp(12), dp(8));
        secondary.setPadding(dp(12), dp(8), dp(12), dp(8));
        secondary.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        // The secondary button always opens settings, whatever secondaryAction holds; the primary
        // button runs the action chosen by configureActions.
        primary.setOnClickListener(view -> perform(primaryAction));
        secondary.setOnClickListener(view -> showSettings());
        // A D-pad key on an action button means the user is navigating, so the pending automatic
        // fullscreen is cancelled. Returning false lets normal focus movement continue.
        View.OnKeyListener keepControlSelection = (view, key, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && (key == KeyEvent.KEYCODE_DPAD_LEFT
                    || key == KeyEvent.KEYCODE_DPAD_RIGHT
                    || key == KeyEvent.KEYCODE_DPAD_UP
                    || key == KeyEvent.KEYCODE_DPAD_DOWN)) {
                automaticFullscreenPending = false;
            }
            return false;
        };
        primary.setOnKeyListener(keepControlSelection);
        secondary.setOnKeyListener(keepControlSelection);
        actions.addView(primary, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        secondaryParams.leftMargin = dp(12);
        actions.addView(secondary, secondaryParams);

        TextView remoteHint = label(R.string.tv_remote_hint, 14, R.color.tv_muted);
        remoteHint.setGravity(Gravity.CENTER);
        menu.addView(remoteHint, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(menu, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        updateBuildNotice();
    }

    /**
     * EXIT and FULLSCREEN are handled at once on the main thread and UNBIND goes to confirmUnbind;
     * perform runs every other action on the worker as a manual operation.
     */
    private enum Action {
        NONE, PAIR, RETRY, SYNC, FULLSCREEN, EXIT,
        DEMO_START, DEMO_APPROVE, DEMO_PUBLISH, DEMO_THEME, DEMO_NETWORK, DEMO_REVOKE,
        UNBIND
    }

    /**
     * Exit and fullscreen act immediately even while busy. Every other action is ignored while
     * busy, while a manual operation is pending, or when not started. The remaining actions mark a
     * manual operation, disable the buttons, cancel the scheduled poll and queue the controller
     * call under the current epoch, so a later resume or network restart discards its result.
     */
    private void perform(Action action) {
        if (action == Action.EXIT) {
            finish();
            return;
        }
        if (action == Action.FULLSCREEN) {
            displayHintTiming.beginSession();
            enterFullscreen();
            return;
        }
        if (busy || manualActionPending || action == Action.NONE || !started.get()) return;
        // Demo tools other than start need a running demo session.
        if (action != Action.DEMO_START && action.name().startsWith("DEMO_")
                && (!demoMode || demoSession == null)) return;
        if (action == Action.UNBIND) {
            confirmUnbind();
            return;
        }
        // Starting a demo leaves fullscreen and clears the pairing image before the session swap,
        // so nothing from the previous controller stays on screen.
        if (action == Action.DEMO_START) {
            demoMode = true;
            demoOffline = false;
            demoPublicationQueued = false;
            leaveFullscreen();
            clearPairingImage();
        }
        // Demo flags change on the main thread before queuing so labels already match. For
        // example, DEMO_NETWORK on an online demo sets demoOffline to true, and the worker then
        // calls setOffline(true).
        if (action == Action.DEMO_NETWORK) demoOffline = !demoOffline;
        if (action == Action.DEMO_REVOKE) demoOffline = false;
        if (action == Action.DEMO_PUBLISH) demoPublicationQueued = true;
        // A retry in REVOKE_UNCONFIRMED continues an unbind, so the blocked-display message will
        // use the unbind wording.
        unbindInFlight = action == Action.UNBIND
                || (action == Action.RETRY
                    && state != null && state.phase == TvModels.Phase.REVOKE_UNCONFIRMED);
        manualActionPending = true;
        busy = true;
        primary.setEnabled(false);
        secondary.setEnabled(secondaryAction == Action.EXIT);
        updateDemoControls();
        cancelScheduled();
        runOperation(generation.get(), () -> {
            // The controller is created lazily on the worker if no start has created it yet.
            if (controller == null) controller = TvControllerFactory.create(getApplicationContext());
            switch (action) {
                case PAIR:
                    controller.beginPairing();
                    break;
                case SYNC:
                    controller.syncPublished();
                    break;
                case DEMO_START:
                    replaceDemoSession();
                    controller.start();
                    controller.beginPairing();
                    break;
                case DEMO_APPROVE:
                    demoSession.api.approvePairing();
                    controller.pollPairing();
                    break;
                case DEMO_PUBLISH:
                    demoSession.api.publishNext();
                    break;
                case DEMO_THEME:
                    demoSession.api.nextTheme();
                    controller.syncPublished();
                    break;
                case DEMO_NETWORK:
                    demoSession.api.setOffline(demoOffline);
                    controller.syncPublished();
                    break;
                case DEMO_REVOKE:
                    demoSession.api.setOffline(false);
                    demoSession.api.revoke();
                    controller.syncPublished();
                    break;
                // RETRY and any other action without its own case fall back to controller.retry.
                default:
                    controller.retry();
                    break;
            }
        }, true);
    }

    /**
     * Starts a confirmed unbind. The target comes from the controller, or from the static
     * retryUnbindTarget when the controller has none, and is stored back so a later retry uses the
     * same one. The screen is blanked with no actions while the coordinator handles the commit.
     * revokeSelf runs as a durable operation, so it is carried out even if this epoch ends.
     */
    private void confirmUnbind() {
        final TvController owner = controller;
        ConfirmedUnbindIntent.Target target = owner == null
                ? null
                : owner.currentSelfRevokeTarget();
        if (target == null) target = retryUnbindTarget;
        retryUnbindTarget = target;
        unbindCommitFailed.set(false);
        final int epoch = generation.get();
        automaticFullscreenPending = false;
        manualActionPending = true;
        unbindInFlight = true;
        busy = true;
        state = null;
        cancelScheduled();
        main.removeCallbacks(expireDisplayLease);
        leaveFullscreen();
        clearPairingImage();
        setMessage(R.string.tv_display_paused, R.string.tv_unbind_saving);
        configureActions(R.string.tv_processing, Action.NONE, 0, Action.NONE);
        unbindCoordinator.confirm(
                target,
                () -> executeOperation(
                        epoch,
                        () -> controller.revokeSelf(),
                        true,
                        true),
                result -> {
                    // The failure flag is set on the callback thread before the main-thread post,
                    // so operations queued afterwards are refused even if this screen is gone by
                    // then.
                    if (result == ConfirmedUnbindCoordinator.Status.NOT_ACCEPTED) {
                        unbindCommitFailed.set(true);
                    }
                    main.post(() -> {
                        if (!started.get() || generation.get() != epoch) return;
                        // NOT_ACCEPTED re-enables the screen with an unbind retry as the only
                        // action. The deferred and queued results only change the detail text, and
                        // the queued wording applies only while the manual operation is still
                        // outstanding.
                        if (result == ConfirmedUnbindCoordinator.Status.NOT_ACCEPTED) {
                            manualActionPending = false;
                            unbindInFlight = false;
                            busy = false;
                            setMessage(R.string.tv_display_paused,
                                    R.string.tv_unbind_save_failed);
                            configureActions(R.string.tv_retry, Action.UNBIND,
                                    0, Action.NONE);
                        } else if (result == ConfirmedUnbindCoordinator.Status
                                .ACCEPTED_DEFERRED) {
                            detail.setText(R.string.tv_unbind_saved_deferred);
                        } else if (result == ConfirmedUnbindCoordinator.Status
                                .ACCEPTED_QUEUED && manualActionPending) {
                            detail.setText(R.string.tv_unbind_confirming);
                        }
                    });
                });
    }

    /**
     * Runs on the worker. It closes the previous demo session, or the real controller when no demo
     * ran, before replacing the controller with the new demo one.
     */
    private void replaceDemoSession() {
        if (demoSession != null) demoSession.close();
        else if (controller != null) controller.close();
        demoSession = TvControllerFactory.createDemo();
        controller = demoSession.controller;
    }

    /**
     * Automatic operations; their results are dropped while a manual operation is pending.
     */
    private void runOperation(int epoch, Runnable operation) {
        runOperation(epoch, operation, false);
    }

    /**
     * The epoch check happens when the queued task runs, not when it is queued, so work queued
     * just before a pause is skipped.
     */
    private void runOperation(int epoch, Runnable operation, boolean manualOperation) {
        unbindCoordinator.enqueueAfterJournal(
                () -> executeOperation(epoch, operation, manualOperation, false),
                null);
    }

    /**
     * Runs on the worker. It checks the epoch and the commit failure, then runs the operation with
     * a display-blocked listener installed. Afterwards it reads the controller state, posts
     * applyState to the main thread and schedules the next poll. Any RuntimeException from the
     * controller becomes the generic error screen with a retry.
     */
    private void executeOperation(int epoch, Runnable operation, boolean manualOperation,
            boolean durableOperation) {
        // Durable operations (the confirmed unbind) run even when this screen is no longer current.
        if (!durableOperation && (!started.get() || generation.get() != epoch)) return;
        // After a failed unbind commit only the durable revoke may run; anything else shows the
        // save-failed screen again, guarded by the epoch on the main thread.
        if (!durableOperation && unbindCommitFailed.get()) {
            main.post(() -> {
                if (!started.get() || generation.get() != epoch) return;
                manualActionPending = false;
                busy = false;
                state = null;
                leaveFullscreen();
                setMessage(R.string.tv_display_paused,
                        R.string.tv_unbind_save_failed);
                configureActions(R.string.tv_retry, Action.UNBIND,
                        0, Action.NONE);
            });
            return;
        }
        try {
            cancelScheduled();
            if (controller == null) controller = TvControllerFactory.create(getApplicationContext());
            // The controller may call this listener while the operation runs, to hide content at
            // once. It drops the state, clears fullscreen and pairing output, and shows a
            // confirming message until the operation's final state arrives.
            Runnable displayBlocked = () -> main.post(() -> {
                if (!started.get() || generation.get() != epoch) return;
                if (!durableOperation && unbindCommitFailed.get()) return;
                // Once unbindInFlight is set it stays true for this blocked period; a
                // REVOKE_UNCONFIRMED state also selects the unbind wording.
                unbindInFlight = unbindInFlight || (state != null
                        && state.phase == TvModels.Phase.REVOKE_UNCONFIRMED);
                state = null;
                busy = true;
                main.removeCallbacks(expireDisplayLease);
                leaveFullscreen();
                clearPairingImage();
                setMessage(R.string.tv_display_paused,
                        unbindInFlight ? R.string.tv_unbind_confirming
                                : R.string.tv_confirming_state);
                configureActions(R.string.tv_processing, Action.NONE,
                        R.string.tv_exit, Action.EXIT);
            });
            controller.setDisplayBlockedListener(displayBlocked);
            operation.run();
            controller.setDisplayBlockedListener(displayBlocked);
            // The state is read on the worker right after the operation, so the posted update and
            // scheduleNext use the same value.
            final TvModels.ViewState next = controller.state();
            // Only a fully completed revoke forgets the retry target; with cleanup still pending,
            // a later retry needs it.
            if (next.phase == TvModels.Phase.REVOKED && !next.cleanupPending) {
                retryUnbindTarget = null;
            }
            main.post(() -> {
                if (!started.get() || generation.get() != epoch) return;
                if (!durableOperation && unbindCommitFailed.get()) return;
                // An automatic result that arrives while a manual action is pending is discarded,
                // so it cannot overwrite the manual action's screen or re-enable its buttons. The
                // manual operation's own result clears the flag.
                if (!manualOperation && manualActionPending) return;
                if (manualOperation) manualActionPending = false;
                busy = false;
                unbindInFlight = false;
                applyState(next);
            });
            // Called from the worker; scheduleNext makes its own started and epoch check.
            scheduleNext(next, epoch);
        } catch (RuntimeException error) {
            main.post(() -> {
                if (!started.get() || generation.get() != epoch) return;
                if (!durableOperation && unbindCommitFailed.get()) return;
                if (!manualOperation && manualActionPending) return;
                if (manualOperation) manualActionPending = false;
                busy = false;
                unbindInFlight = false;
                leaveFullscreen();
                clearPairingImage();
                status.setText(R.string.tv_error);
                detail.setText(R.string.tv_error_detail);
                configureActions(R.string.tv_retry, Action.RETRY, R.string.tv_exit, Action.EXIT);
                updateDemoControls();
            });
        }
    }

    /**
     * Picks the delay for the next automatic step from the phase. For ACTIVE and
     * WAITING_FOR_PUBLISH outside demo mode it is snapshotPollDelayMillis plus 0 to 10,000 ms of
     * jitter; for example, 60,000 gives 60,000 to 70,000 ms. Retry phases wait until
     * nextActionAtMonotonicMillis, at least 500 ms: a time 3,200 ms ahead waits 3,200, and a time
     * already past waits 500.
     */
    private void scheduleNext(TvModels.ViewState next, int epoch) {
        if (!started.get() || generation.get() != epoch) return;
        final long delay;
        switch (next.phase) {
            case WAITING_FOR_PUBLISH:
            case ACTIVE:
                delay = demoMode
                        ? DEFAULT_SYNC_MILLIS
                        : next.snapshotPollDelayMillis
                        + ThreadLocalRandom.current().nextInt(10_001);
                break;
            case PAIRING:
            case OFFLINE:
            case ERROR:
            case REVOKE_UNCONFIRMED:
                // Nothing is scheduled when the service is not configured or no next action time
                // is set; the user must act.
                if (next.problem == TvApiException.Kind.NOT_CONFIGURED
                        || next.nextActionAtMonotonicMillis <= 0) return;
                delay = Math.max(500,
                        next.nextActionAtMonotonicMillis - SystemClock.elapsedRealtime());
                break;
            case REVOKED:
                // REVOKED schedules only while cleanup is still pending and a time is set.
                if (!next.cleanupPending || next.nextActionAtMonotonicMillis <= 0) return;
                delay = Math.max(500,
                        next.nextActionAtMonotonicMillis - SystemClock.elapsedRealtime());
                break;
            default:
                return;
        }
        // When the task fires, it picks the call from the controller's phase at that moment rather
        // than from next, and queues it as an automatic operation under the same epoch.
        scheduled = worker.schedule(() -> {
            if (started.get() && generation.get() == epoch) runOperation(epoch, () -> {
                switch (controller.state().phase) {
                    case PAIRING:
                        controller.pollPairing();
                        break;
                    case ACTIVE:
                    case WAITING_FOR_PUBLISH:
                        controller.syncPublished();
                        break;
                    default:
                        controller.retry();
                        break;
                }
            });
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(false) lets a task that has already started finish; its result is still filtered by
     * epoch and started.
     */
    private void cancelScheduled() {
        ScheduledFuture<?> pending = scheduled;
        if (pending != null) pending.cancel(false);
        scheduled = null;
    }

    /**
     * Main-thread update from a fresh ViewState. It stores the state and refreshes the badges,
     * lease timer and fullscreen. It then picks the message and the actions from problem and
     * phase; NOT_CONFIGURED overrides any phase and returns before the fullscreen handling at the
     * end.
     */
    private void applyState(TvModels.ViewState next) {
        // The publish-queued wording is cleared when the first snapshot arrives or its version
        // changes. For example, versions a then a keep it, and a then b clear it.
        if (next.snapshot != null
                && (state == null || state.snapshot == null
                    || !next.snapshot.version.equals(state.snapshot.version))) {
            demoPublicationQueued = false;
        }
        state = next;
        updateBuildNotice();
        updateDemoControls();
        armDisplayLease();
        // A non-displayable state with a snapshot in ACTIVE or OFFLINE only suspends, keeping
        // fullscreenRequested so fullscreen resumes once display is allowed again; other phases
        // leave fullscreen outright.
        if (!next.canDisplay()) {
            if (next.snapshot != null
                    && (next.phase == TvModels.Phase.ACTIVE
                        || next.phase == TvModels.Phase.OFFLINE)) {
                suspendFullscreen();
            } else {
                leaveFullscreen();
            }
        }
        // Pairing output is shown only in the PAIRING phase.
        if (next.phase != TvModels.Phase.PAIRING) clearPairingImage();
        if (next.problem == TvApiException.Kind.NOT_CONFIGURED) {
            status.setText(R.string.tv_not_configured);
            detail.setText(R.string.tv_not_configured_detail);
            configureActions(R.string.tv_service_disabled, Action.NONE, 0, Action.NONE);
            return;
        }
        switch (next.phase) {
            case PAIRING:
                setMessage(R.string.tv_pairing, demoMode
                        ? R.string.tv_demo_pairing_detail
                        : R.string.tv_pairing_detail);
                configureActions(
                        demoMode ? R.string.tv_demo_approve : R.string.tv_waiting_button,
                        demoMode ? Action.DEMO_APPROVE : Action.NONE,
                        R.string.tv_exit,
                        Action.EXIT
                );
                showPairingCode(next.userCode);
                updatePairingCountdown();
                break;
            case ACTIVE:
                if (next.canDisplay()) {
                    setMessage(R.string.tv_active,
                            demoPublicationQueued
                                    ? R.string.tv_demo_publish_queued
                                    : R.string.tv_active_detail);
                    configureActions(R.string.tv_fullscreen, Action.FULLSCREEN, R.string.tv_check_updates, Action.SYNC);
                } else {
                    setMessage(R.string.tv_display_paused, R.string.tv_display_paused_detail);
                    configureActions(R.string.tv_check_updates, Action.SYNC, R.string.tv_exit, Action.EXIT);
                }
                break;
            case WAITING_FOR_PUBLISH:
                setMessage(R.string.tv_waiting,
                        demoPublicationQueued
                                ? R.string.tv_demo_publish_queued
                                : demoMode ? R.string.tv_demo_waiting : R.string.tv_waiting_detail);
                configureActions(demoMode ? R.string.tv_demo_publish : R.string.tv_check_updates,
                        demoMode ? Action.DEMO_PUBLISH : Action.SYNC,
                        R.string.tv_exit, Action.EXIT);
                break;
            case OFFLINE:
                // OFFLINE takes its title from the problem (network versus other sync failure) and
                // its detail from whether cached content can still display, which also decides
                // whether fullscreen is offered.
                setMessage(next.problem == TvApiException.Kind.NETWORK ? R.string.tv_offline : R.string.tv_sync_unavailable,
                        next.canDisplay() ? R.string.tv_offline_cached : R.string.tv_offline_empty);
                if (next.canDisplay()) configureActions(R.string.tv_fullscreen, Action.FULLSCREEN, R.string.tv_retry, Action.RETRY);
                else configureActions(R.string.tv_retry, Action.RETRY, R.string.tv_exit, Action.EXIT);
                break;
            case REVOKE_UNCONFIRMED:
                setMessage(R.string.tv_unbind_unconfirmed,
                        R.string.tv_unbind_unconfirmed_detail);
                configureActions(R.string.tv_retry_unbind, Action.RETRY,
                        R.string.tv_exit, Action.EXIT);
                break;
            case REVOKED:
                setMessage(R.string.tv_revoked, R.string.tv_revoked_detail);
                configureActions(
                        demoMode ? R.string.tv_demo_reset : R.string.tv_pair_again,
                        demoMode ? Action.DEMO_START : Action.PAIR,
                        R.string.tv_exit,
                        Action.EXIT
                );
                break;
            case UNPAIRED:
                setMessage(next.problem == TvApiException.Kind.UNAUTHORIZED
                        ? R.string.tv_authorization_invalid
                        : R.string.tv_unpaired,
                        next.problem == TvApiException.Kind.UNAUTHORIZED
                        ? R.string.tv_authorization_invalid_detail
                        : R.string.tv_unpaired_detail);
                configureActions(R.string.tv_start_pairing, Action.PAIR, R.string.tv_exit, Action.EXIT);
                break;
            case PAIRING_EXPIRED:
                setMessage(R.string.tv_pairing_expired, R.string.tv_pairing_expired_detail);
                configureActions(R.string.tv_pair_again, Action.PAIR, R.string.tv_exit, Action.EXIT);
                break;
            case PAIRING_DENIED:
                setMessage(R.string.tv_pairing_denied, R.string.tv_pairing_denied_detail);
                configureActions(R.string.tv_pair_again, Action.PAIR, R.string.tv_exit, Action.EXIT);
                break;
            // Covers ERROR and any phase without its own case; the problem kind picks a specific
            // message, with a generic error otherwise.
            default:
                if (next.problem == TvApiException.Kind.RENDERER_INCOMPATIBLE) {
                    setMessage(R.string.tv_renderer_upgrade,
                            R.string.tv_renderer_upgrade_detail);
                } else if (next.problem == TvApiException.Kind.RENDERER_PACKAGE_INVALID) {
                    setMessage(R.string.tv_renderer_package_error,
                            R.string.tv_renderer_package_error_detail);
                } else if (next.problem == TvApiException.Kind.INVALID_RESPONSE) {
                    setMessage(R.string.tv_invalid_content,
                            R.string.tv_invalid_content_detail);
                } else if (next.problem == TvApiException.Kind.STORAGE) {
                    setMessage(R.string.tv_local_state_error,
                            R.string.tv_local_state_error_detail);
                } else {
                    setMessage(R.string.tv_error, R.string.tv_error_detail);
                }
                configureActions(R.string.tv_retry, Action.RETRY, R.string.tv_exit, Action.EXIT);
                break;
        }
        // A dead renderer with displayable content shows the failure screen instead of trying to
        // render.
        if (rendererUnavailable && next.canDisplay()) {
            showRendererFailure();
        } else if (fullscreenRequested && !fullscreen && next.canDisplay()
                && activeDialog == null
                && getWindow().getDecorView().hasWindowFocus()
                && next.remoteStatus == TvModels.RemoteStatus.VERIFIED_ACTIVE) {
            enterFullscreen();
        } else if (fullscreen) {
            updateDisplay();
        }
        maybeEnterAutomaticFullscreen();
    }

    /**
     * Shows the pairing code and, outside demo mode, a QR image of a pairing page that carries the
     * URL-encoded code. A null code outside demo means the code must be recovered, and an invalid
     * code offers pairing again. The QR is encoded again only when the code differs from qrCode,
     * so repeated state updates reuse the bitmap.
     */
    private void showPairingCode(String userCode) {
        if (userCode == null && !demoMode) {
            clearPairingImage();
            detail.setText(R.string.tv_pairing_recovery);
            return;
        }
        if (!validUserCode(userCode)) {
            clearPairingImage();
            detail.setText(R.string.tv_code_unavailable);
            configureActions(R.string.tv_pair_again, Action.PAIR,
                    R.string.tv_exit, Action.EXIT);
            return;
        }
        // Demo pairing shows the code text only, with no QR image.
        if (demoMode) {
            clearPairingImage();
            pairingRow.setVisibility(View.VISIBLE);
            qrCode = userCode;
            code.setText(userCode);
            code.setContentDescription(getString(R.string.tv_pair_code, userCode));
            code.setVisibility(View.VISIBLE);
            expires.setVisibility(View.VISIBLE);
            return;
        }
        if (!userCode.equals(qrCode)) {
            clearPairingImage();
            try {
                String payload = "https://tv-portal.example/tv/pair#code="
                        + Uri.encode(userCode);
                Map<EncodeHintType, Object> hints =
                        new EnumMap<>(EncodeHintType.class);
                // Encodes at 272 by 272 with a quiet zone of 4 modules, then copies the matrix row
                // by row into pixels, black for set modules and white otherwise. The result is
                // stored as RGB_565, since it has no transparency.
                hints.put(EncodeHintType.MARGIN, 4);
                BitMatrix matrix = new QRCodeWriter().encode(
                        payload,
                        BarcodeFormat.QR_CODE,
                        272,
                        272,
                        hints);
                int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
                for (int y = 0; y < matrix.getHeight(); y++) {
                    for (int x = 0; x < matrix.getWidth(); x++) {
                        pixels[y * matrix.getWidth() + x] =
                                matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                    }
                }
                qrBitmap = Bitmap.createBitmap(
                        pixels,
                        matrix.getWidth(),
                        matrix.getHeight(),
                        Bitmap.Config.RGB_565);
                // qrCode is set only after encoding succeeds, so a failure leaves it null and the
                // next call tries again.
                qrCode = userCode;
                qr.setImageBitmap(qrBitmap);
            } catch (WriterException | IllegalArgumentException error) {
                detail.setText(R.string.tv_code_unavailable);
                configureActions(R.string.tv_pair_again, Action.PAIR,
                        R.string.tv_exit, Action.EXIT);
                return;
            }
        }
        code.setText(userCode);
        code.setContentDescription(getString(R.string.tv_pair_code, userCode));
        qr.setVisibility(View.VISIBLE);
        pairingRow.setVisibility(View.VISIBLE);
        code.setVisibility(View.VISIBLE);
        expires.setVisibility(View.VISIBLE);
    }

    /**
     * Rounds the remaining time up to whole seconds and formats it as minutes and seconds: 61,001
     * ms gives 62 s and 1:02, and 500 ms gives 0:01. At zero or below, the pairing output is
     * cleared and the recovery message shown, with no primary action until a new state arrives.
     * The expiry text updates only while a code is shown.
     */
    private void updatePairingCountdown() {
        if (state == null || state.phase != TvModels.Phase.PAIRING) return;
        long remaining = state.remainingPairingMillis();
        if (remaining <= 0) {
            clearPairingImage();
            setMessage(R.string.tv_pairing, R.string.tv_pairing_recovery);
            configureActions(R.string.tv_processing, Action.NONE, R.string.tv_exit, Action.EXIT);
        } else if (qrCode != null) {
            long seconds = (remaining + 999) / 1_000;
            String time = String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
            expires.setText(getString(R.string.tv_pairing_expires, time));
        }
    }

    /**
     * Accepts 1 to 64 characters with no ISO control characters; null or empty fails.
     */
    private static boolean validUserCode(String value) {
        if (value == null || value.isEmpty() || value.length() > 64) return false;
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) return false;
        }
        return true;
    }

    /**
     * Updates whichever button currently holds RETRY with the wait until
     * nextActionAtMonotonicMillis. It then rebuilds the focus chain because button enablement may
     * have changed; with no state, only the chain is rebuilt.
     */
    private void updateRetryCountdown() {
        if (state != null) {
            long remaining = Math.max(0,
                    state.nextActionAtMonotonicMillis - SystemClock.elapsedRealtime());
            int label = state.phase == TvModels.Phase.REVOKE_UNCONFIRMED
                    ? R.string.tv_retry_unbind
                    : R.string.tv_retry;
            if (primaryAction == Action.RETRY) {
                updateRetryButton(primary, remaining, label);
            }
            if (secondaryAction == Action.RETRY) {
                updateRetryButton(secondary, remaining, label);
            }
        }
        updatePrimaryFocusChain();
    }

    /**
     * The button is enabled only once the wait is over, nothing is busy and the screen is started.
     * The wait shows rounded up: 1,500 ms left shows 2, and 1 ms shows 1.
     */
    private void updateRetryButton(Button button, long remaining, int readyLabel) {
        button.setEnabled(remaining == 0 && !busy && started.get());
        if (remaining > 0) {
            button.setText(getString(R.string.tv_retry_wait,
                    (remaining + 999) / 1_000));
        } else {
            button.setText(readyLabel);
        }
    }

    /**
     * Replaces any pending lease timer. The delay is at least 1 ms, so a lease already at or below
     * zero fires on the next loop pass; with no displayable state the timer stays off.
     */
    private void armDisplayLease() {
        main.removeCallbacks(expireDisplayLease);
        if (state != null && state.canDisplay()) {
            main.postDelayed(expireDisplayLease,
                    Math.max(1, state.remainingDisplayLeaseMillis()));
        }
    }

    /**
     * Returns early if the views do not exist yet. Dropping the bitmap and cached code makes the
     * next showPairingCode encode again.
     */
    private void clearPairingImage() {
        if (qr == null) return;
        qr.setImageDrawable(null);
        qr.setVisibility(View.GONE);
        pairingRow.setVisibility(View.GONE);
        code.setText("");
        code.setContentDescription(null);
        code.setVisibility(View.GONE);
        expires.setText("");
        expires.setVisibility(View.GONE);
        qrBitmap = null;
        qrCode = null;
    }

    /**
     * Requires started, a displayable state and no open dialog. A dead renderer shows the failure
     * screen, and a missing renderer is created here; if creating the WebView fails, the renderer
     * is marked unavailable for this instance.
     */
    private void enterFullscreen() {
        if (!started.get() || state == null || !state.canDisplay()
                || activeDialog != null) return;
        if (rendererUnavailable) {
            showRendererFailure();
            return;
        }
        if (renderer == null) {
            try {
                initializeRenderer();
            } catch (RuntimeException error) {
                rendererDiagnostics.failure("WEBVIEW_INIT");
                rendererDiagnostics.renderState(3);
                rendererUnavailable = true;
                showRendererFailure();
                return;
            }
        }
        // The flags are set before updateDisplay, which returns early unless fullscreen is true.
        // The lease timer is re-armed so it covers this fullscreen session.
        fullscreenRequested = true;
        armDisplayLease();
        fullscreen = true;
        showDemoControls(false);
        menu.setVisibility(View.GONE);
        display.setVisibility(View.VISIBLE);
        updateDisplay();
        applyImmersiveMode();
    }

    /**
     * Renders the current snapshot. A missing state leaves fullscreen, a non-displayable one
     * suspends, and a missing renderer or bundle shows the failure screen.
     */
    private void updateDisplay() {
        if (state == null) {
            leaveFullscreen();
            return;
        }
        if (!state.canDisplay()) {
            suspendFullscreen();
            return;
        }
        TrustedRenderer rendering = renderer;
        if (rendering == null) {
            showRendererFailure();
            return;
        }
        // Only the demo shows a snapshot without a package, on the app's own page.
        if (state.snapshot.rendererBundle == null && !demoMode) {
            rendererDiagnostics.failure("RENDERER_PACKAGE_MISSING");
            showRendererFailure();
            return;
        }
        // The bundle is loaded when none was loaded yet or the snapshot names a different one. A
        // load or render can trigger onFailure, whose leaveFullscreen clears renderer, so after
        // each step the method returns if the renderer changed or fullscreen ended.
        if (!rendererLoaded || !rendering.usesBundle(state.snapshot.rendererBundle)) {
            rendererLoaded = true;
            rendering.load(state.snapshot.rendererBundle);
            if (renderer != rendering || !fullscreen) return;
        }
        try {
            TvModels.ViewState renderingState = this.state;
            // rendererReady is cleared first, so the check below shows the WebView only if
            // onRendered fired during this call; otherwise onRendered shows it later.
            rendererReady = false;
            rendererDiagnostics.renderState(1);
            // With no bundle (the demo case) the payload is built from the JSON alone; otherwise
            // it is tied to the bundle. The guard passed along stays true only while started and
            // this exact state is still current and displayable.
            rendering.renderPublishedConfig(
                    state.snapshot.rendererBundle == null
                            ? DisplayPayload.fromRendererProjection(state.snapshot.json)
                            : DisplayPayload.fromRendererProjection(
                                    state.snapshot.json,
                                    state.snapshot.rendererBundle),
                    () -> started.get()
                            && state == renderingState
                            && renderingState.canDisplay());
        } catch (IllegalArgumentException error) {
            rendererDiagnostics.failure("INVALID_CONFIGURATION");
            rendererDiagnostics.renderState(3);
            showRendererFailure();
            return;
        }
        if (renderer != rendering || !fullscreen) return;
        if (rendererReady && fullscreen && state.canDisplay()) {
            webView.setVisibility(View.VISIBLE);
        }
        updateDisplayNotice();
    }

    /**
     * Shows the bottom notice only in fullscreen with displayable content. OFFLINE shows a
     * persistent offline overlay. Otherwise the return hint shows for the time DisplayHintTiming
     * reports, and this method reposts itself to hide the hint when that time runs out.
     */
    private void updateDisplayNotice() {
        main.removeCallbacks(hideDisplayHint);
        if (!started.get() || !fullscreen || state == null || !state.canDisplay()) {
            displayNotice.setVisibility(View.GONE);
            return;
        }
        if (state.phase == TvModels.Phase.OFFLINE) {
            displayNotice.setText(R.string.tv_offline_overlay);
            displayNotice.setVisibility(View.VISIBLE);
            return;
        }
        long remaining = displayHintTiming.remainingMillis(SystemClock.uptimeMillis());
        displayNotice.setVisibility(remaining > 0 ? View.VISIBLE : View.GONE);
        if (remaining > 0) {
            displayNotice.setText(demoMode
                    ? R.string.tv_demo_fullscreen_return
                    : R.string.tv_fullscreen_return);
            main.postDelayed(hideDisplayHint, remaining);
        }
    }

    /**
     * Also clears the request, so neither applyState nor onRendered will bring fullscreen back.
     */
    private void leaveFullscreen() {
        fullscreenRequested = false;
        suspendFullscreen();
    }

    /**
     * Returns to the menu layer and fully destroys the renderer and WebView, so each fullscreen
     * entry builds new ones; fullscreenRequested is kept. The null checks let it run when views or
     * the renderer were never created.
     */
    private void suspendFullscreen() {
        fullscreen = false;
        main.removeCallbacks(hideDisplayHint);
        if (displayNotice != null) displayNotice.setVisibility(View.GONE);
        if (display != null) display.setVisibility(View.GONE);
        if (menu != null) menu.setVisibility(View.VISIBLE);
        if (renderer != null) renderer.destroy();
        if (webView != null && display != null) display.removeView(webView);
        renderer = null;
        webView = null;
        rendererLoaded = false;
        rendererReady = false;
        renderedVersion = null;
        updateDemoControls();
    }

    /**
     * Leaves fullscreen, then offers only exit when the renderer is gone for good, or a sync plus
     * exit otherwise.
     */
    private void showRendererFailure() {
        leaveFullscreen();
        if (rendererUnavailable) {
            setMessage(R.string.tv_renderer_error, R.string.tv_reopen_detail);
            configureActions(R.string.tv_exit, Action.EXIT, 0, Action.NONE);
        } else {
            setMessage(R.string.tv_renderer_error, R.string.tv_renderer_error_detail);
            configureActions(R.string.tv_check_updates, Action.SYNC, R.string.tv_exit, Action.EXIT);
        }
    }

    private void setMessage(int title, int body) {
        status.setText(title);
        detail.setText(body);
    }

    /**
     * Demo buttons are appended to the bar in the order buildViews creates them, and each runs its
     * action through perform.
     */
    private Button demoButton(int label, Action action) {
        Button result = button();
        result.setText(label);
        result.setTextSize(16);
        result.setSingleLine(true);
        result.setPadding(dp(8), 0, dp(8), 0);
        result.setOnClickListener(view -> perform(action));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(dp(4), 0, dp(4), 0);
        demoControls.addView(result, params);
        return result;
    }

    /** The bar shows only in demo fullscreen. */
    private void showDemoControls(boolean visible) {
        int visibility = visible && demoMode && fullscreen ? View.VISIBLE : View.GONE;
        demoBar.setVisibility(visibility);
        demoControls.setVisibility(visibility);
    }

    /**
     * Builds a 2 by 2 grid of info, reconnect, unbind and privacy buttons, plus a demo tools
     * button in demo or debug builds. Reconnect and unbind are disabled unless canReconnect or
     * canUnbind holds when the dialog opens. Each item dismisses the dialog first and then posts
     * its selection, so activeDialog is already clear when the selection opens its own modal.
     */
    private void showSettings() {
        final LinearLayout grid = column();
        grid.setPadding(dp(24), dp(4), dp(24), dp(8));
        final int[] labels = {
                R.string.tv_device_info,
                R.string.tv_retry,
                R.string.tv_unbind,
                R.string.tv_about_privacy
        };
        final Button[] items = new Button[labels.length];
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(this);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (row > 0) lineParams.topMargin = dp(12);
            grid.addView(line, lineParams);
            for (int column = 0; column < 2; column++) {
                // index runs 0 to 3 row by row: 0 info, 1 reconnect, 2 unbind, 3 privacy, matching
                // runSettingsSelection.
                int index = row * 2 + column;
                Button item = button();
                item.setText(labels[index]);
                item.setSingleLine(true);
                item.setMinHeight(dp(48));
                item.setPadding(dp(10), dp(8), dp(10), dp(8));
                // Only reconnect and unbind can be disabled; items 0 and 3 are always enabled.
                item.setEnabled(index == 1 ? canReconnect()
                        : index != 2 || canUnbind());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                if (column > 0) params.leftMargin = dp(12);
                line.addView(item, params);
                items[index] = item;
            }
        }
        final Button demoToolsButton = BuildConfig.IS_DEMO || BuildConfig.DEBUG ? button() : null;
        if (demoToolsButton != null) {
            demoToolsButton.setText(R.string.tv_demo_tools);
            demoToolsButton.setSingleLine(true);
            demoToolsButton.setMinHeight(dp(48));
            demoToolsButton.setPadding(dp(10), dp(8), dp(10), dp(8));
            LinearLayout.LayoutParams toolsParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            toolsParams.topMargin = dp(12);
            grid.addView(demoToolsButton, toolsParams);
        }
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.tv_settings)
                .setView(grid)
                .setPositiveButton(R.string.tv_close, null)
                .create();
        for (int index = 0; index < items.length; index++) {
            final int selection = index;
            items[index].setOnClickListener(view -> {
                dialog.dismiss();
                main.post(() -> runSettingsSelection(selection));
            });
        }
        if (demoToolsButton != null) demoToolsButton.setOnClickListener(view -> {
            dialog.dismiss();
            main.post(this::showDemoTools);
        });
        // Explicit focus targets skip disabled items. For example, with reconnect disabled, right
        // from info goes to privacy, and up from privacy goes to info.
        items[0].setNextFocusRightId((items[1].isEnabled()
                ? items[1] : items[3]).getId());
        items[0].setNextFocusDownId((items[2].isEnabled()
                ? items[2] : items[3]).getId());
        items[1].setNextFocusLeftId(items[0].getId());
        items[1].setNextFocusDownId(items[3].getId());
        items[2].setNextFocusUpId(items[0].getId());
        items[2].setNextFocusRightId(items[3].getId());
        items[3].setNextFocusUpId((items[1].isEnabled()
                ? items[1] : items[0]).getId());
        items[3].setNextFocusLeftId(items[2].isEnabled()
                ? items[2].getId() : items[0].getId());
        showModal(dialog, false);
        // If showModal refused the dialog because another modal is open or the screen is not
        // started, nothing else is set up.
        if (activeDialog != dialog) return;
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    Math.min(dp(600),
                            getResources().getDisplayMetrics().widthPixels - dp(32)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // The dialog's buttons exist only after show, so the focus targets involving Close are
        // wired here. Down from the lower row goes to demo tools when present, otherwise to Close;
        // up from the top row wraps to Close.
        Button close = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        int actionAboveClose = demoToolsButton == null
                ? dialog.getButton(DialogInterface.BUTTON_POSITIVE).getId()
                : demoToolsButton.getId();
        items[2].setNextFocusDownId(actionAboveClose);
        items[3].setNextFocusDownId(actionAboveClose);
        if (demoToolsButton != null) {
            demoToolsButton.setNextFocusUpId(items[3].getId());
            demoToolsButton.setNextFocusDownId(dialog.getButton(
                    DialogInterface.BUTTON_POSITIVE).getId());
        }
        close.setNextFocusUpId(demoToolsButton == null
                ? items[3].getId() : demoToolsButton.getId());
        items[0].setNextFocusUpId(close.getId());
        items[1].setNextFocusUpId(close.getId());
        items[0].requestFocus();
    }

    /**
     * Conditions are checked again because state may have changed between opening the dialog and
     * the click. Reconnect syncs in ACTIVE or WAITING_FOR_PUBLISH and retries in OFFLINE or ERROR.
     */
    private void runSettingsSelection(int selection) {
        if (!started.get()) return;
        switch (selection) {
            case 0:
                showDeviceInfo();
                break;
            case 1:
                if (canReconnect()) {
                    perform(state.phase == TvModels.Phase.ACTIVE
                            || state.phase == TvModels.Phase.WAITING_FOR_PUBLISH
                            ? Action.SYNC : Action.RETRY);
                }
                break;
            case 2:
                showUnbindConfirmation();
                break;
            case 3:
                showAboutPrivacy();
                break;
            default:
                break;
        }
    }

    /**
     * Reconnecting requires an idle, started screen, a retry time already reached and one of the
     * ACTIVE, WAITING_FOR_PUBLISH, OFFLINE or ERROR phases.
     */
    private boolean canReconnect() {
        return !busy && !manualActionPending && state != null && started.get()
                && state.nextActionAtMonotonicMillis <= SystemClock.elapsedRealtime()
                && (state.phase == TvModels.Phase.ACTIVE
                || state.phase == TvModels.Phase.WAITING_FOR_PUBLISH
                || state.phase == TvModels.Phase.OFFLINE
                || state.phase == TvModels.Phase.ERROR);
    }

    /**
     * Unbinding is allowed from the paired phases while idle; REVOKE_UNCONFIRMED must also have
     * reached its retry time.
     */
    private boolean canUnbind() {
        return !busy && !manualActionPending && state != null && started.get()
                && (state.phase == TvModels.Phase.ACTIVE
                || state.phase == TvModels.Phase.OFFLINE
                || state.phase == TvModels.Phase.WAITING_FOR_PUBLISH
                || (state.phase == TvModels.Phase.REVOKE_UNCONFIRMED
                        && state.nextActionAtMonotonicMillis
                                <= SystemClock.elapsedRealtime()));
    }

    /**
     * The positive button disables itself so repeated presses cannot start a second attempt. The
     * handler checks canUnbind again, continues an unconfirmed revoke with RETRY, and otherwise
     * starts a fresh confirmed unbind. Cancel gets the default focus.
     */
    private void showUnbindConfirmation() {
        if (!canUnbind()) return;
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.tv_unbind_confirm)
                .setMessage(R.string.tv_unbind_confirm_detail)
                .setNegativeButton(R.string.tv_cancel, null)
                .setPositiveButton(R.string.tv_unbind, (confirmation, which) -> {
                    ((AlertDialog) confirmation).getButton(
                            DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    if (canUnbind()) {
                        perform(state.phase == TvModels.Phase.REVOKE_UNCONFIRMED
                                ? Action.RETRY
                                : Action.UNBIND);
                    }
                })
                .create();
        showModal(dialog, true);
    }

    /**
     * Builds the device info text from build data, the current status line, the snapshot version,
     * the controller phase and problem, the API level, the WebView provider and the renderer
     * diagnostics. Any failure looking up the WebView package, including a missing library class,
     * leaves the provider as UNKNOWN.
     */
    private void showDeviceInfo() {
        final String model = Build.MANUFACTURER + " " + Build.MODEL;
        final String version = state == null || state.snapshot == null
                ? getString(R.string.tv_not_synced) : state.snapshot.version;
        String body = getString(
                R.string.tv_device_info_body,
                model,
                BuildConfig.VERSION_NAME,
                status.getText(),
                version);
        String webViewLabel = "UNKNOWN";
        try {
            PackageInfo provider = WebViewCompat.getCurrentWebViewPackage(this);
            if (provider != null) {
                webViewLabel = RendererDiagnostics.runtimeLabel(provider.packageName)
                        + " " + RendererDiagnostics.runtimeLabel(provider.versionName);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        body += "\nNative state: " + (state == null ? "UNKNOWN" : state.phase.name())
                + "\nConnection/content issue: "
                + (state == null ? "UNKNOWN"
                        : state.problem == null ? "NONE" : state.problem.name())
                + "\nAndroid API: " + Build.VERSION.SDK_INT
                + "\nWebView: " + webViewLabel
                + "\n" + rendererDiagnostics.summary();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.tv_device_info)
                .setMessage(body)
                .setPositiveButton(R.string.tv_close, null)
                .create();
        showModal(dialog, false);
    }

    /**
     * The five tools in the order runDemoToolSelection expects: publish, next theme, disconnect or
     * reconnect, revoke, and start (reset once a demo runs).
     */
    private void showDemoTools() {
        final Action[] actions = {
                Action.DEMO_PUBLISH, Action.DEMO_THEME, Action.DEMO_NETWORK,
                Action.DEMO_REVOKE, Action.DEMO_START
        };
        final String[] labels = {
                getString(R.string.tv_demo_publish),
                getString(R.string.tv_demo_theme),
                getString(demoOffline ? R.string.tv_demo_reconnect : R.string.tv_demo_disconnect),
                getString(R.string.tv_demo_revoke),
                getString(demoMode ? R.string.tv_demo_reset : R.string.tv_demo_start)
        };
        showModal(new AlertDialog.Builder(this)
                .setTitle(R.string.tv_demo_title)
                .setItems(labels, (dialog, which) -> runDemoToolSelection(actions, dialog, which))
                .setNegativeButton(R.string.tv_close, null)
                .create(), false);
    }

    private void runDemoToolSelection(
            Action[] actions, DialogInterface dialog, int which) {
        // Dismissed before posting, so activeDialog is clear by the time perform runs.
        dialog.dismiss();
        main.post(() -> {
            boolean active = state != null && (
                    state.phase == TvModels.Phase.ACTIVE
                    || state.phase == TvModels.Phase.OFFLINE
                    || state.phase == TvModels.Phase.WAITING_FOR_PUBLISH);
            // Start or reset (index 4) always runs; the other tools run only in phases where
            // content is being synced, and perform still drops them without a demo session.
            if (which == 4 || active) perform(actions[which]);
        });
    }

    /**
     * Shows the app name and version, plus a QR image of the privacy page. If encoding fails, the
     * image is hidden and the text still shows.
     */
    private void showAboutPrivacy() {
        String body = getString(
                R.string.tv_about_body,
                getString(R.string.app_name),
                BuildConfig.VERSION_NAME);
        final ImageView dataNotice = new ImageView(this);
        dataNotice.setContentDescription(getString(R.string.tv_data_notice_qr));
        try {
            BitMatrix matrix = new QRCodeWriter().encode(
                    "https://tv-portal.example/privacy.html#tv-device-data",
                    BarcodeFormat.QR_CODE,
                    256,
                    256);
            // The loops read exactly 256 by 256 cells, the size requested from the writer.
            int[] pixels = new int[256 * 256];
            for (int y = 0; y < 256; y++) {
                for (int x = 0; x < 256; x++) {
                    pixels[y * 256 + x] =
                            matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            dataNotice.setImageBitmap(Bitmap.createBitmap(
                    pixels, 256, 256, Bitmap.Config.RGB_565));
            dataNotice.setAdjustViewBounds(true);
            dataNotice.setMaxHeight(dp(200));
        } catch (WriterException error) {
            dataNotice.setVisibility(View.GONE);
        }
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.tv_about_privacy)
                .setMessage(body)
                .setView(dataNotice)
                .setPositiveButton(R.string.tv_close, null)
                .create();
        showModal(dialog, false);
        if (activeDialog != dialog) return;
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    Math.min(dp(600),
                            getResources().getDisplayMetrics().widthPixels - dp(32)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Allows only one modal at a time and only while started; opening one cancels automatic
     * fullscreen. On dismiss, activeDialog is cleared only if it still refers to this dialog, and
     * focus returns to the previous view if it is still usable, or else to an action button.
     * Default focus goes to the list for item dialogs, to the negative button when cancelDefault
     * is set, and otherwise to the positive button.
     */
    private void showModal(AlertDialog dialog, boolean cancelDefault) {
        if (activeDialog != null || !started.get()) return;
        automaticFullscreenPending = false;
        View previousFocus = getCurrentFocus();
        activeDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            if (activeDialog == dialog) activeDialog = null;
            if (!started.get()) return;
            if (previousFocus != null && previousFocus.isShown()
                    && previousFocus.isEnabled()) {
                previousFocus.requestFocus();
            } else {
                ensureUsableFocus();
            }
        });
        dialog.show();
        if (!cancelDefault && dialog.getListView() != null) {
            dialog.getListView().requestFocus();
            dialog.getListView().setSelection(0);
        } else {
            dialog.getButton(cancelDefault
                    ? DialogInterface.BUTTON_NEGATIVE
                    : DialogInterface.BUTTON_POSITIVE).requestFocus();
        }
    }

    /**
     * Consumes automaticFullscreenPending once, when every condition holds together: started,
     * idle, no dialog, window focused, ACTIVE, displayable and remotely verified.
     */
    private void maybeEnterAutomaticFullscreen() {
        if (!automaticFullscreenPending || !started.get() || busy || activeDialog != null
                || !getWindow().getDecorView().hasWindowFocus()
                || state == null
                || state.phase != TvModels.Phase.ACTIVE
                || !state.canDisplay()
                || state.remoteStatus != TvModels.RemoteStatus.VERIFIED_ACTIVE) return;
        automaticFullscreenPending = false;
        enterFullscreen();
    }

    /**
     * Hides the bar outside demo fullscreen, keeps the network label in step with demoOffline, and
     * disables all demo buttons while busy.
     */
    private void updateDemoControls() {
        if (demoControls == null) return;
        if (!demoMode || !fullscreen) showDemoControls(false);
        demoNetwork.setText(demoOffline ? R.string.tv_demo_reconnect : R.string.tv_demo_disconnect);
        for (Button button : new Button[] {demoPublish, demoTheme, demoNetwork, demoRevoke, demoReset}) {
            button.setEnabled(!busy);
        }
    }

    /**
     * In a demo, the demo badge with the lease's remaining seconds while demo content can display;
     * otherwise a debug build shows its version.
     */
    private void updateBuildNotice() {
        // Lease seconds are rounded up, so 4,001 ms shows 5; outside demo mode and debug builds
        // the badge is hidden.
        if (buildNotice == null) return;
        if (demoMode && state != null && state.canDisplay()) {
            buildNotice.setText(getString(R.string.tv_demo_lease_badge,
                    (state.remainingDisplayLeaseMillis() + 999) / 1_000));
        } else if (demoMode) {
            buildNotice.setText(R.string.tv_demo_badge);
        } else if (BuildConfig.DEBUG) {
            buildNotice.setText(getString(R.string.tv_build_badge, BuildConfig.VERSION_NAME));
        }
        buildNotice.setVisibility(demoMode || BuildConfig.DEBUG ? View.VISIBLE : View.GONE);
    }

    /**
     * Registers once per resume for networks with internet capability. When a network becomes
     * available, it restarts the controller under a new epoch unless a manual action is pending,
     * startup is still running without state, or the current state blocks automatic reconnects. If
     * registration throws, no callback is kept.
     */
    private void watchConnectivity() {
        if (connectivityCallback != null) return;
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivity == null) return;
        connectivityCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                main.post(() -> {
                    // The busy-without-state check also skips the onAvailable call Android makes
                    // for a network already connected at registration, which would otherwise
                    // repeat the start just queued in onResume.
                    if (!started.get()
                            || (manualActionPending
                                || (busy && state == null)
                                || (automaticReconnectBlocked(state)))) return;
                    cancelScheduled();
                    final int epoch = generation.incrementAndGet();
                    state = null;
                    busy = true;
                    leaveFullscreen();
                    clearPairingImage();
                    setMessage(R.string.tv_connecting, R.string.tv_processing);
                    configureActions(R.string.tv_processing, Action.NONE,
                            R.string.tv_exit, Action.EXIT);
                    runOperation(epoch, () -> {
                        // The block is checked again on the worker against the controller's own
                        // state, since the main-thread state was just cleared.
                        if (!automaticReconnectBlocked(controller.state())) {
                            controller.start();
                        }
                    });
                });
            }
        };
        try {
            connectivity.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build(),
                    connectivityCallback);
        } catch (RuntimeException ignored) {
            connectivityCallback = null;
        }
    }

    /**
     * Revoked or unauthorized access and the terminal pairing phases need the user to act, so they
     * always block. ERROR and REVOKE_UNCONFIRMED block only when no retry time is set, and a null
     * state never blocks.
     */
    private static boolean automaticReconnectBlocked(TvModels.ViewState current) {
        if (current == null) return false;
        if (current.problem == TvApiException.Kind.UNAUTHORIZED
                || current.problem == TvApiException.Kind.REVOKED) return true;
        switch (current.phase) {
            case REVOKED:
            case UNPAIRED:
            case PAIRING_EXPIRED:
            case PAIRING_DENIED:
            case CLOSED:
                return true;
            case ERROR:
            case REVOKE_UNCONFIRMED:
                return current.nextActionAtMonotonicMillis <= 0;
            default:
                return false;
        }
    }

    /**
     * Errors while unregistering are ignored; the callback is dropped either way, so the next
     * resume registers a new one.
     */
    private void stopWatchingConnectivity() {
        if (connectivity != null && connectivityCallback != null) {
            try {
                connectivity.unregisterNetworkCallback(connectivityCallback);
            } catch (RuntimeException ignored) {
            }
        }
        connectivityCallback = null;
    }

    /**
     * A primary EXIT is shown as a back-to-exit label with no action, so the button stays disabled
     * and Back leads to the exit dialog. The secondary button always shows Settings and stays
     * enabled. The retry countdown runs at once, so a RETRY button gets its wait label and
     * enablement without waiting for the next tick.
     */
    private void configureActions(int primaryLabel, Action primaryAction,
            int secondaryLabel, Action secondaryAction) {
        this.primaryAction = primaryAction == Action.EXIT
                ? Action.NONE : primaryAction;
        this.secondaryAction = Action.NONE;
        primary.setText(primaryAction == Action.EXIT ? R.string.tv_exit_back : primaryLabel);
        primary.setEnabled(this.primaryAction != Action.NONE && !busy);
        secondary.setText(R.string.tv_settings);
        secondary.setVisibility(View.VISIBLE);
        secondary.setEnabled(true);
        updateRetryCountdown();
        ensureUsableFocus();
    }

    /**
     * Moves focus only when the menu is visible, no dialog is open, the window has focus and the
     * current focus is missing, hidden or disabled; primary is preferred, then secondary.
     */
    private void ensureUsableFocus() {
        if (menu == null || menu.getVisibility() != View.VISIBLE
                || activeDialog != null
                || !getWindow().getDecorView().hasWindowFocus()) return;
        View focused = getCurrentFocus();
        if (focused != null && focused.isShown() && focused.isEnabled()) return;
        if (primary.isEnabled()) {
            primary.requestFocus();
        } else if (secondary.isShown() && secondary.isEnabled()) {
            secondary.requestFocus();
        }
    }

    /**
     * Every D-pad direction from primary leads to secondary. From secondary, every direction leads
     * to primary when it is enabled, and otherwise stays on secondary.
     */
    private void updatePrimaryFocusChain() {
        if (primary == null || secondary == null) return;
        primary.setNextFocusLeftId(secondary.getId());
        primary.setNextFocusRightId(secondary.getId());
        primary.setNextFocusDownId(secondary.getId());
        primary.setNextFocusUpId(secondary.getId());
        int next = (primary.isEnabled() ? primary : secondary).getId();
        secondary.setNextFocusLeftId(next);
        secondary.setNextFocusRightId(next);
        secondary.setNextFocusDownId(next);
        secondary.setNextFocusUpId(next);
    }

    private LinearLayout column() {
        LinearLayout result = new LinearLayout(this);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    /**
     * A text resource of 0 leaves the view empty; labels are never focusable, so D-pad focus stays
     * on buttons.
     */
    private TextView label(int text, int sizeSp, int colorRes) {
        TextView result = new TextView(this);
        if (text != 0) result.setText(text);
        result.setTextSize(sizeSp);
        result.setTextColor(color(colorRes));
        result.setIncludeFontPadding(false);
        result.setFocusable(false);
        return result;
    }

    /**
     * Each button gets a generated id because the focus targets refer to ids. In the text color
     * list the first matching state wins, so disabled text is muted even when focused.
     */
    private Button button() {
        Button result = new Button(this);
        result.setId(View.generateViewId());
        result.setBackgroundResource(R.drawable.tv_button);
        result.setBackgroundTintList(null);
        result.setAllCaps(false);
        result.setTextSize(18);
        result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        int[][] states = {
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };
        int[] colors = {
                color(R.color.tv_muted),
                color(R.color.tv_background),
                color(R.color.tv_background),
                color(R.color.tv_text)
        };
        result.setTextColor(new ColorStateList(states, colors));
        result.setFocusable(true);
        result.setFocusableInTouchMode(false);
        result.setPadding(dp(16), 0, dp(16), 0);
        result.setMinHeight(0);
        result.setMinimumHeight(0);
        result.setStateListAnimator(null);
        return result;
    }

    /**
     * Sticky immersive flags hide the status and navigation bars; they are reapplied when focus
     * returns and when fullscreen is entered.
     */
    private void applyImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Converts dp to pixels rounded to the nearest integer; for example, density 1.5 turns 18dp
     * into 27px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Resolves the color against the activity theme.
     */
    private int color(int resource) {
        return getResources().getColor(resource, getTheme());
    }

}
