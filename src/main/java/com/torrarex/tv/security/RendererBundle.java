/*
 * Parses and verifies a renderer package manifest into an immutable set of assets and theme ids.
 * parse checks the fixed schema fields, then walks themes and files in strictly ascending order.
 * It checks each file's byte count and SHA-256 and builds a canonical text listing whose hash must
 * equal the advertised version. The resulting bundle serves asset bytes by path and confirms that
 * a display projection's theme is supported. Every rejection surfaces as IllegalArgumentException
 * with one generic message.
 */
package com.torrarex.tv.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Exact, canonical renderer presentation contract. */
public final class RendererBundle {
    /**
     * The limit is 2 × 1024 × 1024 = 2,097,152 bytes, applied to the manifest as org.json
     * re-serializes it.
     */
    public static final int MAX_WIRE_BYTES = 2 * 1024 * 1024;
    private final Map<String, Asset> assets;
    private final Set<String> themes;
    public final String version;

    /**
     * The collections are copied before being wrapped, so later changes to the parser's maps and
     * sets cannot reach the bundle.
     */
    private RendererBundle(String version, Map<String, Asset> assets, Set<String> themes) {
        this.version = version;
        this.assets = Collections.unmodifiableMap(new HashMap<>(assets));
        this.themes = Collections.unmodifiableSet(new HashSet<>(themes));
    }

    public Asset asset(String path) { return assets.get(path); }
    public boolean supportsTheme(String themeId) { return themes.contains(themeId); }

    /**
     * Reads configuration.config.theme.themeId. A missing key, a step that is not an object, or a
     * theme the bundle does not list all throw IllegalArgumentException.
     */
    public void requireDisplay(String json) {
        try {
            String theme = new JSONObject(json).getJSONObject("configuration").getJSONObject("config")
                    .getJSONObject("theme").getString("themeId");
            require(themes.contains(theme));
        } catch (JSONException e) { throw new IllegalArgumentException("Invalid renderer display"); }
    }

    public static RendererBundle parse(JSONObject root, String advertisedVersion) {
        try {
            // The root must have exactly these eight keys, no more and no fewer.
            exact(root, "schema", "protocolVersion", "displaySchema", "messageSchema", "entry", "themes", "files", "version");
            require("torrarex-tv-renderer/1".equals(root.get("schema")) && Integer.valueOf(1).equals(root.get("protocolVersion"))
                    && "torrarex-tv-render/1".equals(root.get("displaySchema"))
                    && "torrarex-tv-message/1".equals(root.get("messageSchema"))
                    && "index.html".equals(root.get("entry")) && advertisedVersion != null
                    && advertisedVersion.matches("sha256-[a-f0-9]{64}") && advertisedVersion.equals(root.get("version")));
            // The size is measured on root.toString(), not on the bytes originally received.
            require(root.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_WIRE_BYTES);
            // The canonical text starts with the five fixed header values checked above, one per
            // line; theme lines and file lines follow.
            StringBuilder canonical = new StringBuilder("torrarex-tv-renderer/1\n1\ntorrarex-tv-render/1\ntorrarex-tv-message/1\nindex.html\n");
            JSONArray rawThemes = root.getJSONArray("themes"); require(rawThemes.length() > 0 && rawThemes.length() <= 64);
            Set<String> parsedThemes = new HashSet<>(); String previousTheme = "";
            for (int i = 0; i < rawThemes.length(); i++) {
                Object rawTheme = rawThemes.get(i); require(rawTheme instanceof String);
                String theme = (String) rawTheme;
                // Requiring compareTo > 0 against the previous theme enforces strictly ascending
                // order, which also rules out duplicates. The first comparison is against "",
                // which any non-empty theme passes.
                require(theme.matches("[a-z][a-z0-9-]{0,63}") && theme.compareTo(previousTheme) > 0 && parsedThemes.add(theme));
                previousTheme = theme; canonical.append("theme:").append(theme).append('\n');
            }
            JSONArray rawFiles = root.getJSONArray("files"); require(rawFiles.length() > 0 && rawFiles.length() <= 32);
            Map<String, Asset> parsed = new HashMap<>(); int total = 0; String previousPath = "";
            for (int i = 0; i < rawFiles.length(); i++) {
                JSONObject file = rawFiles.getJSONObject(i); exact(file, "path", "mime", "bytes", "sha256", "content");
                String path = string(file, "path"), mime = string(file, "mime"), content = string(file, "content"), declared = string(file, "sha256");
                // A path may have up to two directory levels and must end in html, css or js; e.g.
                // "app/main.js" passes and "a/b/c/d.js" fails. Paths must ascend just as themes
                // do.
                require(path.length() <= 120 && path.matches("(?:[a-z0-9-]+/){0,2}[a-z0-9-]+\\.(?:html|css|js)")
                        && path.compareTo(previousPath) > 0);
                // The MIME type derived from the suffix must equal the declared one exactly.
                String expectedMime = path.endsWith(".js") ? "application/javascript"
                        : path.endsWith(".css") ? "text/css" : "text/html";
                byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
                // The bytes field must be a JSON integer equal to the UTF-8 length, between 1 and
                // 524,288. sha256 must be 64 lowercase hex characters matching the content's hash.
                boolean valid = file.get("bytes") instanceof Integer && bytes.length == file.getInt("bytes")
                        && bytes.length > 0 && bytes.length <= 512 * 1024 && expectedMime.equals(mime)
                        && declared.matches("[a-f0-9]{64}") && declared.equals(sha256(bytes));
                // The running total across all files is capped at 1,572,864 bytes.
                require(valid); total += bytes.length; require(total <= 1536 * 1024); previousPath = path;
                // Adds one tab-separated line per file: path, MIME type, length and hash.
                canonical.append(path).append('\t').append(mime).append('\t').append(bytes.length).append('\t').append(declared).append('\n');
                parsed.put(path, new Asset(mime, bytes));
            }
            // index.html must be present, and the version must be "sha256-" plus the hex hash of
            // the canonical text. This ties the file order, sizes and hashes to the advertised
            // version.
            require(parsed.containsKey("index.html") && advertisedVersion.equals("sha256-"
                    + sha256(canonical.toString().getBytes(StandardCharsets.UTF_8))));
            return new RendererBundle(advertisedVersion, parsed, parsedThemes);
        } catch (JSONException e) { throw new IllegalArgumentException("Invalid renderer package"); }
    }

    /**
     * An Asset copies its data when constructed and again on each bytes() call, so callers cannot
     * alter the stored content.
     */
    public static final class Asset {
        public final String mime; private final byte[] data;
        private Asset(String mime, byte[] data) { this.mime = mime; this.data = data.clone(); }
        public byte[] bytes() { return data.clone(); }
    }

    private static String string(JSONObject object, String name) throws JSONException {
        Object value = object.get(name); require(value instanceof String); return (String) value;
    }
    /**
     * A matching key count plus the membership check means the object has exactly the named keys;
     * a null object is rejected.
     */
    private static void exact(JSONObject object, String... names) {
        require(object != null && object.length() == names.length);
        Set<String> allowed = new HashSet<>(Arrays.asList(names)); Iterator<String> keys = object.keys();
        while (keys.hasNext()) require(allowed.contains(keys.next()));
    }
    private static String sha256(byte[] bytes) {
        try { byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes); StringBuilder out = new StringBuilder();
            // Masking with 0xff avoids sign extension, so each byte prints as two lowercase hex
            // digits, giving 64 characters for SHA-256.
            for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff)); return out.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException("SHA256 unavailable"); }
    }
    private static void require(boolean condition) { if (!condition) throw new IllegalArgumentException("Invalid renderer package"); }
}
