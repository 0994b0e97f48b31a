// Stand-in for the Bukkit 1.7.10 server: the static entry point to the running server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

	private static Server server;

	public static Server getServer() {
		return server;
	}

	/**
	 * Unlike Bukkit, which throws once a server has been set, this stub replaces it on every call.
	 */
	public static void setServer( Server newServer ) {
		server = newServer;
	}

	public static BukkitScheduler getScheduler() {
		return server.getScheduler();
	}

	public static PluginManager getPluginManager() {
		return server.getPluginManager();
	}

	public static Collection<? extends Player> getOnlinePlayers() {
		return server.getOnlinePlayers();
	}

	public static Player getPlayer( String name ) {
		return server.getPlayer( name );
	}

	public static Player getPlayer( UUID id ) {
		return server.getPlayer( id );
	}

	public static boolean dispatchCommand( CommandSender sender, String commandLine ) {
		return server.dispatchCommand( sender, commandLine );
	}

	public static int broadcastMessage( String message ) {
		return server.broadcastMessage( message );
	}

	public static String getIp() {
		return server.getIp();
	}

	public static int getPort() {
		return server.getPort();
	}

	public static String getVersion() {
		return server.getVersion();
	}
}
