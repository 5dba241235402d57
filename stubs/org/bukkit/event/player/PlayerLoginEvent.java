// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerLoginEvent): a player logs in; a listener may refuse it.
package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerLoginEvent extends Event {
    public enum Result {
        ALLOWED,
        KICK_OTHER
    }

    private final Player player;
    private final InetAddress address;
    private final InetAddress realAddress;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    /** The address is the player's own; the real address is the connection's, a proxy's where one is used. */
    public PlayerLoginEvent(Player player, InetAddress address, InetAddress realAddress) {
        this.player = player;
        this.address = address;
        this.realAddress = realAddress;
    }

    public Player getPlayer() {
        return player;
    }

    public InetAddress getAddress() {
        return address;
    }

    public InetAddress getRealAddress() {
        return realAddress;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }

    public Result getResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }
}
