package com.torrarex.tv.security;

import static com.torrarex.tv.security.RenderReceiptGate.State.*;
import static org.junit.Assert.*;

import com.torrarex.tv.core.DemoPublishedFixture;
import com.torrarex.tv.network.EnvelopeValidator;
import org.json.JSONObject;
import org.junit.Test;

/** DisplayPayload and RenderReceiptGate rules. */
public class SecurityRulesTest {
    private static final String SESSION = "0123abcd-0123-4567-89ab-0123456789ab";
    private static final String OTHER = "ffffffff-0123-4567-89ab-0123456789ab";

    @Test
    public void stagesAdvanceInOrderForTheExpectedReceiptOnly() {
        RenderReceiptGate gate = new RenderReceiptGate();
        for (Object[] bad : new Object[][] {{null, 1, 1L}, {SESSION.toUpperCase(), 1, 1L},
                {SESSION, 0, 1L}, {SESSION, 1, 0L}}) {
            assertThrows(IllegalArgumentException.class,
                    () -> gate.begin((String) bad[0], (Integer) bad[1], 0L, (Long) bad[2]));
        }
        assertEquals(IDLE, gate.state());
        gate.begin(SESSION, 3, 1_000L, 500L);
        assertEquals(WAITING, gate.state());
        assertTrue(gate.pending());
        assertFalse(gate.accept(SESSION, 2, "RECEIVED", 1_100L));
        assertFalse(gate.accept(OTHER, 3, "RECEIVED", 1_100L));
        assertFalse(gate.accept(SESSION, 3, "UNKNOWN", 1_100L));
        assertFalse("not rendered yet", gate.visualReady(SESSION, 3, 1_100L));
        assertTrue(gate.accept(SESSION, 3, "RECEIVED", 1_100L));
        assertEquals(RECEIVED, gate.state());
        assertTrue(gate.accept(SESSION, 3, "RENDERED", 1_200L));
        assertEquals(DOM_READY, gate.state());
        assertTrue("a late RECEIVED is accepted", gate.accept(SESSION, 3, "RECEIVED", 1_250L));
        assertEquals(DOM_READY, gate.state());
        assertTrue(gate.visualReady(SESSION, 3, 1_300L));
        assertEquals(FRAME_READY, gate.state());
        assertFalse(gate.pending());
        assertFalse("no deadline once ready", gate.expire(9_999L));
        assertFalse(gate.accept(SESSION, 3, "RENDER_FAILED", 1_400L));
        assertEquals(FRAME_READY, gate.state());

        for (String failure : new String[] {"INVALID_DISPLAY", "RENDER_FAILED", "EMPTY_RENDER"}) {
            gate.begin(SESSION, 4, 1_000L, 500L);
            assertTrue(gate.accept(SESSION, 4, failure, 1_100L));
            assertFalse(gate.accept(SESSION, 4, "RENDERED", 1_200L));
            assertEquals(FAILED, gate.state());
        }
        gate.clear();
        assertEquals(IDLE, gate.state());
        assertFalse(gate.matches(SESSION, 4));
    }

    @Test
    public void deadlineTimesOutEveryPendingStage() {
        RenderReceiptGate gate = new RenderReceiptGate();
        gate.begin(SESSION, 1, 1_000L, 500L);
        assertFalse(gate.expire(1_499L));
        assertTrue(gate.expire(1_500L));
        assertEquals(TIMED_OUT, gate.state());

        gate.begin(SESSION, 2, 1_000L, 500L);
        assertTrue(gate.accept(SESSION, 2, "RECEIVED", 1_499L));
        assertFalse("late acknowledgement", gate.accept(SESSION, 2, "RENDERED", 1_500L));
        assertEquals(TIMED_OUT, gate.state());

        gate.begin(SESSION, 3, 1_000L, 500L);
        gate.accept(SESSION, 3, "RENDERED", 1_100L);
        assertFalse(gate.visualReady(SESSION, 3, 1_500L));
        assertEquals(TIMED_OUT, gate.state());
    }

    private static void assertInvalid(Runnable construct) {
        assertThrows(IllegalArgumentException.class, construct::run);
    }

    @Test
    public void rendererProjectionMustValidateAndMatchTheVerifiedBundle() throws Exception {
        String projection = EnvelopeValidator.projectDemoForRenderer(new JSONObject(
                DemoPublishedFixture.envelope("ux0924-s01", 4, 0, 1_742_011_200_000L)));
        assertEquals(projection, DisplayPayload.fromRendererProjection(projection).json());
        RendererBundle bundle = RendererBundleTest.bundle("a-dark", "ux0924-s01");
        assertEquals(projection, DisplayPayload.fromRendererProjection(projection, bundle).json());
        assertInvalid(() -> DisplayPayload.fromRendererProjection(projection, null));
        RendererBundle other = RendererBundleTest.bundle("ux0924-s02");
        assertInvalid(() -> DisplayPayload.fromRendererProjection(projection, other));
        assertInvalid(() -> DisplayPayload.fromRendererProjection(projection.replace("equipment-0", "demo-a")));
    }

    @Test
    public void plainPayloadAcceptsOnlyThreeCheckedStrings() throws Exception {
        JSONObject valid = new JSONObject().put("title", "Line").put("status", "ok").put("version", "3");
        assertEquals(valid.toString(), DisplayPayload.fromJson(valid).json());
        for (JSONObject bad : new JSONObject[] {
                new JSONObject(valid.toString()).put("extra", "x"),
                new JSONObject(valid.toString()).put("version", 3),
                new JSONObject().put("title", "a").put("status", "b").put("other", "c")}) {
            assertInvalid(() -> DisplayPayload.fromJson(bad));
        }

        // Newline, tab and a surrogate pair are allowed; other controls, DEL and lone
        // surrogates are not. Limits count UTF-16 units: title 120, status 240, version 80.
        new DisplayPayload("a\nb\tc \ud83d\ude00", "x".repeat(240), "v".repeat(80));
        new DisplayPayload("x".repeat(118) + "\ud83d\ude00", "s", "v");
        for (String bad : new String[] {"a\u0001", "\u007f", "\ud83d", "\ud83dx", "\ude00",
                "x".repeat(119) + "\ud83d\ude00"}) {
            assertInvalid(() -> new DisplayPayload(bad, "s", "v"));
        }
        assertInvalid(() -> new DisplayPayload("t", "x".repeat(241), "v"));
        assertInvalid(() -> new DisplayPayload("t", "s", "v".repeat(81)));
        assertInvalid(() -> new DisplayPayload(null, "s", "v"));
    }
}
