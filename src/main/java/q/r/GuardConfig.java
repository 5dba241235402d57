/*
 * Reads the plugin configuration into immutable settings, using a built-in default when a key is
 * absent. Every number is forced into a fixed range, so an out-of-range value is pulled to the
 * nearest bound rather than refused. Durations written in seconds are stored as milliseconds,
 * except the burst window, which is already read in milliseconds. load rereads the file and builds
 * a new instance, and threshold scales a base limit by the multiplier of a protection mode.
 */
package q.r;

import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class GuardConfig {

    public final boolean enabled;
    public final Mode configuredMode;
    public final boolean persistTemporaryBlocks;
    /**
     * Plain seconds, 15 to 3600, default 60; not converted to milliseconds like the durations
     * below.
     */
    public final int cleanupSeconds;

    public final boolean statusEnabled;
    public final int statusUpdateSeconds;

    public final boolean proxyGateEnabled;
    /**
     * Network texts as written, copied into an unmodifiable list; they are not parsed here.
     */
    public final List<String> allowedProxyNetworks;

    /**
     * Size caps for tracked state. Each has a floor as well as a ceiling, so zero or a negative
     * value becomes the floor: 0 tracked IPs becomes 1000.
     */
    public final int maxTrackedIps;
    public final int maxTrackedSubnets;
    public final int maxGlobalSamples;
    public final int maxIncidentSources;

    /**
     * With the default 10 s window, 120 attempts move the automatic mode to ELEVATED and 260 to
     * LOCKDOWN, as RateLimiterTest shows.
     */
    public final long globalWindowMillis;
    public final int elevatedAttempts;
    public final int lockdownAttempts;
    public final long recoveryMillis;

    public final long ipWindowMillis;
    public final int ipMaxAttempts;
    public final long burstWindowMillis;
    public final int burstMaxAttempts;
    public final int maxDistinctNames;
    public final long baseBlockMillis;
    public final long maxBlockMillis;
    public final long strikeDecayMillis;

    public final boolean subnetEnabled;
    public final int ipv4Prefix;
    public final int ipv6Prefix;
    public final long subnetWindowMillis;
    public final int subnetMaxAttempts;
    public final long subnetBlockMillis;

    public final boolean churnEnabled;
    public final long churnWindowMillis;
    public final int churnMaxConnections;
    public final long churnBlockMillis;

    /**
     * Factors that threshold applies to base limits in each mode; a factor below 1 lowers the
     * limit.
     */
    public final double normalMultiplier;
    public final double elevatedMultiplier;
    public final double lockdownMultiplier;

    public final boolean allowKnownPlayers;
    public final boolean rejectUnknownPlayers;
    public final List<String> configTrustedNetworks;
    public final List<String> configTrustedNames;

    public final boolean loggingEnabled;
    public final boolean humanLog;
    public final boolean jsonLog;
    public final boolean logAllowed;
    public final boolean includeRawIp;
    public final int retentionDays;

    public final boolean reportsEnabled;
    public final long reportQuietMillis;
    public final int reportMinimumDenials;
    public final int keepReports;

    public final boolean consoleNotifications;
    public final boolean staffNotifications;
    public final long notificationCooldownMillis;

    public final String prefix;
    public final String blockedMessage;
    public final String lockdownMessage;
    public final String noPermissionMessage;
    public final String reloadedMessage;

    private GuardConfig(FileConfiguration configuration) {
        this.enabled = configuration.getBoolean(v.d("", -414581276), true);
        // A missing or unrecognised mode name falls back to AUTO through Mode.parse.
        this.configuredMode = Mode.parse(configuration.getString(v.d("", -1110114361)), Mode.AUTO);
        this.persistTemporaryBlocks = configuration.getBoolean(v.d("", -2054986592), true);
        this.cleanupSeconds = clamp(configuration.getInt(v.d("", -1516747835), 60), 15, 3_600);

        this.statusEnabled = configuration.getBoolean(v.d("", 1125052938), true);
        this.statusUpdateSeconds = clamp(configuration.getInt(v.d("", 1805958122), 10), 5, 300);

        this.proxyGateEnabled = configuration.getBoolean(v.d("", 277126286), false);
        this.allowedProxyNetworks = List.copyOf(configuration.getStringList(v.d("", 697774935)));

        this.maxTrackedIps = clamp(configuration.getInt(v.d("", -2034698162), 50_000), 1_000, 1_000_000);
        this.maxTrackedSubnets = clamp(configuration.getInt(v.d("", 1669723870), 10_000), 100, 500_000);
        this.maxGlobalSamples = clamp(configuration.getInt(v.d("", 443257291), 20_000), 1_000, 2_000_000);
        this.maxIncidentSources = clamp(configuration.getInt(v.d("", -1501491273), 10_000), 100, 500_000);

        this.globalWindowMillis = seconds(configuration.getLong(v.d("", -1356754508), 10L), 1, 120);
        this.elevatedAttempts = clamp(configuration.getInt(v.d("", -20865839), 120), 5, 1_000_000);
        // The floor is the elevated count plus one, so elevatedAttempts must be assigned first,
        // and lockdown always needs more attempts than elevated: elevated 500 with lockdown 300
        // gives 501. The ceilings keep that floor below 2000000.
        this.lockdownAttempts = clamp(configuration.getInt(v.d("", -300832524), 260), this.elevatedAttempts + 1, 2_000_000);
        this.recoveryMillis = seconds(configuration.getLong(v.d("", -360165735), 45L), 5, 3_600);

        this.ipWindowMillis = seconds(configuration.getLong(v.d("", 1663078963), 10L), 1, 300);
        this.ipMaxAttempts = clamp(configuration.getInt(v.d("", 56839645), 7), 2, 10_000);
        // Already in milliseconds, so it uses the long clamp instead of seconds(): 100 to 10000
        // ms, default 1000.
        this.burstWindowMillis = clamp(configuration.getLong(v.d("", -1607008825), 1_000L), 100L, 10_000L);
        this.burstMaxAttempts = clamp(configuration.getInt(v.d("", 1753157515), 4), 2, 1_000);
        this.maxDistinctNames = clamp(configuration.getInt(v.d("", 1528839051), 3), 1, 1_000);
        // RateLimiterTest shows the 120 s base block doubling with each repeated block.
        this.baseBlockMillis = seconds(configuration.getLong(v.d("", 258251532), 120L), 5, 86_400);
        this.maxBlockMillis = seconds(configuration.getLong(v.d("", -1827043562), 7_200L), 10, 604_800);
        this.strikeDecayMillis = seconds(configuration.getLong(v.d("", 1061831385), 900L), 60, 604_800);

        this.subnetEnabled = configuration.getBoolean(v.d("", 777187209), true);
        this.ipv4Prefix = clamp(configuration.getInt(v.d("", -1482618610), 24), 8, 32);
        this.ipv6Prefix = clamp(configuration.getInt(v.d("", -447333426), 64), 16, 128);
        this.subnetWindowMillis = seconds(configuration.getLong(v.d("", 18978213), 10L), 1, 300);
        this.subnetMaxAttempts = clamp(configuration.getInt(v.d("", -346814845), 55), 3, 100_000);
        this.subnetBlockMillis = seconds(configuration.getLong(v.d("", -714692894), 180L), 5, 86_400);

        this.churnEnabled = configuration.getBoolean(v.d("", -1231376546), true);
        this.churnWindowMillis = seconds(configuration.getLong(v.d("", -1326160659), 45L), 5, 600);
        this.churnMaxConnections = clamp(configuration.getInt(v.d("", 1105984645), 10), 3, 1_000);
        this.churnBlockMillis = seconds(configuration.getLong(v.d("", 621780447), 300L), 10, 86_400);

        this.normalMultiplier = clampDouble(configuration.getDouble(v.d("", 1997300431), 1.0D), 0.1D, 5.0D);
        this.elevatedMultiplier = clampDouble(configuration.getDouble(v.d("", 107924105), 0.7D), 0.1D, 5.0D);
        // Lockdown's floor of 0.05 is lower than the 0.1 of the other modes, so it can be set
        // stricter.
        this.lockdownMultiplier = clampDouble(configuration.getDouble(v.d("", 1164760123), 0.45D), 0.05D, 5.0D);

        this.allowKnownPlayers = configuration.getBoolean(v.d("", 651156633), true);
        this.rejectUnknownPlayers = configuration.getBoolean(v.d("", -1523537064), true);
        this.configTrustedNetworks = List.copyOf(configuration.getStringList(v.d("", 596159876)));
        // Names are lower-cased with Locale.ROOT so the result does not depend on the server
        // locale; Admin is stored as admin. toList yields an unmodifiable list.
        this.configTrustedNames = configuration.getStringList(v.d("", -1551308941))
                .stream()
                .map(name -> name.toLowerCase(Locale.ROOT))
                .toList();

        this.loggingEnabled = configuration.getBoolean(v.d("", 1751782420), true);
        this.humanLog = configuration.getBoolean(v.d("", -120545861), true);
        this.jsonLog = configuration.getBoolean(v.d("", 219191811), true);
        this.logAllowed = configuration.getBoolean(v.d("", -1647175753), false);
        this.includeRawIp = configuration.getBoolean(v.d("", -867365703), true);
        // Plain days, 1 to 3650, default 30.
        this.retentionDays = clamp(configuration.getInt(v.d("", -1149991967), 30), 1, 3_650);

        this.reportsEnabled = configuration.getBoolean(v.d("", -1836256499), true);
        this.reportQuietMillis = seconds(configuration.getLong(v.d("", 963542649), 35L), 5, 3_600);
        // The default minimum of 3 denials is what LogAndReportTest's report cases depend on.
        this.reportMinimumDenials = clamp(configuration.getInt(v.d("", 979384593), 3), 1, 100_000);
        this.keepReports = clamp(configuration.getInt(v.d("", -1418964222), 100), 1, 10_000);

        this.consoleNotifications = configuration.getBoolean(v.d("", 908595062), true);
        this.staffNotifications = configuration.getBoolean(v.d("", 1322159861), true);
        this.notificationCooldownMillis = seconds(configuration.getLong(v.d("", 229394080), 5L), 1, 300);

        // Message templates stay uncoloured here; PlayerListener fills their placeholders and
        // colorizes them.
        this.prefix = configuration.getString(v.d("", 752966816), v.d("", -630798458));
        this.blockedMessage = configuration.getString(v.d("", 1737631577), v.d("", -1082151559));
        this.lockdownMessage = configuration.getString(v.d("", -1203046272), v.d("", -419191112));
        this.noPermissionMessage = configuration.getString(v.d("", -1242801418), v.d("", 731636623));
        this.reloadedMessage = configuration.getString(v.d("", 2028979141), v.d("", -455275115));
    }

    public static GuardConfig load(JavaPlugin plugin) {
        // Rereads the file first, so the new instance reflects edits on disk instead of the
        // configuration already held in memory.
        plugin.reloadConfig();
        return new GuardConfig(plugin.getConfig());
    }

    /**
     * AUTO uses the normal factor. The product is floored and raised to at least 1. With the
     * default factors, base 7 gives 7 in NORMAL, floor(4.9) = 4 in ELEVATED and floor(3.15) = 3 in
     * LOCKDOWN, and base 1 in LOCKDOWN gives 0, raised to 1.
     */
    public int threshold(int base, Mode mode) {
        double multiplier = switch (mode) {
            case ELEVATED -> this.elevatedMultiplier;
            case LOCKDOWN -> this.lockdownMultiplier;
            default -> this.normalMultiplier;
        };
        return Math.max(1, (int) Math.floor(base * multiplier));
    }

    private static int clamp(int value, int minimum, int maximum) {
        // Returns the value if it is in range, else the nearer bound: clamp(0, 15, 3600) is 15.
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static long clamp(long value, long minimum, long maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clampDouble(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    // Clamps a duration given in seconds and converts it to milliseconds.
    private static long seconds(long value, long minimumSeconds, long maximumSeconds) {
        // Clamps in seconds before multiplying, so 45 on a 5 to 3600 range becomes 45000 ms, and
        // the largest ceiling, 604800 s, cannot overflow a long.
        return clamp(value, minimumSeconds, maximumSeconds) * 1_000L;
    }
}
