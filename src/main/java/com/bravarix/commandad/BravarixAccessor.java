package com.bravarix.commandad;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps the running plugin once it has enabled.
 */
public class BravarixAccessor {

	private static JavaPlugin plugin;

	public static void initialise( JavaPlugin running ) {
		plugin = running;
	}
}
