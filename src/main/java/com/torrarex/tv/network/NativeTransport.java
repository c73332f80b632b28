/*
 * HTTPS client for the TV service. request opens one connection per call to ORIGIN + PREFIX +
 * path, but only for an allow-listed method and path, and only while no default CookieHandler is
 * installed. It sends optional JSON and a bearer token, then rejects redirects, non-JSON or
 * compressed replies and oversized bodies. It returns status, body and Retry-After as a Reply. A
 * 401 or 403 runs the listener set through setAuthorizationDeniedListener, and any later failure
 * maps to UNAUTHORIZED; other I/O failures become NETWORK.
 */
package com.torrarex.tv.network;

import com.torrarex.tv.core.TvApiException;
import com.torrarex.tv.security.RendererBundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public final class NativeTransport implements NativeTransportPort {
    /**
     * Cap for ordinary responses; the renderer path uses RendererBundle.MAX_WIRE_BYTES instead.
     */
    public static final int MAX_RESPONSE_BYTES = 512 * 1024;
    /**
     * The JVM system property torrarex.tv.origin may name another origin, such as a stand-in of the
     * service on this machine.
     */
    static final String ORIGIN = System.getProperty("torrarex.tv.origin", "https://tv-service.example");
    static final String PREFIX = "/api/v1/tv";

    /**
     * Null until a listener is set; request skips the callback while it is null.
     */
    private Runnable authorizationDenied;

    /**
     * String.matches needs the whole path to match: "/renderer?version=sha256-" followed by
     * exactly 64 lowercase hex digits. Any other path, including null, gets the 512 KiB cap.
     */
    static int responseLimit(String path) {
        return path != null && path.matches("/renderer\\?version=sha256-[a-f0-9]{64}")
                ? RendererBundle.MAX_WIRE_BYTES
                : MAX_RESPONSE_BYTES;
    }

    @Override
    public void setAuthorizationDeniedListener(Runnable listener) {
        this.authorizationDenied = listener;
    }

    @Override
    public Reply request(String method, String path, byte[] body, String accessToken)
            throws TvApiException {
        // A rejected path or an installed cookie handler is reported as INVALID_RESPONSE, although
        // no request was sent.
        if (!allowedPath(method, path) || CookieHandler.getDefault() != null) {
            throw new TvApiException(TvApiException.Kind.INVALID_RESPONSE);
        }
        HttpsURLConnection connection = null;
        int status = 0;
        try {
            connection = (HttpsURLConnection) new URL(ORIGIN + PREFIX + path).openConnection();
            // Re-check once the connection exists, so no cookie handler takes part in the request.
            if (CookieHandler.getDefault() != null) {
                throw new TvApiException(TvApiException.Kind.INVALID_RESPONSE);
            }
            // Redirects are not followed, so a 3xx reply reaches the status check below and fails.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            // Only uncompressed responses are accepted.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (accessToken != null) {
                // The token must be 16 to 2048 characters from a base64/URL-safe set. This keeps
                // CR, LF and spaces out of the Authorization header.
                if (!accessToken.matches("[A-Za-z0-9._~+/=-]{16,2048}")) {
                    throw new TvApiException(TvApiException.Kind.INVALID_RESPONSE);
                }
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Sends a Content-Length equal to the body size instead of chunking.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            // status is kept in the outer variable so the catch blocks can still map a later
            // failure to UNAUTHORIZED.
            status = connection.getResponseCode();
            // The listener fires before any content checks, so it runs even when the 401/403 reply
            // is rejected afterwards.
            if ((status == 401 || status == 403) && authorizationDenied != null) {
                authorizationDenied.run();
            }
            if (status >= 300 && status < 400) throw responseFailure(status);
            String mediaType = connection.getContentType();
            // Only the part before the first ';' is compared: "application/json; charset=utf-8"
            // passes and "text/html" fails.
            if (mediaType == null || !mediaType.split(";", 2)[0].trim()
                    .equalsIgnoreCase("application/json")) {
                throw responseFailure(status);
            }
            String encoding = connection.getContentEncoding();
            if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                throw responseFailure(status);
            }
            // Checks the declared length first; an unknown length (-1) passes here, and
            // readBounded enforces the cap while reading.
            if (connection.getContentLength() > responseLimit(path)) throw responseFailure(status);
            // Error statuses are read from the error stream, so a 4xx or 5xx JSON body still comes
            // back as a Reply and callers must check status.
            InputStream stream = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw responseFailure(status);
            try (InputStream input = stream) {
                return new Reply(status, readBounded(input, responseLimit(path)),
                        connection.getHeaderField("Retry-After"));
            }
        } catch (IOException error) {
            throw new TvApiException(status == 401 || status == 403
                    ? TvApiException.Kind.UNAUTHORIZED : TvApiException.Kind.NETWORK);
        } catch (TvApiException error) {
            // Failures after a 401/403, such as a wrong media type, become UNAUTHORIZED; other
            // TvApiExceptions are rethrown unchanged.
            if (status == 401 || status == 403) {
                throw new TvApiException(TvApiException.Kind.UNAUTHORIZED);
            }
            throw error;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static TvApiException responseFailure(int status) {
        return new TvApiException(status == 401 || status == 403
                ? TvApiException.Kind.UNAUTHORIZED : TvApiException.Kind.INVALID_RESPONSE);
    }

    static byte[] readBounded(InputStream input) throws IOException, TvApiException {
        return readBounded(input, MAX_RESPONSE_BYTES);
    }

    /**
     * Reads in 4096-byte chunks. The limit test is written as a subtraction so it cannot overflow
     * int. Example: with max 10000 and 8192 bytes held, a further read of 4096 gives 8192 > 5904
     * and throws; a body of exactly max bytes is accepted. Only the scratch buffer is zeroed; the
     * returned copy belongs to the caller.
     */
    static byte[] readBounded(InputStream input, int maxBytes)
            throws IOException, TvApiException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() > maxBytes - read) {
                    throw new TvApiException(TvApiException.Kind.INVALID_RESPONSE);
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            Arrays.fill(buffer, (byte) 0);
        }
    }

    /**
     * GET accepts only the two patterns, with query parameters in fixed order.
     * "/snapshot?period=year&rendererProtocol=1" passes. "&rendererProtocol=2", a 17-digit
     * knownConfigVersion, or a reordered query fails. POST accepts exactly five paths, and every
     * other method returns false.
     */
    static boolean allowedPath(String method, String path) {
        if ("GET".equals(method)) {
            return path != null && (path.matches(
                            "/snapshot\\?period=(month|quarter|year)(&knownConfigVersion=[0-9]{1,16})?&rendererProtocol=1")
                    || path.matches("/renderer\\?version=sha256-[a-f0-9]{64}"));
        }
        return "POST".equals(method) && ("/pairings".equals(path) || "/pairings/poll".equals(path)
                || "/pairings/claim".equals(path) || "/sessions/rotate".equals(path)
                || "/devices/self/revoke".equals(path));
    }
}
