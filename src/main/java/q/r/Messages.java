package q.r;

import java.util.Map;

/** Utility class to handle legacy color code translation and placeholder replacements. */
public final class Messages {
    private Messages() {
    }

    /**
     * Converts legacy color codes (formatted with & prefix) to Minecraft color
     * codes (&sect;).
     *
     * @param text The raw string with ampersand formatted color codes.
     * @return The colorized string.
     */
    public static String colorize(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && isColorCode(chars[i + 1])) {
                chars[i] = '\u00A7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    private static boolean isColorCode(char c) {
        char lower = Character.toLowerCase(c);
        return (lower >= '0' && lower <= '9') ||
                (lower >= 'a' && lower <= 'f') ||
                lower == 'k' || lower == 'l' || lower == 'm' || lower == 'n' ||
                lower == 'o' || lower == 'r' || lower == 'x';
    }

    /**
     * Replaces placeholders in the format %key% with values from the replacements
     * map.
     *
     * @param text         The template text containing placeholders.
     * @param replacements The map of placeholder keys to replacement values.
     * @return The text with replacements populated.
     */
    public static String replace(String text, Map<String, ?> replacements) {
        String result = text == null ? "" : text;
        for (Map.Entry<String, ?> entry : replacements.entrySet()) {
            String value = String.valueOf(entry.getValue());
            result = result.replace("%" + entry.getKey() + "%", value);
        }
        return result;
    }
}
