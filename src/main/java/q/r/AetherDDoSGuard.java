/*
 * Runs a Bukkit plugin that rate-limits and blocks incoming connections. On enable it loads a
 * GuardConfig, then builds an AccessRegistry, a SecurityLog, an IncidentReporter and a RateLimiter
 * that uses those three, registers a listener and a command, and starts repeating async tasks.
 * reloadGuard swaps in a new config and restarts the tasks. onDisable cancels the tasks, then
 * closes the reporter, saves storage and closes the log. The config and the proxy network list are
 * volatile and replaced whole, so event threads and timer threads always read a fully built value.
 */
package q.r;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class AetherDDoSGuard extends JavaPlugin {

    /**
     * Replaced as a whole by reloadGuard; notifyAttack copies it into a local once so a reload
     * mid-call cannot mix two configs.
     */
    private volatile GuardConfig guardConfig;
    private AccessRegistry storage;
    private SecurityLog securityLogger;
    private IncidentReporter reporter;
    private RateLimiter engine;
    private BukkitTask cleanupTask;
    private BukkitTask reportTask;
    private BukkitTask statusTask;
    /**
     * Time in epoch millis of the last block notification, shared across threads; updated only
     * through compare-and-set in notifyAttack.
     */
    private final AtomicLong lastNotification = new AtomicLong();
    /**
     * Starts empty and is always an immutable list from parseNetworks, so iterating it needs no
     * lock.
     */
    private volatile List<CidrRange> allowedProxyNetworks = List.of();
    private Path statusPath;
    private Path statusTempPath;
    private String pluginVersion;
    private Logger pluginLogger;

    @Override
    public void onEnable() {
        // When this returns false, enable stops before any component is built; onDisable and
        // cancelTasks then depend on their null checks.
        if (!LicenseManager.beforeEnable(this)) {
            return;
        }
        saveDefaultConfig();
        pluginVersion = getDescription().getVersion();
        pluginLogger = getLogger();
        statusPath = getDataFolder().toPath().resolve(v.d("", -1497151720));
        statusTempPath = getDataFolder().toPath().resolve(v.d("", 458096302));

        // Enable fails outright here, because the status files and the copied resource all resolve
        // inside this folder.
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            throw new IllegalStateException(v.d("", -5233126));
        }
        // The resource is copied only when absent, and false keeps saveResource from overwriting
        // an edited copy.
        if (Files.notExists(getDataFolder().toPath().resolve(v.d("", 1316541643)))) {
            saveResource(v.d("", -1328374302), false);
        }

        // Order matters: parseNetworks, storage.load and every component read the config, and the
        // engine is built last because it takes storage, logger and reporter.
        guardConfig = GuardConfig.load(this);
        allowedProxyNetworks = parseNetworks(guardConfig.allowedProxyNetworks, v.d("", 1819012898));
        storage = new AccessRegistry(this);
        storage.load(guardConfig.configTrustedNetworks, guardConfig.configTrustedNames, guardConfig.persistTemporaryBlocks);
        securityLogger = new SecurityLog(this, guardConfig);
        reporter = new IncidentReporter(this, guardConfig);
        engine = new RateLimiter(guardConfig, storage, securityLogger, reporter);

        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
        GuardCommand handler = new GuardCommand(this);
        PluginCommand command = getCommand(v.d("", 2122170478));
        // getCommand returns null when the command is not declared in the plugin descriptor, and
        // throwing aborts enable.
        if (command == null) {
            throw new IllegalStateException(v.d("", -851485936));
        }
        command.setExecutor(handler);
        command.setTabCompleter(handler);

        // Must run after engine, reporter and guardConfig are set, since the timers dereference
        // them.
        scheduleTasks();
        printBanner();
        securityLogger.internal("AetherDDoSGuard enabled; configuredMode=" + guardConfig.configuredMode);
    }

    @Override
    public void onDisable() {
        LicenseManager.shutdown();
        cancelTasks();
        if (reporter != null) reporter.close();
        if (storage != null) storage.save();
        if (securityLogger != null) {
            securityLogger.internal(v.d("", 455721747));
            securityLogger.close();
        }
    }

    /**
     * Synchronized so two reloads cannot interleave their cancel and schedule steps. The new
     * config and networks are built before any state changes, so a failing load leaves the old
     * setup running. Storage is saved first so in-memory entries survive the reload with the new
     * trusted lists.
     */
    public synchronized void reloadGuard() {
        GuardConfig newConfig = GuardConfig.load(this);
        List<CidrRange> newAllowedNetworks = parseNetworks(newConfig.allowedProxyNetworks, v.d("", -755850508));
        storage.save();
        storage.load(newConfig.configTrustedNetworks, newConfig.configTrustedNames, newConfig.persistTemporaryBlocks);
        guardConfig = newConfig;
        allowedProxyNetworks = newAllowedNetworks;
        securityLogger.updateConfig(newConfig);
        reporter.updateConfig(newConfig);
        engine.updateConfig(newConfig);
        // Tasks are restarted because their periods come from the config.
        cancelTasks();
        scheduleTasks();
        securityLogger.internal(v.d("", -1537228568));
    }

    private void scheduleTasks() {
        // Periods are in server ticks at 20 per second, so cleanupSeconds of 30 gives 600 ticks
        // for both the first delay and the period.
        cleanupTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            engine.cleanup(System.currentTimeMillis());
            cleanupOldTemporaryBlocks();
        }, 20L * guardConfig.cleanupSeconds, 20L * guardConfig.cleanupSeconds);
        // Fixed 200 ticks, about ten seconds, regardless of config.
        reportTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, reporter::tick, 200L, 200L);
        if (guardConfig.statusEnabled) {
            // First write after one second, then every statusUpdateSeconds times 20 ticks.
            statusTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::writeStatus, 20L, 20L * guardConfig.statusUpdateSeconds);
        }
    }

    private void cancelTasks() {
        if (cleanupTask != null) cleanupTask.cancel();
        if (reportTask != null) reportTask.cancel();
        if (statusTask != null) statusTask.cancel();
        // Clearing the fields stops a later cancelTasks from cancelling stale tasks, such as a
        // status task after a reload turns status off.
        statusTask = null;
        reportTask = null;
        cleanupTask = null;
    }

    /**
     * Only saves storage, and only when temporary blocks are persisted; it runs on the cleanup
     * timer.
     */
    private void cleanupOldTemporaryBlocks() {
        if (guardConfig.persistTemporaryBlocks) {
            storage.save();
        }
    }

    public void saveStorageAsync() {
        Bukkit.getScheduler().runTaskAsynchronously(this, storage::save);
    }

    private void writeStatus() {
        // One snapshot call feeds every counter, so the file's numbers belong together; the
        // LinkedHashMap keeps key order in the JSON.
        RateLimiter.Snapshot snapshot = engine.snapshot();
        Map<String, Object> values = new LinkedHashMap<>();
        values.put(v.d("", -256358585), System.currentTimeMillis());
        values.put(v.d("", 2096173011), v.d("", 1332134972));
        values.put(v.d("", 1406111784), pluginVersion);
        values.put(v.d("", -763167335), v.d("", -1528346590));
        values.put(v.d("", 509892621), snapshot.configuredMode().name());
        values.put(v.d("", 1900300545), snapshot.effectiveMode().name());
        values.put(v.d("", -993768612), guardConfig.proxyGateEnabled);
        values.put(v.d("", -105250403), snapshot.globalWindowAttempts());
        values.put(v.d("", 1736418350), snapshot.totalAttempts());
        values.put(v.d("", -1882861432), snapshot.allowed());
        values.put(v.d("", 808416923), snapshot.denied());
        values.put(v.d("", 579414268), snapshot.trackedIps());
        values.put(v.d("", -726924852), snapshot.activeTemporaryBlocks());
        values.put(v.d("", 173623), snapshot.trackedSubnets());
        values.put(v.d("", 623640490), snapshot.knownPlayers());
        try {
            // Write to a temp file first so readers never see a half-written status file
            Files.writeString(statusTempPath, Json.object(values), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            // Falls back to a plain replacing move on file systems without atomic moves.
            try {
                Files.move(statusTempPath, statusPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(statusTempPath, statusPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Failures are logged and not rethrown, so the timer keeps running.
            pluginLogger.log(Level.WARNING, v.d("", 1070359950), exception);
        }
    }

    /**
     * At most one notification per cooldown; blocks inside it go unannounced. With a 5000 ms
     * cooldown and a previous notification at 10000, a call at 13000 returns, while one at 16000
     * proceeds if its compare-and-set wins; a losing racer returns.
     */
    public void notifyAttack(BlockDecision decision, String ip, String nickname) {
        GuardConfig config = guardConfig;
        long now = System.currentTimeMillis();
        long previous = lastNotification.get();
        if (now - previous < config.notificationCooldownMillis || !lastNotification.compareAndSet(previous, now)) {
            return;
        }
        String message = config.prefix + "&cBlocked &f" + nickname + " &8(&7" + ip + "" + decision.reason() + "" + decision.mode();
        if (config.consoleNotifications) {
            pluginLogger.warning("Blocked " + nickname + " from " + ip + ": " + decision.reason() + " [" + decision.mode() + "]");
        }
        if (config.staffNotifications) {
            // Player lookup and messaging are scheduled onto the main thread, since notifyAttack
            // may be called from another thread.
            Bukkit.getScheduler().runTask(this, () -> {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.hasPermission(v.d("", -1155027070))) {
                        player.sendMessage(Messages.colorize(message));
                    }
                }
            });
        }
    }

    private void printBanner() {
        pluginLogger.info(v.d("", 445786940));
        pluginLogger.info(" AETHERDDOSGUARD v" + pluginVersion + " \u2014 SampleMaker");
        pluginLogger.info(v.d("", -2037665281));
        pluginLogger.info(" Configured mode: " + guardConfig.configuredMode);
        pluginLogger.info(" Proxy gate: " + (guardConfig.proxyGateEnabled ? v.d("", 343315537) : v.d("", 45885695)));
        pluginLogger.info(" Reports: " + (guardConfig.reportsEnabled ? v.d("", 1032500134) : v.d("", -708973555)));
        pluginLogger.info(v.d("", -135544389));
    }

    /**
     * With the gate off every address passes; with it on, an empty network list rejects every
     * address.
     */
    public boolean isAllowedProxy(InetAddress address) {
        if (!guardConfig.proxyGateEnabled) {
            return true;
        }
        for (CidrRange network : allowedProxyNetworks) {
            if (network.contains(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bad entries are logged with the label and skipped instead of failing the load; the result is
     * an immutable copy.
     */
    private List<CidrRange> parseNetworks(List<String> values, String label) {
        List<CidrRange> networks = new ArrayList<>();
        for (String value : values) {
            try {
                networks.add(CidrRange.parse(value));
            } catch (IllegalArgumentException exception) {
                pluginLogger.warning("Ignoring invalid CIDR in " + label + ": " + value);
            }
        }
        return List.copyOf(networks);
    }

    /**
     * Returns the current reference, which reloadGuard may replace, so callers should not cache it
     * across a reload.
     */
    public GuardConfig guardConfig() { return guardConfig; }
    public AccessRegistry storage() { return storage; }
    public SecurityLog securityLogger() { return securityLogger; }
    public IncidentReporter reporter() { return reporter; }
    public RateLimiter engine() { return engine; }

}
