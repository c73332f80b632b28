/*
 * Exercises EnvelopeValidator against an envelope built by DemoPublishedFixture. Each case parses
 * a fresh envelope, may mutate it, and then expects either a Validated result or a TvApiException
 * whose kind is INVALID_RESPONSE. The rejected helpers hold that check in one place, and
 * NativeTransportTest reuses the public one. The cases cover single broken field rules, reuse of a
 * cached configuration keyed by binding key, lease clamping against server time, and the aliased
 * renderer projection.
 */
package com.torrarex.tv.network;

import static org.junit.Assert.*;

import com.torrarex.tv.core.DemoPublishedFixture;
import com.torrarex.tv.core.TvApiException;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class EnvelopeValidatorTest {
    /** 2025-03-15T04:00:00Z. */
    static final long NOW = 1_742_011_200_000L;
    private static final String DEVICE = DemoPublishedFixture.DEVICE_ID;

    /**
     * Lets the edit lambdas throw JSONException; each edit mutates the envelope it is given in
     * place.
     */
    interface Edit {
        void apply(JSONObject root) throws JSONException;
    }

    /**
     * Parses a new object on every call, so an edit made in one case never reaches the next; only
     * the configuration version varies between callers.
     */
    static JSONObject envelope(int version) throws JSONException {
        return new JSONObject(DemoPublishedFixture.envelope("ux0924-s01", version, 3, NOW));
    }

    /**
     * Checks the exception kind as well as its type, so a TvApiException of any other kind still
     * fails; the rule label names the case in both assertions.
     */
    static void rejected(String rule, ThrowingRunnable call) {
        assertEquals(rule, TvApiException.Kind.INVALID_RESPONSE, assertThrows(rule, TvApiException.class, call).kind);
    }

    /**
     * Overload for the five-argument validate, which also takes a requested period, a cached
     * configuration and that cache's binding key.
     */
    private static void rejected(String rule, JSONObject root, String period, JSONObject cached, String key) {
        rejected(rule, () -> EnvelopeValidator.validate(root, DEVICE, period, cached, key));
    }

    private static JSONObject metrics(JSONObject root) throws JSONException {
        return root.getJSONObject("snapshot").getJSONObject("metrics");
    }

    private static JSONObject widget(JSONObject root, int index) throws JSONException {
        return root.getJSONObject("configuration").getJSONArray("widgets").getJSONObject(index);
    }

    @Test
    public void validateAcceptsTheFixtureAndRejectsEachBrokenRule() throws Exception {
        // The unedited version-7 fixture passes with no period, cache or key; the version comes
        // back as the string "7".
        EnvelopeValidator.Validated valid = EnvelopeValidator.validate(envelope(7), DEVICE, null, null);
        assertEquals("7", valid.version);
        assertEquals(30_000L, valid.pollMillis);

        rejected("device", () -> EnvelopeValidator.validate(envelope(7), "other-device", null, null));
        // "quarter" is a period the transport allowlist accepts, so its rejection shows the
        // requested period must agree with the envelope; "week" is refused as an unknown period.
        rejected("period", envelope(7), "quarter", null, null);
        rejected("unknown period", envelope(7), "week", null, null);
        // Each edit breaks one rule of an otherwise valid envelope, and the loop's label records
        // its index; the two hiding and removal edits are each rejected on their own.
        Edit[] edits = {
                root -> root.put("extra", 1),
                root -> root.put("pollAfterSeconds", 0),
                root -> root.getJSONObject("configuration").getJSONObject("config").put("currentVersion", 8),
                root -> root.getJSONObject("configuration").getJSONObject("config").getJSONObject("theme")
                        .put("layoutId", "ops-nine-v2"),
                root -> widget(root, 1).put("widgetType", "trend"),
                // A hidden widget must not contribute metrics...
                root -> widget(root, 0).put("visible", false),
                // ...and a visible one must supply all of its own.
                root -> metrics(root).remove("equipmentTotal"),
                root -> metrics(root).put("inspectionCompletionRate", 50),
                root -> metrics(root).getJSONObject("equipmentStatusGroups").getJSONObject("locations")
                        .getJSONArray("groups").getJSONObject(0).getJSONObject("counts").put("normal", 77),
                root -> metrics(root).getJSONArray("keyEquipment").getJSONObject(1).put("id", "demo-equipment-a"),
                root -> root.getJSONObject("snapshot").getJSONObject("efficiency").put("enabled", false),
        };
        // Validates with period "month", the period that all the edited envelopes are checked
        // against.
        for (int i = 0; i < edits.length; i++) {
            JSONObject root = envelope(7);
            edits[i].apply(root);
            rejected("edit " + i, root, "month", null, null);
        }
        // Hiding widget 0 and removing equipmentTotal together is accepted, although either change
        // alone is rejected above, so the required metrics follow widget visibility.
        JSONObject hidden = envelope(7);
        widget(hidden, 0).put("visible", false);
        metrics(hidden).remove("equipmentTotal");
        EnvelopeValidator.validate(hidden, DEVICE, null, null);
    }

    @Test
    public void nullConfigurationReusesOnlyTheCacheStoredUnderTheSameBindingKey() throws Exception {
        // A full validation provides the configuration and binding key that the later calls use as
        // their cache.
        EnvelopeValidator.Validated full = EnvelopeValidator.validate(envelope(7), DEVICE, null, null);
        // With configuration set to JSON null, the envelope can pass only when a cached
        // configuration is supplied.
        JSONObject unchanged = envelope(7).put("configuration", JSONObject.NULL);
        rejected("no cache", unchanged, "month", null, null);
        EnvelopeValidator.Validated cached =
                EnvelopeValidator.validate(unchanged, DEVICE, full.configuration, full.bindingKey);
        // Reusing the cache yields the same displayJson as the full validation.
        assertEquals(full.displayJson, cached.displayJson);
        // Version 8 produces a different binding key, so the same cached configuration stored
        // under that key is refused.
        String otherKey = EnvelopeValidator.validate(envelope(8), DEVICE, null, null).bindingKey;
        assertNotEquals(full.bindingKey, otherKey);
        rejected("other binding key", unchanged, "month", full.configuration, otherKey);
    }

    @Test
    public void leaseIsClampedAndMeasuredFromRoundedUpServerTime() throws Exception {
        // An expiry five minutes after NOW is clamped to 180,000 ms, and one that lies 1 ms before
        // NOW gives 0 rather than a negative lease.
        assertEquals(180_000L, lease(envelope(7).put("leaseExpiresAt", "2025-03-15T04:05:00.000Z")));
        assertEquals(0L, lease(envelope(7).put("leaseExpiresAt", "2025-03-15T03:59:59.999Z")));
        // Sub-millisecond digits in serverTime shorten the lease by 1 ms rather than lengthen it.
        assertEquals(99_999L, lease(envelope(7).put("leaseExpiresAt", "2025-03-15T04:01:40Z")
                .put("serverTime", "2025-03-15T04:00:00.0005Z")));
    }

    /**
     * Returns only leaseMillis from a validation with no period, cache or key.
     */
    private static long lease(JSONObject root) throws TvApiException {
        return EnvelopeValidator.validate(root, DEVICE, null, null).leaseMillis;
    }

    @Test
    public void rendererProjectionRoundTripsAndRejectsTampering() throws Exception {
        // For a valid projection, validateRendererProjection returns the same string that
        // projectDemoForRenderer produced.
        String projection = EnvelopeValidator.projectDemoForRenderer(envelope(7));
        assertEquals(projection, EnvelopeValidator.validateRendererProjection(projection));
        // Raw tenant, factory, group and equipment ids are replaced by aliases; the same raw
        // equipment id gets the same alias in both rankings.
        for (String raw : new String[] {"demo-tenant", "demo-factory", "demo-equipment", "demo-location"}) {
            // Searches the whole serialised text, so a raw id left in any field fails the case.
            assertFalse(raw, projection.contains(raw));
        }
        JSONObject parsed = new JSONObject(projection);
        JSONObject snapshot = parsed.getJSONObject("snapshot");
        // Index 1 of keyEquipment and index 1 of rankings both become "equipment-1", showing that
        // aliases are assigned consistently across the two lists.
        assertEquals("equipment-1", snapshot.getJSONObject("metrics").getJSONArray("keyEquipment")
                .getJSONObject(1).getString("id"));
        assertEquals("equipment-1", snapshot.getJSONObject("efficiency").getJSONArray("rankings")
                .getJSONObject(1).getString("equipmentId"));

        // Each pair replaces text in the projection: an alias with a raw id or an unused alias,
        // the scope with a tenant id, the status with another value, the version with a
        // zero-padded form, and the object's opening with an extra deviceId member.
        String[][] tampered = {
                {"\"equipment-0\"", "\"demo-equipment-a\""},
                {"\"location-1\"", "\"location-7\""},
                {"\"display-scope\"", "\"demo-tenant\""},
                {parsed.getString("status"), "active"},
                {"\"version\":\"7\"", "\"version\":\"07\""},
                {"{\"schema\"", "{\"deviceId\":\"x\",\"schema\""},
        };
        for (String[] change : tampered) {
            // Confirms the target text is present, so every tampered string really differs from
            // the valid projection.
            assertTrue(change[0], projection.contains(change[0]));
            rejected(change[1], () -> EnvelopeValidator.validateRendererProjection(
                    projection.replace(change[0], change[1])));
        }
    }
}
