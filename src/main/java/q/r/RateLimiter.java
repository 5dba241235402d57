/*
 * Decides for each connection attempt whether to admit or deny it, applying checks in layers. The
 * layers are manual blocks and trusted entries from AccessRegistry, a global attempt window that
 * drives the automatic mode, per-IP sliding windows with escalating blocks, per-subnet windows,
 * and a lockdown gate for unknown names. evaluate runs these in order and stops at the first
 * denial, and every denial goes through deny, which counts, logs and reports it. Per-IP and
 * per-subnet state sit in concurrent maps of mutable objects, each locked on itself, while the
 * global window is guarded by globalLock. recordSuccessfulJoin supplies the join history that the
 * churn check reads, and only cleanup removes idle entries.
 */
package q.r;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

public final class RateLimiter {
  /**
   * Per-IP state keyed by host-address text; evaluate and recordSuccessfulJoin add entries, and
   * only cleanup removes them.
   */
  private final ConcurrentHashMap<String, ClientState> clients = new ConcurrentHashMap<>();
  /**
   * Per-subnet state keyed by the subnet's text form; only evaluate adds entries, and only cleanup
   * removes them.
   */
  private final ConcurrentHashMap<String, SubnetState> subnets = new ConcurrentHashMap<>();
  /**
   * Times of attempts that got past the trusted and disabled checks, oldest first; read or changed
   * only while holding globalLock.
   */
  private final Deque<Long> globalAttempts = new ArrayDeque<>();
  private final Object globalLock = new Object();
  /**
   * Mode chosen from global pressure; it matters only while configuredMode is AUTO.
   */
  private final AtomicReference<Mode> automaticMode = new AtomicReference<>(Mode.NORMAL);
  private final LongAdder totalAttempts = new LongAdder();
  private final LongAdder allowed = new LongAdder();
  private final LongAdder denied = new LongAdder();
  private final AccessRegistry storage;
  private final SecurityLog securityLogger;
  private final IncidentReporter reporter;

  /**
   * updateConfig replaces this as a whole; methods copy it into a local once, so a single call
   * sees a single configuration.
   */
  private volatile GuardConfig config;
  /**
   * updateConfig overwrites this, so a mode set through setConfiguredMode lasts only until the
   * next config update.
   */
  private volatile Mode configuredMode;
  /**
   * Time of the last global count that reached the elevated level; the automatic mode returns to
   * NORMAL only recoveryMillis after it.
   */
  private volatile long lastPressureAt;

  public RateLimiter(GuardConfig initialConfig, AccessRegistry storage, SecurityLog securityLogger,
      IncidentReporter reporter) {
    this.config = initialConfig;
    this.configuredMode = initialConfig.configuredMode;
    this.storage = storage;
    this.securityLogger = securityLogger;
    this.reporter = reporter;
  }

  public void updateConfig(GuardConfig newConfig) {
    this.config = newConfig;
    this.configuredMode = newConfig.configuredMode;
  }

  public void setConfiguredMode(Mode mode) {
    this.configuredMode = mode;
  }

  public Mode configuredMode() { return configuredMode; }
  public Mode effectiveMode() { return configuredMode == Mode.AUTO ? automaticMode.get() : configuredMode; }

  /**
   * Checks run in a fixed order and the method returns at the first denial: manual block, trusted,
   * disabled, IP limits, subnet limits, lockdown. Name limits use the lower-cased name, while logs
   * carry the name as given. A manual block outranks a trusted entry, and trusted or disabled
   * attempts never reach the global window, so they never raise the automatic mode.
   */
  public BlockDecision evaluate(InetAddress address, String name, long now) {
    GuardConfig cfg = config;
    String ip = address.getHostAddress();
    String normalizedName = name.toLowerCase(Locale.ROOT);
    totalAttempts.increment();

    Optional<AccessRegistry.ManualBlock> manual = storage.findManualBlock(address, now);
    if (manual.isPresent()) {
      String reason = manual.get().reason();
      // A reason with the recognised prefix has its first five characters (or all of them, if
      // shorter) replaced by PERSISTED_; any other reason becomes MANUAL_BLOCK: plus the text. The
      // retry is the time left on the block.
      String normalized = reason.startsWith(v.d("", -977802403)) ? "PERSISTED_" +
          reason.substring(Math.min(5, reason.length())) : "MANUAL_BLOCK:" + reason;
      return deny(ip, name, normalized, manual.get().until() - now, effectiveMode(), Map.of());
    }
    if (storage.isTrusted(address, name)) {
      allowed.increment();
      if (cfg.logAllowed) {
        securityLogger.event(v.d("", 2085225800), ip, name,
            v.d("", 1718207899), effectiveMode(), 0, Map.of());
      }
      return BlockDecision.allow(effectiveMode());
    }
    // With the guard off, attempts are still counted and allowed but nothing is tracked, and the
    // decision reports NORMAL whatever the mode.
    if (!cfg.enabled) {
      allowed.increment();
      return BlockDecision.allow(Mode.NORMAL);
    }

    Mode mode = recordGlobalAndResolveMode(now);
    ClientState client = clients.get(ip);
    if (client == null) {
      // A new IP beyond the tracking cap is denied without creating any state, so no strikes build
      // up; its retry hint is the base block time.
      if (clients.size() >= cfg.maxTrackedIps) {
        return deny(ip, name, v.d("", 1084135777), cfg.baseBlockMillis, mode,
            fields(v.d("", -222541385), clients.size(), v.d("", 1055446684), cfg.maxTrackedIps));
      }
      // computeIfAbsent keeps exactly one state object per IP when two threads arrive together;
      // all later work locks on that object.
      client = clients.computeIfAbsent(ip, ignored -> new ClientState());
    }

    synchronized (client) {
      client.lastSeen = now;
      // Pruning runs before the block check, so expired timestamps never count, whichever way the
      // call ends.
      prune(client.attempts, now - cfg.ipWindowMillis);
      prune(client.joins, now - cfg.churnWindowMillis);
      client.names.entrySet().removeIf(entry -> entry.getValue() < now - cfg.ipWindowMillis);
      // While the IP is blocked, the attempt is not recorded, so retries neither fill its windows
      // nor add strikes.
      if (client.blockUntil > now) {
        return deny(ip, name, v.d("", 1894580260), client.blockUntil - now, mode,
            Map.of(v.d("", -481389135), client.strikes));
      }

      client.attempts.addLast(now);
      client.names.put(normalizedName, now);
      // Counts from the newest timestamp back to the burst cutoff. Example: stored times 4000,
      // 9000 and 9500 plus the new 10000, with a 2000 ms burst window, give cutoff 8000 and a
      // count of 3.
      int burstAttempts = countSince(client.attempts, now - cfg.burstWindowMillis);
      int burstLimit = cfg.threshold(cfg.burstMaxAttempts, mode);
      int ipLimit = cfg.threshold(cfg.ipMaxAttempts, mode);
      int distinctLimit = cfg.threshold(cfg.maxDistinctNames, mode);

      // The first limit that matches wins. The first three use >, so a limit of 5 blocks on the
      // sixth attempt, while churn blocks as soon as joins reach its limit.
      if (burstAttempts > burstLimit) {
        return blockClient(client, ip, name, v.d("", -803674342), mode, now, cfg.baseBlockMillis);
      }
      if (client.attempts.size() > ipLimit) {
        return blockClient(client, ip, name, v.d("", -533585583), mode, now, cfg.baseBlockMillis);
      }
      if (client.names.size() > distinctLimit) {
        // Too many distinct names doubles the base block before strike escalation applies.
        return blockClient(client, ip, name, v.d("", -400775842), mode, now, cfg.baseBlockMillis * 2L);
      }
      // joins are filled only by recordSuccessfulJoin; this check reads them but adds nothing.
      if (cfg.churnEnabled && client.joins.size() >= cfg.threshold(cfg.churnMaxConnections, mode)) {
        return blockClient(client, ip, name, v.d("", 1449563079), mode, now, cfg.churnBlockMillis);
      }
    }

    // Reached only when the IP checks pass. The IP's attempt is already recorded, so a subnet
    // denial still counts against the IP window.
    if (cfg.subnetEnabled) {
      String subnetKey = SubnetUtil.subnetOf(address, cfg.ipv4Prefix, cfg.ipv6Prefix)
          .toString();
      SubnetState subnet = subnets.get(subnetKey);
      if (subnet == null) {
        if (subnets.size() >= cfg.maxTrackedSubnets) {
          return deny(ip, name, v.d("", -2034082452), cfg.subnetBlockMillis,
              mode, fields(v.d("", -834836619), subnets.size(), v.d("", -428036323), cfg.maxTrackedSubnets));
        }
        subnet = subnets.computeIfAbsent(subnetKey, ignored -> new SubnetState());
      }
      synchronized (subnet) {
        subnet.lastSeen = now;
        prune(subnet.attempts, now - cfg.subnetWindowMillis);
        // Subnet blocks have a fixed length and no strikes, and no attempt is recorded while a
        // block lasts.
        if (subnet.blockUntil > now) {
          return deny(ip, name, "SUBNET_BLOCK:" + subnetKey, subnet.blockUntil - now,
              mode, Map.of(v.d("", 1829619285), subnetKey));
        }
        subnet.attempts.addLast(now);
        if (subnet.attempts.size() > cfg.threshold(cfg.subnetMaxAttempts, mode)) {
          subnet.blockUntil = now + cfg.subnetBlockMillis;
          // Persisted under the subnet key rather than the single IP.
          if (cfg.persistTemporaryBlocks) {
            storage.temporaryBlock(subnetKey, subnet.blockUntil,
                v.d("", -889499936));
          }
          return deny(ip, name, "SUBNET_RATE_LIMIT:" + subnetKey,
              cfg.subnetBlockMillis, mode, fields(v.d("", -1112219451), subnetKey,
              v.d("", 1761353689), subnet.attempts.size()));
        }
      }
    }

    // In LOCKDOWN with rejectUnknownPlayers on, a name passes only if allowKnownPlayers is on and
    // AccessRegistry knows the name; the retry hint is the recovery time.
    if (mode == Mode.LOCKDOWN && cfg.rejectUnknownPlayers
        && (!cfg.allowKnownPlayers || !storage.isKnown(name))) {
      return deny(ip, name, v.d("", -1758405219), cfg.recoveryMillis, mode, Map.of());
    }

    allowed.increment();
    if (cfg.logAllowed) {
      securityLogger.event(v.d("", -1876117071), ip, name,
          v.d("", 703628470), mode, 0, Map.of());
    }
    return BlockDecision.allow(mode);
  }

  /**
   * Denies for a reason decided elsewhere. It counts and logs like any other denial but leaves IP,
   * subnet and global state untouched.
   */
  public BlockDecision rejectConnection(InetAddress address, String name, String reason, long blockMillis) {
    totalAttempts.increment();
    return deny(address.getHostAddress(), name, reason, blockMillis, effectiveMode(), Map.of());
  }

  // Lifts the engine's own block on the address or subnet that AccessRegistry.unblock names.
  public boolean unblock(String value) {
    // network is the canonical range text and address is the part before its last slash. The
    // client map is searched only when the bare address parses to that same text, that is, when
    // the value names a single host.
    String network = CidrRange.parse(value).toString();
    String address = network.substring(0, network.lastIndexOf('/'));
    ClientState client = CidrRange.parse(address).toString().equals(network) ? clients.get(address) : null;
    SubnetState subnet = subnets.get(network);
    long now = System.currentTimeMillis();
    boolean lifted = false;
    // Strikes and windows are kept, so the next block for this IP still escalates. The method
    // returns true if either block was still running.
    if (client != null) synchronized (client) { lifted = client.blockUntil > now; client.blockUntil = 0L; }
    if (subnet != null) synchronized (subnet) { lifted |= subnet.blockUntil > now; subnet.blockUntil = 0L; }
    return lifted;
  }

  /**
   * Creates IP state without checking the tracking cap and records the join time that the churn
   * check counts; it also marks the name as known for lockdown.
   */
  public void recordSuccessfulJoin(InetAddress address, String name, long now) {
    String ip = address.getHostAddress();
    storage.markKnown(name);
    ClientState client = clients.computeIfAbsent(ip, ignored -> new ClientState());
    synchronized (client) {
      client.lastSeen = now;
      prune(client.joins, now - config.churnWindowMillis);
      client.joins.addLast(now);
    }
  }

  /**
   * Strikes reset when the last one is older than strikeDecayMillis, then rise by one up to a cap
   * of 20. Each strike doubles the block, up to 1024 times the base. Example: a 60000 ms base and
   * a third strike within the decay time give 60000 × 4 = 240000 ms, unless maxBlockMillis is
   * lower.
   */
  private BlockDecision blockClient(ClientState client, String ip, String name, String reason,
      Mode mode, long now, long baseBlockMillis) {
    GuardConfig cfg = config;
    if (now - client.lastStrike > cfg.strikeDecayMillis) client.strikes = 0;
    client.strikes = Math.min(20, client.strikes + 1);
    client.lastStrike = now;
    long multiplier = 1L << Math.min(10, client.strikes - 1);
    // The reason's base is raised to at least cfg.baseBlockMillis before the multiplier applies.
    long duration = Math.min(cfg.maxBlockMillis, Math.max(cfg.baseBlockMillis, baseBlockMillis) * multiplier);
    client.blockUntil = now + duration;
    if (cfg.persistTemporaryBlocks) {
      storage.temporaryBlock(ip, client.blockUntil, "AUTO:" + reason);
    }
    return deny(ip, name, reason, duration, mode, fields(
        v.d("", 1335655995), client.strikes,
        v.d("", 914716907), duration));
  }

  /**
   * Every denial passes through here. The log gets the retry clamped at zero, while the returned
   * decision keeps the unclamped value.
   */
  private BlockDecision deny(String ip, String name, String reason, long retryMillis, Mode mode,
      Map<String, ?> extra) {
    denied.increment();
    securityLogger.event(v.d("", 308632238), ip, name, reason, mode,
        Math.max(0L, retryMillis), extra);
    reporter.denial(ip, reason, mode);
    return BlockDecision.deny(reason, retryMillis, mode);
  }

  /**
   * Records the attempt even when the mode is fixed, so a later switch to AUTO starts from the
   * current pressure.
   */
  private Mode recordGlobalAndResolveMode(long now) {
    GuardConfig cfg = config;
    int count;
    synchronized (globalLock) {
      prune(globalAttempts, now - cfg.globalWindowMillis);
      while (globalAttempts.size() >= cfg.maxGlobalSamples) globalAttempts.removeFirst();
      globalAttempts.addLast(now);
      count = globalAttempts.size();
    }
    if (configuredMode != Mode.AUTO) return configuredMode;
    Mode current = automaticMode.get();
    Mode target = current;
    // Lockdown and elevated take effect at once and refresh lastPressureAt. Below both thresholds
    // the mode holds, even LOCKDOWN, until recoveryMillis has passed, then drops straight to
    // NORMAL. From LOCKDOWN, a count at the elevated level moves to ELEVATED immediately.
    if (count >= cfg.lockdownAttempts) {
      target = Mode.LOCKDOWN;
      lastPressureAt = now;
    } else if (count >= cfg.elevatedAttempts) {
      target = Mode.ELEVATED;
      lastPressureAt = now;
    } else if (now - lastPressureAt >= cfg.recoveryMillis) {
      target = Mode.NORMAL;
    }
    // Only the thread whose compareAndSet succeeds logs the change; the mode is read again on
    // return, so a thread that lost the race gets whatever another thread set.
    if (target != current && automaticMode.compareAndSet(current, target)) {
      securityLogger.event(v.d("", -278737978), "-", "-",
          current + "->" + target, target, 0, Map.of(v.d("", 26273827), count));
    }
    return automaticMode.get();
  }

  /**
   * Drops IP entries that are unblocked and have been idle longer than the strike decay time or
   * ten minutes, whichever is longer, so strikes are not lost early. Subnets use a flat ten
   * minutes. names maps are pruned only inside evaluate, not here.
   */
  public void cleanup(long now) {
    GuardConfig cfg = config;
    clients.entrySet().removeIf(entry -> {
      ClientState state = entry.getValue();
      synchronized (state) {
        prune(state.attempts, now - cfg.ipWindowMillis);
        prune(state.joins, now - cfg.churnWindowMillis);
        return state.blockUntil <= now && now - state.lastSeen > Math.max(cfg.strikeDecayMillis, 600_000L);
      }
    });
    subnets.entrySet().removeIf(entry -> {
      SubnetState state = entry.getValue();
      synchronized (state) {
        prune(state.attempts, now - cfg.subnetWindowMillis);
        return state.blockUntil <= now && now - state.lastSeen > 600_000L;
      }
    });
    synchronized (globalLock) {
      prune(globalAttempts, now - cfg.globalWindowMillis);
    }
  }

  /**
   * Active blocks are counted among IP entries only, not subnets. Counters are read without a
   * shared lock, so the figures can come from slightly different moments.
   */
  public Snapshot snapshot() {
    long now = System.currentTimeMillis();
    int global;
    synchronized (globalLock) {
      prune(globalAttempts, now - config.globalWindowMillis);
      global = globalAttempts.size();
    }
    int active = 0;
    for (ClientState client : clients.values()) {
      synchronized (client) {
        if (client.blockUntil > now) active++;
      }
    }
    return new Snapshot(configuredMode, effectiveMode(), global, totalAttempts.sum(),
        allowed.sum(), denied.sum(), clients.size(), active, subnets.size(),
        storage.knownPlayerCount());
  }

  // Extra log fields in order; names that read alike (hidden names do here) keep the later value.
  private static Map<String, Object> fields(Object... namesAndValues) {
    Map<String, Object> fields = new LinkedHashMap<>();
    // Items are read as name, then value; a trailing odd item is ignored, and a name that is not a
    // String throws ClassCastException.
    for (int i = 0; i + 1 < namesAndValues.length; i += 2) fields.put((String) namesAndValues[i], namesAndValues[i + 1]);
    return fields;
  }

  /**
   * Assumes timestamps were appended in non-decreasing order, and stops at the first one inside
   * the range.
   */
  private static void prune(Deque<Long> values, long oldestAllowed) {
    while (!values.isEmpty() && values.peekFirst() < oldestAllowed) values.removeFirst();
  }

  private static int countSince(Deque<Long> values, long cutoff) {
    int count = 0;
    Iterator<Long> iterator = values.descendingIterator();
    while (iterator.hasNext() && iterator.next() >= cutoff) count++;
    return count;
  }

  public record Snapshot(Mode configuredMode, Mode effectiveMode, int globalWindowAttempts,
      long totalAttempts, long allowed, long denied, int trackedIps,
      int activeTemporaryBlocks, int trackedSubnets, int knownPlayers) {}

  private static final class ClientState {
    final Deque<Long> attempts = new ArrayDeque<>();
    final Deque<Long> joins = new ArrayDeque<>();
    /**
     * Maps each lower-cased name to the time of its last attempt; entries older than the IP window
     * are removed on the next evaluate.
     */
    final Map<String, Long> names = new HashMap<>();
    /**
     * Epoch millis; the IP is blocked while this is later than now, and 0 means no block.
     */
    long blockUntil;
    long lastStrike;
    long lastSeen;
    /**
     * Ranges from 0 to 20, and only blockClient changes it.
     */
    int strikes;
  }

  private static final class SubnetState {
    final Deque<Long> attempts = new ArrayDeque<>();
    long blockUntil;
    long lastSeen;
  }
}
