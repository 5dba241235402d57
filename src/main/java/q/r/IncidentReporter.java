/*
 * Groups denials that arrive close together into one in-memory incident, and tick closes it once
 * no denial has come for the configured quiet period. A closed incident with enough denials is
 * queued to a single daemon writer thread, which writes a JSON and a text report named after the
 * start time and then deletes older files. denial, tick and flush lock the instance and share the
 * current incident, and the writer only receives incidents already detached from it. close flushes
 * first and then stops the writer.
 */
package q.r;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.plugin.java.JavaPlugin;

/** Collects denials into incidents and writes their reports on a background thread. */
public final class IncidentReporter implements AutoCloseable {
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern(v.d("", -1832335991));
    private final JavaPlugin plugin;
    private final Path reportDir;
    private final ExecutorService writer;
    /**
     * Volatile because the writer thread reads it in trimReports while updateConfig may replace it
     * from another thread.
     */
    private volatile GuardConfig config;
    private Incident current;

    public IncidentReporter(JavaPlugin plugin, GuardConfig config) {
        this.plugin = plugin; this.config = config;
        this.reportDir = plugin.getDataFolder().toPath().resolve(v.d("", 940317249));
        // One thread runs writes in queue order, so two reports and their trimming never overlap;
        // as a daemon it does not keep the JVM alive.
        this.writer = Executors.newSingleThreadExecutor(runnable -> { Thread thread = new Thread(runnable, v.d("", 1716148712)); thread.setDaemon(true); return thread; });
    }
    public void updateConfig(GuardConfig config) { this.config = config; }

    /** Records a denial in the current incident; the number of distinct sources is capped. */
    public synchronized void denial(String ip, String reason, Mode highestMode) {
        if (!config.reportsEnabled) return;
        if (current == null) current = new Incident();
        current.lastDenial = System.currentTimeMillis();
        // Mode order decides severity, so the incident keeps the highest ordinal seen.
        if (highestMode.ordinal() > current.highestMode.ordinal()) current.highestMode = highestMode;
        current.denials.increment();
        current.reasons.merge(reason, 1, Integer::sum);
        // A known source, or a new one while under the cap, is counted under its own key;
        // otherwise the denial goes to one shared overflow key. With a cap of 2 and sources a and
        // b recorded, c lands in the overflow key while a keeps counting.
        if (current.ips.containsKey(ip) || current.ips.size() < config.maxIncidentSources) current.ips.merge(ip, 1, Integer::sum);
        else current.ips.merge(v.d("", -1571666887), 1, Integer::sum);
    }

    /** Closes a quiet incident and hands it to the writer thread. */
    public synchronized void tick() {
        if (current == null) return;
        long now = System.currentTimeMillis();
        // With a quiet period of 5000 and the last denial 3000 ms ago, the incident stays open.
        if (now - current.lastDenial < config.reportQuietMillis) return;
        // The incident is detached before the minimum check, so one with too few denials is
        // dropped rather than kept.
        Incident done = current; current = null;
        if (done.denials.sum() >= config.reportMinimumDenials) writer.execute(() -> write(done, now));
    }
    /**
     * Unlike tick this ignores the quiet period, and an incident below the minimum stays open
     * instead of being dropped.
     */
    public synchronized void flush() { if (current != null && current.denials.sum() >= config.reportMinimumDenials) { Incident done = current; current = null; writer.execute(() -> write(done, System.currentTimeMillis())); } }

    private void write(Incident incident, long ended) {
        try {
            Files.createDirectories(reportDir);
            // The low 16 bits of the start millis, in hex, are appended so that incidents whose
            // formatted times match still get different names.
            String id = FILE_TIME.format(Instant.ofEpochMilli(incident.started).atZone(ZoneId.systemDefault())) + "-" + Integer.toHexString((int)(incident.started & 0xffff));
            // Sources are sorted by count, highest first, and only the top 20 are reported; ties
            // follow HashMap order.
            List<Map.Entry<String,Integer>> topIps = incident.ips.entrySet().stream().sorted(Map.Entry.<String,Integer>comparingByValue().reversed()).limit(20).toList();
            // Duration is floored to whole seconds with a minimum of 1: 2500 ms gives 2, and 400
            // ms gives 1. Reasons are copied into a TreeMap so their keys are written in sorted
            // order.
            Map<String,Object> report = new LinkedHashMap<>(); report.put(v.d("", 1964013499), id); report.put(v.d("", -585449319), incident.started); report.put(v.d("", -132735917), ended); report.put(v.d("", 2102380298), Math.max(1L,(ended-incident.started)/1000)); report.put(v.d("", 741425491), incident.highestMode.name()); report.put(v.d("", -762923403), incident.denials.sum()); report.put(v.d("", -1895151945), new TreeMap<>(incident.reasons));
            List<Map<String,Object>> ips = new ArrayList<>(); for (var e : topIps) { Map<String,Object> source = new LinkedHashMap<>(); source.put(v.d("", -2055195035), e.getKey()); source.put(v.d("", 1366879743), e.getValue()); ips.add(source); } report.put(v.d("", 1619415975), ips);
            // An id that already exists has its file overwritten.
            Files.writeString(reportDir.resolve("incident-" + id + ".json"), Json.object(report), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            StringBuilder txt = new StringBuilder().append(v.d("", 1572937614)).append(v.d("", -305467925)).append(v.d("", 601550776)).append(id).append('\n').append(v.d("", 159610298)).append(Instant.ofEpochMilli(incident.started)).append('\n').append(v.d("", -575162807)).append(Instant.ofEpochMilli(ended)).append('\n').append(v.d("", -1242761395)).append(incident.highestMode).append('\n').append(v.d("", -522617312)).append(incident.denials.sum()).append('\n').append(v.d("", -1371506739)).append(incident.reasons).append(v.d("", 671094652));
            topIps.forEach(e -> txt.append(e.getKey()).append(v.d("", -923318169)).append(e.getValue()).append('\n'));
            Files.writeString(reportDir.resolve("incident-" + id + ".txt"), txt, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            trimReports();
        } catch (IOException ex) { plugin.getLogger().log(Level.WARNING, v.d("", -958694578), ex); }
    }
    // Keeps the newest files; each incident writes two (.json and .txt).
    private void trimReports() throws IOException {
        List<Path> files; try (Stream<Path> stream = Files.list(reportDir)) { files = stream.filter(Files::isRegularFile).sorted(Comparator.comparingLong(this::modified).reversed()).toList(); }
        // Both sorts put the newest files first; with keepReports of 5, indexes from 10 onward are
        // deleted. Every regular file in the directory counts toward this total.
        for (int i = config.keepReports*2; i < files.size(); i++) Files.deleteIfExists(files.get(i));
    }
    /**
     * A file whose time cannot be read gets 0 and sorts as the oldest.
     */
    private long modified(Path p) { try { return Files.getLastModifiedTime(p).toMillis(); } catch (IOException e) { return 0L; } }
    /**
     * Returns only file names, newest first, and gives an empty list when the directory is missing
     * or listing fails.
     */
    public List<String> latestReports(int limit) { try { if (!Files.isDirectory(reportDir)) return List.of(); try (Stream<Path> stream = Files.list(reportDir)) { return stream.filter(p -> p.getFileName().toString().endsWith(v.d("", -1001005428))).sorted(Comparator.comparingLong(this::modified).reversed()).limit(limit).map(p -> p.getFileName().toString()).toList(); } } catch (IOException e) { return List.of(); } }
    /**
     * The wait result is ignored, so tasks still running after three seconds are left behind; an
     * interrupt is re-flagged on the thread.
     */
    @Override public void close() { flush(); writer.shutdown(); try { writer.awaitTermination(3, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); } }
    /**
     * lastDenial starts equal to the construction time, and the maps rely on the reporter's lock
     * until the incident is detached.
     */
    private static final class Incident { final long started = System.currentTimeMillis(); long lastDenial = started; Mode highestMode = Mode.NORMAL; final LongAdder denials = new LongAdder(); final Map<String,Integer> reasons = new HashMap<>(); final Map<String,Integer> ips = new HashMap<>(); }
}
