/*
 * Appends security events to per-day files in a directory under the plugin data folder, as a
 * pipe-separated text line, a JSON line, or both, depending on the current GuardConfig. The
 * caller's thread only snapshots the config, the timestamp and the IP form, then hands the file
 * work to one daemon executor thread, so writes happen in submission order and never block the
 * caller. The same thread deletes files older than the retention period once, at construction.
 * close stops accepting work and waits briefly for queued writes.
 */
package q.r;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/** Daily, multi-format security log written by a single background IO thread. */
public final class SecurityLog implements AutoCloseable {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern(v.d("", -1431424421));
    private static final DateTimeFormatter HUMAN_TIME = DateTimeFormatter.ofPattern(v.d("", -1662891532));
    private final JavaPlugin plugin;
    private final Path logDir;
    private final ExecutorService writer;
    /**
     * Volatile so a config set by updateConfig on one thread is seen by event on other threads
     * without locking.
     */
    private volatile GuardConfig config;

    public SecurityLog(JavaPlugin plugin, GuardConfig config) {
        this.plugin = plugin;
        this.config = config;
        this.logDir = plugin.getDataFolder().toPath().resolve(v.d("", -1848868611));
        writer = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, v.d("", -214909775));
            t.setDaemon(true);
            return t;
        });
        // Queued first, so cleanup runs before any event write; it uses the config current when it
        // runs and is not repeated later.
        writer.execute(this::cleanupOldLogs);
    }

    public void updateConfig(GuardConfig config) {
        this.config = config;
    }

    public void event(String type, String rawIp, String name, String reason, Mode mode, long retryMillis,
            Map<String, ?> extra) {
        // Reading the field once gives each event one consistent config even if updateConfig runs
        // concurrently.
        GuardConfig settings = config;
        if (!settings.loggingEnabled) {
            return;
        }
        // Taken on the caller's thread, so the record shows event time rather than write time, and
        // that time also picks the day file, even if the write happens after midnight.
        long now = System.currentTimeMillis();
        String ip = settings.includeRawIp ? rawIp : hashIp(rawIp);
        writer.execute(() -> {
            try {
                // The directory is recreated on each write in case it was removed while running.
                Files.createDirectories(logDir);
                LocalDate day = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate();
                if (settings.humanLog) {
                    String line = HUMAN_TIME
                            .format(Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())) + " | " + type
                            + " | mode=" + mode
                            + " | ip=" + ip
                            + " | name=" + nullSafe(name)
                            + " | reason=" + nullSafe(reason)
                            + " | retryMs=" + retryMillis
                            + " | " + extra + System.lineSeparator();
                    // CREATE with APPEND opens, appends and closes the file on each event,
                    // creating it on the first event of a day.
                    Files.writeString(logDir.resolve(
                            "security-" + DAY.format(day) + ".log"), line,
                            StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                if (settings.jsonLog) {
                    Map<String, Object> value = new LinkedHashMap<>();
                    value.put(v.d("", 497371709), now);
                    value.put(v.d("", 383601910), type);
                    value.put(v.d("", -706602099), mode.name());
                    value.put(v.d("", -365919032), ip);
                    value.put(v.d("", 430106610), name);
                    value.put(v.d("", -746444936), reason);
                    value.put(v.d("", 21519614), retryMillis);
                    // Extra entries are added after the fixed fields, so an extra key equal to a
                    // fixed one replaces that value and keeps its position.
                    value.putAll(extra);
                    Files.writeString(logDir.resolve(
                            "events-" + DAY.format(day) + ".jsonl"),
                            Json.object(value) + System.lineSeparator(), StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
            } catch (IOException exception) {
                // A failed write is logged and that event is dropped; the writer thread carries on
                // with later events.
                plugin.getLogger().log(Level.WARNING, v.d("", -1241256599),
                        exception);
            }
        });
    }

    public void internal(String message) {
        // Internal messages carry "-" as the IP, which is still hashed unless raw IPs are enabled.
        event(v.d("", -1748276332), "-", "-", message, Mode.NORMAL, 0L, Map.of());
    }

    /**
     * The plugin name is prefixed before digesting, and only the first 8 bytes are kept, giving 16
     * hex characters after "sha256:"; any failure returns a fixed placeholder.
     */
    private String hashIp(String raw) {
        try {
            byte[] hash = MessageDigest.getInstance(v.d("", 830720600))
                    .digest((plugin.getName() + ":" + raw)
                            .getBytes(StandardCharsets.UTF_8));
            return "sha256:" + HexFormat.of().formatHex(hash, 0, 8);
        } catch (Exception ignored) {
            return v.d("", 77859162);
        }
    }

    private void cleanupOldLogs() {
        try {
            Files.createDirectories(logDir);
            // For example, with retentionDays 7 any file last modified more than seven days before
            // now is deleted; the modification time decides, not the date in the file name.
            Instant cutoff = Instant.now().minus(config.retentionDays, ChronoUnit.DAYS);
            try (DirectoryStream<Path> files = Files.newDirectoryStream(logDir)) {
                for (Path file : files) {
                    // Errors on one file are ignored so the remaining files are still checked.
                    try {
                        if (Files.isRegularFile(file) && Files.getLastModifiedTime(file).toInstant()
                                .isBefore(cutoff)) {
                            Files.deleteIfExists(file);
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static String nullSafe(String value) {
        return value == null ? "-" : value;
    }

    @Override
    public void close() {
        // shutdown lets queued writes finish, but close returns after at most 3 seconds even if
        // some remain, and later event calls are rejected by the executor.
        writer.shutdown();
        try {
            writer.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
