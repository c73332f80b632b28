/*
 * Builds a demo display envelope as one JSON string by filling placeholders in a fixed template,
 * so a display can be driven without a server. The only entry point checks its inputs, then works
 * out Asia/Shanghai calendar values from the given server time: the current month as the reporting
 * period, a seven-day completion trend, and a downtime trend cut off at the month start. A
 * revision number shifts a few sample counts, so successive envelopes differ in a predictable way.
 * Each call uses its own formatters and calendars, so calls share no mutable state.
 */
package com.torrarex.tv.core;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Offline demonstration payload.
 */
public final class DemoPublishedFixture {
    /**
     * Matches the deviceId written literally in TEMPLATE, so callers can tell which device the
     * envelope is for.
     */
    public static final String DEVICE_ID = "demo-device";
    /**
     * Every $NAME token is replaced by envelope(); String.replace swaps all occurrences, so
     * $VERSION, $NOW and $PERIOD can each appear several times and stay consistent. $PERIOD is a
     * whole JSON object and the two trend tokens sit inside brackets, so they must expand to a
     * valid object or comma-separated list.
     */
    private static final String TEMPLATE = "{\n"
            + "  \"schema\":\"torrarex-tv-display/1\",\"status\":\"active\",\"deviceId\":\"demo-device\",\n"
            + "  \"configVersion\":$VERSION,\"rendererMinVersion\":\"1\",\"serverTime\":\"$NOW\",\n"
            + "  \"leaseExpiresAt\":\"$LEASE\",\"pollAfterSeconds\":30,\n"
            + "  \"binding\":{\"factoryId\":\"demo-factory\",\"dashboardConfigId\":\"demo-dashboard\"},\n"
            + "  \"configuration\":{\n"
            + "    \"config\":{\"id\":\"demo-dashboard\",\"factoryId\":\"demo-factory\",\n"
            + "      \"name\":\"测试模拟数据 · 未连接生产\",\"currentVersion\":$VERSION,\"publishedAt\":\"$NOW\",\n"
            + "      \"theme\":{\"schemaVersion\":3,\"themeId\":\"$THEME\",\"layoutId\":\"ops-efficiency-pages-v3\",\n"
            + "        \"motion\":\"subtle\",\"viewport\":{\"aspect\":\"16:9\",\"fit\":\"contain\"}}},\n"
            + "    \"widgets\":[\n"
            + "      {\"metricCode\":\"equipment_total\",\"widgetType\":\"number\",\"title\":\"模拟设备总数\",\"visible\":true,\"sortOrder\":1,\"layout\":{},\"filters\":{}},\n"
            + "      {\"metricCode\":\"inspection_completion_rate\",\"widgetType\":\"number\",\"title\":\"模拟巡检完成率\",\"visible\":true,\"sortOrder\":2,\"layout\":{},\"filters\":{}},\n"
            + "      {\"metricCode\":\"anomalies_open\",\"widgetType\":\"number\",\"title\":\"模拟未关闭异常\",\"visible\":true,\"sortOrder\":3,\"layout\":{},\"filters\":{}},\n"
            + "      {\"metricCode\":\"maintenance_pending\",\"widgetType\":\"number\",\"title\":\"模拟保养待完成\",\"visible\":true,\"sortOrder\":4,\"layout\":{},\"filters\":{}},\n"
            + "      {\"metricCode\":\"repairs_in_progress\",\"widgetType\":\"number\",\"title\":\"模拟维修进行中\",\"visible\":true,\"sortOrder\":5,\"layout\":{},\"filters\":{}},\n"
            + "      {\"metricCode\":\"work_completion_trend\",\"widgetType\":\"trend\",\"title\":\"模拟工作完成趋势\",\"visible\":true,\"sortOrder\":6,\"layout\":{},\"filters\":{}},\n"
            + "      {\"metricCode\":\"key_equipment\",\"widgetType\":\"ranking\",\"title\":\"模拟重点设备\",\"visible\":true,\"sortOrder\":7,\"layout\":{},\"filters\":{}},\n"
            + "      {\"metricCode\":\"location_status\",\"widgetType\":\"status_grid\",\"title\":\"模拟区域状态\",\"visible\":true,\"sortOrder\":8,\"layout\":{},\"filters\":{}},\n"
            + "      {\"metricCode\":\"department_status\",\"widgetType\":\"status_grid\",\"title\":\"模拟部门状态\",\"visible\":true,\"sortOrder\":9,\"layout\":{},\"filters\":{}},\n"
            + "      {\"metricCode\":\"time_availability\",\"widgetType\":\"number\",\"title\":\"模拟时间开动率\",\"visible\":true,\"sortOrder\":10,\"layout\":{},\"filters\":{}},\n"
            + "      {\"metricCode\":\"downtime_total\",\"widgetType\":\"number\",\"title\":\"模拟设备停机时长\",\"visible\":true,\"sortOrder\":11,\"layout\":{},\"filters\":{}},\n"
            + "      {\"metricCode\":\"downtime_trend\",\"widgetType\":\"trend\",\"title\":\"模拟停机趋势\",\"visible\":true,\"sortOrder\":12,\"layout\":{},\"filters\":{}},\n"
            + "      {\"metricCode\":\"downtime_equipment\",\"widgetType\":\"ranking\",\"title\":\"模拟停机设备\",\"visible\":true,\"sortOrder\":13,\"layout\":{},\"filters\":{}}\n"
            + "    ]\n"
            + "  },\n"
            + "  \"snapshot\":{\n"
            + "    \"schema\":\"ux0924-screen-snapshot/2\",\"metricVersion\":3,\"periodMetricVersion\":2,\n"
            + "    \"source\":\"deterministic_rules\",\n"
            + "    \"scope\":{\"kind\":\"factory\",\"tenantId\":\"demo-tenant\",\"factoryIds\":[\"demo-factory\"],\"period\":$PERIOD},\n"
            + "    \"period\":$PERIOD,\"updatedAt\":\"$NOW\",\n"
            + "    \"metrics\":{\n"
            + "      \"equipmentTotal\":128,\"inspectionCompletionRate\":$INSPECTION_RATE,\n"
            + "      \"inspectionCompleted\":$INSPECTION_DONE,\"inspectionTasks\":200,\n"
            + "      \"anomaliesOpen\":7,\"maintenancePending\":8,\"maintenanceDue\":32,\"maintenanceCompleted\":24,\n"
            + "      \"repairsInProgress\":5,\n"
            + "      \"lastSevenDaysCompletion\":{\"timezone\":\"Asia/Shanghai\",\"buckets\":[$COMPLETED_TREND]},\n"
            + "      \"keyEquipment\":[\n"
            + "        {\"id\":\"demo-equipment-a\",\"name\":\"模拟设备 A\",\"code\":\"DEMO-A\",\"eventCount\":12},\n"
            + "        {\"id\":\"demo-equipment-b\",\"name\":\"模拟设备 B\",\"code\":\"DEMO-B\",\"eventCount\":8},\n"
            + "        {\"id\":\"demo-equipment-c\",\"name\":\"模拟设备 C\",\"code\":\"DEMO-C\",\"eventCount\":5}\n"
            + "      ],\n"
            + "      \"equipmentStatusGroups\":{\n"
            + "        \"schema\":\"ux0924-equipment-status-groups/1\",\"asOf\":\"$NOW\",\"equipmentTotal\":128,\n"
            + "        \"locations\":{\"totalGroups\":2,\"groups\":[\n"
            + "          {\"factoryId\":\"demo-factory\",\"groupId\":\"demo-location-a\",\"groupName\":\"模拟区域 A\",\"unassigned\":false,\n"
            + "           \"counts\":{\"total\":100,\"normal\":78,\"maintenanceDue\":6,\"repairing\":4,\"stopped\":4,\"retired\":4,\"unknown\":4}},\n"
            + "          {\"factoryId\":\"demo-factory\",\"groupId\":\"demo-location-b\",\"groupName\":\"模拟区域 B\",\"unassigned\":false,\n"
            + "           \"counts\":{\"total\":28,\"normal\":20,\"maintenanceDue\":4,\"repairing\":1,\"stopped\":1,\"retired\":1,\"unknown\":1}}\n"
            + "        ]},\n"
            + "        \"departments\":{\"totalGroups\":2,\"groups\":[\n"
            + "          {\"factoryId\":\"demo-factory\",\"groupId\":\"demo-department-a\",\"groupName\":\"模拟生产一部\",\"unassigned\":false,\n"
            + "           \"counts\":{\"total\":80,\"normal\":65,\"maintenanceDue\":4,\"repairing\":3,\"stopped\":3,\"retired\":3,\"unknown\":2}},\n"
            + "          {\"factoryId\":\"demo-factory\",\"groupId\":\"demo-department-b\",\"groupName\":\"模拟生产二部\",\"unassigned\":false,\n"
            + "           \"counts\":{\"total\":48,\"normal\":33,\"maintenanceDue\":6,\"repairing\":2,\"stopped\":2,\"retired\":2,\"unknown\":3}}\n"
            + "        ]}\n"
            + "      }\n"
            + "    },\n"
            + "    \"efficiency\":{\n"
            + "      \"schema\":\"torrarex-efficiency-screen/1\",\"tenantId\":\"demo-tenant\",\"factoryIds\":[\"demo-factory\"],\n"
            + "      \"period\":$PERIOD,\"enabled\":true,\"asOf\":\"$NOW\",\n"
            + "      \"totals\":{\"availability\":97.5,\"participatingEquipment\":120,\"equipmentCount\":128,\"downtimeMinutes\":$DOWNTIME_TOTAL},\n"
            + "      \"trend\":[$DOWNTIME_TREND],\n"
            + "      \"rankings\":[\n"
            + "        {\"equipmentId\":\"demo-equipment-a\",\"name\":\"模拟设备 A\",\"downtimeMinutes\":90,\"availability\":95.5},\n"
            + "        {\"equipmentId\":\"demo-equipment-b\",\"name\":\"模拟设备 B\",\"downtimeMinutes\":60,\"availability\":97.0},\n"
            + "        {\"equipmentId\":\"demo-equipment-c\",\"name\":\"模拟设备 C\",\"downtimeMinutes\":45,\"availability\":98.2}\n"
            + "      ]\n"
            + "    }\n"
            + "  }\n"
            + "}\n";

    /**
     * The class only holds static members, so it cannot be instantiated.
     */
    private DemoPublishedFixture() {
    }

    /**
     * Returns the filled template for one theme, config version, sample revision and server time
     * in epoch milliseconds.
     */
    public static String envelope(String themeId, int configVersion, int sampleRevision, long serverTimeMillis) {
        // The theme must be one listed by DemoTvApi.themeIds() and the version at least 1. The
        // revision must not be negative, because it is reduced with % and a negative value would
        // give negative sample counts. The time bound keeps the lease time (server time plus 180
        // 000 ms) from overflowing a long.
        if (!Arrays.asList(DemoTvApi.themeIds()).contains(themeId) || configVersion < 1 || sampleRevision < 0
                || serverTimeMillis > Long.MAX_VALUE - 180_000L) {
            // All rejected inputs get the same message, so the cause is not reported.
            throw new IllegalArgumentException("Invalid demo fixture input");
        }
        // Locale.ROOT keeps ASCII digits whatever the default locale is. The quoted 'Z' is only
        // literal text, which is why the next line must set the zone to UTC.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Day keys in the trends are calendar days in Shanghai, not in UTC.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        TimeZone shanghai = TimeZone.getTimeZone("Asia/Shanghai");
        day.setTimeZone(shanghai);
        // Truncates the server time to midnight on the 1st of its Shanghai month. Shanghai is
        // UTC+8, so that instant prints in UTC as 16:00 on the last day of the previous month.
        Calendar month = Calendar.getInstance(shanghai, Locale.ROOT);
        month.setTimeInMillis(serverTimeMillis);
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);
        // The start is formatted and kept in milliseconds before the add below moves the calendar
        // forward.
        String from = utc.format(month.getTime());
        long monthStart = month.getTimeInMillis();
        // The period ends at the start of the next Shanghai month; Calendar rolls December over
        // into January of the next year.
        month.add(Calendar.MONTH, 1);
        String period = "{\"from\":\"" + from + "\",\"to\":\"" + utc.format(month.getTime())
                + "\",\"timezone\":\"Asia/Shanghai\"}";
        // The first bucket is six days before the server time, so the seven buckets end on the
        // current Shanghai day, with each keeping the server's time of day.
        Calendar bucketDay = Calendar.getInstance(shanghai, Locale.ROOT);
        bucketDay.setTimeInMillis(serverTimeMillis);
        bucketDay.add(Calendar.DAY_OF_MONTH, -6);
        StringBuilder completed = new StringBuilder();
        StringBuilder downtime = new StringBuilder();
        int downtimeTotal = 0;
        // Reduces the revision to 0..12. For example, 20 gives 7, which makes inspections
        // completed 175 and the rate 87.5.
        int revision = sampleRevision % 13;
        // Both trend lists are built in one pass over the same seven days.
        for (int i = 0; i < 7; i++) {
            // The completion trend always has seven entries, so only the first skips the
            // separator.
            if (i > 0) {
                completed.append(',');
            }
            String date = day.format(bucketDay.getTime());
            // Completed counts rise by 2 per day from 16 plus the revision; with revision 7 they
            // run 23, 25, …, 35.
            completed.append("{\"day\":\"").append(date).append("\",\"completed\":")
                    .append(16 + i * 2 + revision).append('}');
            // Downtime only covers days inside the current month. If the server time is on the
            // 3rd, only the last three buckets pass, so the list may have fewer than seven
            // entries.
            if (bucketDay.getTimeInMillis() >= monthStart) {
                // Checks the buffer instead of i because the first downtime entry can have any
                // index.
                if (downtime.length() > 0) {
                    downtime.append(',');
                }
                // Minutes fall by 10 per day, from 100 for the oldest bucket to 40 for today. All
                // seven sum to 490; the case on the 3rd gives 60+50+40=150.
                int minutes = 40 + (6 - i) * 10;
                downtime.append("{\"day\":\"").append(date).append("\",\"downtimeMinutes\":")
                        .append(minutes).append('}');
                // The total matches the emitted trend entries, so totals.downtimeMinutes agrees
                // with the trend.
                downtimeTotal += minutes;
            }
            // The day is advanced with Calendar rather than by adding 86 400 000 ms, so a change
            // in the zone offset cannot shift the day keys.
            bucketDay.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The same instant is used for serverTime, publishedAt, updatedAt and every asOf.
        String now = utc.format(new Date(serverTimeMillis));
        // The inspection rate is the completed count over 200 tasks as a percentage: (168 +
        // revision) / 2.0.
        return TEMPLATE
                .replace("$THEME", themeId)
                .replace("$VERSION", Integer.toString(configVersion))
                .replace("$NOW", now)
                .replace("$LEASE", utc.format(new Date(serverTimeMillis + 180_000L)))
                .replace("$PERIOD", period)
                .replace("$INSPECTION_DONE", Integer.toString(168 + revision))
                .replace("$INSPECTION_RATE", Double.toString((168 + revision) / 2.0))
                .replace("$COMPLETED_TREND", completed.toString())
                .replace("$DOWNTIME_TOTAL", Integer.toString(downtimeTotal))
                .replace("$DOWNTIME_TREND", downtime.toString());
    }
}
