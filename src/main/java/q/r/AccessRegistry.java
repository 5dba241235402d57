/*
 * Keeps in-memory sets of trusted CIDR ranges and lowercase player names, two maps of network
 * blocks keyed by canonical CIDR text, and a map of lowercase player names to timestamps, all in
 * concurrent collections so lookups can run from any thread. load clears everything and rebuilds
 * it from the caller's config lists plus a YAML file in the plugin data folder, and save writes
 * the current state back to that file. The trust, block and known-player methods change memory
 * only, so their effects reach disk only when save is called next. load and save are synchronized
 * against each other, but the other methods are not.
 */
package q.r;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Thread-safe registry of trusted networks and names, blocks and known players. */
public final class AccessRegistry {
    private final JavaPlugin plugin;
    private final File file;
    /**
     * Holds parsed ranges; untrustNetwork removes by re-parsing its argument, so removal depends
     * on the parsed value comparing equal to the stored one.
     */
    private final Set<CidrRange> trustedNetworks = ConcurrentHashMap.newKeySet();
    private final Set<String> trustedNames = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by CidrRange.toString() of the parsed input, so different spellings that parse to the
     * same range share one entry.
     */
    private final Map<String, ManualBlock> manualBlocks = new ConcurrentHashMap<>();
    /**
     * Only filled from disk when load is asked to, and save drops entries that have already
     * expired.
     */
    private final Map<String, ManualBlock> temporaryBlocks = new ConcurrentHashMap<>();
    /**
     * Lowercase player name mapped to the epoch millis at which it was last marked known.
     */
    private final Map<String, Long> knownPlayers = new ConcurrentHashMap<>();

    public AccessRegistry(JavaPlugin plugin) {
        this.plugin = plugin;
        // The YAML file in the plugin's data folder that load reads and save overwrites.
        this.file = new File(plugin.getDataFolder(), v.d("", 168922061));
    }

    public synchronized void load(Collection<String> configTrusted, Collection<String> configTrustedNames,
            boolean loadTemporary) {
        // Clearing first makes a reload replace state rather than merge it; with loadTemporary
        // false, temporary blocks already in memory are discarded too.
        trustedNetworks.clear();
        trustedNames.clear();
        manualBlocks.clear();
        temporaryBlocks.clear();
        knownPlayers.clear();
        // A missing file yields an empty configuration, so the lists below come back empty and
        // load still completes.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

        // Config entries come first, then file entries; duplicates collapse in the set.
        List<String> allTrusted = new ArrayList<>(configTrusted);
        allTrusted.addAll(yaml.getStringList(v.d("", 392768548)));
        for (String value : allTrusted) {
            try {
                trustedNetworks.add(CidrRange.parse(value));
            } catch (IllegalArgumentException exception) {
                // A bad entry is warned about and skipped, so one typo does not stop the rest from
                // loading.
                plugin.getLogger().warning("Invalid trusted IP/CIDR: " + value);
            }
        }
        // Lowercasing with Locale.ROOT makes name matching case-insensitive regardless of the
        // server's default locale.
        configTrustedNames.forEach(value -> trustedNames.add(value.toLowerCase(Locale.ROOT)));
        yaml.getStringList(v.d("", -2078391423))
                .forEach(value -> trustedNames.add(value.toLowerCase(Locale.ROOT)));

        // The fallback reason is used for any persisted block that has no reason of its own.
        loadBlocks(yaml.getConfigurationSection(v.d("", 577384644)), manualBlocks,
                v.d("", -1639945764));
        if (loadTemporary) {
            loadBlocks(yaml.getConfigurationSection(v.d("", 255754663)), temporaryBlocks,
                    v.d("", 823181326));
        }
        ConfigurationSection known = yaml.getConfigurationSection(v.d("", 1567454866));
        if (known != null) {
            for (String player : known.getKeys(false)) {
                // Names are lowercased to match isKnown and markKnown; a value that is not a
                // number reads as 0.
                knownPlayers.put(player.toLowerCase(Locale.ROOT), known.getLong(player));
            }
        }
    }

    /**
     * Names are checked first with one set lookup; networks are then scanned one by one and the
     * first containing range wins.
     */
    public boolean isTrusted(InetAddress address, String playerName) {
        String lowerName = playerName.toLowerCase(Locale.ROOT);
        if (trustedNames.contains(lowerName)) {
            return true;
        }
        for (CidrRange network : trustedNetworks) {
            if (network.contains(address)) {
                return true;
            }
        }
        return false;
    }

    public boolean isKnown(String playerName) {
        return knownPlayers.containsKey(playerName.toLowerCase(Locale.ROOT));
    }

    public void markKnown(String playerName) {
        knownPlayers.put(playerName.toLowerCase(Locale.ROOT), System.currentTimeMillis());
    }

    /**
     * Expired entries are purged on every lookup, which also keeps save from writing them; a
     * manual block takes precedence when an address falls in both maps.
     */
    public Optional<ManualBlock> findManualBlock(InetAddress address, long now) {
        manualBlocks.entrySet().removeIf(entry -> !entry.getValue().active(now));
        temporaryBlocks.entrySet().removeIf(entry -> !entry.getValue().active(now));
        Optional<ManualBlock> permanent = findBlock(manualBlocks, address, now);
        return permanent.isPresent() ? permanent : findBlock(temporaryBlocks, address, now);
    }

    private Optional<ManualBlock> findBlock(Map<String, ManualBlock> source, InetAddress address, long now) {
        for (Map.Entry<String, ManualBlock> entry : source.entrySet()) {
            try {
                // Keys are re-parsed on each lookup; a key that fails to parse is skipped silently
                // rather than failing the whole check.
                if (CidrRange.parse(entry.getKey()).contains(address)
                        && entry.getValue().active(now)) {
                    return Optional.of(entry.getValue());
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return Optional.empty();
    }

    /**
     * Unlike load, a value that CidrRange.parse rejects propagates to the caller here.
     */
    public void trustNetwork(String value) {
        trustedNetworks.add(CidrRange.parse(value));
    }

    public void untrustNetwork(String value) {
        trustedNetworks.remove(CidrRange.parse(value));
    }

    public void trustName(String value) {
        trustedNames.add(value.toLowerCase(Locale.ROOT));
    }

    public void untrustName(String value) {
        trustedNames.remove(value.toLowerCase(Locale.ROOT));
    }

    /**
     * An until of 0 makes the block permanent; a second block for the same range replaces the
     * first.
     */
    public void block(String value, long until, String reason) {
        manualBlocks.put(CidrRange.parse(value).toString(), new ManualBlock(until, reason));
    }

    public boolean unblock(String value) {
        String network = CidrRange.parse(value).toString();
        // The non-short-circuit | evaluates both removals, so the range is cleared from both maps;
        // the result is true if either held it.
        return manualBlocks.remove(network) != null | temporaryBlocks.remove(network) != null;
    }

    public void temporaryBlock(String value, long until, String reason) {
        temporaryBlocks.put(CidrRange.parse(value).toString(), new ManualBlock(until, reason));
    }

    /**
     * Returns a sorted, detached copy, so callers see a stable order and cannot change the
     * registry through it.
     */
    public Set<String> trustedNetworkStrings() {
        return trustedNetworks.stream().map(CidrRange::toString)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    public Set<String> trustedNameStrings() {
        return new TreeSet<>(trustedNames);
    }

    /**
     * Returns an immutable snapshot rather than the live map.
     */
    public Map<String, ManualBlock> manualBlocks() {
        return Map.copyOf(manualBlocks);
    }

    public int knownPlayerCount() {
        return knownPlayers.size();
    }

    private void loadBlocks(ConfigurationSection section, Map<String, ManualBlock> target,
            String fallbackReason) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            try {
                // A missing until reads as 0, which makes the block permanent; a key that is not
                // valid Base64 makes decodeKey throw, caught below.
                target.put(decodeKey(key), new ManualBlock(section.getLong(key + ".until", 0L),
                        section.getString(key + ".reason",
                                fallbackReason)));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Invalid persisted block key: " + key);
            }
        }
    }

    /**
     * Each block becomes two entries, path.<encoded>.until and path.<encoded>.reason, mirroring
     * what loadBlocks reads.
     */
    private void saveBlocks(YamlConfiguration yaml, String path, Map<String, ManualBlock> source) {
        source.forEach((network, block) -> {
            String encoded = encodeKey(network);
            yaml.set(path + "." + encoded + ".until",
                    block.until());
            yaml.set(path + "." + encoded + ".reason",
                    block.reason());
        });
    }

    /**
     * URL-safe Base64 without padding produces only letters, digits, '-' and '_', so the dots in
     * an address cannot split the Bukkit configuration path.
     */
    private static String encodeKey(String key) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(key.getBytes(StandardCharsets.UTF_8));
    }

    private static String decodeKey(String encoded) {
        return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
    }

    /**
     * A fresh configuration is built so entries removed in memory disappear from the file; a write
     * failure is logged, not thrown.
     */
    public synchronized void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set(v.d("", 126706278), new ArrayList<>(trustedNetworkStrings()));
        yaml.set(v.d("", -294006084),
                new ArrayList<>(trustedNameStrings()));
        saveBlocks(yaml, v.d("", -1844538553), manualBlocks);
        // Expired temporary blocks are pruned before writing; manual blocks are written as they
        // stand.
        temporaryBlocks.entrySet().removeIf(entry -> !entry.getValue().active(System.currentTimeMillis()));
        saveBlocks(yaml, v.d("", 1349937725), temporaryBlocks);
        knownPlayers.forEach((player, lastSeen) -> yaml.set("known-players." + player, lastSeen));
        try {
            yaml.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, v.d("", 910834149), exception);
        }
    }

    /**
     * until is in epoch millis, with 0 meaning no expiry.
     */
    public record ManualBlock(long until, String reason) {
        public boolean active(long now) {
            // For example until=0 is always active, while until=1000 is inactive at now=1000
            // because the comparison is strict.
            return until == 0 || until > now;
        }
    }
}
