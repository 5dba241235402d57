/*
 * Exercises the licence path while no licence is held. The plugin enables with its guard off, and
 * commands answer with the locked state. A refusing licence server yields no token for any call,
 * snapshots are operational only inside their time limits, and malformed or unsigned tokens are
 * refused. A recording command sender collects every reply for the checks.
 */
package q.r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerLoginEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.ConsoleHost;
import standin.LicenseServer;

class LicenceTest {
    @TempDir
    File folder;
    final List<String> said = new ArrayList<>();
    /**
     * Holds every permission, so replies come from the licence state rather than a permission
     * refusal.
     */
    final CommandSender sender = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            said.add(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "Tester";
        }
    };

    @Test
    void hostEnablesThePluginWithTheGuardOffAndDisablesIt() throws Exception {
        AetherDDoSGuard plugin = (AetherDDoSGuard) ConsoleHost.enable(folder);
        // engine() stays null while the guard is off, and dispatching a login event with null
        // fields returns 0.
        assertNull(plugin.engine());
        assertEquals(0, Bukkit.getPluginManager().callEvent(new PlayerLoginEvent(null, null, null)));
        plugin.onDisable();
    }

    @Test
    void lockedLicenceRefusesTheGuardCommandAndShowsItsState() throws Exception {
        AetherDDoSGuard plugin = (AetherDDoSGuard) ConsoleHost.enable(folder);
        assertTrue(new GuardCommand(plugin).onCommand(sender, null, "aguard", new String[0]));
        // The command still returns true, with exactly two reply lines and no storage created.
        assertEquals(2, said.size());
        assertNull(plugin.storage());
        assertFalse(LicenseManager.allowProtection());

        said.clear();
        assertTrue(new n().onCommand(sender, null, "alias", new String[0]));
        // Passes when any reply line holds the expected text; the whole list is shown on failure.
        assertTrue(said.stream().anyMatch(line -> line.contains("Ошибка инициализации лицензии")), said.toString());
    }

    @Test
    void everyCallToTheRefusingServerFailsWithoutAToken() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server address.
        HttpServer server = LicenseServer.start(0);
        try {
            LicenseClient client = new LicenseClient(new o("http://127.0.0.1:" + server.getAddress().getPort(),
                    "AetherDDoSGuard", 1000, 2000, 1));
            assertThrows(Exception.class, () -> client.startTrial("", "fingerprint"));
            assertThrows(Exception.class, () -> client.check("key", "fingerprint", "token"));
            assertThrows(Exception.class, () -> client.activate("key", "fingerprint", "token"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void snapshotIsOperationalOnlyWithinItsEndAndOfflineLimit() {
        long now = 1_000_000_000L;
        String active = v.d("", -125323324);
        // An active licence with until 0 is operational while offlineUntil lies ahead. An until or
        // offlineUntil already passed makes it not operational, and a trial follows the same end
        // rule.
        assertTrue(snapshot(active, 0L, now + 10).operational(now));
        assertTrue(snapshot(active, now + 5, now + 10).operational(now));
        assertFalse(snapshot(active, now - 5, now + 10).operational(now));
        assertFalse(snapshot(active, 0L, now - 1).operational(now));
        String trial = v.d("", -924210654);
        assertTrue(snapshot(trial, now + 5, now + 10).operational(now));
        assertFalse(snapshot(trial, now - 5, now + 10).operational(now));
        assertFalse(LicenseSnapshot.locked("no licence").operational(now));

        // Times act as seconds, one day being 86400. An active licence with until 0 reports -1.
        // 86401 seconds left count as 2 days and exactly 86400 as 1, so part days round up, and an
        // end already passed gives 0 rather than a negative.
        assertEquals(-1L, snapshot(active, 0L, now).daysRemaining(now));
        assertEquals(2L, snapshot(trial, now + 86_400 + 1, now).daysRemaining(now));
        assertEquals(1L, snapshot(trial, now + 86_400, now).daysRemaining(now));
        assertEquals(0L, snapshot(trial, now - 86_400, now).daysRemaining(now));
    }

    @Test
    void verifyTokenRefusesMalformedAndUnsignedTokens() {
        String payload = Base64.getUrlEncoder().encodeToString("{}".getBytes(StandardCharsets.UTF_8));
        // The encoded empty object is tried with a made-up signature part and with none, beside
        // null, empty and dot-less texts.
        for (String token : new String[] {null, "", "no-dot", payload + ".c2lnbmF0dXJl", payload + "."}) {
            assertThrows(Exception.class, () -> LicenseCrypto.verifyToken(token, "AetherDDoSGuard", "fingerprint"));
        }
    }

    /**
     * Only status and the two time limits vary; product and fingerprint are fixed.
     */
    private static LicenseSnapshot snapshot(String status, long until, long offlineUntil) {
        return new LicenseSnapshot(status, "AetherDDoSGuard", "fingerprint", "id", "", 0L, until, offlineUntil, Set.of(), "");
    }
}
