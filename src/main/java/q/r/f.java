package q.r;

public record f(boolean allowed, String reason, long retryAfterMillis, Mode mode) {

    public static f allow(Mode mode) {
        return new f(true, v.d("", 1956880830), 0L, mode);
    }

    public static f deny(String reason, long retryAfterMillis, Mode mode) {
        return new f(false, reason, Math.max(0L, retryAfterMillis), mode);
    }
}
