/*
 * Routes the plugin's commands to a CommandHandlerInterface and turns its answers into chat
 * replies. That interface owns cooldowns, link requests, rewards, the reward mode and config
 * reloads. Players are handled apart from other senders such as the console. Players get the Ad
 * command and the Cad subcommands, with the admin subcommands gated by permission checks. Other
 * senders get a shorter set where only Reset checks a permission. Every player path returns true,
 * while some console input returns false.
 */
package com.bravarix.commandad;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandHandler {

	/**
	 * Receives every action this class triggers; the class keeps no state of its own.
	 */
	private CommandHandlerInterface handlerInterface;

	public CommandHandler(CommandHandlerInterface newInterface) {
		handlerInterface = newInterface;
	}

	/**
	 * Returns true when the command was handled; label is never read.
	 */
	public boolean runCommand(CommandSender sender, Command cmd, String label,
			String[] args) {
		if (sender instanceof Player) {
			Player player = (Player) sender;
			if (cmd.getName().equalsIgnoreCase("Ad")) {
				// Sends the link only when the player is off cooldown; otherwise it reports the
				// time left in whole minutes.
				if (!handlerInterface.onCooldown(player.getUniqueId()))
					handlerInterface.requestLink(player, "Click here!");
				else {
					// An empty configured cooldown message means the player gets no reply at all.
					if (!CommandAd.cooldownMessage.equals("")) {
						long cdleft = handlerInterface.cooldownLeft(player.getUniqueId());
						//get remaining time in minutes. close enough.
						cdleft /= 1000;
						// Integer division truncates: 754000 ms left becomes 754 s, then 12
						// minutes, and the 34 leftover seconds are dropped.
						long minutes = cdleft / 60;
						// Every <cooldown> token in the configured message is replaced with the
						// minute count.
						player.sendMessage(CommandAd.cooldownMessage.replaceAll(
								"<cooldown>", "" + minutes));
					}
				}
				return true;
			}
			if (cmd.getName().equalsIgnoreCase("Cad")) {
				// With no arguments, lists the subcommands, showing the admin ones only to holders
				// of the matching permission.
				if (args.length == 0) {
					player.sendMessage("CommandAd commands:");
					player.sendMessage("Usage: \"/cad [command] [params]\"");
					player.sendMessage("Ad: sends a link to view an ad.");
					player.sendMessage("Cooldown: tells you how long your cooldown will last.");
					if (player.hasPermission("cad.clearcooldown")) {
						player.sendMessage("ResetAll: reset EVERYBODY'S cooldowns.");
						player.sendMessage("Reset [player]: reset player's cooldown.");
					}
					if (player.hasPermission("cad.givereward")) {
						player.sendMessage("Reward [player]: give a player a reward.");
					}
					if (player.hasPermission("cad.modify")) {
						player.sendMessage("SetMode [ALL | SEQUENTIAL | RANDOM | WEIGHTED]: set the reward mode.");
					}
					return true;
				}
				// Same behaviour as the plain Ad command above.
				if (args[0].equalsIgnoreCase("Ad")) {
					if (!handlerInterface.onCooldown(player.getUniqueId()))
						handlerInterface.requestLink(player, "Click here!");
					else {
						if (!CommandAd.cooldownMessage.equals("")) {
							long cdleft = handlerInterface.cooldownLeft(player.getUniqueId());
							//get remaining time in minutes. close enough.
							cdleft /= 1000;
							long minutes = cdleft / 60;
							player.sendMessage(CommandAd.cooldownMessage
									.replaceAll("<cooldown>", "" + minutes));
						}
					}
					return true;
				}
				// Runs only for a player holding both commandad.clearcooldown and
				// cad.clearcooldown; anyone else gets no reply, and on success the broadcast
				// reaches every online player.
				if (args[0].equalsIgnoreCase("ResetAll")
						&& player.hasPermission("commandad.clearcooldown")) {
					if (player.hasPermission("cad.clearcooldown")) {
						handlerInterface.clearCooldowns();
						player.sendMessage(ChatColor.GREEN
								+ "Successfully cleared all cooldowns.");
						Bukkit.broadcastMessage(ChatColor.GREEN
								+ "All advertisement cooldowns were cleared.");
					}
					return true;
				}
				if (args[0].equalsIgnoreCase("Reset")) {
					if (player.hasPermission("commandad.clearcooldown")) {
						// Bukkit.getPlayer resolves only online players, so an offline name or a
						// missing second argument gives the invalid-name reply.
						Player p = args.length > 1 ? Bukkit.getPlayer(args[1]) : null;
						if (p == null) {
							player.sendMessage(ChatColor.RED
									+ "Invalid player name.");
							return true;
						} else {
							// Clears only when the target is currently on cooldown; an idle target
							// produces the on-cooldown hint instead.
							if (args.length > 1 && args[1] != null
									&& handlerInterface.onCooldown(p.getUniqueId())) {
								handlerInterface.clearCooldown(p.getUniqueId());
								player.sendMessage(ChatColor.GREEN
										+ "Successfully cleared " + args[1]
										+ "'s cooldown.");
								// The target is told which player cleared the cooldown.
								if (Bukkit.getPlayer(args[1]).isOnline()) {
									Bukkit.getPlayer(args[1]).sendMessage(
											ChatColor.WHITE
													+ player.getName()
													+ ChatColor.GREEN
													+ " cleared your ad cooldown.");
								}
								return true;
							}
							player.sendMessage(ChatColor.RED
									+ "Please specify a player that is on cooldown.");
							return true;
						}
					}
					return true;
				}
				if (args[0].equalsIgnoreCase("cooldown")) {
					long cdleft = handlerInterface.cooldownLeft(player.getUniqueId());
					// Anything of 1000 ms or less, including negative values, is reported as
					// expired.
					if (cdleft > 1000) {
						//get total number of seconds. remaining from this point
						cdleft = cdleft / 1000;
						// Example: 3725000 ms becomes 3725 s, then 1 hour, 125 s left, 2 minutes,
						// and 5 seconds.
						long hours = cdleft / 3600;
						cdleft = cdleft % 3600;
						long minutes = cdleft / 60;
						cdleft = cdleft % 60;
						long seconds = cdleft;						
						player.sendMessage(ChatColor.YELLOW
								+ "Your cooldown will expire in " + hours + " hours, " + minutes + " minutes and "
								+ seconds + " seconds.");
					} else
						player.sendMessage(ChatColor.GREEN
								+ "Your cooldown has expired.");
					return true;
				}
				if (args[0].equalsIgnoreCase("Reward")) {
					// Gated by cad.reward; an unknown or offline name gets an error, and a
					// successful reward sends the sender no reply here.
					if (player.hasPermission("cad.reward")) {
						Player target = args.length > 1 ? Bukkit.getPlayer(args[1]) : null;
						if (target != null) {
							handlerInterface.rewardPlayer(target);
						} else {
							sender.sendMessage("Unknown player \"" + (args.length > 1 ? args[1] : "")
									+ "\".");
						}
					}
					return true;
				}
				if (args[0].equalsIgnoreCase("SetMode")) {
					if (player.hasPermission("cad.modify")) {
						// Only the four listed mode names are passed on, in the case the sender
						// typed them; the choice is echoed upper-cased and logged to standard
						// output.
						if (args.length > 1 && (args[1].equalsIgnoreCase("sequential")
								|| args[1].equalsIgnoreCase("random")
								|| args[1].equalsIgnoreCase("weighted")
								|| args[1].equalsIgnoreCase("all"))) {
							handlerInterface.setMode(args[1]);
							sender.sendMessage("Changed reward mode to "
									+ args[1].toUpperCase());
							System.out.println(sender.getName()
									+ " changed reward mode to "
									+ args[1].toUpperCase());
						} else {
							sender.sendMessage("Reward mode \""
									+ (args.length > 1 ? args[1].toUpperCase() : "") + "\" does not exist.");
						}
					}
				}
				// Any other Cad subcommand, including an unknown one, ends here with no reply.
				return true;
			}
			// Reached only for a player command that is neither Ad nor Cad; Help repeats the
			// listing a bare /cad shows.
			if (args.length > 0 && args[0].equalsIgnoreCase("Help")) {
				player.sendMessage("CommandAd commands:");
				player.sendMessage("Usage: \"/cad [command] [params]\"");
				player.sendMessage("Ad: sends a link to view an ad.");
				player.sendMessage("Cooldown: tells you how long your cooldown will last.");
				if (player.hasPermission("cad.clearcooldown")) {
					player.sendMessage("ResetAll: reset EVERYBODY'S cooldowns.");
					player.sendMessage("Reset [player]: reset player's cooldown.");
				}
				if (player.hasPermission("cad.givereward")) {
					player.sendMessage("Reward [player]: give a player a reward.");
				}
				if (player.hasPermission("cad.modify")) {
					player.sendMessage("SetMode [ALL | SEQUENTIAL | RANDOM | WEIGHTED]: set the reward mode.");
				}
			} else {
				player.sendMessage("Invalid CommandAd command. Try \"/cad Help\"!");
			}

			return true;
		} else {// Non - player commands. Only below are options
			// A non-player sender with no arguments gets no reply.
			if (args.length == 0)
				return true;

			// No permission is checked for console ResetAll.
			if (args[0].equalsIgnoreCase("ResetAll")) {
				handlerInterface.clearCooldowns();
				sender.sendMessage(ChatColor.GREEN
						+ "Successfully cleared all cooldowns.");
				Bukkit.broadcastMessage(ChatColor.GREEN
						+ "All cooldowns were cleared.");
				return true;
			} else if (args[0].equalsIgnoreCase("Reset")
					&& sender.hasPermission("commandad.clearcooldown")) {
				// Without commandad.clearcooldown, Reset skips every other branch and reaches the
				// final return false.
				Player p = args.length > 1 ? Bukkit.getPlayer(args[1]) : null;
				if (p == null) {
					sender.sendMessage(ChatColor.RED + "Invalid player name.");
					return true;
				} else {
					if (args[1] != null && handlerInterface.onCooldown(p.getUniqueId())) {
						handlerInterface.clearCooldown(p.getUniqueId());
						sender.sendMessage(ChatColor.GREEN
								+ "Successfully cleared " + args[1]
								+ "'s cooldown.");
						if (Bukkit.getPlayer(args[1]).isOnline()) {
							// The target gets a plain notice that does not name who cleared it.
							Bukkit.getPlayer(args[1]).sendMessage("Your cooldown was cleared.");
						}
					} else {
						sender.sendMessage(ChatColor.RED
								+ "Please specify a player that is on cooldown.");
					}
					return true;
				}
			} else if (args[0].equalsIgnoreCase("Reload")) {
				// Reload and SetMode have no return of their own and finish at the final return
				// false.
				handlerInterface.loadConfigCommand();
				sender.sendMessage("Successfully reloaded config.yml");
			} else if (args[0].equalsIgnoreCase("Reward")) {
				Player target = args.length > 1 ? Bukkit.getPlayer(args[1]) : null;
				if (target != null) {
					handlerInterface.rewardPlayer(target);
				} else {
					// An unknown name is only written to standard output, not sent back to the
					// sender.
					System.out.println("Unknown player");
				}
				return true;
			} else if (args[0].equalsIgnoreCase("SetMode") && args.length > 1) {
				if (args[1].equalsIgnoreCase("sequential")
						|| args[1].equalsIgnoreCase("random")
						|| args[1].equalsIgnoreCase("weighted")
						|| args[1].equalsIgnoreCase("all")) {
					handlerInterface.setMode(args[1]);
					sender.sendMessage("Changed reward mode to "
							+ args[1].toUpperCase());
					System.out.println(sender.getName()
							+ " changed reward mode to " + args[1].toUpperCase());
				} else {
					sender.sendMessage("Reward mode \"" + args[1].toUpperCase()
							+ "\" does not exist.");
				}
			} else if (args[0].equalsIgnoreCase("Ad")) {// parse commandline ad
														// command.
				for (Player player : Bukkit.getOnlinePlayers()) {
					// Sends a link to each online player who is off cooldown; players on cooldown
					// are skipped without any message.
					if (!handlerInterface.onCooldown(player.getUniqueId())) {
						handlerInterface.requestLink(player, "Click here!");
					}
				}
				return true;
			}
		}
		// Reached only by non-player senders. This covers an unmatched first argument, Reset
		// without permission, SetMode without a mode, and the end of Reload or of a SetMode that
		// ran.
		return false;
	}

}
