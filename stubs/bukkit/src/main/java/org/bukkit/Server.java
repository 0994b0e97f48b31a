// Stand-in for the Bukkit 1.7.10 server: the server as plug-ins see it.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a small subset of the methods of Bukkit's Server interface.
 */
public interface Server {

	BukkitScheduler getScheduler();

	PluginManager getPluginManager();

	Collection<? extends Player> getOnlinePlayers();

	Player getPlayer( String name );

	Player getPlayer( UUID id );

	boolean dispatchCommand( CommandSender sender, String commandLine );

	int broadcastMessage( String message );

	ConsoleCommandSender getConsoleSender();

	String getIp();

	int getPort();

	String getVersion();
}
