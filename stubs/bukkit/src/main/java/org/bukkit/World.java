// Stand-in for the Bukkit 1.7.10 server: a world, known by its name.
package org.bukkit;

public interface World {

	String getName();
}
