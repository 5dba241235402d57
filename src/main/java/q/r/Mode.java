package q.r;

import java.util.Locale;

/** Protection level, in rising order of strictness; AUTO lets the engine choose. */
public enum Mode {
    NORMAL,
    ELEVATED,
    LOCKDOWN,
    AUTO;

    public static Mode parse(String value, Mode fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }
}
