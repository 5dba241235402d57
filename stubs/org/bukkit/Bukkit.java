// Stand-in for the Bukkit API (org.bukkit.Bukkit): the server's shared plugin manager, scheduler and online players.
package org.bukkit;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final PluginManager PLUGIN_MANAGER = new PluginManager();
    private static final BukkitScheduler SCHEDULER = new BukkitScheduler();
    private static final Collection<Player> ONLINE_PLAYERS = new CopyOnWriteArrayList<>();

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return PLUGIN_MANAGER;
    }

    public static BukkitScheduler getScheduler() {
        return SCHEDULER;
    }

    /** The players online; the host adds each player that joins. */
    public static Collection<Player> getOnlinePlayers() {
        return ONLINE_PLAYERS;
    }
}
