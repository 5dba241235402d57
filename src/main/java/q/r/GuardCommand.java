/*
 * Handles the guard's admin command and its tab completion for server staff. onCommand first
 * passes the sender and arguments through LicenseManager, then routes the lower-cased first
 * argument to one subcommand method, falling back to help. Each subcommand checks its own
 * permission through require, then reads or changes state reached through the plugin (engine,
 * storage, logger, reporter). Bad input is signalled by throwing IllegalArgumentException, which
 * onCommand catches and shows to the sender. Every outgoing line is prefixed and colorized through
 * send.
 */
package q.r;

import static q.r.v.d;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class GuardCommand implements CommandExecutor, TabCompleter {
    /**
     * Every service and the config are fetched from this object on each call rather than cached,
     * so values current at call time are used, including after a reload.
     */
    private final AetherDDoSGuard plugin;

    public GuardCommand(AetherDDoSGuard plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // When this check rejects the call, the command ends with true and nothing else runs.
        if (!LicenseManager.allowCommand(sender, args)) return true;
        // No arguments, or a first argument equal to this keyword ignoring case, shows status;
        // this test uses the raw argument, before lower-casing.
        if (args.length == 0 || args[0].equalsIgnoreCase(d("", 221774835))) return status(sender);
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Subcommands report bad input by throwing; Long.parseLong's NumberFormatException is also
        // an IllegalArgumentException, so a non-numeric block duration lands here too.
        try {
            if (sub.equals(d("", -306334954))) return help(sender);
            if (sub.equals(d("", -152290445))) return reload(sender);
            if (sub.equals(d("", 986563343))) return mode(sender, args);
            if (sub.equals(d("", 394499371))) return trust(sender, args, true);
            if (sub.equals(d("", -1166183148))) return trust(sender, args, false);
            if (sub.equals(d("", -1201218549))) return block(sender, args);
            if (sub.equals(d("", -244529198))) return unblock(sender, args);
            if (sub.equals(d("", 1460346194))) return reports(sender);
            return help(sender);
        } catch (IllegalArgumentException error) {
            send(sender, "" + error.getMessage());
            // Returning true keeps Bukkit from printing the command's usage text after the error
            // message.
            return true;
        }
    }

    private boolean status(CommandSender sender) {
        if (!require(sender, d("", -65559972))) return true;
        // Every status line except the manual block count is read from this one snapshot; the
        // manual count comes from storage.
        RateLimiter.Snapshot snapshot = plugin.engine().snapshot();
        send(sender, d("", -618416104));
        send(sender, "&7Configured: &f" + snapshot.configuredMode() + " &8| &7Effective: " + modeColor(snapshot.effectiveMode()) + snapshot.effectiveMode());
        send(sender, "&7Global window: &f" + snapshot.globalWindowAttempts() + " &8| &7Tracked IPs: &f" + snapshot.trackedIps());
        send(sender, "&7Attempts: &f" + snapshot.totalAttempts() + " &8| &aAllowed: " + snapshot.allowed() + " &8| &cDenied: " + snapshot.denied());
        send(sender, "&7Temporary blocks: &f" + snapshot.activeTemporaryBlocks() + " &8| &7Subnets: &f" + snapshot.trackedSubnets());
        send(sender, "&7Known players: &f" + snapshot.knownPlayers() + " &8| &7Manual blocks: &f" + plugin.storage().manualBlocks().size());
        return true;
    }

    private boolean help(CommandSender sender) {
        if (!require(sender, d("", -660764157))) return true;
        send(sender, d("", 1219220668));
        send(sender, d("", -576917773));
        send(sender, d("", 1569900569));
        send(sender, d("", 745362729));
        send(sender, d("", 1765154439));
        send(sender, d("", -904073602));
        send(sender, d("", 2101120822));
        send(sender, d("", 45690329));
        send(sender, d("", 1327722016));
        return true;
    }

    private boolean reload(CommandSender sender) {
        if (!require(sender, d("", -2024124167))) return true;
        plugin.reloadGuard();
        sender.sendMessage(Messages.colorize(plugin.guardConfig().prefix + plugin.guardConfig().reloadedMessage));
        return true;
    }

    private boolean mode(CommandSender sender, String[] args) {
        if (!require(sender, d("", -1593622264))) return true;
        if (args.length < 2) throw new IllegalArgumentException(d("", -1465402737));
        // A null result is turned into an error on the next line.
        Mode mode = Mode.parse(args[1], null);
        if (mode == null) throw new IllegalArgumentException("Unknown mode: " + args[1]);
        plugin.engine().setConfiguredMode(mode);
        plugin.securityLogger().internal("Manual mode changed to " + mode + "" + sender.getName());
        send(sender, "" + mode);
        return true;
    }

    private boolean trust(CommandSender sender, String[] args, boolean trusted) {
        if (!require(sender, d("", 1675393371))) return true;
        // Needs a kind and a value after the subcommand, so at least three arguments.
        if (args.length < 3) throw new IllegalArgumentException("/aguard " + (trusted ? d("", -294725382) : d("", 1458078297)) + " <ip|name> <value>");
        String kind = args[1].toLowerCase(Locale.ROOT);
        String value = args[2];
        AccessRegistry storage = plugin.storage();
        // Two kind keywords route to the network methods and one to the name methods; any other
        // kind throws before anything is saved or logged.
        if (kind.equals(d("", -1917117881)) || kind.equals(d("", -846864758))) {
            if (trusted) storage.trustNetwork(value); else storage.untrustNetwork(value);
        } else if (kind.equals(d("", 1219216782))) {
            if (trusted) storage.trustName(value); else storage.untrustName(value);
        } else throw new IllegalArgumentException(d("", 1968347757));
        // Storage is saved only after the change has been applied.
        plugin.saveStorageAsync();
        plugin.securityLogger().internal((trusted ? d("", 573062081) : d("", -751046391)) + kind + " " + value + "" + sender.getName());
        send(sender, trusted ? "" + value : "" + value);
        return true;
    }

    private boolean block(CommandSender sender, String[] args) {
        if (!require(sender, d("", -1961771492))) return true;
        if (args.length < 2) throw new IllegalArgumentException(d("", 1790440624));
        // Duration defaults to 60 minutes when absent.
        long minutes = args.length >= 3 ? Long.parseLong(args[2]) : 60L;
        // Allowed range is 0 to 525,600 minutes, which is 365 days.
        if (minutes < 0 || minutes > 525_600) throw new IllegalArgumentException(d("", -773544818));
        String reason = args.length >= 4 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : d("", 906397068);
        // Zero minutes stores an until of 0; otherwise it is an absolute epoch time, e.g. 30
        // minutes gives now plus 1,800,000 ms.
        long until = minutes == 0 ? 0L : System.currentTimeMillis() + Duration.ofMinutes(minutes).toMillis();
        plugin.storage().block(args[1], until, reason);
        plugin.saveStorageAsync();
        plugin.securityLogger().internal("Manual block " + args[1] + "" + sender.getName() + ", reason=" + reason);
        send(sender, "" + args[1] + " &7(" + (minutes == 0 ? d("", -1364835245) : minutes + " min") + ")");
        return true;
    }

    private boolean unblock(CommandSender sender, String[] args) {
        if (!require(sender, d("", -1605044262))) return true;
        if (args.length < 2) throw new IllegalArgumentException(d("", 1068635708));
        // The non-short-circuit | makes both unblock calls run even when the first one returns
        // true, so the target is cleared from storage and from the engine.
        boolean unblocked = plugin.storage().unblock(args[1]) | plugin.engine().unblock(args[1]);
        // Storage is saved whether or not anything was unblocked.
        plugin.saveStorageAsync();
        send(sender, unblocked ? "" + args[1] : "" + args[1]);
        return true;
    }

    private boolean reports(CommandSender sender) {
        if (!require(sender, d("", 272521908))) return true;
        // Requests the latest reports with a count of 8; an empty list prints a single fixed line
        // instead.
        List<String> reports = plugin.reporter().latestReports(8);
        send(sender, d("", -462963414));
        if (reports.isEmpty()) send(sender, d("", 2058490039));
        else reports.forEach(report -> send(sender, "" + report));
        return true;
    }

    /**
     * Sends the configured no-permission message and returns false; callers then return true so
     * the command still counts as handled.
     */
    private boolean require(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) return true;
        sender.sendMessage(Messages.colorize(plugin.guardConfig().prefix + plugin.guardConfig().noPermissionMessage));
        return false;
    }

    private void send(CommandSender sender, String message) {
        sender.sendMessage(Messages.colorize(plugin.guardConfig().prefix + message));
    }

    private String modeColor(Mode mode) {
        return switch (mode) {
            case NORMAL -> d("", 1583065468);
            case ELEVATED -> d("", -388916955);
            case LOCKDOWN -> d("", 1518973693);
            // Covers any Mode constant not named above.
            default -> d("", 1343721904);
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument, and the second argument after two particular subcommands, get
        // suggestions; all other positions get an empty list.
        if (args.length == 1) {
            return complete(args[0], List.of(d("", 1219511125), d("", 798445760), d("", 1235593783), d("", -18393653), d("", 889418966), d("", 880094701), d("", 1997654122), d("", -1594222011), d("", 1540598433)));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase(d("", 1995839753))) {
            return complete(args[1], List.of(d("", -1470840683), d("", -1326987972), d("", 833832692), d("", 459767875)));
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase(d("", 1106509827)) || args[0].equalsIgnoreCase(d("", -736405564)))) {
            return complete(args[1], List.of(d("", -679586992), d("", -957878837)));
        }
        return List.of();
    }

    private List<String> complete(String prefix, List<String> values) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        // Only the typed prefix is lower-cased, not the candidates, so typing "Re" matches
        // candidates that begin with "re".
        return values.stream().filter(value -> value.startsWith(lower)).toList();
    }
}
