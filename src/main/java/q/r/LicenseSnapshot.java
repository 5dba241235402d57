/*
 * Immutable record of one license state, built either from a verified token payload or as a locked
 * placeholder. operational judges it by epoch seconds: offlineUntil caps every state, active
 * licenses may have no end (zero), and trials need a positive end.
 */
package q.r;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

record LicenseSnapshot(
        String status,
        String product,
        String fingerprint,
        String licenseId,
        String customer,
        long issuedAt,
        long entitlementUntil,
        long offlineUntil,
        Set<String> features,
        String message
) {
    /**
     * Both limits are zero, so operational is false for any positive time. A null message is
     * replaced by a default.
     */
    static LicenseSnapshot locked(String message) {
        return new LicenseSnapshot(v.d("", 2027927544), "", "", "", "",
                Instant.now().getEpochSecond(), 0L, 0L, Collections.emptySet(),
                message == null ? v.d("", -1810663676) : message);
    }

    static LicenseSnapshot fromPayload(Map<String, Object> payload) {
        Set<String> parsedFeatures = new LinkedHashSet<>();
        // Features count only when the value is Iterable; elements are stringified, duplicates
        // dropped and order kept.
        Object rawFeatures = payload.get(v.d("", 1852651608));
        if (rawFeatures instanceof Iterable<?> iterable) {
            for (Object feature : iterable) {
                parsedFeatures.add(String.valueOf(feature));
            }
        }
        return new LicenseSnapshot(
                text(payload, v.d("", 120762730), v.d("", -1859388442)).toUpperCase(Locale.ROOT),
                text(payload, v.d("", -689212229), ""),
                text(payload, v.d("", -1624313207), ""),
                text(payload, v.d("", 1264785280), ""),
                text(payload, v.d("", 838489401), ""),
                number(payload, v.d("", 1502230021)),
                number(payload, v.d("", -158910146)),
                number(payload, v.d("", -2089424182)),
                Collections.unmodifiableSet(parsedFeatures),
                text(payload, v.d("", -1314947648), "")
        );
    }

    boolean isTrial() { return v.d("", -924210654).equals(status); }
    boolean isActive() { return v.d("", -125323324).equals(status); }

    /**
     * Example: with offlineUntil 2000 and entitlementUntil 1500, now 1600 fails both branches,
     * while now 2100 fails the first check for any state.
     */
    boolean operational(long now) {
        if (now > offlineUntil) return false;
        if (isActive()) return entitlementUntil == 0L || now <= entitlementUntil;
        return isTrial() && entitlementUntil > 0L && now <= entitlementUntil;
    }

    long daysRemaining(long now) {
        if (entitlementUntil <= 0L) return -1L;
        // Rounds up to whole days: 90000 seconds left gives 176399 / 86400 = 2; past the end gives
        // 0, and no end gives -1.
        return (Math.max(0L, entitlementUntil - now) + 86_399L) / 86_400L;
    }

    private static String text(Map<String, Object> map, String name, String fallback) {
        Object value = map.get(name);
        return value == null ? fallback : String.valueOf(value);
    }

    private static long number(Map<String, Object> map, String name) {
        Object value = map.get(name);
        return value instanceof Number number ? number.longValue() : 0L;
    }
}
