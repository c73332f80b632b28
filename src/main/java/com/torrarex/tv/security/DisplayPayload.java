/*
 * Holds text for the display in one of two forms: three length-checked plain fields (title, status
 * and version), or a renderer projection string that EnvelopeValidator has accepted. The
 * projection can also be checked against a RendererBundle, which must list the projection's theme.
 * Each constructor fills one form and leaves the other null. json() serializes whichever form the
 * instance holds.
 */
package com.torrarex.tv.security;

import com.torrarex.tv.core.TvApiException;
import com.torrarex.tv.network.EnvelopeValidator;

import org.json.JSONException;
import org.json.JSONObject;

public final class DisplayPayload {
    private final String title, status, version, rendererProjection;

    /**
     * The limits are 120 characters for the title, 240 for the status and 80 for the version,
     * counted in UTF-16 units; a null or overlong value throws.
     */
    public DisplayPayload(String title, String status, String version) {
        this.title = checkedText(title, 120);
        this.status = checkedText(status, 240);
        this.version = checkedText(version, 80);
        rendererProjection = null;
    }

    private DisplayPayload(String validatedProjection) {
        title = null;
        status = null;
        version = null;
        rendererProjection = validatedProjection;
    }

    /**
     * Any TvApiException from the validator becomes an IllegalArgumentException with a fixed
     * message, so callers handle a single exception type.
     */
    public static DisplayPayload fromRendererProjection(String json) {
        try {
            return new DisplayPayload(EnvelopeValidator.validateRendererProjection(json));
        } catch (TvApiException e) {
            throw new IllegalArgumentException("Invalid renderer projection");
        }
    }

    /**
     * The projection is validated before the bundle is checked, so a malformed projection fails
     * first even when the bundle is null. requireDisplay then throws if the projection's theme id
     * is not one the bundle lists.
     */
    public static DisplayPayload fromRendererProjection(String json, RendererBundle bundle) {
        DisplayPayload payload = fromRendererProjection(json);
        if (bundle == null) throw new IllegalArgumentException("Missing verified renderer");
        bundle.requireDisplay(payload.rendererProjection);
        return payload;
    }

    /**
     * The object must have exactly three keys, all with string values; an extra key or a
     * non-string value rejects it, e.g. {"title":"A","status":"B","version":1} throws.
     */
    public static DisplayPayload fromJson(JSONObject json) {
        if (json == null || json.length() != 3 || !(json.opt("title") instanceof String)
                || !(json.opt("status") instanceof String) || !(json.opt("version") instanceof String))
            throw new IllegalArgumentException("Invalid display projection");
        return new DisplayPayload((String) json.opt("title"), (String) json.opt("status"), (String) json.opt("version"));
    }

    /**
     * Returns the validated projection unchanged when present; otherwise it builds a new JSON
     * object from the three checked fields.
     */
    String json() {
        if (rendererProjection != null) return rendererProjection;
        try {
            return new JSONObject().put("title", title).put("status", status).put("version", version).toString();
        } catch (JSONException e) { throw new IllegalStateException("Display serialization failed"); }
    }

    private static String checkedText(String value, int maxLength) {
        if (value == null || value.length() > maxLength) throw new IllegalArgumentException("Invalid display text");
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // The && operators bind tighter than ||, so this reads as (a control character other
            // than newline or tab) or DEL.
            if (character < 0x20 && character != '\n' && character != '\t' || character == 0x7f)
                throw new IllegalArgumentException("Invalid display text");
            if (Character.isHighSurrogate(character)) {
                // The pre-increment consumes the low surrogate, so the loop moves past the whole
                // pair.
                if (++index >= value.length() || !Character.isLowSurrogate(value.charAt(index)))
                    throw new IllegalArgumentException("Invalid display text");
            } else if (Character.isLowSurrogate(character)) {
                throw new IllegalArgumentException("Invalid display text");
            }
        }
        return value;
    }
}
