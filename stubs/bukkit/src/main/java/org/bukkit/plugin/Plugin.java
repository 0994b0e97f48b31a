// Stand-in for the Bukkit 1.7.10 server: a loaded plug-in.
package org.bukkit.plugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public interface Plugin {

	PluginDescriptionFile getDescription();

	boolean isEnabled();

	boolean onCommand( CommandSender sender, Command command, String label, String[] args );
}
