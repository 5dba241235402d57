/*
 * Holds the plugin's license state in static volatile fields and decides whether protection and
 * individual subcommands may run. beforeEnable initializes once, registers the command executor,
 * runs a first online refresh and starts a daemon heartbeat that repeats the refresh every
 * configured number of hours; shutdown stops that heartbeat. Each refresh asks the API for a trial
 * when no key is stored, or for a check otherwise. It verifies the returned token against the
 * product and server fingerprint, saves it and replaces the shared snapshot. If the API call
 * fails, it falls back to the cached token only while that token is still operational. Readers
 * copy the snapshot reference once, so each decision sees one consistent state.
 */
package q.r;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin-side licensing entry point: verifies the license or trial, registers the
 * license command and keeps the state fresh through a periodic heartbeat.
 */
public final class LicenseManager {
    /**
     * Subcommands a trial may run; allowCommand looks up the first argument, lowercased, in this
     * immutable set.
     */
    private static final Set<String> TRIAL_COMMANDS = Set.copyOf(List.of(v.d("", -1513584191), v.d("", 1871733194), v.d("", 1276521985)));
    /**
     * Guards initialize, so a second beforeEnable reuses the existing config, store and client.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    /**
     * Formats epoch-second instants in the JVM default zone; without withZone, formatting an
     * Instant with a date pattern throws.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern(v.d("", 1445121022))
            .withZone(ZoneId.systemDefault());

    private static volatile JavaPlugin plugin;
    private static volatile o config;
    private static volatile String fingerprint = "";
    private static volatile LicenseStore store;
    private static volatile LicenseClient api;
    /**
     * Starts locked, so allowProtection stays false until a token has been verified.
     */
    private static volatile LicenseSnapshot snapshot = LicenseSnapshot.locked(v.d("", 1844536023));
    private static volatile ScheduledExecutorService heartbeat;

    private LicenseManager() {
    }

    /**
     * Initializes licensing and registers the plugin command. Returns whether the
     * license is currently operational.
     */
    public static boolean beforeEnable(JavaPlugin owner) {
        // Assigned before the try so the catch block can log through the plugin.
        plugin = owner;
        try {
            initialize();
            registerCommand();
            boolean operational = refreshInternal(false);
            printBanner(operational);
            startHeartbeat();
            return operational;
        } catch (Exception e) {
            snapshot = LicenseSnapshot.locked("Ошибка инициализации лицензии: " + safe(e));
            plugin.getLogger().severe("[AetherLicense] " + snapshot.message());
            try {
                registerCommand();
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    /** True only while the verified license or trial is operational. */
    public static boolean allowProtection() {
        // Expiry is checked against the current time, so a snapshot can stop being operational
        // between refreshes without any write.
        return snapshot.operational(Instant.now().getEpochSecond());
    }

    /**
     * Whether the given subcommand may run under the current license state; otherwise
     * tells the sender why not.
     */
    public static boolean allowCommand(CommandSender sender, String[] args) {
        long now = Instant.now().getEpochSecond();
        // One read of the volatile field, so the operational and isActive checks below judge the
        // same state even if the heartbeat swaps it meanwhile.
        LicenseSnapshot current = snapshot;
        if (!current.operational(now)) {
            sender.sendMessage(v.d("", 1964914624));
            sender.sendMessage(v.d("", 625616928));
            return false;
        }
        // Full licenses allow every subcommand; only trials are filtered.
        if (current.isActive()) {
            return true;
        }
        // Locale.ROOT keeps the lowercasing independent of the server locale, so rules such as the
        // Turkish dotted i cannot break the match; no arguments maps to a fixed default name.
        String sub = args == null || args.length == 0 ? v.d("", -154144759) : args[0].toLowerCase(Locale.ROOT);
        if (TRIAL_COMMANDS.contains(sub)) {
            return true;
        }
        sender.sendMessage(v.d("", -1985933152));
        sender.sendMessage(v.d("", 970656450));
        sender.sendMessage(v.d("", 1765437443));
        sender.sendMessage(v.d("", 1672207102));
        return false;
    }

    // ------------------------------------------------------------------------
    // Command handlers
    // ------------------------------------------------------------------------

    static void sendStatus(CommandSender sender) {
        LicenseSnapshot current = snapshot;
        long now = Instant.now().getEpochSecond();
        sender.sendMessage(v.d("", -1731484640));
        sender.sendMessage(v.d("", 1199989452));
        sender.sendMessage("§7Статус: " + statusColor(current.status()) + current.status());
        sender.sendMessage("§7Server ID: §f" + shortFingerprint());
        sender.sendMessage("§7Сервер лицензий: §f" + (config == null ? v.d("", 696092984) : config.serverUrl()));
        if (current.isTrial()) {
            sender.sendMessage("§7Пробный период до: §f" + DATE.format(Instant.ofEpochSecond(current.entitlementUntil())));
            // daysRemaining rounds up, so a partial day left shows as one.
            sender.sendMessage("§7Осталось: §e" + current.daysRemaining(now) + "");
            sender.sendMessage(v.d("", 1440637955));
        } else if (current.isActive()) {
            sender.sendMessage("§7Владелец: §f" + (current.customer().isBlank() ? v.d("", 1527711953) : current.customer()));
            sender.sendMessage(v.d("", 1896220791));
            sender.sendMessage(v.d("", 845826430));
        }
        if (!current.message().isBlank()) {
            sender.sendMessage("§7Сообщение: §f" + current.message());
        }
        sender.sendMessage(v.d("", 239064815));
    }

    /**
     * The token is verified before anything is saved. A response whose snapshot is not active
     * replaces the state but leaves the stored key and token unchanged. If initialization never
     * completed, the null client or store throws inside the try and is reported like any other
     * error.
     */
    static void activate(CommandSender sender, String licenseKey) {
        sender.sendMessage(v.d("", 201801782));
        try {
            String token = api.activate(licenseKey, fingerprint, store.token());
            LicenseSnapshot verified = LicenseCrypto.verifyToken(token, config.product(), fingerprint);
            if (!verified.isActive()) {
                snapshot = verified;
                sender.sendMessage("§cАктивация отклонена: " + verified.message());
                return;
            }
            // Key and token are saved by separate calls, and each rewrites the file.
            store.licenseKey(licenseKey);
            store.token(token);
            snapshot = verified;
            sender.sendMessage(v.d("", 1814991230));
            sender.sendMessage(v.d("", -19589569));
        } catch (Exception e) {
            sender.sendMessage("§cОшибка активации: " + safe(e));
        }
    }

    static void refresh(CommandSender sender) {
        try {
            // refreshInternal handles API failures itself, so the catch below only sees errors
            // outside that inner try, such as a null store.
            boolean ok = refreshInternal(true);
            sender.sendMessage(ok ? v.d("", -1713781002)
                    : "§cЛицензия не подтверждена: " + snapshot.message());
        } catch (Exception e) {
            sender.sendMessage("§cПроверка не удалась: " + safe(e));
        }
    }

    static void deactivate(CommandSender sender) {
        // Clearing the key first makes the following refresh request a trial instead of a check.
        store.clearKey();
        try {
            refreshInternal(true);
            sender.sendMessage(v.d("", 37852340));
        } catch (Exception e) {
            snapshot = LicenseSnapshot.locked(v.d("", 974066283));
            sender.sendMessage(v.d("", 2017524857));
        }
    }

    public static String shortFingerprint() {
        return s.shortId(fingerprint);
    }

    public static void shutdown() {
        // The field is cleared before shutdownNow so a later startHeartbeat builds a fresh
        // executor; shutdownNow also interrupts a refresh in progress.
        ScheduledExecutorService service = heartbeat;
        heartbeat = null;
        if (service != null) {
            service.shutdownNow();
        }
    }

    // ------------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------------

    private static void initialize() throws Exception {
        // Only the first caller passes. The flag is set before any loading, so later calls return
        // here even if this one threw.
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }
        Path dataDirectory = plugin.getDataFolder().toPath();
        config = o.load(dataDirectory);
        // The fingerprint is passed both to the store for local key encryption and to every token
        // verification.
        fingerprint = s.create(config.product());
        store = new LicenseStore(dataDirectory, fingerprint);
        api = new LicenseClient(config);
        // A cached token gives an initial state before any network call; a token that fails
        // verification yields a locked state rather than the default.
        String savedToken = store.token();
        if (!savedToken.isBlank()) {
            try {
                snapshot = LicenseCrypto.verifyToken(savedToken, config.product(), fingerprint);
            } catch (Exception ignored) {
                snapshot = LicenseSnapshot.locked(v.d("", -1574001565));
            }
        }
    }

    private static void registerCommand() {
        PluginCommand command = plugin.getCommand(v.d("", 1820415269));
        // A missing command entry is logged, not thrown, so startup goes on.
        if (command == null) {
            plugin.getLogger().severe(v.d("", 1334582144));
            return;
        }
        // One n instance serves as both executor and tab completer.
        n executor = new n();
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    /**
     * Refreshes online first; a verified server response replaces the local state,
     * including revocation or expiry. On any failure the stored signed token is used
     * only while it is still operational (bounded by its offlineUntil limit).
     */
    private static synchronized boolean refreshInternal(boolean verbose) throws Exception {
        // Runs outside the try, so a store failure here propagates to the caller. A blank key
        // selects startTrial, otherwise check also sends the previous token.
        String key = store.licenseKey();
        try {
            String token = key.isBlank()
                    ? api.startTrial(key, fingerprint)
                    : api.check(key, fingerprint, store.token());
            LicenseSnapshot verified = LicenseCrypto.verifyToken(token, config.product(), fingerprint);
            // Saved only after verification succeeds, so a bad response never overwrites the
            // cached token.
            store.token(token);
            snapshot = verified;
            return verified.operational(Instant.now().getEpochSecond());
        } catch (Exception networkException) {
            // Reached on any failure in the try, including verification or saving, not only
            // network errors.
            String cachedToken = store.token();
            if (!cachedToken.isBlank()) {
                try {
                    // The cached snapshot is published and, if operational, kept: for example
                    // offlineUntil 1000 and now 900 returns true with a warning. Otherwise the
                    // assignment below replaces it with a locked state.
                    LicenseSnapshot cached = LicenseCrypto.verifyToken(cachedToken, config.product(), fingerprint);
                    snapshot = cached;
                    if (cached.operational(Instant.now().getEpochSecond())) {
                        plugin.getLogger().warning(v.d("", -1380509168));
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }
            snapshot = LicenseSnapshot.locked("Нет действительного ответа API: " + safe(networkException));
            return false;
        }
    }

    private static void startHeartbeat() {
        if (heartbeat != null) {
            return;
        }
        // A daemon thread cannot keep the JVM alive after the server stops.
        heartbeat = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, v.d("", -175285857));
            thread.setDaemon(true);
            return thread;
        });
        // The first run comes one interval after start, and each later delay counts from the end
        // of the previous run; a non-positive interval makes scheduleWithFixedDelay throw, which
        // beforeEnable turns into a locked state.
        heartbeat.scheduleWithFixedDelay(() -> {
            try {
                if (!refreshInternal(true)) {
                    plugin.getLogger().severe("[AetherLicense] Лицензия больше не действительна: " + snapshot.message());
                }
            } catch (Throwable e) {
                plugin.getLogger().warning("[AetherLicense] Heartbeat: " + safe(e));
            }
        }, config.checkIntervalHours(), config.checkIntervalHours(), TimeUnit.HOURS);
    }

    private static String pluginVersion() {
        try {
            // Looks up two no-argument methods by name and stringifies the second result; any
            // reflection failure returns the fallback text.
            Object description = plugin.getClass().getMethod(v.d("", -563309570)).invoke(plugin);
            return String.valueOf(description.getClass().getMethod(v.d("", 1955350333)).invoke(description));
        } catch (Exception ignored) {
            return v.d("", -1292393910);
        }
    }

    private static void printBanner(boolean ok) {
        LicenseSnapshot current = snapshot;
        plugin.getLogger().info(v.d("", 242204644));
        plugin.getLogger().info(v.d("", 926981362));
        plugin.getLogger().info(" Server ID: " + shortFingerprint());
        plugin.getLogger().info(" Status: " + current.status());
        if (current.isTrial()) {
            plugin.getLogger().info(" Trial until: "
                    + DATE.format(Instant.ofEpochSecond(current.entitlementUntil())));
        }
        // The extra severe line appears only when the first refresh left the license
        // non-operational.
        if (!ok) {
            plugin.getLogger().severe(v.d("", -1393495180));
        }
        plugin.getLogger().info(v.d("", 1847322775));
    }

    private static String statusColor(String status) {
        // Exact, case-sensitive comparisons; statuses from fromPayload are already uppercased.
        if (status.equals(v.d("", 896556058))) {
            return v.d("", 2065386581);
        }
        if (status.equals(v.d("", 1790338073))) {
            return v.d("", -181803317);
        }
        return v.d("", -1776377692);
    }

    private static String safe(Throwable throwable) {
        String message = throwable.getMessage();
        // An exception without a message shows as its simple class name, for example IOException;
        // line breaks become spaces so the text stays on one chat or log line.
        if (message == null || message.isBlank()) {
            message = throwable.getClass().getSimpleName();
        }
        return message.replace('\n', ' ').replace('\r', ' ');
    }
}
