/*
 * Test fixture that builds the configuration, access registry, security log, incident reporter and
 * rate limiter on an enabled plugin, each from the ones before it. It also offers shortcuts for
 * sending login attempts at chosen times. close shuts the reporter and log, after which tests read
 * the written files.
 */
package q.r;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import standin.ConsoleHost;

/** The guard's parts on a plugin enabled by the stand-in host, joined as AetherDDoSGuard.onEnable joins them. */
final class Guard {
    final AetherDDoSGuard plugin;
    final GuardConfig config;
    final AccessRegistry registry;
    final SecurityLog log;
    final IncidentReporter reporter;
    final RateLimiter limiter;

    Guard(File folder) throws Exception {
        plugin = (AetherDDoSGuard) ConsoleHost.enable(folder);
        config = GuardConfig.load(plugin);
        registry = new AccessRegistry(plugin);
        // The file's trusted networks and names are loaded before the limiter is handed the
        // registry.
        registry.load(config.configTrustedNetworks, config.configTrustedNames, config.persistTemporaryBlocks);
        log = new SecurityLog(plugin, config);
        reporter = new IncidentReporter(plugin, config);
        limiter = new RateLimiter(config, registry, log, reporter);
    }

    void close() {
        reporter.close();
        log.close();
    }

    BlockDecision attempt(String address, String name, long now) {
        return limiter.evaluate(ip(address), name, now);
    }

    /** Five attempts at once, one past the burst limit; whether any was denied. */
    boolean flood(String address, String name, long now) {
        boolean denied = false;
        for (int i = 0; i < 5; i++) {
            denied |= !attempt(address, name, now).allowed();
        }
        return denied;
    }

    static InetAddress ip(String address) {
        try {
            // A literal is parsed without a DNS query; the checked exception is wrapped so callers
            // need no throws clause.
            return InetAddress.getByName(address);
        } catch (UnknownHostException exception) {
            throw new IllegalArgumentException(exception);
        }
    }
}
