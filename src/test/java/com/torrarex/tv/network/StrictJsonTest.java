package com.torrarex.tv.network;

import static org.junit.Assert.*;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class StrictJsonTest {
    private static void assertRejected(String raw, int maxBytes) {
        assertThrows(raw, JSONException.class, () -> StrictJson.object(raw, maxBytes));
    }

    private static String nested(int depth) {
        StringBuilder raw = new StringBuilder();
        for (int i = 1; i < depth; i++) raw.append(i % 2 == 0 ? "[" : "{\"a\":");
        raw.append("{}");
        for (int i = depth - 1; i >= 1; i--) raw.append(i % 2 == 0 ? "]" : "}");
        return raw.toString();
    }

    @Test
    public void acceptsTheJsonGrammarWithinLimits() throws Exception {
        JSONObject parsed = StrictJson.object(
                " \t{\"a\":[0,-0.5e+3,1E2,true,false,null,{}],\"\\u0062\":\"\\ud83d\\ude00\\/\\n\"}\r\n");
        assertEquals(7, parsed.getJSONArray("a").length());
        assertEquals("\ud83d\ude00/\n", parsed.getString("b"));
        assertEquals(64, nested(64).chars().filter(c -> c == '{' || c == '[').count());
        StrictJson.object(nested(64));
        // Size is counted in UTF-8 bytes: this document is 10 bytes but 9 chars.
        String accented = "{\"a\":\"\u00e9\"}";
        assertNotNull(StrictJson.object(accented, 10));
        assertRejected(accented, 9);
    }

    @Test
    public void rejectsEachGrammarFault() {
        String[] faults = {
                // duplicate member names, also when one is escaped
                "{\"a\":1,\"a\":2}", "{\"a\":1,\"\\u0061\":2}",
                // trailing content and a top level other than an object
                "{} x", "{}{}", "[1]", "\"s\"", "",
                // unpaired surrogates, escaped or raw, and a high surrogate closed by a quote
                "{\"a\":\"\\ud83d\"}", "{\"a\":\"\\ude00\"}", "{\"a\":\"\ud83d\"}", "{\"a\":\"\ude00x\"}",
                "{\"a\":\"\\ud83dx\"}",
                // number grammar
                "{\"a\":01}", "{\"a\":-}", "{\"a\":1.}", "{\"a\":1e+}", "{\"a\":+1}", "{\"a\":.5}",
                // strings, literals and structure
                "{\"a\":\"\u0001\"}", "{\"a\":\"\\x\"}", "{\"a\":\"\\u12g4\"}", "{\"a\":tru}",
                "{\"a\":1,}", "{\"a\":[1,]}", "{a:1}", "{\"a\" 1}", "{\"a\":\"x",
                "{\"a\":\u00a01}",
                nested(65),
        };
        for (String fault : faults) assertRejected(fault, 512 * 1024);
        assertRejected(null, 512 * 1024);
        assertRejected("{}", 0);
        assertRejected("{}", 2_097_153);
        assertRejected("{\"a\":\"" + "x".repeat(512 * 1024) + "\"}", 512 * 1024);
    }
}
