/*
 * Loads settings from a line-based "key: value" file inside the given directory, creating the
 * directory and writing default text when the file is absent. Lines are split at their first colon
 * and matching quotes are stripped, then the URL, the product and three clamped integers are built
 * into the record.
 */
package q.r;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

record o(
    String serverUrl,
    String product,
    int connectTimeoutMs,
    int requestTimeoutMs,
    int checkIntervalHours
) {
    static o load(Path dir) throws IOException {
        Files.createDirectories(dir);
        Path file = dir.resolve(v.d("", 1870560489));
        // An existing file is never overwritten, so edits survive restarts.
        if (!Files.exists(file)) {
            Files.writeString(file, v.d("", -153357987), StandardCharsets.UTF_8);
        }
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String trimmed = line.strip();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            int index = trimmed.indexOf(':');
            // Lines without a colon (index -1) or with an empty key (index 0) are skipped, and
            // splitting at the first colon lets values such as URLs keep their own colons.
            if (index <= 0) {
                continue;
            }
            // A repeated key overwrites the earlier value.
            values.put(trimmed.substring(0, index).trim(), stripQuotes(trimmed.substring(index + 1).trim()));
        }
        String url = values.getOrDefault(v.d("", 304937476), v.d("", 1654128890)).replaceAll(v.d("", 2080108331), "");
        String product = values.getOrDefault(v.d("", -998612324), v.d("", -923303776)).trim();
        return new o(
            url,
            product,
            integer(values.get(v.d("", -1640992813)), 3000, 1000, 15000),
            integer(values.get(v.d("", 2005634545)), 6000, 2000, 30000),
            integer(values.get(v.d("", 1514381084)), 6, 1, 24)
        );
    }

    private static String stripQuotes(String value) {
        if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static int integer(String value, int fallback, int min, int max) {
        try {
            // A value of 500 for the first timeout clamps to 1000; a missing key makes parseInt
            // throw on null and gives the fallback, as does any non-number.
            return Math.max(min, Math.min(max, Integer.parseInt(value)));
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
