/*
 * Drives the rate limiter against the default limits with explicit timestamps instead of waiting.
 * Those limits are 4 attempts per second, 7 per 10 s and 3 names per address, 55 addresses per
 * subnet in 10 s, and 10 joins per 45 s. ELEVATED takes 120 attempts in 10 s and LOCKDOWN 260, and
 * the 120 s base block doubles per strike. Each test builds a fresh guard over a temporary folder
 * and closes it afterwards.
 */
package q.r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RateLimiterTest {
    @TempDir
    File folder;
    Guard guard;
    long now;

    @BeforeEach
    void enable() throws Exception {
        guard = new Guard(folder);
        now = System.currentTimeMillis();
    }

    @AfterEach
    void close() {
        guard.close();
    }

    @Test
    void burstPastTheLimitIsDeniedWithRetryAndStaysDenied() {
        for (int i = 0; i < 4; i++) {
            assertTrue(guard.attempt("203.0.113.5", "Steve", now).allowed());
        }
        // The fifth attempt in the same millisecond exceeds the burst limit of 4 and earns the 120
        // s base block.
        BlockDecision denied = guard.attempt("203.0.113.5", "Steve", now);
        assertFalse(denied.allowed());
        assertEquals(120_000L, denied.retryAfterMillis());
        assertFalse(guard.attempt("203.0.113.5", "Steve", now + 60_000).allowed());
        assertTrue(guard.attempt("203.0.113.6", "Alex", now).allowed());
        // A link-local client's address carries its interface after a %
        assertTrue(guard.flood("fe80::1%1", "Lan", now));
    }

    @Test
    void perAddressLimitInItsWindowAndTooManyNames() {
        for (int i = 0; i < 7; i++) {
            // Spaced 1.2 s apart, so only one attempt falls in any burst window; seven fit in 0 to
            // 7.2 s.
            assertTrue(guard.attempt("203.0.113.5", "Steve", now + i * 1_200L).allowed());
        }
        // At 8.4 s all seven earlier attempts are inside the 10 s window, so the eighth is
        // refused.
        assertFalse(guard.attempt("203.0.113.5", "Steve", now + 8_400).allowed());
        // Spread over more than the window, the same count passes
        for (int i = 0; i < 9; i++) {
            assertTrue(guard.attempt("203.0.113.7", "Alex", now + i * 2_000L).allowed());
        }
        for (String name : new String[] {"a1", "a2", "a3"}) {
            assertTrue(guard.attempt("203.0.113.9", name, now).allowed());
        }
        // A fourth distinct name, 1.5 s later so the burst window is clear, is refused with a 240
        // s block, twice the base.
        BlockDecision names = guard.attempt("203.0.113.9", "a4", now + 1_500);
        assertFalse(names.allowed());
        assertEquals(240_000L, names.retryAfterMillis());
    }

    @Test
    void manyAddressesOfOneSubnetBlockTheSubnet() {
        for (int host = 1; host <= 55; host++) {
            assertTrue(guard.attempt("198.51.100." + host, "p" + host, now).allowed());
        }
        BlockDecision denied = guard.attempt("198.51.100.56", "p56", now);
        assertFalse(denied.allowed());
        assertEquals(180_000L, denied.retryAfterMillis());
        assertFalse(guard.attempt("198.51.100.200", "Late", now + 1_000).allowed());
        assertTrue(guard.attempt("192.0.2.1", "Other", now + 1_000).allowed());
        // At 181 s the 180 s subnet block has ended and the 10 s subnet window is empty.
        assertTrue(guard.attempt("198.51.100.200", "Late", now + 181_000).allowed());
        // /aguard unblock lifts the engine's subnet block, not only its persisted copy
        for (int host = 1; host <= 56; host++) {
            guard.attempt("198.51.101." + host, "q" + host, now);
        }
        // The non-short-circuit | makes both unblock calls run even when the first returns true.
        assertTrue(guard.registry.unblock("198.51.101.0/24") | guard.limiter.unblock("198.51.101.0/24"));
        // At 11 s the 56 earlier attempts have left the 10 s subnet window, so this one does not
        // block again.
        assertTrue(guard.attempt("198.51.101.200", "Late", now + 11_000).allowed());
    }

    @Test
    void automaticModeRisesWithPressureAndRecovers() {
        // Each address sits in its own /64, so only the global count grows: 119 attempts stay
        // NORMAL and the 120th turns ELEVATED.
        for (int i = 1; i < 120; i++) {
            guard.attempt("2001:db8:0:" + Integer.toHexString(i) + "::1", "p" + i, now);
        }
        assertEquals(Mode.NORMAL, guard.limiter.effectiveMode());
        assertEquals(Mode.ELEVATED, guard.attempt("2001:db8:1::1", "p120", now).mode());
        for (int i = 121; i < 260; i++) {
            guard.attempt("2001:db8:1:" + Integer.toHexString(i) + "::1", "p" + i, now);
        }
        assertEquals(Mode.ELEVATED, guard.limiter.effectiveMode());
        guard.limiter.recordSuccessfulJoin(Guard.ip("2001:db8:2::1"), "Known", now);
        // The 260th attempt reaches LOCKDOWN, where a name with no recorded join is refused.
        BlockDecision unknown = guard.attempt("2001:db8:3::1", "Stranger", now);
        assertFalse(unknown.allowed());
        assertEquals(Mode.LOCKDOWN, unknown.mode());
        // known matches the recorded Known despite the case, so it passes during lockdown.
        BlockDecision known = guard.attempt("2001:db8:4::1", "known", now);
        assertTrue(known.allowed());
        assertEquals(Mode.LOCKDOWN, known.mode());

        // At 40 s the global window is empty, yet lockdown holds within the 45 s recovery; at 46 s
        // the mode is back to NORMAL.
        assertEquals(Mode.LOCKDOWN, guard.attempt("2001:db8:5::1", "Known", now + 40_000).mode());
        assertEquals(Mode.NORMAL, guard.attempt("2001:db8:6::1", "Stranger", now + 46_000).mode());
        assertEquals(Mode.NORMAL, guard.limiter.effectiveMode());

        guard.limiter.setConfiguredMode(Mode.LOCKDOWN);
        BlockDecision configured = guard.attempt("2001:db8:7::1", "Stranger", now + 47_000);
        assertFalse(configured.allowed());
        assertEquals(Mode.LOCKDOWN, configured.mode());
        assertEquals(Mode.LOCKDOWN, guard.limiter.effectiveMode());
    }

    @Test
    void repeatedJoinsFromOneAddressAreBlocked() {
        for (int i = 0; i < 10; i++) {
            assertTrue(guard.attempt("203.0.113.5", "Steve", now + i * 2_000L).allowed());
            guard.limiter.recordSuccessfulJoin(Guard.ip("203.0.113.5"), "Steve", now + i * 2_000L);
        }
        // The eleventh join within the 45 s churn window exceeds 10 and earns the 300 s churn
        // block.
        BlockDecision churn = guard.attempt("203.0.113.5", "Steve", now + 20_000);
        assertFalse(churn.allowed());
        assertEquals(300_000L, churn.retryAfterMillis());
    }

    @Test
    void trustedAndBlockedNetworksAndNames() {
        guard.registry.trustNetwork("203.0.113.0/24");
        // A trusted network bypasses the burst limit; once untrusted, the same flood is refused.
        assertFalse(guard.flood("203.0.113.5", "Steve", now));
        guard.registry.untrustNetwork("203.0.113.0/24");
        assertTrue(guard.flood("203.0.113.5", "Steve", now));

        guard.registry.trustName("Admin");
        assertFalse(guard.flood("198.51.100.5", "admin", now));
        // Names are matched without case: Admin trusts admin, and ADMIN removes it.
        guard.registry.untrustName("ADMIN");
        assertTrue(guard.flood("198.51.100.5", "admin", now));

        guard.registry.block("192.0.2.77/24", 0L, "manual block");
        assertFalse(guard.attempt("192.0.2.8", "Alex", now).allowed());
        assertTrue(guard.registry.unblock("192.0.2.0/24"));
        assertTrue(guard.attempt("192.0.2.8", "Alex", now).allowed());

        // /aguard unblock lifts the engine's own block on the address as well as its persisted copy
        assertTrue(guard.flood("203.0.113.50", "Kim", now));
        assertTrue(guard.registry.unblock("203.0.113.50") | guard.limiter.unblock("203.0.113.50"));
        assertTrue(guard.attempt("203.0.113.50", "Kim", now + 2_000).allowed());

        guard.registry.block("192.0.2.50", now + 60_000, "short block");
        BlockDecision blocked = guard.attempt("192.0.2.50", "Sam", now);
        assertFalse(blocked.allowed());
        assertEquals(60_000L, blocked.retryAfterMillis());
        assertTrue(guard.attempt("192.0.2.50", "Sam", now + 61_000).allowed());
    }

    @Test
    void snapshotCountsAndCleanupDropsIdleState() {
        guard.flood("203.0.113.5", "Steve", now);
        guard.attempt("203.0.113.6", "Alex", now);
        RateLimiter.Snapshot snapshot = guard.limiter.snapshot();
        // Five flood attempts plus one from another address give 6 seen, 1 denied, 2 addresses in
        // one /24 and the single block.
        assertEquals(6, snapshot.totalAttempts());
        assertEquals(5, snapshot.allowed());
        assertEquals(1, snapshot.denied());
        assertEquals(6, snapshot.globalWindowAttempts());
        assertEquals(2, snapshot.trackedIps());
        assertEquals(1, snapshot.activeTemporaryBlocks());
        assertEquals(1, snapshot.trackedSubnets());

        // At 600 s both addresses are still tracked; at 1000 s, beyond the 900 s strike decay, the
        // addresses and the subnet are gone.
        guard.limiter.cleanup(now + 600_000);
        assertEquals(2, guard.limiter.snapshot().trackedIps());
        guard.limiter.cleanup(now + 1_000_000);
        snapshot = guard.limiter.snapshot();
        assertEquals(0, snapshot.trackedIps());
        assertEquals(0, snapshot.trackedSubnets());
    }

    @Test
    void thresholdTakesTheModesMultiplierFlooredAndAtLeastOne() {
        assertEquals(7, guard.config.threshold(7, Mode.NORMAL));
        assertEquals(4, guard.config.threshold(7, Mode.ELEVATED));
        assertEquals(3, guard.config.threshold(7, Mode.LOCKDOWN));
        assertEquals(7, guard.config.threshold(7, Mode.AUTO));
        assertEquals(1, guard.config.threshold(1, Mode.LOCKDOWN));
    }

    @Test
    void eachNewBlockLastsLongerUntilStrikesDecay() {
        long at = now;
        // Each round waits out the previous block plus 1 s, so the block doubles: 120, 240, then
        // 480 s.
        for (long expected : new long[] {120_000L, 240_000L, 480_000L}) {
            for (int i = 0; i < 4; i++) {
                guard.attempt("203.0.113.5", "Steve", at);
            }
            assertEquals(expected, guard.attempt("203.0.113.5", "Steve", at).retryAfterMillis());
            at += expected + 1_000;
        }
        // Another 900 s, the strike decay, brings the next block back to the 120 s base.
        at += 900_000;
        for (int i = 0; i < 4; i++) {
            guard.attempt("203.0.113.5", "Steve", at);
        }
        assertEquals(120_000L, guard.attempt("203.0.113.5", "Steve", at).retryAfterMillis());
    }
}
