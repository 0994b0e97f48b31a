/*
 * Lists the actions CommandHandler calls for cooldowns, ad links, rewards, reward mode and config
 * reloading.
 */
package com.bravarix.commandad;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface CommandHandlerInterface {
	void clearCooldowns();
	void clearCooldown(UUID player);
	void requestLink(Player p, String message);
	void loadConfigCommand();
	boolean onCooldown(UUID p);
	long cooldownLeft(UUID p);
	void rewardPlayer(Player p);
	void setMode(String mode);

	
}
