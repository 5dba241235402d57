/*
 * Screens logins through the engine and reports completed joins to it. A login arriving through an
 * allowed proxy is judged on its forwarded address; any other is refused as PROXY_NOT_ALLOWED for
 * the base block time. A refusal kicks the player with a filled-in message and raises an attack
 * notice.
 */
package q.r;

import java.net.InetAddress;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;

/** Screens each login through the engine and records successful joins. */
public final class PlayerListener implements Listener {
    private final AetherDDoSGuard plugin;

    public PlayerListener(AetherDDoSGuard plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        // While protection is not permitted, every login is left alone.
        if (!LicenseManager.allowProtection()) {
            return;
        }
        String name = event.getPlayer().getName();
        GuardConfig config = plugin.guardConfig();
        boolean allowedProxy = plugin.isAllowedProxy(event.getRealAddress());
        InetAddress address = allowedProxy ? event.getAddress() : event.getRealAddress();
        BlockDecision decision = allowedProxy
                ? plugin.engine().evaluate(address, name, System.currentTimeMillis())
                : plugin.engine().rejectConnection(address, name, "PROXY_NOT_ALLOWED", config.baseBlockMillis);
        if (decision.allowed()) {
            return;
        }
        // LOCKDOWN decisions use their own template. The retry wait is rounded up to whole
        // seconds, so 120000 ms gives 120, 1 ms gives 1 and 0 gives 0.
        String message = Messages.replace(decision.mode() == Mode.LOCKDOWN ? config.lockdownMessage : config.blockedMessage,
                Map.of("reason", decision.reason(), "retry", (decision.retryAfterMillis() + 999L) / 1000L));
        event.disallow(PlayerLoginEvent.Result.KICK_OTHER, Messages.colorize(message));
        plugin.notifyAttack(decision, address.getHostAddress(), name);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        plugin.engine().recordSuccessfulJoin(player.getAddress().getAddress(), player.getName(), System.currentTimeMillis());
    }
}
