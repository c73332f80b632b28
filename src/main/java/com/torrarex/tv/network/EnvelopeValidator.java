/*
 * Checks a TV display envelope received as JSON against a closed schema and turns a passing one
 * into a reduced renderer payload. The validate entry points call validateChecked, which checks
 * the top-level fields, the requested period and the dashboard configuration, then the snapshot
 * metrics, whose allowed keys depend on which widgets the configuration marks visible. Every
 * failed check throws IllegalArgumentException or JSONException, and the entry points turn both
 * into TvApiException INVALID_RESPONSE. A passing envelope goes through projectForRenderer, which
 * swaps tenant, factory, group and equipment ids for fixed labels. validateRendererProjection
 * works the other way: it checks such a projection, rebuilds a full envelope around it from fixed
 * values and feeds that back through validate, so both paths apply the same rules.
 */
package com.torrarex.tv.network;

import com.torrarex.tv.core.TvApiException;
import com.torrarex.tv.core.TvController;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EnvelopeValidator {
    /**
     * Schema tag written into each renderer projection and demanded back by
     * validateRendererProjection.
     */
    private static final String RENDER_SCHEMA = "torrarex-tv-render/1";
    /**
     * Fixed tenant label that replaces the real tenant id in projections; validateAliases requires
     * it back.
     */
    private static final String DISPLAY_TENANT = "display-scope";
    /**
     * Fixed factory label that replaces the real factory id in projections and group rows.
     */
    private static final String DISPLAY_FACTORY = "display-factory";
    /**
     * Fixed status label copied into every projection and matched exactly when a projection is
     * checked.
     */
    private static final String DISPLAY_STATUS = "已发布配置 · 只读展示";
    /**
     * Known widget metric codes, where position matters: TYPES holds the widget type for the same
     * index, the first nine must appear in every configuration, and the last four are allowed only
     * with theme schemaVersion 3.
     */
    private static final String[] CODES = {
            "equipment_total", "inspection_completion_rate", "anomalies_open", "maintenance_pending",
            "repairs_in_progress", "work_completion_trend", "key_equipment", "location_status",
            "department_status", "time_availability", "downtime_total", "downtime_trend", "downtime_equipment"
    };
    /**
     * Widget type for each CODES index; for example index 5, work_completion_trend, must be
     * declared as trend.
     */
    private static final String[] TYPES = {
            "number", "number", "number", "number", "number", "trend", "ranking",
            "status_grid", "status_grid", "number", "number", "trend", "ranking"
    };
    /**
     * Exact key set of a status group's counts object; every key except total is one status, and
     * those counts must add up to total.
     */
    private static final String[] COUNT_KEYS = {
            "total", "normal", "maintenanceDue", "repairing", "stopped", "retired", "unknown"
    };
    /**
     * 2^53 − 1, the same value as JavaScript's Number.MAX_SAFE_INTEGER and the largest integer a
     * double holds exactly; it caps versions and counts.
     */
    private static final long MAX_SAFE_INTEGER = 9007199254740991L;

    /**
     * Result of a passed check: the configuration copy to cache, the key that must match for that
     * cache to be reused, the version as decimal text, the renderer JSON, and the clamped lease
     * and poll interval in milliseconds.
     */
    public static final class Validated {
        public final JSONObject configuration;
        public final String bindingKey;
        public final String version;
        public final String displayJson;
        public final long leaseMillis;
        public final long pollMillis;

        private Validated(JSONObject configuration, String bindingKey, String version, String displayJson,
                          long leaseMillis, long pollMillis) {
            this.configuration = configuration;
            this.bindingKey = bindingKey;
            this.version = version;
            this.displayJson = displayJson;
            this.leaseMillis = leaseMillis;
            this.pollMillis = pollMillis;
        }
    }

    private EnvelopeValidator() {
    }

    /**
     * Uses month as the requested period, so the snapshot period must be the calendar month of
     * serverTime in Asia/Shanghai.
     */
    public static Validated validate(JSONObject root, String requestedDeviceId, JSONObject cachedConfig,
                                     String cachedBindingKey) throws TvApiException {
        return validate(root, requestedDeviceId, "month", cachedConfig, cachedBindingKey);
    }

    /**
     * Every validation failure ends as the same INVALID_RESPONSE kind with no detail: a require
     * check, a JSON lookup on a missing or mistyped key, or a BigDecimal parse error
     * (NumberFormatException is an IllegalArgumentException).
     */
    public static Validated validate(JSONObject root, String requestedDeviceId, String requestedPeriod,
                                     JSONObject cachedConfig,
                                     String cachedBindingKey) throws TvApiException {
        try {
            return validateChecked(root, requestedDeviceId, requestedPeriod, cachedConfig, cachedBindingKey);
        } catch (JSONException | IllegalArgumentException ignored) {
            throw new TvApiException(TvApiException.Kind.INVALID_RESPONSE);
        }
    }

    /**
     * The input's own deviceId is passed as the requested id, so the device check cannot fail on a
     * mismatch; with no cache, the configuration must be present rather than null.
     */
    public static String projectDemoForRenderer(JSONObject input) throws TvApiException {
        if (input == null) throw new TvApiException(TvApiException.Kind.INVALID_RESPONSE);
        return validate(input, input.optString("deviceId"), null, null).displayJson;
    }

    /**
     * Returns a regenerated projection rather than the input string, so only content that passes
     * validate leaves this method.
     */
    public static String validateRendererProjection(String json) throws TvApiException {
        try {
            JSONObject root = StrictJson.object(json);
            exact(root, "schema", "title", "status", "version", "validatedAt", "configuration", "snapshot");
            equal(text(root, "schema", 64), RENDER_SCHEMA);
            equal(text(root, "status", 80), DISPLAY_STATUS);
            String title = text(root, "title", 120);
            String version = text(root, "version", 16);
            // Decimal digits without leading zeros; sixteen digits can still exceed
            // MAX_SAFE_INTEGER, which is why the bound is checked after parsing.
            require(version.matches("0|[1-9][0-9]{0,15}"));
            long configVersion = Long.parseLong(version);
            require(configVersion <= MAX_SAFE_INTEGER);
            String validatedAt = text(root, "validatedAt", 40);
            JSONObject configuration = object(root, "configuration");
            exact(configuration, "config", "widgets");
            exact(object(configuration, "config"), "theme");
            JSONObject snapshot = object(root, "snapshot");
            // efficiency is optional here because projectForRenderer includes it only when the
            // source snapshot had one.
            Set<String> snapshotKeys = set("metrics", "updatedAt", "period", "scope");
            if (snapshot.has("efficiency")) snapshotKeys.add("efficiency");
            exact(snapshot, snapshotKeys);
            JSONObject scope = object(snapshot, "scope");
            exact(scope, "tenantId", "factoryIds", "period");
            equal(text(scope, "tenantId", 32), DISPLAY_TENANT);
            factoryArray(scope, DISPLAY_FACTORY);
            // Ids in the projection must already be the aliases projectForRenderer writes, such as
            // equipment-3, or location-0 for the group at index 0.
            validateAliases(snapshot);
            // Rebuilds the config from fixed values plus the projection's title, version and
            // theme, so validateConfiguration can run on it unchanged.
            JSONObject config = new JSONObject()
                    .put("id", "display-dashboard")
                    .put("factoryId", DISPLAY_FACTORY)
                    .put("name", title)
                    .put("currentVersion", configVersion)
                    .put("publishedAt", validatedAt)
                    .put("theme", object(object(configuration, "config"), "theme"));
            // Copies the snapshot and restores the schema, version and source fields that
            // projectForRenderer drops and validateSnapshot requires.
            JSONObject fullSnapshot = new JSONObject(snapshot.toString())
                    .put("schema", "ux0924-screen-snapshot/2")
                    .put("metricVersion", 3)
                    .put("periodMetricVersion", 2)
                    .put("source", "deterministic_rules");
            // validateSnapshot requires scope.kind, which projections omit.
            fullSnapshot.getJSONObject("scope").put("kind", "factory");
            // leaseExpiresAt equals serverTime, so the rebuilt envelope yields a lease of zero;
            // pollAfterSeconds 60 only has to pass the 1 to 3600 range.
            JSONObject envelope = new JSONObject()
                    .put("schema", "torrarex-tv-display/1")
                    .put("status", "active")
                    .put("deviceId", "display-device")
                    .put("configVersion", configVersion)
                    .put("rendererMinVersion", "1")
                    .put("serverTime", validatedAt)
                    .put("leaseExpiresAt", validatedAt)
                    .put("pollAfterSeconds", 60)
                    .put("binding", new JSONObject()
                            .put("factoryId", DISPLAY_FACTORY)
                            .put("dashboardConfigId", "display-dashboard"))
                    .put("configuration", new JSONObject()
                            .put("config", config)
                            .put("widgets", configuration.getJSONArray("widgets")))
                    .put("snapshot", fullSnapshot);
            // Uses the month overload, so the projection's period must still be the current month
            // as of validatedAt in Asia/Shanghai.
            return validate(envelope, "display-device", null, null).displayJson;
        } catch (JSONException | IllegalArgumentException ignored) {
            throw new TvApiException(TvApiException.Kind.INVALID_RESPONSE);
        }
    }

    private static Validated validateChecked(JSONObject root, String requestedDeviceId, String requestedPeriod,
                                             JSONObject cachedConfig,
                                             String cachedBindingKey) throws JSONException {
        require(root != null);
        String raw = root.toString();
        // The size cap is measured on the re-serialized tree in UTF-8, not on the bytes actually
        // received.
        require(raw != null && raw.getBytes(StandardCharsets.UTF_8).length <= NativeTransport.MAX_RESPONSE_BYTES);
        // Unknown or missing top-level keys are rejected; the configuration key must be present
        // even when its value is null.
        exact(root, "schema", "status", "deviceId", "configVersion", "rendererMinVersion", "serverTime",
                "leaseExpiresAt", "pollAfterSeconds", "binding", "configuration", "snapshot");
        equal(text(root, "schema", 64), "torrarex-tv-display/1");
        equal(text(root, "status", 32), "active");
        String deviceId = id(root, "deviceId");
        // The envelope must be addressed to the device that asked for it.
        equal(deviceId, requestedDeviceId);
        long configVersion = whole(root, "configVersion", MAX_SAFE_INTEGER);
        equal(text(root, "rendererMinVersion", 16), "1");
        long serverTime = timestamp(root, "serverTime");
        long leaseExpiresAt = timestamp(root, "leaseExpiresAt");
        // timestamp truncates to milliseconds, so non-zero sub-millisecond digits in serverTime
        // move the reference up by 1 ms. A serverTime ending 12:00:00.0005Z with leaseExpiresAt
        // ending 12:00:01Z gives 999 ms, not 1000, so the lease never outlasts the exact expiry.
        long expiryReferenceTime = serverTime + subMillisecondRemainder(text(root, "serverTime", 40));
        // The lease is clamped to 0 when already expired and to
        // TvController.MAX_DISPLAY_LEASE_MILLIS at most.
        long leaseMillis = Math.max(0L, Math.min(TvController.MAX_DISPLAY_LEASE_MILLIS, leaseExpiresAt - expiryReferenceTime));
        // The poll interval is 1 to 3600 seconds and is returned in milliseconds.
        long pollSeconds = whole(root, "pollAfterSeconds", 3_600L);
        require(pollSeconds > 0L);

        JSONObject binding = object(root, "binding");
        exact(binding, "factoryId", "dashboardConfigId");
        String factoryId = id(binding, "factoryId");
        String configId = id(binding, "dashboardConfigId");
        JSONObject snapshot = object(root, "snapshot");
        JSONObject period = object(snapshot, "period");
        String periodKey = periodKey(period);
        // The period is checked against the requested kind before the binding key is built, so the
        // key only ever holds a period that matches it.
        validateRequestedPeriod(period, requestedPeriod, serverTime);
        // Binding key as a JSON array string; any change in device, factory, dashboard, version,
        // requested period or period bounds gives a different key and blocks cache reuse below.
        String bindingKey = new JSONArray()
                .put(deviceId).put(factoryId).put(configId).put(configVersion).put(requestedPeriod).put(periodKey)
                .toString();
        JSONObject configuration;
        // A null configuration means the server expects the cached one, which is accepted only
        // when the caller's cached binding key equals this envelope's. Either source is
        // deep-copied by re-serializing, so the returned configuration shares no objects with the
        // cache or the root.
        if (root.isNull("configuration")) {
            require(cachedConfig != null && bindingKey.equals(cachedBindingKey));
            configuration = new JSONObject(cachedConfig.toString());
        } else {
            configuration = new JSONObject(object(root, "configuration").toString());
        }

        // The configuration is validated first because its visible widget codes decide which
        // snapshot keys are allowed.
        Set<String> visible = validateConfiguration(configuration, factoryId, configId, configVersion, serverTime);
        validateSnapshot(snapshot, visible, factoryId, periodKey, serverTime);
        String name = text(object(configuration, "config"), "name", 120);
        String version = Long.toString(configVersion);
        // The raw serverTime string, not the parsed millis, becomes validatedAt in the projection.
        String displayJson = projectForRenderer(name, version, root.getString("serverTime"), configuration, snapshot);
        return new Validated(configuration, bindingKey, version, displayJson, leaseMillis, pollSeconds * 1_000L);
    }

    /**
     * Checks the config's identity against the binding, then the theme, viewport and widget list,
     * and returns the codes of widgets marked visible.
     */
    private static Set<String> validateConfiguration(JSONObject configuration, String factoryId, String configId,
                                                     long configVersion, long serverTime) throws JSONException {
        exact(configuration, "config", "widgets");
        JSONObject config = object(configuration, "config");
        exact(config, "id", "factoryId", "name", "currentVersion", "publishedAt", "theme");
        equal(id(config, "id"), configId);
        equal(id(config, "factoryId"), factoryId);
        text(config, "name", 120);
        // currentVersion must equal the envelope's configVersion, and publishedAt cannot lie after
        // serverTime.
        require(whole(config, "currentVersion", MAX_SAFE_INTEGER) == configVersion);
        require(timestamp(config, "publishedAt") <= serverTime);

        JSONObject theme = object(config, "theme");
        exact(theme, "schemaVersion", "themeId", "layoutId", "motion", "viewport");
        // schemaVersion must be 2 or 3; it also fixes the required layoutId and which widget codes
        // are allowed.
        long schemaVersion = whole(theme, "schemaVersion", 3);
        require(schemaVersion == 2 || schemaVersion == 3);
        require(text(theme, "themeId", 64).matches("[a-z][a-z0-9-]{0,63}"));
        equal(text(theme, "layoutId", 64), schemaVersion == 3 ? "ops-efficiency-pages-v3" : "ops-nine-v2");
        require(set("none", "subtle").contains(text(theme, "motion", 16)));
        JSONObject viewport = object(theme, "viewport");
        String aspect = text(viewport, "aspect", 16);
        require(set("16:9", "16:10", "21:9", "4:3", "auto", "custom").contains(aspect));
        require(set("contain", "stretch").contains(text(viewport, "fit", 16)));
        // Only custom viewports carry width and height; other aspects must omit both.
        if ("custom".equals(aspect)) {
            exact(viewport, "aspect", "fit", "width", "height");
            long width = whole(viewport, "width", 7_680);
            long height = whole(viewport, "height", 7_680);
            // Each side is 480 to 7680 and the ratio stays between 1:2 and 3:1; 1920 by 1080
            // passes, while 480 by 1000 fails because 960 < 1000.
            require(width >= 480 && height >= 480 && width * 2 >= height && width <= height * 3);
        } else {
            exact(viewport, "aspect", "fit");
        }

        // At most one widget per known code.
        JSONArray widgets = array(configuration, "widgets", CODES.length);
        Set<String> codes = new HashSet<>();
        Set<Long> sortOrders = new HashSet<>();
        Set<String> visible = new HashSet<>();
        for (int i = 0; i < widgets.length(); i++) {
            JSONObject widget = arrayObject(widgets, i);
            exact(widget, "metricCode", "widgetType", "title", "visible", "sortOrder", "layout", "filters");
            String code = text(widget, "metricCode", 64);
            int expected = Arrays.asList(CODES).indexOf(code);
            // The code must be known, not yet seen in this list and, under schema 2, among the
            // first nine.
            require(expected >= 0 && (schemaVersion == 3 || expected < 9) && codes.add(code));
            equal(text(widget, "widgetType", 32), TYPES[expected]);
            // A title made only of blanks, such as non-breaking spaces or a byte-order mark, is
            // rejected.
            require(hasVisibleText(text(widget, "title", 100)));
            if (bool(widget, "visible")) visible.add(code);
            long sortOrder = whole(widget, "sortOrder", 9_999);
            // Sort orders run from 1 to 9999 and must be unique across widgets.
            require(sortOrder >= 1 && sortOrders.add(sortOrder));
            JSONObject layout = object(widget, "layout");
            // layout and filters must both be empty objects.
            exact(layout);
            JSONObject filters = object(widget, "filters");
            exact(filters);
        }
        // The nine base widgets are mandatory; schema 2 allows nothing else, so its list is
        // exactly nine long.
        for (int i = 0; i < 9; i++) require(codes.contains(CODES[i]));
        if (schemaVersion == 2) require(widgets.length() == 9);
        return visible;
    }

    // Builds the renderer payload with tenant, factory, group and equipment ids replaced by display aliases.
    private static String projectForRenderer(String name, String version, String validatedAt,
                                             JSONObject configuration, JSONObject snapshot) throws JSONException {
        // Only the config's theme and the widgets pass through; the config id, factory id, name
        // and dates are dropped, and the name travels separately as title.
        JSONObject safeConfiguration = new JSONObject()
                .put("config", new JSONObject().put("theme", object(object(configuration, "config"), "theme")))
                .put("widgets", configuration.getJSONArray("widgets"));
        // metrics and period are deep-copied, so the id rewriting below leaves the validated
        // snapshot untouched; scope is rebuilt from the display constants.
        JSONObject safeSnapshot = new JSONObject()
                .put("metrics", new JSONObject(object(snapshot, "metrics").toString()))
                .put("updatedAt", snapshot.getString("updatedAt"))
                .put("period", new JSONObject(object(snapshot, "period").toString()))
                .put("scope", new JSONObject()
                        .put("tenantId", DISPLAY_TENANT)
                        .put("factoryIds", new JSONArray().put(DISPLAY_FACTORY))
                        .put("period", new JSONObject(object(snapshot, "period").toString())));
        JSONObject metrics = safeSnapshot.getJSONObject("metrics");
        // One alias map serves both keyEquipment and the efficiency rankings, so the same raw
        // equipment id gets the same equipment-N in both.
        Map<String, String> equipmentAliases = new LinkedHashMap<>();
        if (metrics.optJSONArray("keyEquipment") != null) {
            JSONArray ranking = metrics.getJSONArray("keyEquipment");
            for (int i = 0; i < ranking.length(); i++) {
                JSONObject row = ranking.getJSONObject(i);
                row.put("id", equipmentAlias(row.getString("id"), equipmentAliases));
            }
        }
        if (metrics.optJSONObject("equipmentStatusGroups") != null) {
            JSONObject groups = metrics.getJSONObject("equipmentStatusGroups");
            for (String dimension : Arrays.asList("locations", "departments")) {
                if (!groups.has(dimension)) continue;
                JSONArray rows = groups.getJSONObject(dimension).getJSONArray("groups");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i).put("factoryId", DISPLAY_FACTORY);
                    // Group ids become their position in the list, so the third location group
                    // becomes location-2; the null ids of unassigned groups stay null.
                    if (!row.isNull("groupId")) row.put("groupId", (dimension.equals("locations") ? "location-" : "department-") + i);
                }
            }
        }
        if (snapshot.has("efficiency")) {
            // efficiency is copied and relabelled only when the source snapshot has it.
            JSONObject efficiency = new JSONObject(snapshot.getJSONObject("efficiency").toString())
                    .put("tenantId", DISPLAY_TENANT)
                    .put("factoryIds", new JSONArray().put(DISPLAY_FACTORY));
            if (efficiency.has("rankings")) {
                JSONArray rankings = efficiency.getJSONArray("rankings");
                for (int i = 0; i < rankings.length(); i++) {
                    JSONObject row = rankings.getJSONObject(i);
                    row.put("equipmentId", equipmentAlias(row.getString("equipmentId"), equipmentAliases));
                }
            }
            safeSnapshot.put("efficiency", efficiency);
        }
        return new JSONObject()
                .put("schema", RENDER_SCHEMA)
                .put("title", name)
                .put("status", DISPLAY_STATUS)
                .put("version", version)
                .put("validatedAt", validatedAt)
                .put("configuration", safeConfiguration)
                .put("snapshot", safeSnapshot)
                .toString();
    }

    /**
     * Assigns aliases in first-seen order, so ids A, B, A map to equipment-0, equipment-1,
     * equipment-0. keyEquipment and rankings hold at most five rows each, so at most ten aliases
     * arise, exactly what the single-digit pattern in validateAliases accepts.
     */
    private static String equipmentAlias(String rawId, Map<String, String> aliases) {
        String existing = aliases.get(rawId);
        if (existing != null) return existing;
        String next = "equipment-" + aliases.size();
        aliases.put(rawId, next);
        return next;
    }

    /**
     * Checks that a projection uses exactly the alias shapes projectForRenderer produces, with
     * group rows following the same index-based naming.
     */
    private static void validateAliases(JSONObject snapshot) throws JSONException {
        JSONObject metrics = object(snapshot, "metrics");
        if (metrics.optJSONArray("keyEquipment") != null) {
            JSONArray ranking = metrics.getJSONArray("keyEquipment");
            for (int i = 0; i < ranking.length(); i++) {
                require(text(ranking.getJSONObject(i), "id", 32).matches("equipment-[0-9]"));
            }
        }
        if (metrics.optJSONObject("equipmentStatusGroups") != null) {
            JSONObject groups = metrics.getJSONObject("equipmentStatusGroups");
            for (String dimension : Arrays.asList("locations", "departments")) {
                if (!groups.has(dimension)) continue;
                JSONArray rows = groups.getJSONObject(dimension).getJSONArray("groups");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    equal(text(row, "factoryId", 32), DISPLAY_FACTORY);
                    if (!row.isNull("groupId")) equal(text(row, "groupId", 32), (dimension.equals("locations") ? "location-" : "department-") + i);
                }
            }
        }
        if (snapshot.has("efficiency")) {
            JSONObject efficiency = snapshot.getJSONObject("efficiency");
            equal(text(efficiency, "tenantId", 32), DISPLAY_TENANT);
            factoryArray(efficiency, DISPLAY_FACTORY);
            if (efficiency.has("rankings")) {
                JSONArray rankings = efficiency.getJSONArray("rankings");
                for (int i = 0; i < rankings.length(); i++) {
                    require(text(rankings.getJSONObject(i), "equipmentId", 32).matches("equipment-[0-9]"));
                }
            }
        }
    }

    /**
     * Checks the snapshot header and scope, then each metric family, requiring data exactly for
     * the visible widgets.
     */
    private static void validateSnapshot(JSONObject snapshot, Set<String> visible, String factoryId, String periodKey,
                                         long serverTime) throws JSONException {
        Set<String> keys = set("schema", "metricVersion", "periodMetricVersion", "source", "scope", "period", "updatedAt", "metrics");
        // efficiency must be present when any of the four efficiency widgets is visible and absent
        // otherwise.
        boolean efficiencyVisible = visible.contains("time_availability") || visible.contains("downtime_total")
                || visible.contains("downtime_trend") || visible.contains("downtime_equipment");
        if (efficiencyVisible) keys.add("efficiency");
        exact(snapshot, keys);
        equal(text(snapshot, "schema", 64), "ux0924-screen-snapshot/2");
        require(whole(snapshot, "metricVersion", 3) == 3);
        require(whole(snapshot, "periodMetricVersion", 2) == 2);
        equal(text(snapshot, "source", 64), "deterministic_rules");
        require(timestamp(snapshot, "updatedAt") <= serverTime);
        JSONObject scope = object(snapshot, "scope");
        exact(scope, "kind", "tenantId", "factoryIds", "period");
        equal(text(scope, "kind", 16), "factory");
        // The tenant id is only checked for form here; validateEfficiency requires the efficiency
        // block to repeat it.
        String tenantId = id(scope, "tenantId");
        factoryArray(scope, factoryId);
        // The scope period must denote the same instants as the snapshot period, even if written
        // differently.
        equal(periodKey(object(scope, "period")), periodKey);

        JSONObject metrics = object(snapshot, "metrics");
        // Metric keys follow the visible widgets, so data for a hidden widget is rejected rather
        // than ignored.
        Set<String> expectedMetrics = new HashSet<>();
        if (visible.contains("equipment_total")) expectedMetrics.add("equipmentTotal");
        if (visible.contains("inspection_completion_rate")) {
            expectedMetrics.addAll(set("inspectionCompletionRate", "inspectionCompleted", "inspectionTasks"));
        }
        if (visible.contains("anomalies_open")) expectedMetrics.add("anomaliesOpen");
        if (visible.contains("maintenance_pending")) {
            expectedMetrics.addAll(set("maintenancePending", "maintenanceDue", "maintenanceCompleted"));
        }
        if (visible.contains("repairs_in_progress")) expectedMetrics.add("repairsInProgress");
        if (visible.contains("work_completion_trend")) expectedMetrics.add("lastSevenDaysCompletion");
        if (visible.contains("key_equipment")) expectedMetrics.add("keyEquipment");
        if (visible.contains("location_status") || visible.contains("department_status")) expectedMetrics.add("equipmentStatusGroups");
        exact(metrics, expectedMetrics);
        // Scalar metrics may be null; all are non-negative and integral except the completion
        // rate. The three structured metrics are checked further down.
        for (String key : expectedMetrics) {
            if (set("lastSevenDaysCompletion", "keyEquipment", "equipmentStatusGroups").contains(key)) continue;
            number(metrics, key, !key.equals("inspectionCompletionRate"));
        }
        if (visible.contains("inspection_completion_rate")) {
            percentage(metrics, "inspectionCompletionRate");
            if (!metrics.isNull("inspectionCompleted") && !metrics.isNull("inspectionTasks")) {
                long completed = whole(metrics, "inspectionCompleted", MAX_SAFE_INTEGER);
                long total = whole(metrics, "inspectionTasks", MAX_SAFE_INTEGER);
                require(completed <= total);
                if (total > 0 && !metrics.isNull("inspectionCompletionRate")) {
                    // The rate must match completed/total*100 within 0.011: 2 of 3 gives 66.666…,
                    // so 66.67 passes and 66.6 fails. With zero tasks, any rate from 0 to 100 is
                    // allowed.
                    require(Math.abs(metrics.getDouble("inspectionCompletionRate") - ((double) completed / total * 100d)) <= 0.011d);
                }
            }
        }
        if (visible.contains("maintenance_pending") && !metrics.isNull("maintenanceCompleted") && !metrics.isNull("maintenanceDue")) {
            require(whole(metrics, "maintenanceCompleted", MAX_SAFE_INTEGER) <= whole(metrics, "maintenanceDue", MAX_SAFE_INTEGER));
        }
        // has is checked because these keys exist only for visible widgets; a null value skips the
        // deeper checks.
        if (metrics.has("lastSevenDaysCompletion") && !metrics.isNull("lastSevenDaysCompletion")) {
            JSONObject trend = object(metrics, "lastSevenDaysCompletion");
            exact(trend, "timezone", "buckets");
            equal(text(trend, "timezone", 32), "Asia/Shanghai");
            // Exactly seven buckets on consecutive days; days are parsed in UTC, so each step is
            // exactly 86,400,000 ms with no daylight-saving shift.
            JSONArray buckets = array(trend, "buckets", 7);
            require(buckets.length() == 7);
            validateTrend(buckets, "completed", true);
            for (int i = 1; i < buckets.length(); i++) {
                long previous = parseDate(buckets.getJSONObject(i - 1).getString("day"), "yyyy-MM-dd");
                long current = parseDate(buckets.getJSONObject(i).getString("day"), "yyyy-MM-dd");
                require(current - previous == 86_400_000L);
            }
        }
        if (metrics.has("keyEquipment") && !metrics.isNull("keyEquipment")) {
            // Up to five rows, each with a unique id.
            JSONArray ranking = array(metrics, "keyEquipment", 5);
            Set<String> equipmentIds = new HashSet<>();
            for (int i = 0; i < ranking.length(); i++) {
                JSONObject row = arrayObject(ranking, i);
                exact(row, "id", "name", "code", "eventCount");
                require(equipmentIds.add(id(row, "id")));
                text(row, "name", 120);
                text(row, "code", 120);
                number(row, "eventCount", true);
            }
        }
        if (metrics.has("equipmentStatusGroups") && !metrics.isNull("equipmentStatusGroups")) {
            validateStatusGroups(object(metrics, "equipmentStatusGroups"), visible, factoryId, serverTime);
        }
        if (efficiencyVisible) validateEfficiency(object(snapshot, "efficiency"), visible, tenantId, factoryId, periodKey, serverTime);
    }

    /**
     * Checks the efficiency block; when disabled it needs a reason and carries no totals, trend or
     * rankings.
     */
    private static void validateEfficiency(JSONObject efficiency, Set<String> visible, String tenantId, String factoryId,
                                           String periodKey, long serverTime) throws JSONException {
        Set<String> keys = set("schema", "tenantId", "factoryIds", "period", "enabled", "asOf");
        boolean enabled = bool(efficiency, "enabled");
        // reason is mandatory when disabled and optional when enabled.
        if (efficiency.has("reason") || !enabled) keys.add("reason");
        if (enabled) {
            if (visible.contains("time_availability") || visible.contains("downtime_total")) keys.add("totals");
            if (visible.contains("downtime_trend")) keys.add("trend");
            if (visible.contains("downtime_equipment")) keys.add("rankings");
        }
        exact(efficiency, keys);
        equal(text(efficiency, "schema", 64), "torrarex-efficiency-screen/1");
        // Tenant, factory and period must match the snapshot scope checked earlier.
        equal(id(efficiency, "tenantId"), tenantId);
        factoryArray(efficiency, factoryId);
        equal(periodKey(object(efficiency, "period")), periodKey);
        if (efficiency.has("reason")) text(efficiency, "reason", 240);
        // asOf may be null only while disabled.
        if (!efficiency.isNull("asOf")) require(timestamp(efficiency, "asOf") <= serverTime);
        if (!enabled) return;
        require(!efficiency.isNull("asOf"));
        if (keys.contains("totals")) {
            JSONObject totals = object(efficiency, "totals");
            Set<String> expected = new HashSet<>();
            if (visible.contains("time_availability")) expected.addAll(set("availability", "participatingEquipment", "equipmentCount"));
            if (visible.contains("downtime_total")) expected.add("downtimeMinutes");
            exact(totals, expected);
            for (String key : expected) {
                // Equipment counts must be integers; availability and downtime may be fractional.
                number(totals, key, key.equals("participatingEquipment") || key.equals("equipmentCount"));
            }
            if (visible.contains("time_availability")) {
                percentage(totals, "availability");
                if (!totals.isNull("participatingEquipment") && !totals.isNull("equipmentCount")) {
                    require(whole(totals, "participatingEquipment", MAX_SAFE_INTEGER) <= whole(totals, "equipmentCount", MAX_SAFE_INTEGER));
                }
            }
        }
        // The trend covers at most 366 days, matching the longest allowed period; downtime values
        // may be fractional.
        if (keys.contains("trend")) validateTrend(array(efficiency, "trend", 366), "downtimeMinutes", false);
        if (keys.contains("rankings")) {
            JSONArray rankings = array(efficiency, "rankings", 5);
            Set<String> equipmentIds = new HashSet<>();
            for (int i = 0; i < rankings.length(); i++) {
                JSONObject row = arrayObject(rankings, i);
                exact(row, "equipmentId", "name", "downtimeMinutes", "availability");
                require(equipmentIds.add(id(row, "equipmentId")));
                text(row, "name", 120);
                number(row, "downtimeMinutes", false);
                percentage(row, "availability");
            }
        }
    }

    /**
     * Checks status groups per dimension: each dimension's groups partition equipmentTotal, and
     * within a group the status counts partition the group total.
     */
    private static void validateStatusGroups(JSONObject statusGroups, Set<String> visible, String factoryId, long serverTime)
            throws JSONException {
        Set<String> keys = set("schema", "asOf", "equipmentTotal");
        if (visible.contains("location_status")) keys.add("locations");
        if (visible.contains("department_status")) keys.add("departments");
        exact(statusGroups, keys);
        equal(text(statusGroups, "schema", 64), "ux0924-equipment-status-groups/1");
        require(timestamp(statusGroups, "asOf") <= serverTime);
        long total = whole(statusGroups, "equipmentTotal", MAX_SAFE_INTEGER);
        for (String dimension : Arrays.asList("locations", "departments")) {
            if (!keys.contains(dimension)) continue;
            JSONObject dimensionObject = object(statusGroups, dimension);
            exact(dimensionObject, "totalGroups", "groups");
            JSONArray groups = array(dimensionObject, "groups", 4096);
            // totalGroups must equal the number of groups sent, so no group is left out.
            require(whole(dimensionObject, "totalGroups", 4096) == groups.length());
            Set<String> groupIds = new HashSet<>();
            long covered = 0L;
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = arrayObject(groups, i);
                exact(group, "factoryId", "groupId", "groupName", "unassigned", "counts");
                equal(id(group, "factoryId"), factoryId);
                boolean unassigned = bool(group, "unassigned");
                String identity;
                // A null groupId marks the unassigned group and nothing else. Its bracketed
                // identity cannot collide with a real id, since ids cannot contain brackets, so at
                // most one unassigned group fits.
                if (group.isNull("groupId")) {
                    require(unassigned);
                    identity = "[unassigned]";
                } else {
                    require(!unassigned);
                    identity = id(group, "groupId");
                }
                require(groupIds.add(identity));
                text(group, "groupName", 120);
                JSONObject counts = object(group, "counts");
                exact(counts, COUNT_KEYS);
                long groupTotal = whole(counts, "total", MAX_SAFE_INTEGER);
                long statusTotal = 0L;
                for (String status : COUNT_KEYS) {
                    if (status.equals("total")) continue;
                    long count = whole(counts, status, MAX_SAFE_INTEGER);
                    // Subtracting instead of adding keeps the sums within long range. With total
                    // 10, normal 6 then repairing 4 passes, while normal 7 then repairing 4 fails
                    // because 4 > 3.
                    require(count <= groupTotal - statusTotal);
                    statusTotal += count;
                }
                // Statuses must add up to the group total, and groups together must not exceed
                // equipmentTotal.
                require(statusTotal == groupTotal && groupTotal <= total - covered);
                covered += groupTotal;
            }
            // Each dimension separately must account for all equipment.
            require(covered == total);
        }
    }

    /**
     * Checks trend rows: each day is a real calendar day, unique across rows, with a non-negative
     * value.
     */
    private static void validateTrend(JSONArray values, String valueKey, boolean integer) throws JSONException {
        Set<String> days = new HashSet<>();
        for (int i = 0; i < values.length(); i++) {
            JSONObject row = arrayObject(values, i);
            exact(row, "day", valueKey);
            String day = text(row, "day", 10);
            require(day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"));
            // Non-lenient parsing rejects days such as month 13 that the pattern allows.
            parseDate(day, "yyyy-MM-dd");
            require(days.add(day));
            number(row, valueKey, integer);
        }
    }

    /**
     * Turns a period into a comparable key of epoch millis, so timestamps for the same instant
     * give equal keys. The span must be positive and at most 366 days.
     */
    private static String periodKey(JSONObject period) throws JSONException {
        exact(period, "from", "to", "timezone");
        equal(text(period, "timezone", 32), "Asia/Shanghai");
        long from = timestamp(period, "from");
        long to = timestamp(period, "to");
        require(to > from && (to - from) <= 366L * 24L * 60L * 60L * 1000L);
        return new JSONArray().put(from).put(to).put("Asia/Shanghai").toString();
    }

    /**
     * Requires the period to be exactly the calendar month, quarter or year that contains
     * serverTime in Asia/Shanghai.
     */
    private static void validateRequestedPeriod(JSONObject period, String requestedPeriod, long serverTime)
            throws JSONException {
        require(set("month", "quarter", "year").contains(requestedPeriod));
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("Asia/Shanghai"), Locale.ROOT);
        calendar.setTimeInMillis(serverTime);
        int currentMonth = calendar.get(Calendar.MONTH);
        int span = "year".equals(requestedPeriod) ? 12 : "quarter".equals(requestedPeriod) ? 3 : 1;
        // The quarter start is the month index rounded down to a multiple of 3: index 7 gives 6,
        // so from is the first of month index 6 at local midnight and to is three months later.
        int startMonth = "year".equals(requestedPeriod) ? 0 : "quarter".equals(requestedPeriod) ? currentMonth / 3 * 3 : currentMonth;
        GregorianCalendar boundary = new GregorianCalendar(TimeZone.getTimeZone("Asia/Shanghai"), Locale.ROOT);
        boundary.setLenient(false);
        // clear resets fields such as milliseconds that set does not touch.
        boundary.clear();
        boundary.set(calendar.get(Calendar.YEAR), startMonth, 1, 0, 0, 0);
        long expectedFrom = boundary.getTimeInMillis();
        boundary.add(Calendar.MONTH, span);
        long expectedTo = boundary.getTimeInMillis();
        // Boundaries must match to the millisecond and carry no extra sub-millisecond digits,
        // which the truncation in timestamp would otherwise hide.
        require(timestamp(period, "from") == expectedFrom && timestamp(period, "to") == expectedTo
                && subMillisecondRemainder(text(period, "from", 40)) == 0L
                && subMillisecondRemainder(text(period, "to", 40)) == 0L);
    }

    /**
     * factoryIds must hold exactly one string equal to the given factory id.
     */
    private static void factoryArray(JSONObject object, String factoryId) throws JSONException {
        JSONArray values = array(object, "factoryIds", 1);
        require(values.length() == 1 && values.get(0) instanceof String);
        equal((String) values.get(0), factoryId);
    }

    /**
     * get throws JSONException for a missing key, and a null or any other type fails require.
     */
    private static JSONObject object(JSONObject parent, String key) throws JSONException {
        Object value = parent.get(key);
        require(value instanceof JSONObject);
        return (JSONObject) value;
    }

    private static JSONObject arrayObject(JSONArray array, int index) throws JSONException {
        Object value = array.get(index);
        require(value instanceof JSONObject);
        return (JSONObject) value;
    }

    /**
     * Also enforces the caller's maximum length.
     */
    private static JSONArray array(JSONObject parent, String key, int maxSize) throws JSONException {
        Object value = parent.get(key);
        require(value instanceof JSONArray && ((JSONArray) value).length() <= maxSize);
        return (JSONArray) value;
    }

    private static boolean bool(JSONObject parent, String key) throws JSONException {
        Object value = parent.get(key);
        require(value instanceof Boolean);
        return (Boolean) value;
    }

    /**
     * Ids start with a letter or digit and use only letters, digits, dot, underscore, colon and
     * hyphen, up to 128 characters.
     */
    private static String id(JSONObject parent, String key) throws JSONException {
        String value = text(parent, key, 128);
        require(value.matches("[a-zA-Z0-9][a-zA-Z0-9._:-]{0,127}"));
        return value;
    }

    /**
     * Requires a non-empty string within the UTF-16 length limit, with no characters below 0x20,
     * no DEL, and every surrogate correctly paired.
     */
    private static String text(JSONObject parent, String key, int maximumUtf16Length) throws JSONException {
        Object value = parent.get(key);
        require(value instanceof String);
        String text = (String) value;
        require(!text.isEmpty() && text.length() <= maximumUtf16Length);
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            require(character >= 0x20 && character != 0x7F);
            if (Character.isHighSurrogate(character)) {
                i++;
                require(i < text.length() && Character.isLowSurrogate(text.charAt(i)));
            } else {
                require(!Character.isLowSurrogate(character));
            }
        }
        return text;
    }

    /**
     * Both Java whitespace and Unicode space characters count as blank, so U+00A0, a space
     * character that is not Java whitespace, is still blank.
     */
    private static boolean hasVisibleText(String text) {
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (character != 0xFEFF && !Character.isWhitespace(character) && !Character.isSpaceChar(character)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses through BigDecimal so doubles and large longs compare exactly: 3.0 passes as 3, while
     * 3.5 and -1 fail.
     */
    private static long whole(JSONObject parent, String key, long maximum) throws JSONException {
        Object value = parent.get(key);
        require(value instanceof Number);
        BigDecimal number = new BigDecimal(value.toString());
        require(number.signum() >= 0 && number.compareTo(BigDecimal.valueOf(maximum)) <= 0
                && number.stripTrailingZeros().scale() <= 0);
        return number.longValue();
    }

    /**
     * Works like whole but allows null and, when integer is false, fractional values.
     */
    private static void number(JSONObject parent, String key, boolean integer) throws JSONException {
        Object value = parent.get(key);
        if (value == JSONObject.NULL) return;
        require(value instanceof Number);
        BigDecimal number = new BigDecimal(value.toString());
        require(number.signum() >= 0 && number.compareTo(BigDecimal.valueOf(MAX_SAFE_INTEGER)) <= 0
                && (!integer || number.stripTrailingZeros().scale() <= 0));
    }

    /**
     * null passes; otherwise the value must be 0 to 100 inclusive.
     */
    private static void percentage(JSONObject parent, String key) throws JSONException {
        number(parent, key, false);
        if (!parent.isNull(key)) {
            require(new BigDecimal(parent.get(key).toString()).compareTo(BigDecimal.valueOf(100)) <= 0);
        }
    }

    // Returns 1 when the fractional seconds carry non-zero digits beyond millisecond precision.
    private static long subMillisecondRemainder(String value) {
        // Scans the digits after the third fractional one, up to but not including the trailing Z.
        int dot = value.indexOf('.');
        if (dot < 0) return 0L;
        for (int i = dot + 4; i < value.length() - 1; i++) {
            if (value.charAt(i) != '0') return 1L;
        }
        return 0L;
    }

    /**
     * Accepts only UTC timestamps ending in Z with up to nine fractional digits, truncated to
     * milliseconds: .1 becomes .100 and .123456 becomes .123.
     */
    private static long timestamp(JSONObject parent, String key) throws JSONException {
        String text = text(parent, key, 40);
        require(text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,9})?Z"));
        int dot = text.indexOf('.');
        if (dot < 0) return parseDate(text, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        String fraction = text.substring(dot + 1, text.length() - 1);
        String millis = (fraction + "000").substring(0, 3);
        return parseDate(text.substring(0, dot) + "." + millis + "Z", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    /**
     * Strict UTC parse that must consume the whole text; any failure goes through require.
     */
    private static long parseDate(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        require(date != null && position.getIndex() == text.length());
        return date.getTime();
    }

    private static void exact(JSONObject object, String... keys) {
        exact(object, set(keys));
    }

    /**
     * Equal sizes plus every actual key being expected means the key set equals expected exactly.
     */
    private static void exact(JSONObject object, Set<String> expected) {
        require(object != null && object.length() == expected.size());
        Iterator<String> names = object.keys();
        while (names.hasNext()) require(expected.contains(names.next()));
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static void equal(String actual, String expected) {
        require(actual.equals(expected));
    }

    /**
     * The single failure path of all checks; validate maps it to TvApiException.
     */
    private static void require(boolean condition) {
        if (!condition) throw new IllegalArgumentException("Invalid TV display envelope");
    }
}
