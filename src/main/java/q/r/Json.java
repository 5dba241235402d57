package q.r;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.StringJoiner;

/** Minimal JSON serializer. */
public final class Json {
    private Json() {
    }

    public static String quote(String value) {
        if (value == null) {
            return v.d("", -1887337556);
        }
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

    public static String object(Map<String, ?> values) {
        StringJoiner joiner = new StringJoiner(",",
                "{", "}");
        values.forEach((key, value) -> joiner.add(quote(key) + ":" + value(value)));
        return joiner.toString();
    }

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
}
