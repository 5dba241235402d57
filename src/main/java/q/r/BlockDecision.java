/*
 * Immutable verdict on one login: pass or refusal, reason, retry wait and the mode in force.
 */
package q.r;

public record BlockDecision(boolean allowed, String reason, long retryAfterMillis, Mode mode) {

    public static BlockDecision allow(Mode mode) {
        return new BlockDecision(true, v.d("", 1956880830), 0L, mode);
    }

    public static BlockDecision deny(String reason, long retryAfterMillis, Mode mode) {
        // A negative wait is stored as zero.
        return new BlockDecision(false, reason, Math.max(0L, retryAfterMillis), mode);
    }
}
