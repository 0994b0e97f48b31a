// Stand-in for the Bukkit 1.7.10 server: fired when a player joins.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent {

	private final Player player;

	public PlayerJoinEvent( Player player ) {
		this.player = player;
	}

	public Player getPlayer() {
		return player;
	}
}
