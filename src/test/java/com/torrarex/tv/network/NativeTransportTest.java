/*
 * Checks NativeTransport's guards without any network use: the allowlist of method and path pairs,
 * response limits chosen by path, bounded reading of a body, and refusal inside request. Failures
 * from readBounded and request go through EnvelopeValidatorTest.rejected, so each must be a
 * TvApiException of kind INVALID_RESPONSE.
 */
package com.torrarex.tv.network;

import static org.junit.Assert.*;

import com.torrarex.tv.core.TvApiException;
import java.io.ByteArrayInputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import org.junit.Test;

public class NativeTransportTest {
    /**
     * 64 lowercase hex characters, the length of a SHA-256 digest written in hex.
     */
    private static final String HASH = "0123456789abcdef".repeat(4);

    @Test
    public void onlyAllowlistedMethodsAndWholePathsPass() {
        // Snapshot parameters appear in a fixed order, and knownConfigVersion is optional with up
        // to 16 digits; the year case uses exactly 16.
        String[][] allowed = {
                {"GET", "/snapshot?period=month&rendererProtocol=1"},
                {"GET", "/snapshot?period=quarter&knownConfigVersion=1&rendererProtocol=1"},
                {"GET", "/snapshot?period=year&knownConfigVersion=1234567890123456&rendererProtocol=1"},
                {"GET", "/renderer?version=sha256-" + HASH},
                {"POST", "/pairings"}, {"POST", "/pairings/poll"}, {"POST", "/pairings/claim"},
                {"POST", "/sessions/rotate"}, {"POST", "/devices/self/revoke"},
        };
        for (String[] request : allowed) assertTrue(request[1], NativeTransport.allowedPath(request[0], request[1]));
        // Refused: an unknown period, a 17-digit or empty version, reordered parameters, protocol
        // 2, a missing rendererProtocol, a 63-character or uppercase hash, the wrong method, a
        // trailing slash, a lowercase method and a null path.
        String[][] refused = {
                {"GET", "/snapshot?period=week&rendererProtocol=1"},
                {"GET", "/snapshot?period=month&knownConfigVersion=12345678901234567&rendererProtocol=1"},
                {"GET", "/snapshot?period=month&knownConfigVersion=&rendererProtocol=1"},
                {"GET", "/snapshot?period=month&rendererProtocol=1&knownConfigVersion=1"},
                {"GET", "/snapshot?period=month&rendererProtocol=2"},
                {"GET", "/snapshot?period=month"},
                {"GET", "/renderer?version=sha256-" + HASH.substring(1)},
                {"GET", "/renderer?version=sha256-" + HASH.toUpperCase()},
                {"GET", "/pairings"}, {"POST", "/snapshot?period=month&rendererProtocol=1"},
                {"POST", "/pairings/"}, {"post", "/pairings"}, {"PUT", "/pairings"}, {"GET", null},
        };
        for (String[] request : refused) {
            assertFalse(request[0] + " " + request[1], NativeTransport.allowedPath(request[0], request[1]));
        }
    }

    @Test
    public void responsesAreBoundedByPath() throws Exception {
        // A renderer path with a full hash gets 2,097,152 bytes; a hash two characters short, or a
        // null path, gets the 524,288-byte default.
        assertEquals(2_097_152, NativeTransport.responseLimit("/renderer?version=sha256-" + HASH));
        assertEquals(512 * 1024, NativeTransport.responseLimit("/renderer?version=sha256-" + HASH.substring(2)));
        assertEquals(512 * 1024, NativeTransport.responseLimit(null));

        // Several 4 KiB reads up to exactly the limit pass; one byte more fails, also at the
        // default 512 KiB limit.
        byte[] exact = new byte[10_000];
        // A nonzero last byte makes the array comparison catch a copy that is short or truncated.
        exact[9_999] = 7;
        assertArrayEquals(exact, NativeTransport.readBounded(new ByteArrayInputStream(exact), 10_000));
        // 10,001 exceeds the explicit 10,000 limit by one byte, while MAX_RESPONSE_BYTES + 1 is
        // larger and so takes the one-argument readBounded with its default limit.
        for (int size : new int[] {10_001, NativeTransport.MAX_RESPONSE_BYTES + 1}) {
            ByteArrayInputStream body = new ByteArrayInputStream(new byte[size]);
            EnvelopeValidatorTest.rejected("read " + size, () -> {
                if (size > 10_001) NativeTransport.readBounded(body); else NativeTransport.readBounded(body, 10_000);
            });
        }
    }

    @Test
    public void requestRefusesBeforeConnectingOutsideTheAllowlistOrWithCookies() throws Exception {
        NativeTransport transport = new NativeTransport();
        // The path is not on the allowlist, so request is refused even with null body arguments.
        assertRefused(transport, "GET", "/../admin");
        CookieHandler previous = CookieHandler.getDefault();
        // POST /pairings is allowlisted, so its refusal here comes from the installed cookie
        // handler; the finally block restores the previous process-wide handler so other tests do
        // not see this one.
        CookieHandler.setDefault(new CookieManager());
        try {
            assertRefused(transport, "POST", "/pairings");
        } finally {
            CookieHandler.setDefault(previous);
        }
    }

    private static void assertRefused(NativeTransport transport, String method, String path) {
        EnvelopeValidatorTest.rejected(path, () -> transport.request(method, path, null, null));
    }
}
