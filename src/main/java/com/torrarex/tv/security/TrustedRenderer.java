/*
 * Hosts a locked-down WebView that shows a local display page and drives it through a load,
 * handshake, delivery and receipt cycle. load() picks either the packaged assets or a verified
 * bundle's assets and builds a page URL carrying a random session. Every request then passes
 * through intercept, which serves only listed assets and adds strict headers. When the page
 * finishes, onPageFinished reads a capability mask and begins a session; a READY answer lets
 * deliver post the pending payload as a web message, and pollReceipt polls the page's receipt
 * until a frame is confirmed and onRendered fires. An epoch counter, the page session and the
 * message sequence are shared state that every timer and async callback checks, so work from an
 * earlier load or a cleared state drops itself.
 */
package com.torrarex.tv.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.ServiceWorkerClientCompat;
import androidx.webkit.ServiceWorkerControllerCompat;
import androidx.webkit.ServiceWorkerWebSettingsCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mostly main-thread state; bundle, resourceDocument and activePageUrl are volatile because
 * request interception reads them from WebView's background request thread.
 */
public final class TrustedRenderer {
    public static final String PAGE_URL =
            "https://appassets.androidplatform.net/assets/tv/index.html";
    /**
     * The asset host appears in the page URL, in the target origin of each web message, and in the
     * host check of allowedAsset.
     */
    private static final String ASSET_HOST = "appassets.androidplatform.net";
    /**
     * Attached to every served asset: it allows only same-origin scripts and images plus inline
     * styles, and blocks network connections, frames, workers, fonts, media, form posts and base
     * changes.
     */
    private static final String CSP =
            "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; " +
                    "img-src 'self'; font-src 'none'; connect-src 'none'; frame-src 'none'; " +
                            "child-src 'none'; worker-src 'none'; object-src 'none'; " +
                                    "media-src 'none'; base-uri 'none'; form-action 'none'; " +
                                            "frame-ancestors 'none'";
    /**
     * Evaluates to the page's readReceipt() result, or null when the renderer object or method is
     * absent; evaluateJavascript hands the result back JSON-encoded, so pollReceipt parses it as a
     * JSON object.
     */
    private static final String RECEIPT_QUERY =
            "(function(){var r=window.TorrarexTvRenderer;" +
                    "return r&&typeof r.readReceipt==='function'?r.readReceipt():null;})()";
    /**
     * One window shared by the entry timeout after loadUrl, the receipt gate's deadline and the
     * delivery watchdog.
     */
    private static final long RECEIPT_TIMEOUT_MS = 5_000;

    /**
     * Reasons handed to onFailure; capabilityFailure maps five of them from page failure codes,
     * and the native checks raise the others.
     */
    public enum Failure {
        INVALID_CONFIGURATION,
        PAGE_LOAD,
        RENDERER_UNAVAILABLE,
        RENDER_FAILED,
        RENDER_PROCESS_GONE,
        DOCUMENT_UNAVAILABLE,
        SCRIPTS_UNAVAILABLE,
        JS_RUNTIME_UNSUPPORTED,
        TIMEZONE_UNSUPPORTED,
        CSS_GRID_UNSUPPORTED,
        RENDER_ACK_TIMEOUT,
        FRAME_TIMEOUT,
        EMPTY_RENDER,
        ENTRY_TIMEOUT
    }

    /**
     * onCapabilities receives the raw JSON-encoded mask, or "-1" when the page exposes none;
     * onEntryReady fires after a READY handshake; onFailure fires only after state is already
     * cleared.
     */
    public interface Listener {
        default void onEntryReady() {
        }

        void onRendered();

        default void onCapabilities(String mask) {
        }

        void onFailure(Failure failure);
    }

    /**
     * Checked again at the render request, at delivery, at every receipt poll and before
     * onRendered, so revoking it mid-render ends in INVALID_CONFIGURATION.
     */
    public interface DisplayAuthority {
        boolean canDisplay();
    }

    private final WebView webView;
    private final Listener listener;
    private final WebViewAssetLoader assetLoader;
    /**
     * Holds every timer and poll; removeCallbacksAndMessages(null) cancels all of them at once, so
     * nothing unrelated may be posted here.
     */
    private final Handler receiptHandler = new Handler(Looper.getMainLooper());
    /**
     * Tracks the single outstanding delivery by session and sequence; each receipt and frame
     * confirmation is checked against it.
     */
    private final RenderReceiptGate receiptGate = new RenderReceiptGate();
    private volatile RendererBundle bundle;
    /**
     * loading is true from loadUrl until the READY handshake, ready after it; destroyed never
     * returns to false.
     */
    private boolean ready;
    private boolean loading;
    private boolean destroyed;
    /**
     * The latest requested payload and its authority, kept until the page is ready; a new request
     * replaces them, and load or clear drops them.
     */
    private String pendingJson;
    private DisplayAuthority pendingAuthority;
    /**
     * A fresh UUID per load, placed in the page URL query, passed to beginSession and stamped on
     * each message, so receipts from another page session are rejected.
     */
    private String pageSession;
    /**
     * Reset to zero by load and pre-incremented per delivery, so the first message of a page is
     * sequence 1.
     */
    private int messageSequence;
    /**
     * Bumped by load, clear and render-process loss; timers and callbacks capture it and do
     * nothing once it has changed.
     */
    private long epoch;
    /**
     * Snapshot of what intercept may serve for the current page; null means every request is
     * denied.
     */
    private volatile DocumentAssets resourceDocument;
    /**
     * The exact current page URL including its session query; main-frame requests for any other
     * URL are denied, and deliveries stop once the WebView shows a different URL.
     */
    private volatile String activePageUrl;

    /**
     * Must run on the main thread. The asset loader serves the /assets/ path from the packaged
     * assets over https only, and configure locks the settings before any page can load.
     */
    public TrustedRenderer(Context context, WebView view, Listener callback) {
        requireMainThread();
        if (view == null || callback == null) {
            throw new IllegalArgumentException("Missing renderer host");
        }
        webView = view;
        listener = callback;
        assetLoader = new WebViewAssetLoader.Builder()
                .setHttpAllowed(false)
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(context))
                .build();
        configure();
    }

    public void load() {
        load(null);
    }

    /**
     * True for the same instance (including both null) or for two non-null bundles with equal
     * versions; a null bundle against any non-null candidate gives false.
     */
    public boolean usesBundle(RendererBundle candidate) {
        return bundle == candidate || bundle != null && candidate != null
                && bundle.version.equals(candidate.version);
    }

    /**
     * Starts a new page and discards all delivery state, including any pending payload, so the
     * caller must request rendering again after loading. Without a bundle the page is
     * /assets/tv/index.html?page=<session>; a bundle with version "v3" gives
     * /assets/tv/v3/index.html?page=<session>.
     */
    public void load(RendererBundle verifiedBundle) {
        requireUsable();
        resourceDocument = null;
        bundle = verifiedBundle;
        // Bumping the epoch, cancelling timers and clearing the gate before anything else keeps
        // callbacks from the previous page from acting on the new one.
        epoch++;
        receiptHandler.removeCallbacksAndMessages(null);
        receiptGate.clear();
        pageSession = UUID.randomUUID().toString();
        messageSequence = 0;
        ready = false;
        loading = false;
        resourceDocument = null;
        activePageUrl = null;
        // The view stays hidden until a later render is confirmed.
        webView.setVisibility(View.INVISIBLE);
        webView.stopLoading();
        pendingJson = null;
        pendingAuthority = null;
        String prefix = "/assets/tv/";
        if (verifiedBundle != null) {
            prefix += verifiedBundle.version + "/";
        }
        activePageUrl = "https://" + ASSET_HOST + prefix +
                "index.html?page=" + pageSession;
        // Published before loadUrl because interception of the page request begins as soon as
        // loading starts and needs the expected page URL.
        resourceDocument = new DocumentAssets(verifiedBundle, prefix,
                activePageUrl);
        // Set before loadUrl since onPageStarted stops any page that begins while loading is
        // false.
        loading = true;
        try {
            webView.loadUrl(activePageUrl);
        } catch (RuntimeException exception) {
            fail(Failure.PAGE_LOAD);
            return;
        }
        // If the READY handshake has not cleared loading within 5 s, the load fails with
        // ENTRY_TIMEOUT; the epoch check keeps an older timer from failing a newer load.
        long loadEpoch = epoch;
        receiptHandler.postDelayed(() -> {
            if (!destroyed && loading && epoch == loadEpoch) {
                fail(Failure.ENTRY_TIMEOUT);
            }
        }, RECEIPT_TIMEOUT_MS);
    }

    /**
     * Delivers at once when the page is ready; otherwise the payload waits for the READY handshake
     * in onPageFinished, which calls deliver.
     */
    public void renderPublishedConfig(DisplayPayload displayPayload,
            DisplayAuthority authority) {
        requireUsable();
        if (displayPayload == null || authority == null || !authority.canDisplay()) {
            fail(Failure.INVALID_CONFIGURATION);
            return;
        }
        pendingJson = displayPayload.json();
        pendingAuthority = authority;
        if (ready) {
            deliver();
        }
    }

    /**
     * Any IllegalArgumentException raised while converting the JSON is reported as
     * INVALID_CONFIGURATION instead of being thrown.
     */
    public void renderPublishedConfig(JSONObject payload, DisplayAuthority authority) {
        requireUsable();
        try {
            renderPublishedConfig(DisplayPayload.fromJson(payload), authority);
        } catch (IllegalArgumentException exception) {
            fail(Failure.INVALID_CONFIGURATION);
        }
    }

    /**
     * Returns to an idle, hidden state without notifying the listener; the page has to be loaded
     * again before anything can render. The epoch bump makes every in-flight callback a no-op.
     */
    public void clear() {
        requireMainThread();
        if (destroyed) {
            return;
        }
        epoch++;
        receiptHandler.removeCallbacksAndMessages(null);
        receiptGate.clear();
        pageSession = null;
        loading = false;
        ready = false;
        pendingJson = null;
        pendingAuthority = null;
        resourceDocument = null;
        activePageUrl = null;
        webView.setVisibility(View.INVISIBLE);
        webView.stopLoading();
        webView.clearHistory();
    }

    /**
     * Terminal: clear runs first while destroyed is still false, and afterwards every method that
     * calls requireUsable throws.
     */
    public void destroy() {
        requireMainThread();
        if (destroyed) {
            return;
        }
        clear();
        destroyed = true;
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.removeAllViews();
        webView.destroy();
    }

    /**
     * JavaScript is on because the page renders the display with script; file, content, storage,
     * cookie, window and zoom features are off, and network loads are blocked, so content reaches
     * the page only through intercept.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configure() {
        // This switch is static, so it turns off content debugging for every WebView in the
        // process.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setBlockNetworkLoads(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setGeolocationEnabled(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Removes bridge objects that some older WebView versions inject on their own.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.setLongClickable(false);
        // Consuming long clicks prevents the selection and context menu.
        webView.setOnLongClickListener(view -> true);
        webView.setDownloadListener((url, userAgent, contentDisposition, mime, length) -> {
        });
        // CookieManager is process-wide, so cookies are refused for every WebView in the app, not
        // only this one.
        CookieManager.getInstance().setAcceptCookie(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        blockServiceWorkers();
        webView.setWebViewClient(new LocalOnlyClient());
        webView.setWebChromeClient(new SilentChromeClient());
    }

    /**
     * Returns silently while the page is not ready, no payload is pending, or the WebView has left
     * the active page; fails when the authority is revoked or the sequence counter cannot advance.
     */
    private void deliver() {
        if (destroyed || !ready || pendingJson == null || activePageUrl == null ||
                !activePageUrl.equals(webView.getUrl())) {
            return;
        }
        if (pendingAuthority == null || !pendingAuthority.canDisplay() ||
                messageSequence == Integer.MAX_VALUE) {
            fail(Failure.INVALID_CONFIGURATION);
            return;
        }
        // Cancels the previous delivery's watchdog and polls (and any pending entry timeout), then
        // hides the view until this delivery gets a confirmed frame.
        receiptHandler.removeCallbacksAndMessages(null);
        webView.setVisibility(View.INVISIBLE);
        long deliveryEpoch = epoch;
        String session = pageSession;
        int sequence = ++messageSequence;
        // The gate is armed before posting so that a receipt the page writes right away is already
        // matched.
        receiptGate.begin(session, sequence, SystemClock.uptimeMillis(), RECEIPT_TIMEOUT_MS);
        String message;
        try {
            // pendingJson is parsed again so the display travels as a nested object and not a
            // string; a parse failure becomes INVALID_CONFIGURATION.
            message = new JSONObject()
                    .put("schema", "torrarex-tv-message/1")
                    .put("pageSession", session)
                    .put("sequence", sequence)
                    .put("display", new JSONObject(pendingJson))
                    .toString();
        } catch (JSONException exception) {
            fail(Failure.INVALID_CONFIGURATION);
            return;
        }
        try {
            // The target origin limits delivery to a page at the asset host's https origin.
            webView.postWebMessage(new WebMessage(message), Uri.parse("https://" + ASSET_HOST));
        } catch (RuntimeException exception) {
            fail(Failure.RENDER_FAILED);
            return;
        }
        // Watchdog for this delivery: if it is still current when the window ends, the gate is
        // expired, and a gate that had reached DOM_READY means the frame never arrived
        // (FRAME_TIMEOUT), otherwise the page never acknowledged (RENDER_ACK_TIMEOUT). The state
        // is sampled before expire is called.
        receiptHandler.postDelayed(() -> {
            if (!currentDelivery(deliveryEpoch, session, sequence)) {
                return;
            }
            boolean waitingForFrame =
                    receiptGate.state() == RenderReceiptGate.State.DOM_READY;
            if (receiptGate.expire(SystemClock.uptimeMillis())) {
                fail(waitingForFrame ? Failure.FRAME_TIMEOUT : Failure.RENDER_ACK_TIMEOUT);
            }
        }, RECEIPT_TIMEOUT_MS);
        pollReceipt(deliveryEpoch, session, sequence);
    }

    /**
     * A delivery counts only while the renderer is not destroyed and is ready, the epoch is
     * unchanged, the WebView still shows the active page, and the gate still tracks this session
     * and sequence.
     */
    private boolean currentDelivery(long deliveryEpoch, String session, int sequence) {
        return !destroyed && ready && epoch == deliveryEpoch && activePageUrl != null &&
                activePageUrl.equals(webView.getUrl()) &&
                receiptGate.matches(session, sequence);
    }

    /**
     * Each round reads the page's receipt and feeds it to the gate; rounds repeat every 50 ms
     * until the gate reaches a final state or the delivery stops being current, giving about a
     * hundred rounds in the 5 s window.
     */
    private void pollReceipt(long deliveryEpoch, String session, int sequence) {
        if (!currentDelivery(deliveryEpoch, session, sequence) || !receiptGate.pending()) {
            return;
        }
        if (pendingAuthority == null || !pendingAuthority.canDisplay()) {
            fail(Failure.INVALID_CONFIGURATION);
            return;
        }
        try {
            webView.evaluateJavascript(RECEIPT_QUERY, value -> {
                if (!currentDelivery(deliveryEpoch, session, sequence) || !receiptGate.pending()) {
                    return;
                }
                if (pendingAuthority == null || !pendingAuthority.canDisplay()) {
                    fail(Failure.INVALID_CONFIGURATION);
                    return;
                }
                String stage = null;
                // Results over 256 characters are skipped, and a null result or the text "null"
                // fails to parse as an object, so stage stays null and polling simply continues.
                if (value != null && value.length() <= 256) {
                    try {
                        JSONObject receipt = new JSONObject(value);
                        // The receipt must have exactly three keys with a string session, an
                        // integer sequence and a string stage, and the gate must accept it; only
                        // then is its stage kept.
                        if (receipt.length() == 3 &&
                                receipt.opt("pageSession") instanceof String &&
                                receipt.opt("sequence") instanceof Integer &&
                                receipt.opt("stage") instanceof String &&
                                receiptGate.accept(receipt.getString("pageSession"),
                                        receipt.getInt("sequence"),
                                        receipt.getString("stage"),
                                        SystemClock.uptimeMillis())) {
                            stage = receipt.getString("stage");
                        }
                    } catch (JSONException ignored) {
                    }
                }
                // Once a receipt has been offered, the gate's state decides the outcome; the stage
                // text only selects which failure to report.
                if (receiptGate.state() == RenderReceiptGate.State.TIMED_OUT) {
                    fail(Failure.RENDER_ACK_TIMEOUT);
                    return;
                }
                if (receiptGate.state() == RenderReceiptGate.State.FAILED) {
                    // INVALID_DISPLAY maps to INVALID_CONFIGURATION, EMPTY_RENDER to EMPTY_RENDER,
                    // and any other stage, including none, to RENDER_FAILED.
                    fail("INVALID_DISPLAY".equals(stage)
                            ? Failure.INVALID_CONFIGURATION
                            : "EMPTY_RENDER".equals(stage)
                            ? Failure.EMPTY_RENDER
                            : Failure.RENDER_FAILED);
                    return;
                }
                // The DOM is ready, so polling stops and a visual-state callback, tagged with the
                // sequence as its request id, reports when the frame holding the current DOM has
                // been drawn.
                if (receiptGate.state() == RenderReceiptGate.State.DOM_READY) {
                    try {
                        webView.postVisualStateCallback(sequence,
                                new WebView.VisualStateCallback() {
                                    @Override
                                    public void onComplete(long requestId) {
                                        if (!currentDelivery(deliveryEpoch, session,
                                                sequence) || requestId != sequence) {
                                            return;
                                        }
                                        if (pendingAuthority == null ||
                                                !pendingAuthority.canDisplay()) {
                                            fail(Failure.INVALID_CONFIGURATION);
                                            return;
                                        }
                                        // The gate confirms the frame; only then are the watchdog
                                        // and timers cancelled and onRendered reported.
                                        if (receiptGate.visualReady(session, sequence,
                                                SystemClock.uptimeMillis())) {
                                            receiptHandler.removeCallbacksAndMessages(null);
                                            listener.onRendered();
                                        } else if (receiptGate.state() ==
                                                RenderReceiptGate.State.TIMED_OUT) {
                                            fail(Failure.FRAME_TIMEOUT);
                                        }
                                    }
                                });
                    } catch (RuntimeException exception) {
                        fail(Failure.RENDER_FAILED);
                    }
                    return;
                }
                // Still pending: read the receipt again after 50 ms.
                receiptHandler.postDelayed(
                        () -> pollReceipt(deliveryEpoch, session, sequence), 50);
            });
        } catch (RuntimeException exception) {
            fail(Failure.RENDER_FAILED);
        }
    }

    /**
     * Page results arrive JSON-encoded, hence the quotes: "\"CSS_GRID_UNSUPPORTED\"" gives
     * CSS_GRID_UNSUPPORTED, while null, "null" or any unknown code gives RENDERER_UNAVAILABLE.
     */
    private static Failure capabilityFailure(String value) {
        if ("\"DOCUMENT_UNAVAILABLE\"".equals(value)) {
            return Failure.DOCUMENT_UNAVAILABLE;
        }
        if ("\"SCRIPTS_UNAVAILABLE\"".equals(value)) {
            return Failure.SCRIPTS_UNAVAILABLE;
        }
        if ("\"JS_RUNTIME_UNSUPPORTED\"".equals(value)) {
            return Failure.JS_RUNTIME_UNSUPPORTED;
        }
        if ("\"TIMEZONE_UNSUPPORTED\"".equals(value)) {
            return Failure.TIMEZONE_UNSUPPORTED;
        }
        if ("\"CSS_GRID_UNSUPPORTED\"".equals(value)) {
            return Failure.CSS_GRID_UNSUPPORTED;
        }
        return Failure.RENDERER_UNAVAILABLE;
    }

    /**
     * State is cleared before the listener hears of the failure, so the listener may call load
     * again right away; after destroy nothing is reported.
     */
    private void fail(Failure failure) {
        clear();
        if (!destroyed) {
            listener.onFailure(failure);
        }
    }

    private static void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Renderer requires UI thread");
        }
    }

    private void requireUsable() {
        requireMainThread();
        if (destroyed) {
            throw new IllegalStateException("Renderer is destroyed");
        }
    }

    /**
     * Rejects requests when no page is active, allows a query only on the exact page URL and then
     * strips it, accepts GET for listed assets only, and serves from the bundle or the packaged
     * assets. For example, "index.html?page=abc" passes while the page session is abc, but
     * "?page=xyz" is denied.
     */
    private WebResourceResponse intercept(Uri uri, String method) {
        DocumentAssets document = resourceDocument;
        if (document == null) {
            return denied();
        }
        String expectedPage = document.page;
        if (uri != null && uri.getEncodedQuery() != null) {
            if (!expectedPage.equals(uri.toString())) {
                return denied();
            }
            uri = uri.buildUpon().clearQuery().build();
        }
        if (!"GET".equals(method) || !allowedAsset(uri, document)) {
            return denied();
        }
        RendererBundle current = document.bundle;
        WebResourceResponse response;
        if (current == null) {
            response = assetLoader.shouldInterceptRequest(uri);
        } else {
            RendererBundle.Asset asset = current.asset(
                    uri.getEncodedPath().substring(document.prefix.length()));
            response = asset == null ? null : new WebResourceResponse(
                    asset.mime, "UTF-8", new ByteArrayInputStream(asset.bytes()));
        }
        // A load or clear that ran while the asset was being read replaces the document, so the
        // response is discarded.
        if (response == null || resourceDocument != document) {
            return denied();
        }
        // Existing headers are copied into a new map, and the fixed security headers below
        // overwrite any with the same name.
        Map<String, String> headers = new HashMap<>();
        if (response.getResponseHeaders() != null) {
            headers.putAll(response.getResponseHeaders());
        }
        headers.put("Content-Security-Policy", CSP);
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Referrer-Policy", "no-referrer");
        headers.put("X-Frame-Options", "DENY");
        headers.put("Permissions-Policy", "camera=(), microphone=(), geolocation=()");
        response.setResponseHeaders(headers);
        return response;
    }

    /**
     * The URL must be https on the asset host with no port, user info, query or fragment. In
     * bundle mode the path must sit under the prefix and name a bundle asset; otherwise only the
     * fixed list of packaged files is served.
     */
    private boolean allowedAsset(Uri uri, DocumentAssets document) {
        if (uri == null || !"https".equals(uri.getScheme()) ||
                !ASSET_HOST.equals(uri.getHost()) || uri.getPort() != -1 ||
                uri.getUserInfo() != null || uri.getEncodedQuery() != null ||
                uri.getEncodedFragment() != null) {
            return false;
        }
        String path = uri.getEncodedPath();
        if (path == null) {
            return false;
        }
        RendererBundle current = document.bundle;
        if (current != null) {
            return path.startsWith(document.prefix) &&
                    current.asset(path.substring(document.prefix.length())) != null;
        }
        return switch (path) {
            case "/assets/tv/index.html",
                 "/assets/tv/renderer.css",
                 "/assets/tv/compatibility.js",
                 "/assets/tv/renderer.js",
                 "/assets/tv/themes/dashboard.css",
                 "/assets/tv/themes/screen-theme-renderer.css",
                 "/assets/tv/themes/screen-theme-v2.css",
                 "/assets/tv/themes/presentation-zh.js",
                 "/assets/tv/themes/screen-viewport.js",
                 "/assets/tv/themes/screen-nine-widgets.js",
                 "/assets/tv/themes/screen-theme-renderer.js" -> true;
            default -> false;
        };
    }

    /**
     * An empty 403 is returned instead of null because a null response lets WebView load the
     * request itself.
     */
    private static WebResourceResponse denied() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("Content-Security-Policy", "default-src 'none'");
        return new WebResourceResponse(
                "text/plain", "UTF-8", 403, "Forbidden", headers,
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Each setting is applied only where the feature is supported; where request interception is
     * available, every service worker request gets a 403. The controller is process-wide.
     */
    private static void blockServiceWorkers() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)) {
            return;
        }
        ServiceWorkerControllerCompat controller =
                ServiceWorkerControllerCompat.getInstance();
        ServiceWorkerWebSettingsCompat settings =
                controller.getServiceWorkerWebSettings();
        if (WebViewFeature.isFeatureSupported(
                WebViewFeature.SERVICE_WORKER_BLOCK_NETWORK_LOADS)) {
            settings.setBlockNetworkLoads(true);
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_FILE_ACCESS)) {
            settings.setAllowFileAccess(false);
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_CONTENT_ACCESS)) {
            settings.setAllowContentAccess(false);
        }
        if (WebViewFeature.isFeatureSupported(
                WebViewFeature.SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST)) {
            controller.setServiceWorkerClient(new ServiceWorkerClientCompat() {
                @Override
                public WebResourceResponse shouldInterceptRequest(
                        WebResourceRequest request) {
                    return denied();
                }
            });
        }
    }

    /**
     * Suppresses console logging, denies permission and location requests, refuses new windows,
     * cancels file choosers and script dialogs, and ends fullscreen views at once.
     */
    private static final class SilentChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            request.deny();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            callback.invoke(origin, false, false);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog,
                boolean userGesture, Message resultMsg) {
            return false;
        }

        @Override
        public boolean onShowFileChooser(WebView view,
                ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
            // Returning true obliges the client to resolve the callback; passing null reports that
            // no file was chosen.
            filePathCallback.onReceiveValue(null);
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                String defaultValue, JsPromptResult result) {
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url,
                String message, JsResult result) {
            result.cancel();
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            callback.onCustomViewHidden();
        }
    }

    /**
     * The main frame may only be the active page; every subresource goes through intercept, and
     * every navigation the page starts is cancelled.
     */
    private final class LocalOnlyClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
            // A main-frame request is denied unless it equals the active page URL exactly, session
            // query included.
            if (request.isForMainFrame() &&
                    !request.getUrl().toString().equals(activePageUrl)) {
                return denied();
            }
            return intercept(request.getUrl(), request.getMethod());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The older string overload carries no method, so its request is treated as a GET.
            return intercept(Uri.parse(url), "GET");
        }

        @Override
        public boolean shouldOverrideUrlLoading(
                WebView view, WebResourceRequest request) {
            // Returning true cancels every page-initiated navigation; loadUrl calls from this
            // class do not pass through here.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A page starting while nothing is loading, for example after clear, is stopped at
            // once.
            if (destroyed || !loading) {
                view.stopLoading();
                return;
            }
            if (!url.equals(activePageUrl)) {
                return;
            }
            ready = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (destroyed || !loading || !url.equals(activePageUrl) ||
                    !url.equals(view.getUrl())) {
                return;
            }
            long loadEpoch = epoch;
            try {
                view.evaluateJavascript(
                        "typeof window.TorrarexTvRenderer === 'object' && " +
                                "typeof window.TorrarexTvRenderer.capabilityMask === 'function' " +
                                "? window.TorrarexTvRenderer.capabilityMask() : -1", value -> {
                    if (destroyed || !loading || epoch != loadEpoch ||
                            activePageUrl == null || !activePageUrl.equals(view.getUrl())) {
                        return;
                    }
                    listener.onCapabilities(value);
                    try {
                        // The session is spliced into the script literal; a UUID string holds only
                        // hex digits and hyphens, so it needs no escaping.
                        view.evaluateJavascript(
                                "(function(){var r=window.TorrarexTvRenderer;" +
                                        "if(!r||typeof r!=='object'||typeof r.render!=='function')" +
                                        "return 'RENDERER_UNAVAILABLE';" +
                                        "return r.ready===true&&typeof r.beginSession==='function'&&" +
                                        "r.beginSession('" + pageSession + "')===true?'READY':" +
                                        "r.failureCode;})()",
                                result -> {
                                    if (destroyed || !loading || epoch != loadEpoch ||
                                            activePageUrl == null ||
                                            !activePageUrl.equals(view.getUrl())) {
                                        return;
                                    }
                                    // Anything other than the JSON-encoded "READY" is mapped to a
                                    // failure code.
                                    if (!"\"READY\"".equals(result)) {
                                        fail(capabilityFailure(result));
                                        return;
                                    }
                                    // Clearing loading disarms the entry timeout, and ready lets
                                    // deliver run; a payload requested before the page was ready
                                    // is sent now.
                                    loading = false;
                                    ready = true;
                                    listener.onEntryReady();
                                    if (pendingJson != null) {
                                        deliver();
                                    }
                                });
                    } catch (RuntimeException exception) {
                        fail(Failure.RENDERER_UNAVAILABLE);
                    }
                });
            } catch (RuntimeException exception) {
                fail(Failure.RENDERER_UNAVAILABLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) {
            // Only errors on the active page's own main-frame request fail the load; subresource
            // errors are ignored here.
            if (!destroyed && loading && request.isForMainFrame() &&
                    request.getUrl().toString().equals(activePageUrl)) {
                fail(Failure.PAGE_LOAD);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                WebResourceResponse errorResponse) {
            if (!destroyed && loading && request.isForMainFrame() &&
                    request.getUrl().toString().equals(activePageUrl)) {
                fail(Failure.PAGE_LOAD);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            // Certificate errors, HTTP auth and client-certificate requests are always cancelled.
            handler.cancel();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                HttpAuthHandler handler, String host, String realm) {
            handler.cancel();
        }

        @Override
        public void onReceivedClientCertRequest(
                WebView view, ClientCertRequest request) {
            request.cancel();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (destroyed) {
                return true;
            }
            epoch++;
            ready = false;
            loading = false;
            pendingJson = null;
            resourceDocument = null;
            activePageUrl = null;
            destroyed = true;
            receiptHandler.removeCallbacksAndMessages(null);
            receiptGate.clear();
            pageSession = null;
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.destroy();
            listener.onFailure(Failure.RENDER_PROCESS_GONE);
            return true;
        }
    }

    /**
     * Immutable per-load snapshot; intercept compares it by identity to detect that a load or
     * clear happened while an asset was being served.
     */
    private static final class DocumentAssets {
        final RendererBundle bundle;
        final String prefix;
        final String page;

        DocumentAssets(RendererBundle bundle, String prefix, String page) {
            this.bundle = bundle;
            this.prefix = prefix;
            this.page = page;
        }
    }
}
