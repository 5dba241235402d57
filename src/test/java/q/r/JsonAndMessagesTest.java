/*
 * Checks the Json writer and parser and the Messages text helpers. Writing keeps map order and
 * renders enums as names and arrays as lists. Reading brings whole numbers back as Long, fractions
 * as Double and enums as plain strings.
 */
package q.r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonAndMessagesTest {
    @Test
    void nestedMapsListsAndArraysAreWrittenAndReadBack() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("count", 3);
        values.put("on", true);
        values.put("mode", Mode.LOCKDOWN);
        values.put("inner", Map.of("ratio", 0.5));
        values.put("list", List.of("a", 2L));
        values.put("array", new int[] {1, 2});
        String text = Json.object(values);
        assertEquals("{\"count\":3,\"on\":true,\"mode\":\"LOCKDOWN\",\"inner\":{\"ratio\":0.5},"
                + "\"list\":[\"a\",2],\"array\":[1,2]}", text);
        // Read back, the int 3 and the int array come out as Longs, hence 3L, 1L and 2L.
        assertEquals(Map.of("count", 3L, "on", true, "mode", "LOCKDOWN", "inner", Map.of("ratio", 0.5),
                "list", List.of("a", 2L), "array", List.of(1L, 2L)), Json.object(text));
    }

    @Test
    void parserReadsEscapesNumbersLiteralsAndRefusesBrokenText() {
        Map<String, Object> map = Json.object(" { \"s\" : \"q\\\"b\\\\s\\/n\\nt\\tu\\u0041\", \"n\": [-12, 3.5, 1e3, -2.5E-1],"
                + " \"t\": true, \"f\": false, \"z\": null, \"e\": {}, \"a\": [] } ");
        assertEquals("q\"b\\s/n\nt\tuA", map.get("s"));
        // 1e3 becomes the Double 1000.0 because of its exponent, while -12 stays a Long.
        assertEquals(List.of(-12L, 3.5, 1000.0, -0.25), map.get("n"));
        assertEquals(true, map.get("t"));
        assertEquals(false, map.get("f"));
        // A JSON null is kept as a present key mapped to null.
        assertEquals(true, map.containsKey("z") && map.get("z") == null);
        assertEquals(Map.of(), map.get("e"));
        assertEquals(List.of(), map.get("a"));
        // Each text breaks one rule: empty input, top-level array, missing value, unclosed object,
        // trailing text, unterminated string, bad literal, unquoted key, unknown escape, short u
        // escape, trailing comma, lone minus.
        for (String broken : new String[] {"", "[1]", "{\"a\":}", "{\"a\":1", "{\"a\":1} x", "{\"a\":\"x",
                "{\"a\":tru}", "{a:1}", "{\"a\":\"\\q\"}", "{\"a\":\"\\u12\"}", "{\"a\":1,}", "{\"a\":-}"}) {
            assertThrows(IllegalArgumentException.class, () -> Json.object(broken), broken);
        }
    }

    @Test
    void colorizeTurnsCodesAndReplaceFillsPlaceholders() {
        // &L becomes §l, so codes are matched without case and written lower-case; &z, a doubled &
        // and a trailing & stay as typed.
        assertEquals("\u00a7aHi \u00a7lthere &z && end&", Messages.colorize("&aHi &Lthere &z && end&"));
        assertEquals("", Messages.colorize(null));
        // A placeholder with no value, such as %other%, is left in place.
        assertEquals("FLOOD, retry in 5s %other%", Messages.replace("%reason%, retry in %retry%s %other%",
                Map.of("reason", "FLOOD", "retry", 5L)));
        assertEquals("", Messages.replace(null, Map.of("reason", "x")));
    }
}
