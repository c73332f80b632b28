/*
 * Runs a strict scan of JSON text before handing it to org.json. object checks the UTF-8 size,
 * then runs Scanner over the whole text. The scan requires one top-level object whose values
 * follow the JSON grammar, with no duplicate member name in any object, nesting of at most 64
 * containers, and nothing after it but whitespace. Only then is the same text parsed into a
 * JSONObject. Every rejection throws a JSONException with the same fixed message.
 */
package com.torrarex.tv.network;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class StrictJson {
    private static final int MAX_BYTES = 512 * 1024;
    private static final int MAX_DEPTH = 64;

    private StrictJson() {}

    public static JSONObject object(String raw) throws JSONException {
        return object(raw, MAX_BYTES);
    }

    /**
     * maxBytes must lie in 1..2097152, and size is measured in UTF-8 bytes, so "é" counts as 2.
     */
    static JSONObject object(String raw, int maxBytes) throws JSONException {
        if (maxBytes < 1 || maxBytes > 2097152 || raw == null
                || raw.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            throw invalid();
        }
        Scanner scanner = new Scanner(raw);
        scanner.whitespace();
        // A top-level array, string or empty input fails here; empty input peeks '\0'.
        if (scanner.peek() != '{') throw invalid();
        scanner.object(1);
        scanner.whitespace();
        // Rejects trailing content: "{} {}" stops after the first object and fails this check.
        if (scanner.position != raw.length()) throw invalid();
        try {
            // The scan only validates; the returned object comes from org.json parsing the same
            // text.
            return new JSONObject(raw);
        } catch (JSONException error) {
            throw invalid();
        }
    }

    private static JSONException invalid() {
        return new JSONException("Invalid TV JSON document");
    }

    /**
     * Recursive-descent recognizer over one cursor, position. Each method advances past what it
     * accepts or throws; it builds nothing but member names.
     */
    private static final class Scanner {
        private final String text;
        private int position;

        private Scanner(String text) {
            this.text = text;
        }

        private void object(int depth) throws JSONException {
            checkDepth(depth);
            expect('{');
            whitespace();
            if (take('}')) return;
            Set<String> names = new HashSet<>();
            while (true) {
                // Member names must be strings; a trailing comma as in {"a":1,} fails here because
                // peek sees '}'.
                if (peek() != '"') throw invalid();
                String name = string(true);
                if (!names.add(name)) throw invalid();
                whitespace();
                expect(':');
                whitespace();
                value(depth);
                whitespace();
                if (take('}')) return;
                expect(',');
                whitespace();
            }
        }

        private void array(int depth) throws JSONException {
            checkDepth(depth);
            expect('[');
            whitespace();
            if (take(']')) return;
            while (true) {
                // A trailing comma as in [1,] fails inside value, since ']' starts no value.
                value(depth);
                whitespace();
                if (take(']')) return;
                expect(',');
                whitespace();
            }
        }

        /**
         * Nested containers get depth + 1, so 64 levels pass and a 65th fails in checkDepth.
         */
        private void value(int depth) throws JSONException {
            char value = peek();
            if (value == '{') object(depth + 1);
            else if (value == '[') array(depth + 1);
            else if (value == '"') string(false);
            else if (value == 't') literal("true");
            else if (value == 'f') literal("false");
            else if (value == 'n') literal("null");
            else if (value == '-' || digit(value)) number();
            else throw invalid();
        }

        private String string(boolean capture) throws JSONException {
            expect('"');
            StringBuilder value = capture ? new StringBuilder() : null;
            while (position < text.length()) {
                if (take('"')) return capture ? value.toString() : null;
                char character = stringCharacter();
                if (Character.isHighSurrogate(character)) {
                    char low = stringCharacter();
                    if (!Character.isLowSurrogate(low)) throw invalid();
                    if (capture) value.append(character).append(low);
                } else if (Character.isLowSurrogate(character)) {
                    throw invalid();
                } else if (capture) {
                    value.append(character);
                }
            }
            throw invalid();
        }

        private char stringCharacter() throws JSONException {
            if (position >= text.length()) throw invalid();
            char character = text.charAt(position++);
            // Control characters must be escaped. A raw quote only gets here as the unit after a
            // high surrogate, where it is rejected.
            if (character < 0x20 || character == '"') throw invalid();
            if (character != '\\') return character;
            if (position >= text.length()) throw invalid();
            char escaped = text.charAt(position++);
            switch (escaped) {
                case '"':
                case '\\':
                case '/':
                    return escaped;
                case 'b':
                    return '\b';
                case 'f':
                    return '\f';
                case 'n':
                    return '\n';
                case 'r':
                    return '\r';
                case 't':
                    return '\t';
                case 'u':
                    int value = 0;
                    for (int i = 0; i < 4; i++) {
                        if (position >= text.length()) throw invalid();
                        char digit = text.charAt(position++);
                        int nibble = digit >= '0' && digit <= '9' ? digit - '0'
                                : digit >= 'a' && digit <= 'f' ? digit - 'a' + 10
                                : digit >= 'A' && digit <= 'F' ? digit - 'A' + 10 : -1;
                        if (nibble < 0) throw invalid();
                        value = value * 16 + nibble;
                    }
                    return (char) value;
                default:
                    throw invalid();
            }
        }

        /**
         * Follows the JSON number grammar. "01", "-" and "1." fail, while "-0", "2.5" and "1e+5"
         * pass. A leading '+' never gets here because value does not dispatch on it.
         */
        private void number() throws JSONException {
            take('-');
            if (take('0')) {
                if (digit(peek())) throw invalid();
            } else if (peek() >= '1' && peek() <= '9') {
                digits();
            } else {
                throw invalid();
            }
            if (take('.')) digitsRequired();
            if (take('e') || take('E')) {
                // Allows at most one exponent sign, either '+' or '-'.
                if (!take('+')) take('-');
                digitsRequired();
            }
        }

        private void digitsRequired() throws JSONException {
            if (!digit(peek())) throw invalid();
            digits();
        }

        private void digits() {
            while (digit(peek())) position++;
        }

        private boolean digit(char value) {
            return value >= '0' && value <= '9';
        }

        private void literal(String value) throws JSONException {
            // "tru" or "nul" fails; extra letters after a full literal fail at the next separator
            // check.
            if (!text.regionMatches(position, value, 0, value.length())) throw invalid();
            position += value.length();
        }

        private void whitespace() {
            while (position < text.length()) {
                char value = text.charAt(position);
                // Only the four JSON whitespace characters are skipped.
                if (value != ' ' && value != '\t' && value != '\r' && value != '\n') return;
                position++;
            }
        }

        private char peek() {
            // '\0' marks end of input; it starts no token, so the next check fails.
            return position < text.length() ? text.charAt(position) : '\0';
        }

        private boolean take(char value) {
            if (position < text.length() && text.charAt(position) == value) {
                position++;
                return true;
            }
            return false;
        }

        private void expect(char value) throws JSONException {
            if (!take(value)) throw invalid();
        }

        private void checkDepth(int depth) throws JSONException {
            if (depth > MAX_DEPTH) throw invalid();
        }
    }
}
