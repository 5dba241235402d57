/*
 * Dispatches one command on its lowercased first argument to LicenseManager's status, activate,
 * refresh, deactivate or fingerprint calls. Activate, refresh and deactivate each require either
 * of two permissions, while status and the server ID line are shown to any sender. Tab completion
 * offers fixed words that match what has been typed of the first argument.
 */
package q.r;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

final class n implements CommandExecutor, TabCompleter {
    private static final String PERMISSION = "aetherguard.license";

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        // A bare command falls back to a fixed word instead of indexing args[0], and Locale.ROOT
        // keeps matching the same under any server default locale.
        String sub = args.length == 0 ? v.d("", -703611944) : args[0].toLowerCase(Locale.ROOT);
        if (sub.equals(v.d("", -783038734)) || sub.equals(v.d("", -133874081))) {
            LicenseManager.sendStatus(sender);
        } else if (sub.equals(v.d("", -1037869414))) {
            // Holding either node is enough; only a sender lacking both gets the refusal message.
            if (!sender.hasPermission(v.d("", -932096037)) && !sender.hasPermission(v.d("", 2096679423))) {
                sender.sendMessage(v.d("", 729334317));
            } else if (args.length < 2) {
                sender.sendMessage("\u00a7e\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u0435: /" + alias + "");
            } else {
                LicenseManager.activate(sender, args[1]);
            }
        } else if (sub.equals(v.d("", 652072034)) || sub.equals(v.d("", -264538997))) {
            if (!sender.hasPermission(v.d("", -610160815)) && !sender.hasPermission(v.d("", 1258616613))) {
                sender.sendMessage(v.d("", 1329855212));
            } else {
                LicenseManager.refresh(sender);
            }
        } else if (sub.equals(v.d("", 1318740963))) {
            if (!sender.hasPermission(v.d("", -1282411650)) && !sender.hasPermission(v.d("", 648951472))) {
                sender.sendMessage(v.d("", 830181964));
            } else {
                LicenseManager.deactivate(sender);
            }
        } else if (sub.equals(v.d("", 14176124)) || sub.equals(v.d("", 1444970315))) {
            sender.sendMessage("\u00a77Server ID: \u00a7f" + LicenseManager.shortFingerprint());
        } else {
            sender.sendMessage(v.d("", -228683460));
        }
        // Returning true even for unknown words keeps Bukkit from also printing the plugin.yml
        // usage text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument gets suggestions.
        if (args.length != 1) {
            return List.of();
        }
        String prefix = args[0].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String s : List.of(v.d("", -918572699), v.d("", -356876924), v.d("", 588370474), v.d("", -894159151), v.d("", -1311590063))) {
            // An empty prefix matches every candidate, so pressing tab on the bare command lists
            // all five.
            if (s.startsWith(prefix)) {
                out.add(s);
            }
        }
        return out;
    }
}
