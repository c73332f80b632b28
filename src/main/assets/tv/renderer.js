/*
 * The app's built-in renderer page. Takes the torrarex-tv-message/1 web message of the current
 * page session, shows title, status, version, theme and metrics as plain text, and leaves a
 * receipt for TrustedRenderer to read.
 */
(function () {
    'use strict';
    var MESSAGE_SCHEMA = 'torrarex-tv-message/1';
    var RENDER_SCHEMA = 'torrarex-tv-render/1';
    var title = document.getElementById('title');
    var status = document.getElementById('status');
    var version = document.getElementById('version');
    var metrics = document.getElementById('metrics');
    var session = null;
    var lastSequence = 0;
    var receipt = null;

    function standardApis() {
        return typeof JSON === 'object' && typeof Array.prototype.map === 'function'
            && typeof Object.keys === 'function' && typeof window.addEventListener === 'function';
    }

    function shanghaiTime(iso) {
        try {
            return new Intl.DateTimeFormat('zh-CN', {
                timeZone: 'Asia/Shanghai', year: 'numeric', month: '2-digit', day: '2-digit',
                hour: '2-digit', minute: '2-digit'
            }).format(new Date(iso));
        } catch (e) {
            return null;
        }
    }

    /** Bits: theme 1, widgets 2, viewport 4, grid 8, timezone 16, standard APIs 32. */
    function capabilityMask() {
        var mask = 1 | 2 | 4;
        if (window.CSS && typeof CSS.supports === 'function' && CSS.supports('display', 'grid')) mask |= 8;
        if (shanghaiTime('2024-01-01T00:00:00Z') !== null) mask |= 16;
        if (standardApis()) mask |= 32;
        return mask;
    }

    function failure() {
        if (!title || !status || !version || !metrics) return 'DOCUMENT_UNAVAILABLE';
        if (!standardApis()) return 'JS_RUNTIME_UNSUPPORTED';
        return null;
    }

    function beginSession(id) {
        if (session !== null) return session === id;
        // The session is the one the page was loaded with.
        if (typeof id !== 'string' || !/^[a-f0-9-]{36}$/.test(id)
            || location.search !== '?page=' + id) {
            return false;
        }
        session = id;
        return true;
    }

    function value(number, unit) {
        return number === null || number === undefined ? '—' : String(number) + (unit || '');
    }

    function rows(list, text) {
        return list && list.length ? list.map(text).join(', ') : '—';
    }

    function groups(statusGroups, dimension) {
        var dimensionGroups = statusGroups && statusGroups[dimension] && statusGroups[dimension].groups;
        return rows(dimensionGroups, function (group) {
            return group.groupName + ' ' + value(group.counts.normal) + '/' + value(group.counts.total);
        });
    }

    function metricText(code, snapshot) {
        var m = snapshot.metrics || {};
        var efficiency = snapshot.efficiency || {};
        var totals = efficiency.totals || {};
        if (efficiency.enabled === false && /^(time_availability|downtime_)/.test(code)) {
            return efficiency.reason || '—';
        }
        switch (code) {
        case 'equipment_total': return value(m.equipmentTotal);
        case 'inspection_completion_rate':
            return value(m.inspectionCompletionRate, '%') + ' (' + value(m.inspectionCompleted) + '/'
                + value(m.inspectionTasks) + ')';
        case 'anomalies_open': return value(m.anomaliesOpen);
        case 'maintenance_pending': return value(m.maintenancePending);
        case 'repairs_in_progress': return value(m.repairsInProgress);
        case 'work_completion_trend':
            return rows(m.lastSevenDaysCompletion && m.lastSevenDaysCompletion.buckets,
                function (day) { return value(day.completed); });
        case 'key_equipment':
            return rows(m.keyEquipment, function (row) { return row.name + ' ' + value(row.eventCount); });
        case 'location_status': return groups(m.equipmentStatusGroups, 'locations');
        case 'department_status': return groups(m.equipmentStatusGroups, 'departments');
        case 'time_availability': return value(totals.availability, '%');
        case 'downtime_total': return value(totals.downtimeMinutes, ' 分钟');
        case 'downtime_trend':
            return rows(efficiency.trend, function (day) { return value(day.downtimeMinutes); });
        case 'downtime_equipment':
            return rows(efficiency.rankings, function (row) {
                return row.name + ' ' + value(row.downtimeMinutes, ' 分钟');
            });
        default: return '—';
        }
    }

    /** [label, text] for each visible widget, in sort order. */
    function widgetRows(display) {
        var widgets = display.configuration.widgets.filter(function (widget) {
            return widget.visible === true;
        });
        widgets.sort(function (a, b) { return a.sortOrder - b.sortOrder; });
        return widgets.map(function (widget) {
            return [widget.title, metricText(widget.metricCode, display.snapshot)];
        });
    }

    /** Shows a display and returns the receipt stage. */
    function render(display) {
        var list;
        if (!display || typeof display !== 'object' || typeof display.title !== 'string'
            || typeof display.status !== 'string' || typeof display.version !== 'string') {
            return 'INVALID_DISPLAY';
        }
        try {
            list = display.schema === RENDER_SCHEMA ? widgetRows(display) : [];
        } catch (e) {
            return 'INVALID_DISPLAY';
        }
        try {
            var updated = display.snapshot && shanghaiTime(display.snapshot.updatedAt);
            title.textContent = display.title;
            status.textContent = display.status;
            var config = display.configuration && display.configuration.config;
            var theme = config && config.theme && config.theme.themeId;
            version.textContent = '版本 ' + display.version + (updated ? ' · 更新于 ' + updated : '')
                + (theme ? ' · 主题 ' + theme : '');
            while (metrics.firstChild) metrics.removeChild(metrics.firstChild);
            list.forEach(function (row) {
                var item = document.createElement('div');
                var label = document.createElement('div');
                label.className = 'label';
                label.textContent = row[0];
                item.appendChild(label);
                item.appendChild(document.createTextNode(row[1]));
                metrics.appendChild(item);
            });
        } catch (e) {
            return 'RENDER_FAILED';
        }
        return display.title || display.status || display.version || list.length
            ? 'RENDERED' : 'EMPTY_RENDER';
    }

    window.addEventListener('message', function (event) {
        var message;
        if (session === null || typeof event.data !== 'string') return;
        try {
            message = JSON.parse(event.data);
        } catch (e) {
            return;
        }
        // Only the next message of this page's session counts.
        if (!message || message.schema !== MESSAGE_SCHEMA || message.pageSession !== session
            || typeof message.sequence !== 'number' || message.sequence % 1 !== 0
            || message.sequence <= lastSequence) {
            return;
        }
        lastSequence = message.sequence;
        receipt = { pageSession: session, sequence: message.sequence, stage: render(message.display) };
    });

    var failureCode = failure();
    window.TorrarexTvRenderer = Object.freeze({
        ready: failureCode === null,
        failureCode: failureCode,
        capabilityMask: capabilityMask,
        beginSession: beginSession,
        render: render,
        readReceipt: function () {
            return receipt && {
                pageSession: receipt.pageSession, sequence: receipt.sequence, stage: receipt.stage
            };
        }
    });
}());
