/*
 * Serializes maps, iterables, arrays, enums and scalars to compact JSON text, and parses a JSON
 * object back into LinkedHashMaps, ArrayLists, Strings, Longs, Doubles, Booleans and nulls. Output
 * starts at object(Map), which recurses through value, with every string and key passed through
 * quote. Parsing is a recursive-descent Parser that moves a single position cursor through the
 * text; object(String) requires the top level to be an object and rejects any trailing non-space
 * text. Every parse failure is an IllegalArgumentException that carries the cursor position.
 */
package q.r;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/** Minimal JSON serializer and parser. */
public final class Json {
    private Json() {
    }

    /**
     * Quotes, backslashes, newlines, carriage returns and tabs get short escapes, other characters
     * below 0x20 are formatted numerically, and everything else, non-ASCII included, is copied as
     * is; null returns a fixed literal instead of quoted text.
     */
    public static String quote(String value) {
        if (value == null) {
            return v.d("", -1887337556);
        }
        // The extra 16 leaves room for the two quotes and a few escapes before the builder has to
        // grow.
        StringBuilder builder = new StringBuilder(value.length() + 16).append('"');
        for (char character : value.toCharArray()) {
            switch (character) {
            case '"' -> builder.append(v.d("", 473031210));
            case '\\' -> builder.append(v.d("", 405075942));
            case '\n' -> builder.append(v.d("", -335547130));
            case '\r' -> builder.append(v.d("", 669548163));
            case '\t' -> builder.append(v.d("", -378021952));
            default -> {
                if (character < 0x20) {
                    builder.append(String.format(v.d("", -36497083),
                            (int) character));
                } else {
                    builder.append(character);
                }
            }
            }
        }
        return builder.append('"').toString();
    }

    /**
     * Output follows the map's own iteration order; nested map keys go through String.valueOf in
     * value.
     */
    public static String object(Map<String, ?> values) {
        StringJoiner joiner = new StringJoiner(",",
                "{", "}");
        values.forEach((key, value) -> joiner.add(quote(key) + ":" + value(value)));
        return joiner.toString();
    }

    /**
     * Numbers and booleans are written unquoted via toString, so 42L becomes 42; enums use name()
     * rather than toString; any other type falls back to its quoted toString.
     */
    private static String value(Object value) {
        if (value == null) {
            return v.d("", -1805536368);
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Enum<?> enumValue) {
            return quote(enumValue.name());
        }
        if (value instanceof Map<?, ?> values) {
            StringJoiner joiner = new StringJoiner(",",
                    "{",
                    "}");
            values.forEach((key, item) -> joiner.add(quote(String.valueOf(key)) + ":" + value(item)));
            return joiner.toString();
        }
        if (value instanceof Iterable<?> values) {
            StringJoiner joiner = new StringJoiner(",", "[",
                    "]");
            values.forEach(item -> joiner.add(value(item)));
            return joiner.toString();
        }
        // Arrays are read reflectively so primitive arrays work as well, e.g. new int[]{1, 2}
        // becomes [1,2].
        if (value.getClass().isArray()) {
            StringJoiner joiner = new StringJoiner(",", "[",
                    "]");
            int length = Array.getLength(value);
            for (int index = 0; index < length; index++) {
                joiner.add(value(Array.get(value, index)));
            }
            return joiner.toString();
        }
        return quote(value.toString());
    }

    /** Parses a JSON object; numbers become Long or Double, arrays become lists. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(String text) {
        // Null text is treated as empty, which then fails the '{' check below.
        Parser parser = new Parser(text == null ? "" : text);
        parser.skipSpace();
        if (!parser.peek('{')) {
            throw new IllegalArgumentException("JSON object expected");
        }
        Object value = parser.value();
        parser.skipSpace();
        // For example "{} x" fails here with position 3, since only the whitespace after the
        // object was skipped.
        if (parser.position != parser.text.length()) {
            throw new IllegalArgumentException("Unexpected text after JSON at " + parser.position);
        }
        return (Map<String, Object>) value;
    }

    private static final class Parser {
        private final String text;
        private int position;

        private Parser(String text) {
            this.text = text;
        }

        /**
         * Dispatches on the first non-space character; anything that is not a bracket, quote or
         * literal is handed to number.
         */
        private Object value() {
            skipSpace();
            if (position >= text.length()) {
                throw error("value expected");
            }
            char character = text.charAt(position);
            if (character == '{') {
                position++;
                Map<String, Object> map = new LinkedHashMap<>();
                // consume skips whitespace first, so "{ }" parses as an empty map; a repeated key
                // keeps the later value.
                if (!consume('}')) {
                    do {
                        skipSpace();
                        if (!peek('"')) {
                            throw error("key expected");
                        }
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } while (consume(','));
                    expect('}');
                }
                return map;
            }
            if (character == '[') {
                position++;
                List<Object> list = new ArrayList<>();
                if (!consume(']')) {
                    do {
                        list.add(value());
                    } while (consume(','));
                    expect(']');
                }
                return list;
            }
            if (character == '"') {
                return string();
            }
            if (text.startsWith("true", position)) {
                position += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", position)) {
                position += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", position)) {
                position += 4;
                return null;
            }
            return number();
        }

        /**
         * Expects the cursor on the opening quote, which position++ skips, and returns with the
         * closing quote consumed.
         */
        private String string() {
            StringBuilder builder = new StringBuilder();
            position++;
            while (position < text.length()) {
                char character = text.charAt(position++);
                if (character == '"') {
                    return builder.toString();
                }
                if (character != '\\') {
                    builder.append(character);
                    continue;
                }
                // A backslash as the last character breaks out of the loop and ends as
                // unterminated string.
                if (position >= text.length()) {
                    break;
                }
                char escape = text.charAt(position++);
                switch (escape) {
                case '"', '\\', '/' -> builder.append(escape);
                case 'b' -> builder.append('\b');
                case 'f' -> builder.append('\f');
                case 'n' -> builder.append('\n');
                case 'r' -> builder.append('\r');
                case 't' -> builder.append('\t');
                case 'u' -> {
                    if (position + 4 > text.length()) {
                        throw error("bad unicode escape");
                    }
                    try {
                        builder.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                    } catch (NumberFormatException exception) {
                        throw error("bad unicode escape");
                    }
                    position += 4;
                }
                default -> throw error("bad escape");
                }
            }
            throw error("unterminated string");
        }

        /**
         * Greedily scans number-like characters, then validates with regexes: "12" gives Long 12
         * and "-1.5e3" gives Double -1500.0, while "1.2.3" matches neither. An integer too large
         * for a long, such as "99999999999999999999", matches the first regex and makes parseLong
         * throw, so it ends in an error rather than becoming a Double.
         */
        private Object number() {
            int start = position;
            while (position < text.length() && "+-0123456789.eE".indexOf(text.charAt(position)) >= 0) {
                position++;
            }
            String number = text.substring(start, position);
            try {
                if (number.matches("-?\\d+")) {
                    return Long.parseLong(number);
                }
                if (number.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
                    return Double.parseDouble(number);
                }
            } catch (NumberFormatException ignored) {
            }
            throw error("value expected");
        }

        private void skipSpace() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
        }

        private boolean peek(char character) {
            return position < text.length() && text.charAt(position) == character;
        }

        private boolean consume(char character) {
            skipSpace();
            if (peek(character)) {
                position++;
                return true;
            }
            return false;
        }

        private void expect(char character) {
            if (!consume(character)) {
                throw error("'" + character + "' expected");
            }
        }

        /**
         * The position reported is the cursor at the moment of failure, after any characters
         * already consumed.
         */
        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("Invalid JSON at " + position + ": " + message);
        }
    }
}
