/*
 * Keeps the latest renderer failure code, a capability bitmask and a render status, each clamped
 * to known values, and formats them as three lines of summary text. Input outside the accepted
 * sets falls back to UNKNOWN, -1 or 0 instead of throwing.
 */
package com.torrarex.tv.security;

/** Collects renderer failure, capability and render status for display. */
public final class RendererDiagnostics {
    private String lastFailure = "NONE";
    /**
     * A capabilities value of -1 means unknown, and summary then shows UNKNOWN for every flag.
     */
    private int capabilities = -1, renderState;

    public void failure(String value) {
        // String.valueOf turns null into "null", which reaches the default branch instead of
        // throwing inside the switch.
        switch (String.valueOf(value)) {
            case "INVALID_CONFIGURATION": case "PAGE_LOAD": case "RENDERER_UNAVAILABLE": case "RENDER_FAILED":
            case "RENDER_PROCESS_GONE": case "WEBVIEW_INIT": case "DOCUMENT_UNAVAILABLE":
            case "SCRIPTS_UNAVAILABLE": case "JS_RUNTIME_UNSUPPORTED": case "TIMEZONE_UNSUPPORTED":
            case "CSS_GRID_UNSUPPORTED": case "RENDER_ACK_TIMEOUT": case "FRAME_TIMEOUT":
            case "EMPTY_RENDER":
            case "ENTRY_TIMEOUT": lastFailure = String.valueOf(value); break;
            default: lastFailure = "UNKNOWN";
        }
    }

    public void capabilities(String value) {
        try {
            // Accepts one or two digits, then caps the value at 63, the six flag bits. For
            // example, "40" is 32 + 8, so Grid and Standard APIs pass and the rest fail; "64"
            // resets the value to -1.
            if (!String.valueOf(value).matches("[0-9]{1,2}")) throw new IllegalArgumentException();
            int parsed = Integer.parseInt(value);
            if (parsed > 63) throw new IllegalArgumentException();
            capabilities = parsed;
        } catch (RuntimeException e) { capabilities = -1; }
    }

    /**
     * Values outside 0 to 3 become 0 (NOT_CHECKED), which keeps the array index in summary in
     * range.
     */
    public void renderState(int value) { renderState = value < 0 || value > 3 ? 0 : value; }

    private String flag(int bit) {
        return capabilities < 0 ? "UNKNOWN" : (capabilities & bit) != 0 ? "PASS" : "FAIL";
    }

    public String summary() {
        return "Renderer failure: " + lastFailure + "\n"
                + "Theme: " + flag(1) + "  Widgets: " + flag(2) + "  Viewport: " + flag(4) + "\n"
                + "Grid: " + flag(8) + "  Timezone: " + flag(16) + "  Standard APIs: " + flag(32) + "\n"
                + "Render: " + new String[]{"NOT_CHECKED", "PENDING", "FRAME_READY", "FAILED"}[renderState];
    }

    public static String runtimeLabel(String value) {
        // Accepts 1 to 96 characters drawn from letters, digits, period, underscore, plus,
        // parentheses, space and hyphen. Null or anything else yields UNKNOWN.
        return value != null && value.matches("[A-Za-z0-9._+() -]{1,96}") ? value : "UNKNOWN";
    }
}
