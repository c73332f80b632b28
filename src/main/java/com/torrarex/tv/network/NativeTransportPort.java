/*
 * Seam between the API code and HTTP: request returns a Reply with status, raw body bytes and the
 * Retry-After header. The listener hook does nothing by default.
 */
package com.torrarex.tv.network;

import com.torrarex.tv.core.TvApiException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

interface NativeTransportPort {
    final class Reply implements AutoCloseable {
        final int status;
        final byte[] body;
        final String retryAfter;

        Reply(int status, byte[] body, String retryAfter) {
            this.status = status;
            this.body = body;
            this.retryAfter = retryAfter;
        }

        static Reply json(int status, String body) {
            return new Reply(status, body.getBytes(StandardCharsets.UTF_8), null);
        }

        @Override
        public void close() {
            // Zeroes the body array in place, so its bytes must not be used after close.
            Arrays.fill(body, (byte) 0);
        }
    }

    Reply request(String method, String path, byte[] body, String accessToken)
            throws TvApiException;

    default void setAuthorizationDeniedListener(Runnable listener) {
    }
}
