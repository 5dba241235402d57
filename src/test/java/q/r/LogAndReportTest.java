/*
 * Checks the files the guard writes after denials. Each denial gives one human-readable line and
 * one JSON line. Once an incident has enough denials there are text and JSON incident reports, and
 * below that minimum there is none. Files are found, after the guard is closed, by walking the
 * plugin data folder for a name prefix and suffix.
 */
package q.r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogAndReportTest {
    @TempDir
    File folder;

    @Test
    void denialWritesAHumanLineAndAJsonLine() throws Exception {
        Guard guard = new Guard(folder);
        // Four attempts pass and the fifth is the one denial, blocked for the default 120 s base,
        // hence retryMs=120000.
        guard.flood("203.0.113.5", "Steve", System.currentTimeMillis());
        guard.close();
        List<String> human = Files.readAllLines(only(guard, "security-", ".log"));
        assertEquals(1, human.size());
        assertTrue(human.get(0).contains("mode=NORMAL | ip=203.0.113.5 | name=Steve | reason="), human.get(0));
        assertTrue(human.get(0).contains("retryMs=120000"), human.get(0));
        List<String> json = Files.readAllLines(only(guard, "events-", ".jsonl"));
        assertEquals(1, json.size());
        assertFalse(Json.object(json.get(0)).isEmpty());
    }

    @Test
    void denialsPastTheMinimumLeaveAReportNamingTheSources() throws Exception {
        Guard guard = new Guard(folder);
        long now = System.currentTimeMillis();
        guard.flood("203.0.113.5", "Steve", now);
        // With the flood's denial, this blocked retry and the second address's denial make three,
        // the default minimum.
        guard.attempt("203.0.113.5", "Steve", now);
        guard.flood("198.51.100.9", "Alex", now);
        guard.close();
        Path text = only(guard, "incident-", ".txt");
        String report = Files.readString(text);
        assertTrue(report.contains("203.0.113.5") && report.contains("198.51.100.9"), report);
        Path json = only(guard, "incident-", ".json");
        assertFalse(Json.object(Files.readString(json)).isEmpty());
        List<String> latest = guard.reporter.latestReports(8);
        // The latest-report list must name both files.
        assertTrue(latest.contains(text.getFileName().toString()) && latest.contains(json.getFileName().toString()));
    }

    @Test
    void anIncidentUnderTheMinimumWritesNothing() throws Exception {
        Guard guard = new Guard(folder);
        long now = System.currentTimeMillis();
        guard.flood("203.0.113.5", "Steve", now);
        guard.attempt("203.0.113.5", "Steve", now);
        // Only two denials here, one short of the minimum; flush and tick run the reporter's
        // pending work before the files are counted.
        guard.reporter.flush();
        guard.reporter.tick();
        guard.close();
        assertEquals(0, files(guard, "incident-", "").size());
    }

    private static Path only(Guard guard, String prefix, String suffix) throws IOException {
        List<Path> found = files(guard, prefix, suffix);
        assertEquals(1, found.size(), prefix + "*" + suffix + ": " + found);
        return found.get(0);
    }

    private static List<Path> files(Guard guard, String prefix, String suffix) throws IOException {
        // Files.walk descends into subfolders; try-with-resources closes the stream and its
        // directory handles.
        try (Stream<Path> stream = Files.walk(guard.plugin.getDataFolder().toPath())) {
            return stream.filter(path -> path.getFileName().toString().startsWith(prefix)
                    && path.getFileName().toString().endsWith(suffix)).toList();
        }
    }
}
