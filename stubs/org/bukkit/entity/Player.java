// Stand-in for the Bukkit API (org.bukkit.entity.Player): a connected player, who can also send commands.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    InetSocketAddress getAddress();
}
