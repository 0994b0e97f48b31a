// Stand-in for the Bukkit 1.7.10 server: whoever runs a command, a player or the console.
package org.bukkit.command;

public interface CommandSender {

	void sendMessage( String message );

	String getName();

	boolean hasPermission( String permission );
}
