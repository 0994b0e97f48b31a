// Stand-in for the Bukkit 1.7.10 server: an online player.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

	UUID getUniqueId();

	String getDisplayName();

	World getWorld();

	InetSocketAddress getAddress();

	boolean isOnline();
}
