package com.torrarex.tv.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands in for the device's WebView provider and for the renderer page it would run. Robolectric's
 * own ShadowWebView loads nothing and answers no script; this one plays a working renderer page
 * without a JavaScript engine:
 * <ul>
 * <li>loadUrl fetches the document through the app's WebViewClient.shouldInterceptRequest, then
 * each of its {@code <script src>} files, and reports onPageStarted and onPageFinished. The page
 * is a working renderer only when the document and at least one script load, and every script
 * does.</li>
 * <li>evaluateJavascript recognises TrustedRenderer's three scripts by content: the capability
 * mask (63, every capability passing), the session handshake ("READY" for the page's own session)
 * and the receipt of the last web message ("RENDERED" for a well-formed message of the current
 * session).</li>
 * <li>postWebMessage delivers to the page when the target origin is the page's;
 * postVisualStateCallback reports the frame.</li>
 * </ul>
 * Every answer is posted on the main Looper, as a real WebView answers later, so tests must idle
 * the main looper. Registered through src/test/resources/robolectric.properties, where it takes
 * the place of Robolectric's ShadowWebView.
 */
@Implements(WebView.class)
public class ShadowTvWebView extends ShadowWebView {
    private static final Pattern SCRIPT_SOURCE =
            Pattern.compile("<script\\b[^>]*\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern SESSION = Pattern.compile("beginSession\\('([^']*)'\\)");

    @RealObject private WebView realView;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int navigation;
    private boolean destroyed;
    private String pageFailure = "RENDERER_UNAVAILABLE";
    private String pageSession;
    private String receipt;
    private JSONObject shownDisplay;

    /** The display of the last message the current document accepted, or null. */
    public JSONObject getShownDisplay() {
        return shownDisplay;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Recorded first: getUrl() answers the requested page from now on, as a real WebView does.
        super.loadUrl(url);
        int current = ++navigation;
        main.post(() -> navigate(current, url));
    }

    @Implementation
    protected void stopLoading() {
        // Cancels a navigation still in flight; the document already shown stays.
        navigation++;
    }

    @Implementation
    @Override
    protected void destroy() {
        super.destroy();
        destroyed = true;
        main.removeCallbacksAndMessages(null);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        main.post(() -> {
            if (destroyed || callback == null) return;
            callback.onReceiveValue(answer(script));
        });
    }

    @Implementation
    protected void postWebMessage(WebMessage message, Uri targetOrigin) {
        main.post(() -> {
            String target = targetOrigin.toString();
            if (!destroyed && getUrl() != null && ("*".equals(target) || target.isEmpty()
                    || origin(Uri.parse(target)).equals(origin(Uri.parse(getUrl()))))) {
                receive(message.getData());
            }
        });
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        main.post(() -> {
            if (!destroyed) callback.onComplete(requestId);
        });
    }

    /** Fetches the document and its scripts, then reports the page as a real load would. */
    private void navigate(int current, String url) {
        WebViewClient client = getWebViewClient();
        if (destroyed || current != navigation || client == null) return;
        // A new document starts without a renderer session or receipt.
        pageSession = null;
        receipt = null;
        shownDisplay = null;
        pageFailure = "RENDERER_UNAVAILABLE";
        Request request = new Request(Uri.parse(url), true);
        WebResourceResponse response = client.shouldInterceptRequest(realView, request);
        String html = body(response);
        if (response == null) {
            // No network: every request the client does not answer fails.
            client.onReceivedError(realView, request, new NoNetwork());
        } else if (html == null) {
            client.onReceivedHttpError(realView, request, response);
        } else if (response.getMimeType() != null && response.getMimeType().startsWith("text/html")) {
            pageFailure = scriptsFailure(client, url, html);
        }
        client.onPageStarted(realView, url, null);
        main.post(() -> {
            if (!destroyed && current == navigation) client.onPageFinished(realView, url);
        });
    }

    /** Null when every script loads, else the failure code the page would report. */
    private String scriptsFailure(WebViewClient client, String url, String html) {
        Matcher matcher = SCRIPT_SOURCE.matcher(html);
        int scripts = 0;
        while (matcher.find()) {
            scripts++;
            Uri source = Uri.parse(URI.create(url).resolve(matcher.group(1)).toString());
            if (body(client.shouldInterceptRequest(realView, new Request(source, false))) == null)
                return "SCRIPTS_UNAVAILABLE";
        }
        return scripts == 0 ? "RENDERER_UNAVAILABLE" : null;
    }

    /** The result evaluateJavascript hands back, JSON-encoded as a real WebView does. */
    private String answer(String script) {
        if (script.contains("capabilityMask")) {
            return pageFailure == null ? "63" : "-1";
        }
        Matcher session = SESSION.matcher(script);
        if (session.find()) {
            if (pageFailure != null) return JSONObject.quote(pageFailure);
            // The page accepts only the session named in its own URL.
            String own = Uri.parse(getUrl()).getQueryParameter("page");
            if (!session.group(1).equals(own)) return "null";
            pageSession = own;
            receipt = null;
            return "\"READY\"";
        }
        if (script.contains("readReceipt")) {
            return pageFailure == null && receipt != null ? receipt : "null";
        }
        return "null";
    }

    /** Renders a message of the current session and keeps its receipt; ignores anything else. */
    private void receive(String data) {
        if (pageFailure != null || pageSession == null) return;
        try {
            JSONObject message = new JSONObject(data);
            if (!"torrarex-tv-message/1".equals(message.opt("schema"))
                    || !pageSession.equals(message.opt("pageSession"))
                    || !(message.opt("sequence") instanceof Integer)) return;
            JSONObject display = message.optJSONObject("display");
            String stage = display == null ? "INVALID_DISPLAY" : "RENDERED";
            if (display != null) shownDisplay = display;
            receipt = new JSONObject().put("pageSession", pageSession)
                    .put("sequence", message.getInt("sequence")).put("stage", stage).toString();
        } catch (JSONException ignored) {
        }
    }

    /** The response body as text when the response is a success, else null. */
    private static String body(WebResourceResponse response) {
        if (response == null || response.getData() == null) return null;
        int status = response.getStatusCode();
        if (status != 0 && (status < 200 || status > 299)) return null;
        try (InputStream data = response.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = data.read(chunk)) != -1) out.write(chunk, 0, read);
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static String origin(Uri uri) {
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    private static final class Request implements WebResourceRequest {
        private final Uri url;
        private final boolean mainFrame;

        Request(Uri url, boolean mainFrame) {
            this.url = url;
            this.mainFrame = mainFrame;
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return mainFrame; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }

    private static final class NoNetwork extends WebResourceError {
        @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
        @Override public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
    }
}
