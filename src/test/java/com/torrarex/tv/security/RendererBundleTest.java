/*
 * Tests RendererBundle.parse against packages built by pack. pack sets the version to "sha256-"
 * followed by the SHA-256 hex of a canonical text: fixed schema header lines, one "theme:" line
 * per theme, then one tab-separated line per file holding path, mime type, UTF-8 byte count and
 * content hash. A valid package must keep its advertised version, report its themes, expose asset
 * bytes and accept only display JSON whose theme it supports. Every fault case must raise
 * IllegalArgumentException.
 */
package com.torrarex.tv.security;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RendererBundleTest {
    /**
     * Listed in ascending order; the same two themes in reverse order form one of the fault cases.
     */
    static final String[] THEMES = {"a-dark", "ux0924-s01"};
    /**
     * Sorted by path and includes the index.html entry; its content holds a character that takes
     * two UTF-8 bytes.
     */
    static final String[][] FILES = {
            {"app/main.js", "application/javascript", "run();"},
            {"index.html", "text/html", "<p>\u00e9</p>"},
            {"style.css", "text/css", "p{}"},
    };

    /**
     * Masking with 0xff gives each byte's unsigned value from 0 to 255, so every byte becomes
     * exactly two lowercase hex digits.
     */
    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Builds a package whose version hashes the canonical text of the given themes and files. */
    public static JSONObject pack(String[] themes, String[][] files) throws Exception {
        // The header lines repeat the field values set at the end of the method, so a package
        // rebuilt with other content still hashes consistently with what it declares.
        StringBuilder canonical = new StringBuilder(
                "torrarex-tv-renderer/1\n1\ntorrarex-tv-render/1\ntorrarex-tv-message/1\nindex.html\n");
        for (String theme : themes) canonical.append("theme:").append(theme).append('\n');
        JSONArray list = new JSONArray();
        for (String[] file : files) {
            int bytes = file[2].getBytes(StandardCharsets.UTF_8).length;
            canonical.append(file[0]).append('\t').append(file[1]).append('\t').append(bytes).append('\t')
                    .append(sha256(file[2])).append('\n');
            list.put(new JSONObject().put("path", file[0]).put("mime", file[1]).put("bytes", bytes)
                    .put("sha256", sha256(file[2])).put("content", file[2]));
        }
        // Setting the version last means it covers every theme and file written into the canonical
        // text above.
        return new JSONObject().put("schema", "torrarex-tv-renderer/1").put("protocolVersion", 1)
                .put("displaySchema", "torrarex-tv-render/1").put("messageSchema", "torrarex-tv-message/1")
                .put("entry", "index.html").put("themes", new JSONArray(java.util.Arrays.asList(themes)))
                .put("files", list).put("version", "sha256-" + sha256(canonical.toString()));
    }

    /**
     * Passes the package's own version as the advertised one, so parsing fails only when the
     * package itself is invalid.
     */
    static RendererBundle bundle(String... themes) throws Exception {
        JSONObject root = pack(themes, FILES);
        return RendererBundle.parse(root, root.getString("version"));
    }

    /**
     * Builds the smallest display JSON that carries configuration.config.theme.themeId.
     */
    static String display(String themeId) throws Exception {
        return new JSONObject().put("configuration", new JSONObject().put("config",
                new JSONObject().put("theme", new JSONObject().put("themeId", themeId)))).toString();
    }

    @Test
    public void acceptsTheCanonicalPackageAndBindsDisplaysToItsThemes() throws Exception {
        JSONObject root = pack(THEMES, FILES);
        RendererBundle bundle = RendererBundle.parse(root, root.getString("version"));
        assertEquals(root.getString("version"), bundle.version);
        assertTrue(bundle.supportsTheme("a-dark"));
        assertFalse(bundle.supportsTheme("b-light"));
        assertArrayEquals("<p>\u00e9</p>".getBytes(StandardCharsets.UTF_8), bundle.asset("index.html").bytes());
        // Returns normally for a supported theme; an unsupported theme, a missing theme and text
        // that is not JSON each throw IllegalArgumentException.
        bundle.requireDisplay(display("ux0924-s01"));
        for (String json : new String[] {display("b-light"), "{}", "not json"}) {
            assertThrows(json, IllegalArgumentException.class, () -> bundle.requireDisplay(json));
        }
    }

    @Test
    public void rejectsEachContractFault() throws Exception {
        // Layouts that break file rules: paths out of order, a wrong mime type for the entry, no
        // entry file, an uppercase path, and an empty file.
        String[][] unsortedFiles = {FILES[1], FILES[0], FILES[2]};
        String[][] wrongMime = {FILES[0], {"index.html", "text/plain", "<p></p>"}, FILES[2]};
        String[][] noEntry = {FILES[0], FILES[2]};
        String[][] badPath = {{"App.js", "application/javascript", "x"}, FILES[1]};
        String[][] empty = {FILES[0], {"index.html", "text/html", ""}};
        // Faults built through pack carry a version that matches their content, so each fails on
        // its own rule; the withIndex faults are edited after hashing.
        JSONObject[] faults = {
                pack(THEMES, FILES).put("extra", 1),
                pack(THEMES, FILES).put("protocolVersion", "1"),
                pack(new String[] {"ux0924-s01", "a-dark"}, FILES),
                pack(new String[] {"A-dark"}, FILES),
                pack(new String[0], FILES),
                pack(THEMES, unsortedFiles),
                pack(THEMES, wrongMime),
                pack(THEMES, noEntry),
                pack(THEMES, badPath),
                pack(THEMES, empty),
                withIndex("content", "<p>ab</p>"), // same byte count, other hash
                // "<p>\u00e9</p>" is 8 chars but 9 UTF-8 bytes.
                withIndex("bytes", 8),
        };
        // Each fault is advertised with its own version, or with an empty string if it has none.
        for (int i = 0; i < faults.length; i++) assertRejected("fault " + i, faults[i], faults[i].optString("version"));

        JSONObject root = pack(THEMES, FILES);
        // Well formed, but not the hash of this package's canonical text.
        String forged = "sha256-" + sha256("forged");
        assertRejected("advertised version differs", root, forged);
        // Matching the advertised version to the stored one is not enough; the version must also
        // equal the canonical hash.
        assertRejected("version not the canonical hash", root.put("version", forged), forged);
        assertRejected("no advertised version", pack(THEMES, FILES), null);
    }

    /**
     * Changes the index.html entry, which is index 1 in FILES, after pack has computed the
     * version.
     */
    private static JSONObject withIndex(String key, Object value) throws Exception {
        JSONObject root = pack(THEMES, FILES);
        root.getJSONArray("files").getJSONObject(1).put(key, value);
        return root;
    }

    private static void assertRejected(String rule, JSONObject root, String advertised) {
        assertThrows(rule, IllegalArgumentException.class, () -> RendererBundle.parse(root, advertised));
    }
}
