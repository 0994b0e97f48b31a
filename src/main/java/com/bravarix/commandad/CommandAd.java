package com.bravarix.commandad;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import net.minecraft.server.v1_7_R4.ChatSerializer;
import net.minecraft.server.v1_7_R4.IChatBaseComponent;
import net.minecraft.server.v1_7_R4.Packet;
import net.minecraft.server.v1_7_R4.PacketPlayOutChat;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.v1_7_R4.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.json.JSONObject;

/**
 *
 * Main plugin class for the CommandAd plugin for Bukkit Minecraft servers.
 *
 */
@SuppressWarnings( "deprecation" )
public class CommandAd extends JavaPlugin implements Listener, HubClientInterface, CommandHandlerInterface {

	private static JavaPlugin m_Instance = null;

	/**
	 * Task Id for the reminder loop, initially set to an invalid TaskID.
	 */
	private int reminderTaskID = -1;

	//store the triplet in this list for such time as they are issued to players, Triplet<Command, Description, Probability>.
	private class CommandTriplet {

		/**
		 * command is the console command, description the text shown to players, probability the
		 * weight, worlds the allowed worlds (null for any) and permissions the permissions of which
		 * one is needed (null for none).
		 */
		String command;
		String description;
		List<String> worlds;
		List<String> permissions;
		int probability;

		public CommandTriplet( String command, String description, int probability, List<String> worlds, List<String> permissions ) {
			this.command = command;
			this.description = description;
			this.probability = probability;
			this.worlds = worlds;
			this.permissions = permissions;
		}

		public String getCommand() {

			return command;
		}

		public String getDescription() {

			return description;
		}

		public int getProbability() {

			return probability;
		}

		public List<String> getWorlds() {

			return worlds;
		}

		public List<String> getPermissions() {

			return permissions;
		}

		@Override
		public String toString() {

			return "Command:" + "\n\t" + command + "\n\t" + description + "\n\t" + "Probability: " + probability + "\n\t";
		}
	}

	private Random rng = new Random();

	/**
	 * List of commands that will be executed when a viewer completes an ad.
	 */
	private ArrayList<CommandTriplet> rewards = new ArrayList<>();

	/**
	 * List of commands that will be executed when a player next joins the server.
	 */
	private ArrayList<CommandTriplet> joinCommands = new ArrayList<>();

	/**
	 * List of worlds which should not give out rewards.
	 */
	private ArrayList<String> excludedWorlds = new ArrayList<>();

	private long aggregateProbability = 0;

	/**
	 * Per-player position in the sequential reward list; being static, it outlives a config
	 * reload.
	 */
	private static HashMap<UUID, Integer> currentRewardID = new HashMap<>();

	private HubClient hubClient;
	private CommandHandler commandHandler;

	/**
	 * An enumeration of the possible reward modes, with labels declaring them to be possible ways of issuing rewards.
	 */
	private enum Mode {

		ALL, SEQUENTIAL, WEIGHTED, RANDOM
	}

	private Mode rewardMode = Mode.ALL;
	private int serverID, memberID;
	// Default Cooldown settings, for rewards.
	public int cooldownMins = 5;
	// Default Ads per cooldown setting
	public int adsPerCooldown = 1;
	// Default time for reminder in minutes
	private int reminderMins = 1;
	// Default link message for sponsored link.
	private String linkMessage = "Click here to watch an ad!";
	// Default thanks message
	public String thanksMessage = "Thank you for watching the ad!";
	// Default cooldown message.
	public static String cooldownMessage = "You are now on a cooldown of <cooldown> minutes.";
	// The default reminder message.
	private String reminderMessage = "Don't forget to watch an ad!";
	// Default excluded world message
	private String excludedWorldMessage = "The world you are in does not allow rewards. Speak to the server owner for more information!";
	private final String defaultExcludedWorldMessage = "The world you are in does not allow rewards. Speak to the server owner for more information!";

	// Default adImmunityPermission
	private final String adImmunityPermission = "cad.immunity";

	// Default video error message
	private static String videoErrorMessage = "Unfortunately no video was available. Try again later!";
	private static final String defaultVideoErrorMessage = "Unfortunately no video was available. Try again later!";
	// Set false if message is to be displayed to only the player.
	private boolean broadcastRewards = false;
	private boolean reapplyJoinCommands = false;
	// Set true to reward players when no video is available.
	private boolean rewardPlayerOnError = false;
	private boolean rewardPlayerOnBanner = false;
	private boolean rewardPlayerOnBannerError = false;
	private boolean reminderEnabledOnJoin = false;
	private String welcomeMessage = "Welcome to the server!";

	private final String defaultWelcomeMessage = "";

	private final String defaultCooldownMessage = "You can receive a new reward in <cooldown> minutes.";

	private final String defaultThanksMessage = "";
	private final String defaultLinkMessage = "Click here!";
	private final String defaultReminderMessage = "";
	private final int defaultReminderMins = 2;
	private final int defaultCooldownMins = 0;
	private final Mode defaultMode = Mode.ALL;
	private String requestedLinkMessage = "Your link is here: ";
	private HashMap<UUID, Boolean> requestedLink = new HashMap<>();

	private ArrayList<UUID> justConnected = new ArrayList<>();

	/**
	 * Ads rewarded per player in the current cooldown window, checked against adsPerCooldown.
	 */
	private HashMap<UUID, Integer> CooldownAds = new HashMap<>();

	private static String getVersion() {
		final String name = Bukkit.getServer().getClass().getPackage().getName();
		// Dots are replaced literally before splitting, because split takes a regex in which a
		// bare dot matches every character. For a server class in org.bukkit.craftbukkit.v1_7_R4
		// this yields v1_7_R4.
		return name.replace( ".", "," ).split( "," )[3];
	}

	@Override
	public void onEnable() {
		Cooldown.setDataFolder( getDataFolder().toString() );
		Cooldown.readCooldowns();

		rng.setSeed( System.currentTimeMillis() );
		rng.nextInt();
		File config_file = new File( getDataFolder(), "config.yml" );

		if ( !config_file.exists() ) {
			saveDefaultConfig();
		}

		try { // Load libraries as bytes.
			File[] libs = new File[] {};
			for ( File lib : libs ) {
				if ( !lib.exists() ) {
					JarUtils.extractFromJar( lib.getName(), lib.getAbsolutePath() );
				}
			}

			for ( File lib : libs ) {
				if ( !lib.exists() ) {
					getLogger().log( Level.WARNING, "Failed to enable CommandAd. Could not find library: \u001B[37m" + lib );
					getLogger().log( Level.WARNING, "Please make sure that you downloaded and installed all dependencies." );
					getServer().getPluginManager().disablePlugin( this );
					return;
				}
				addClassPath( JarUtils.getJarUrl( lib ) );
			}
		} catch ( Exception e ) {
			System.out.println( "Error: one or more libraries could not be loaded." );
			e.printStackTrace();
		}

		// A false result means loadConfig has already disabled the plugin; returning here skips
		// listener and command setup.
		if ( !loadConfig() ) {
			return;
		}

		PluginManager pm = getServer().getPluginManager();
		pm.registerEvents( this, this );

		commandHandler = new CommandHandler( this );
		BravarixAccessor.initialise( this );
	}

	/**
	 * Schedule the repeating reminder that requests ad links for eligible players. If the reminder time is zero or less, the reminder is disabled.
	 *
	 * @return Id of the newly scheduled reminder task.
	 */
	public int scheduleReminder() {
		if ( reminderMins > 0 ) {
			final BukkitScheduler scheduler = Bukkit.getServer().getScheduler();

			// Delay and period are in server ticks at 20 per second: 2 minutes gives 2 * 60 * 20 =
			// 2400 ticks.
			reminderTaskID = scheduler.scheduleSyncRepeatingTask( this, new Runnable() {

				@Override
				public void run() {
					// The task cancels itself if the reminder time has since dropped to zero.
					if ( reminderMins <= 0 ) {
						if ( reminderTaskID != -1 ) {
							Bukkit.getScheduler().cancelTask( reminderTaskID );
						}
						return;
					}
					// Players are skipped while on cooldown, while in an excluded world, while
					// holding the immunity permission, or once they reach their ad limit for the
					// window.
					for ( Player player : Bukkit.getServer().getOnlinePlayers() ) {

						if ( Cooldown.playerOnCooldown( player.getUniqueId() ) ) {
							continue;
						}
						if ( excludedWorlds.contains( player.getWorld().getName() ) ) {
							continue;
						}
						if ( player.hasPermission( adImmunityPermission ) ) {
							continue;
						}

						if ( CooldownAds.containsKey( player.getUniqueId() ) && CooldownAds.get( player.getUniqueId() ) >= adsPerCooldown ) {
							continue;
						}
						// Initiate a GetLink call, and if reapply-join-commands is true, initiate a dispatchCommandAll.
						hubClient.GetLink( player, null );

						if ( reapplyJoinCommands ) {
							dispatchCommandAll( player, joinCommands );
						}
					}
				}

			}, reminderMins * 60 * 20, reminderMins * 60 * 20 );
		} else {
			Bukkit.getScheduler().cancelTask( reminderTaskID );
			reminderTaskID = -1;
		}
		return reminderTaskID;
	}

	@Override
	public void onDisable() {
		if ( hubClient != null ) {
			hubClient.Close();
		}
		if ( Cooldown.IsEnabled() ) {
			Cooldown.saveCooldowns();
		}
	}

	/**
	 * Method executed when a player joins.
	 *
	 * @param event the PlayerJoinEvent.
	 */
	@EventHandler
	public void onPlayerJoin( PlayerJoinEvent event ) {
		Player player = event.getPlayer();

		if ( !welcomeMessage.equals( "" ) ) {
			player.sendMessage( welcomeMessage );
		}
		// The player has not requested a link yet.
		this.requestedLink.put( event.getPlayer().getUniqueId(), false );

		// requestedLink is reset before these early returns, so every joining player has an entry.
		if ( Cooldown.playerOnCooldown( player.getUniqueId() ) ) {
			return;
		}

		if ( player.hasPermission( adImmunityPermission ) ) {
			return;
		}
		if ( excludedWorlds.contains( player.getWorld().getName() ) ) {
			return;
		}
		// If reminder enabled, add to justConnected and dispatch the join commands.
		if ( reminderEnabledOnJoin ) {
			// The player is marked before the link request so sendLink can tell a join link from a
			// timed reminder. Join commands run even when the ad limit stops the link request
			// below.
			justConnected.add( player.getUniqueId() );
			dispatchCommandAll( player, joinCommands );

			if ( CooldownAds.containsKey( player.getUniqueId() ) && CooldownAds.get( player.getUniqueId() ) >= adsPerCooldown ) {
				return;
			}
			// Request an ad link for the player.
			hubClient.GetLink( player, null );
		}
	}

	@Override
	public void LinkReceived( final String player_id, final String url, final String message ) {
		// Hub callbacks pass their work to the server's main thread through the scheduler, where
		// the Bukkit player and chat calls are made.
		Bukkit.getServer().getScheduler().callSyncMethod( this, new Callable() {

			@Override
			public Boolean call() {
				sendLink( player_id, url, message );
				return true;
			}
		} );
	}

	private void sendLink( String player_id, String url, String message ) {
		Player player = getServer().getPlayer( UUID.fromString( player_id ) );
		// The player may have left before the hub answered.
		if ( player == null ) {
			return;
		}

		// If a requested link, append the default message if required, and run the sendlinkmessage. Keeping this very simple as we've been directly requested.
		if ( this.requestedLink.get( player.getUniqueId() ) ) {
			if ( !requestedLinkMessage.equals( "" ) ) {
				player.sendMessage( requestedLinkMessage );
			}
			if ( !message.trim().equals( "" ) ) {
				sendSponsoredMessage( player, message, url );
			} else {
				sendLinkMessage( player, null, url );
			}
			requestedLink.put( player.getUniqueId(), false );

		} else {
			if ( !message.trim().equals( "" ) ) {
				sendSponsoredMessage( player, formatString( message ), formatURL( player, url ) );
			} else {
				// This is important if we're using both timed reminders AND join reminders concurrently.
				if ( reminderEnabledOnJoin || ( !reminderEnabledOnJoin && !justConnected.contains( player.getUniqueId() ) ) ) {
					sendLinkMessage( player, reminderMessage, url );
				}
				if ( justConnected.contains( player.getUniqueId() ) ) {
					justConnected.remove( player.getUniqueId() );
				}
			}
		}
	}

	@Override
	public void VideoError( final String player_id ) {
		Bukkit.getServer().getScheduler().callSyncMethod( this, new Callable() {

			@Override
			public Boolean call() {
				if ( rewardPlayerOnError ) {
					giveReward( player_id );
				} else {
					Player player = Bukkit.getPlayer( UUID.fromString( player_id ) );
					if ( !videoErrorMessage.equals( "" ) ) {
						player.sendMessage( videoErrorMessage );
					}
				}
				return true;
			}
		} );

	}

	@Override
	public void VideoComplete( final String player_id ) {
		Bukkit.getServer().getScheduler().callSyncMethod( this, new Callable() {

			@Override
			public Boolean call() {
				giveReward( player_id );
				return true;
			}
		} );
	}

	@Override
	public void BannerComplete( final String player_id ) {
		Bukkit.getServer().getScheduler().callSyncMethod( this, new Callable() {

			@Override
			public Boolean call() {
				if ( rewardPlayerOnBanner ) {
					giveReward( player_id );
				}
				return true;
			}
		} );
	}

	@Override
	public void BannerError( final String player_id ) {
		Bukkit.getServer().getScheduler().callSyncMethod( this, new Callable() {

			@Override
			public Boolean call() {
				if ( rewardPlayerOnBannerError ) {
					giveReward( player_id );
				}
				return true;
			}
		} );
	}

	private void giveReward( String player_id ) {
		Player player = getServer().getPlayer( UUID.fromString( player_id ) );
		if ( excludedWorlds.contains( player.getWorld().getName() ) ) {
			if ( !excludedWorldMessage.equals( "" ) ) {
				player.sendMessage( excludedWorldMessage );
			}
			return;
		}

		if ( !thanksMessage.equals( "" ) ) {
			player.sendMessage( thanksMessage.replaceAll( "<player>", player.getDisplayName() ) );
		}

		// With no rewards configured the ad is not counted and no cooldown starts; only the thanks
		// message is sent.
		if ( rewards.isEmpty() ) {
			return;
		}

		// Counts ads within the current cooldown window, and the count restarts at 1 once the
		// timer has run out. With adsPerCooldown 3, the third ad sends the cooldown message, and a
		// fourth ad while still on cooldown gives no reward.
		Integer ads = 1;
		if ( Cooldown.playerOnCooldown( player.getUniqueId() ) && CooldownAds.containsKey( player.getUniqueId() ) ) {
			ads = CooldownAds.get( player.getUniqueId() ) + 1;
		}
		CooldownAds.put( player.getUniqueId(), ads );
		if ( ads > adsPerCooldown ) {
			return;
		} else if ( !cooldownMessage.equals( "" ) && ads == adsPerCooldown ) {
			player.sendMessage( cooldownMessage.replaceAll( "<cooldown>", cooldownMins + "" ) );
		}

		// Add player to cooldown period upon completing ad.
		Cooldown.addPlayer( player.getUniqueId(), cooldownMins );

		// Keep only rewards allowed in the player's world and by the player's permissions.
		ArrayList<CommandTriplet> localRewards = new ArrayList<>();
		// A null world list allows every world. A null permission list needs no permission;
		// otherwise any one listed permission is enough. The break stops a reward being added once
		// per matching permission.
		for ( CommandTriplet reward : rewards ) {
			if ( reward.getWorlds() != null && !reward.getWorlds().contains( player.getWorld().getName() ) ) {
				continue;
			}

			if ( reward.getPermissions() == null ) {
				localRewards.add( reward );
			} else {
				for ( String p : reward.getPermissions() ) {
					if ( player.hasPermission( p ) ) {
						localRewards.add( reward );
						break;
					}
				}
			}
		}

		// A player whom no reward fits gets none; the modes below need one to pick from.
		if ( localRewards.isEmpty() ) {
			return;
		}

		// The chosen mode works only on the filtered list; an unknown mode falls back to random.
		switch ( rewardMode ) {

			case ALL:
				dispatchCommandAll( player, localRewards );
				break;

			case RANDOM:
				dispatchCommandRandom( player, localRewards );
				break;

			case WEIGHTED:
				dispatchCommandWeighted( player, localRewards );
				break;

			case SEQUENTIAL:
				dispatchCommandSequential( player, localRewards );
				break;

			default:
				dispatchCommandRandom( player, localRewards );
				break;
		}
	}

	@Override
	public void OnServerId( Integer new_server_id ) {
		serverID = new_server_id;
	}

	@Override
	public boolean onCommand( CommandSender sender, Command cmd, String label, String[] args ) {
		return commandHandler.runCommand( sender, cmd, label, args );
	}

	@SuppressWarnings( { "rawtypes" } )
	private static Class<?> getNMSClass( String nmsClassName ) throws ClassNotFoundException {

		// On a v1_7_R4 server "Packet" resolves to net.minecraft.server.v1_7_R4.Packet.
		return Class.forName( "net.minecraft.server." + getVersion() + "." + nmsClassName );
	}

	@SuppressWarnings( "rawtypes" )
	public void sendLinkAgnostic( Player p, String message, String url ) {
		try {
			String messageJson;

			// JSON chat components: the optional message, and the link that opens the url when clicked.
			String linkJson = "{\"text\":\"" + linkMessage + "\",\"clickEvent\": {\"action\":\"open_url\",\"value\":\"" + formatURL( p, url ) + "\"}}";
			messageJson = "";

			if ( message != null ) {
				// A blank message is replaced by the reminderMessage from config.yml, if one is defined.
				if ( message.trim().equals( "" ) && !reminderMessage.equals( "" ) ) {
					message = reminderMessage;
				}

				// Only set this if we have a remindermessage variable OR it was sent to us.
				if ( !message.trim().equals( "" ) ) {
					messageJson = "{\"text\":" + JSONObject.quote( message ) + "}";
				}
			}

			// Build the chat components and packets through NMS reflection, falling back to the v1_7_R4 classes.
			Object messageComponent;
			Object linkComponent;
			// Tries the nested ChatSerializer name first, then the top-level one in the running
			// server's package, then the class this file is compiled against.
			try {
				messageComponent = getNMSClass( "IChatBaseComponent$ChatSerializer" ).getMethod( "a", String.class ).invoke( null, messageJson );
				linkComponent = getNMSClass( "IChatBaseComponent$ChatSerializer" ).getMethod( "a", String.class ).invoke( null, linkJson );
			} catch ( Exception e ) {
				try {
					messageComponent = getNMSClass( "ChatSerializer" ).getMethod( "a", String.class ).invoke( null, messageJson );
					linkComponent = getNMSClass( "ChatSerializer" ).getMethod( "a", String.class ).invoke( null, linkJson );
				} catch ( Exception ex ) {
					messageComponent = ChatSerializer.a( messageJson );
					linkComponent = ChatSerializer.a( linkJson );
				}
			}

			Object messagePacket;
			Object linkPacket;

			try {
				messagePacket = getNMSClass( "PacketPlayOutChat" ).getConstructor( getNMSClass( "IChatBaseComponent" ) ).newInstance( messageComponent );
				linkPacket = getNMSClass( "PacketPlayOutChat" ).getConstructor( getNMSClass( "IChatBaseComponent" ) ).newInstance( linkComponent );
			} catch ( Exception e ) {
				messagePacket = new PacketPlayOutChat( ( IChatBaseComponent ) messageComponent );
				linkPacket = new PacketPlayOutChat( ( IChatBaseComponent ) linkComponent );
			}

			// Send the message packet if there is a message, then the clickable link packet.
			if ( message != null && !message.trim().equals( "" ) ) {
				sendPacket( p, messagePacket );
			}

			sendPacket( p, linkPacket );

		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings( "rawtypes" )
	public void sendPacket( Player p, Object packet ) throws NoSuchMethodException, IllegalAccessException, NoSuchFieldException, ClassNotFoundException, InvocationTargetException {
		try {
			// Reaches the connection by reflection so the running server's classes are used; the
			// CraftPlayer cast below is the fallback for v1_7_R4.
			Object nmsPlayer = p.getClass().getMethod( "getHandle" ).invoke( p );
			Object plrConnection = nmsPlayer.getClass().getField( "playerConnection" ).get( nmsPlayer );
			plrConnection.getClass().getMethod( "sendPacket", getNMSClass( "Packet" ) ).invoke( plrConnection, packet );
		} catch ( Exception e ) {
			( ( CraftPlayer ) p ).getHandle().playerConnection.sendPacket( ( Packet ) packet );
		}
	}

	public void sendLinkMessage( Player player, String message, String url ) {
		// Nothing is sent while the hub socket is disconnected.
		if ( hubClient.GetSocket().connected() ) {
			sendLinkAgnostic( player, message, url );
		}
	}

	private String formatURL( Player player, String url ) {
		/*
		 Formatting codes for URL, where <foo> is replaced as the following:
		 player - player's name
		 memberid - registered BravaRix account id
		 serverid - registered BravaRix server id
		 hash - value from getHashCode (currently empty)
		 NOTE: THERE IS NO ERROR CHECKING.
		 */
		String out;

		// replaceAll treats each placeholder as a regex; the angle-bracket placeholders hold no
		// special characters, so they match literally.
		out = url.replaceAll( "<player>", player.getName() );
		out = out.replaceAll( "<memberid>", Integer.toString( memberID ) );
		out = out.replaceAll( "<serverid>", Integer.toString( serverID ) );

		out = out.replaceAll( "<hash>", getHashCode( player ) );

		return out;
	}

	private String getHashCode( Player player ) {
		return "";
	}

	public void sendSponsoredMessage( Player player, String message, String url ) {
		sendLinkAgnostic( player, message, url );
	}

	/**
	 * Return command, and wrap around.
	 *
	 * @param commands The list of commands to pick from.
	 * @param index The index of the command to get.
	 *
	 * @return A CommandTriplet class object containing the command, command description and command probability weight.
	 */
	private CommandTriplet getCommand( ArrayList<CommandTriplet> commands, int index ) {
		int max = commands.size();
		// Wraps the index so a growing per-player counter cycles the list: with three rewards, 0,
		// 1, 2, 3 give the first, second, third and first again. The list must not be empty, since
		// a size of zero makes the remainder throw.
		return commands.get( index % max );
	}

	/**
	 * Format a String with colour codes such that they will be properly coloured.
	 *
	 * @param string The String to colour.
	 *
	 * @return The coloured String.
	 */
	private String formatString( String string ) {
		String result;

		// Escaped \& and \# are swapped for placeholder words first so the next two replacements
		// skip them, then restored as literal characters: "&aHi \&co" becomes "\247aHi &co". Input
		// that already holds tempAmpersand or tempHash comes out as & or #.
		result = string.replace( "\\&", "tempAmpersand" );
		result = result.replace( "\\#", "tempHash" );
		result = result.replace( "#", "\247" );
		result = result.replace( "&", "\247" );
		result = result.replace( "tempAmpersand", "&" );
		result = result.replace( "tempHash", "#" );

		return result;
	}

	/**
	 * Dispatch a round of commands from a joined player.
	 *
	 * @param player The player who has joined.
	 * @param commands The list of commands to dispatch.
	 */
	private void dispatchCommandAll( Player player, ArrayList<CommandTriplet> commands ) {
		for ( CommandTriplet command : commands ) {
			executeCommand( command, player );
		}
	}

	/**
	 * Dispatch a random command for a player.
	 *
	 * @param player The player who has joined.
	 * @param commands The list of commands to dispatch.
	 */
	private void dispatchCommandRandom( Player player, ArrayList<CommandTriplet> commands ) {
		// The list must not be empty, because nextInt rejects a bound of zero.
		final CommandTriplet command = commands.get( rng.nextInt( commands.size() ) );
		executeCommand( command, player );
	}

	/**
	 * Dispatch new commands sequentially.
	 *
	 * @param player The player who has joined.
	 * @param commands The list of commands to dispatch.
	 */
	private void dispatchCommandSequential( Player player, ArrayList<CommandTriplet> commands ) {
		// The counter starts at 0 on a player's first sequential reward and goes up by one each
		// time; this class only ever increments it.
		if ( currentRewardID.containsKey( player.getUniqueId() ) ) {
			currentRewardID.put( player.getUniqueId(), currentRewardID.get( player.getUniqueId() ) + 1 );
		} else {
			currentRewardID.put( player.getUniqueId(), 0 );
		}

		CommandTriplet command = getCommand( commands, currentRewardID.get( player.getUniqueId() ) );
		executeCommand( command, player );
	}

	/**
	 * Dispatch a weighted random command for a player.
	 *
	 * @param player The player who has joined.
	 * @param commands The list of commands to dispatch.
	 */
	private void dispatchCommandWeighted( Player player, ArrayList<CommandTriplet> commands ) {
		CommandTriplet command = getCommandWeighted( commands );
		executeCommand( command, player );
	}

	/**
	 * Obtain a selected weighted command.
	 *
	 * @param commands all commands to be sorted through.
	 *
	 * @return the selected command.
	 */
	private CommandTriplet getCommandWeighted( ArrayList<CommandTriplet> commands ) {
		// Picks a point in [0, total), the total of these commands' weights, and walks the running
		// sum of weights; abs after the remainder keeps the point non-negative. With weights 2, 3
		// and 5 (total 10), points 0-1 pick the first command, 2-4 the second and 5-9 the third.
		long total = 0;
		for ( CommandTriplet command : commands ) {
			total += command.getProbability();
		}
		long value = Math.abs( rng.nextLong() % total );
		long sum = 0;

		for ( CommandTriplet command : commands ) {
			if ( value < sum + command.getProbability() ) {
				return command;
			}
			sum += command.getProbability();
		}

		// Fallback when no command was selected.
		return commands.get( 0 );
	}

	private void addClassPath( URL url ) throws IOException {

		URLClassLoader sysloader = ( URLClassLoader ) ClassLoader.getSystemClassLoader();
		Class<URLClassLoader> sysclass = URLClassLoader.class;

		try {
			Method method = sysclass.getDeclaredMethod( "addURL", URL.class );
			method.setAccessible( true );
			method.invoke( sysloader, url );
		} catch ( Throwable t ) {
			t.printStackTrace();
			throw new IOException( "Error adding " + url + " to system classloader." );
		}

	}

	/**
	 * Load data from plugins/CommandAd/config.yml into local variables for reward givings.
	 *
	 */
	private boolean loadConfig() {
		// Wipe all of the lists we're about to load.
		rewards.clear();
		joinCommands.clear();
		excludedWorlds.clear();

		memberID = getConfig().getInt( "bravarix-member-id" );

		// getInt gives 0 for a missing key, so an absent member ID also disables the plugin.
		if ( memberID <= 0 ) {
			getLogger().log( new LogRecord( Level.SEVERE, "Your BravaRix member ID is invalid! Ensure your config file is set up properly, and contact support if the issue persists." ) );
			Bukkit.getPluginManager().disablePlugin( this );
			return false;
		}

		System.out.println( "Your BravaRix member ID is: " + memberID + "." );

		// The hub's address; without the key, the one HubClient names.
		String hubAddress = getConfig().getString( "hub-address" );
		if ( hubAddress != null ) {
			HubClient.HUBServerAddress = hubAddress;
		}

		// loadConfigCommand nulls the client first, so a reload builds a fresh one here.
		if ( hubClient == null ) {
			hubClient = new HubClient( this, this );
		}

		rewards = parseCommandList( "rewards" );
		System.out.println( "BravaRix: Rewards list successfully loaded!" );

		// Sum of every reward weight. Each weight is at least 1 after parsing, so the total is
		// positive whenever rewards is non-empty.
		aggregateProbability = 0;
		for ( CommandTriplet triplet : rewards ) {
			aggregateProbability += triplet.getProbability();
		}
		System.out.println( "BravaRix: Aggregate probability set: value is " + aggregateProbability );

		joinCommands = parseCommandList( "join-commands" );
		System.out.println( "BravaRix: Join commands successfully loaded!" );

		rewardMode = getMode( "reward-mode" );
		System.out.println( "BravaRix: Reward mode set to: " + rewardMode );

		linkMessage = getConfig().getString( "link-message" );
		if ( linkMessage == null ) {
			linkMessage = defaultLinkMessage;
		}
		linkMessage = formatString( linkMessage );
		System.out.println( "BravaRix: Link message set to: \"" + linkMessage + "\"" );

		thanksMessage = getConfig().getString( "thanks-message" );
		if ( thanksMessage == null ) {
			thanksMessage = defaultThanksMessage;
		}

		thanksMessage = formatString( thanksMessage );
		System.out.println( "BravaRix: Thanks message set to: \"" + thanksMessage + "\"" );

		excludedWorldMessage = getConfig().getString( "excluded-world-message" );
		if ( this.excludedWorldMessage == null ) {
			this.excludedWorldMessage = defaultExcludedWorldMessage;
		}

		this.excludedWorldMessage = formatString( excludedWorldMessage );
		System.out.println( "BravaRix: Excluded world message set to: \"" + this.excludedWorldMessage + "\"" );

		cooldownMessage = getConfig().getString( "cooldown-message" );
		if ( cooldownMessage == null ) {
			cooldownMessage = defaultCooldownMessage;
		}

		cooldownMessage = formatString( cooldownMessage );
		System.out.println( "BravaRix: Cooldown message set to: \"" + cooldownMessage + "\"" );

		cooldownMins = getConfig().getInt( "cooldown-minutes" );
		// A negative cooldown is treated as no cooldown.
		if ( cooldownMins < 0 ) {
			cooldownMins = 0;
		}
		System.out.println( "BravaRix: Cooldown duration set to " + cooldownMins + " minutes." );

		adsPerCooldown = getConfig().getInt( "num-of-ads-before-cooldown" );
		// A missing or non-positive value means one ad per cooldown.
		if ( adsPerCooldown <= 0 ) {
			adsPerCooldown = 1;
		}
		System.out.println( "BravaRix: Number of ads before cooldown set to " + adsPerCooldown + "." );

		reminderMessage = getConfig().getString( "reminder-message" );
		if ( reminderMessage == null || reminderMessage.trim().equals( "" ) ) {
			reminderMessage = "";
		}
		reminderMessage = formatString( reminderMessage );
		System.out.println( "BravaRix: Reminder message: " + reminderMessage );

		excludedWorlds = new ArrayList<>();

		for ( String world : getConfig().getStringList( "excluded-worlds" ) ) {
			excludedWorlds.add( world );
		}

		welcomeMessage = getConfig().getString( "welcome-message" );

		if ( welcomeMessage == null ) {
			welcomeMessage = "";
		}

		welcomeMessage = formatString( welcomeMessage );
		System.out.println( "BravaRix: Welcome message: " + welcomeMessage );

		requestedLinkMessage = getConfig().getString( "requested-link-message" );
		if ( requestedLinkMessage != null ) {
			requestedLinkMessage = formatString( requestedLinkMessage );
		}

		System.out.println( "BravaRix: Requested link message: " + requestedLinkMessage );
		broadcastRewards = getConfig().getBoolean( "global-reward-messages" );
		System.out.println( "BravaRix: display reward messages globally? " + broadcastRewards );

		this.reapplyJoinCommands = getConfig().getBoolean( "reapply-join-commands" );
		System.out.println( "BravaRix: reapply join commands? " + this.reapplyJoinCommands );

		rewardPlayerOnError = getConfig().getBoolean( "give-reward-when-video-unavailable" );
		System.out.println( "BravaRix: reward player when video unavailable? " + rewardPlayerOnError );
		rewardPlayerOnBanner = getConfig().getBoolean( "give-reward-on-banner" );
		System.out.println( "BravaRix: reward player on banner? " + rewardPlayerOnBanner );
		rewardPlayerOnBannerError = getConfig().getBoolean( "give-reward-on-banner-error" );
		System.out.println( "BravaRix: reward player on banner error? " + rewardPlayerOnBannerError );
		videoErrorMessage = getConfig().getString( "video-error-message" );

		if ( videoErrorMessage == null ) {
			videoErrorMessage = defaultVideoErrorMessage;
		}

		videoErrorMessage = formatString( videoErrorMessage );

		// In minutes.
		reminderMins = getConfig().getInt( "reminder-delay-minutes" );

		if ( reminderMins < 0 ) {
			reminderMins = 0;
		}

		System.out.println( "BravaRix: Reminder time, minutes: " + reminderMins );

		// Change the reminder task if one already exists.
		if ( reminderTaskID == -1 ) {
			scheduleReminder();
		} else {
			Bukkit.getScheduler().cancelTask( reminderTaskID );
			scheduleReminder();
		}

		// If enabled, the ad-link functionality behaves as the reminder loop, sending users a 'pester' reminder on connect.
		reminderEnabledOnJoin = getConfig().getBoolean( "ad-link-on-join" );

		return true;
	}

	private ArrayList parseCommandList( String type ) {
		ArrayList<CommandTriplet> commands = new ArrayList<>();
		if ( getConfig().getMapList( type ) != null ) {

			List<Map<?, ?>> mapList = getConfig().getMapList( type );

			for ( Map<?, ?> triplet : mapList ) {

				String command = formatString( ( String ) triplet.get( "command" ) );
				String description;

				if ( triplet.get( "description" ) == null ) {
					description = "";
				} else {
					description = formatString( ( String ) triplet.get( "description" ) );
				}

				String worlds = ( String ) triplet.get( "world" );
				String permissions = ( String ) triplet.get( "permissions" );
				List<String> ps = null;
				List<String> ws = null;

				// Lists are split on commas without trimming, so "world, nether" yields " nether"
				// with a leading space, which will not match a world name.
				if ( worlds != null ) {
					ws = Arrays.asList( worlds.split( "," ) );
				}
				if ( permissions != null ) {
					ps = Arrays.asList( permissions.split( "," ) );
				}

				Integer value;
				// A weight below 1, including 0 and negatives, becomes 1, and so does a
				// non-integer weight, so every parsed reward stays reachable in weighted mode.
				if ( triplet.get( "probability" ) != null ) {
					Object probability = triplet.get( "probability" );

					if ( !( probability instanceof Integer ) ) {
						System.out.println( "BravaRix: probability should be a whole number, setting probability to 1 instead of " + probability );
						value = 1;
					} else if ( probability instanceof Integer && ( Integer ) probability < 0 ) {
						System.out.println( "BravaRix: probability should be a positive number, setting probability to 1 instead of " + probability );
						value = 1;
					} else {
						value = Math.max( ( Integer ) probability, 1 );
					}
				} else {
					value = 1;
				}
				CommandTriplet p = new CommandTriplet( command, description, value, ws, ps );

				commands.add( p );
			}
		}
		return commands;
	}

	/**
	 * Print in specific colour. Helper function.
	 *
	 * @param message
	 * @param format
	 */
	private void printc( String message, String format ) {
		System.out.print( format );
		System.out.println( message );
		System.out.print( COLOUR_RESET );
	}

	/**
	 * Run and print a CommandTriplet's command.
	 *
	 * @param command The CommandTriplet containing the command to execute and its description.
	 */
	private void executeCommand( CommandTriplet command, Player player ) {
		String description = command.getDescription();

		// Other players see the description with <player> as this player's name, while this player
		// sees "You". The command itself always runs as the console.
		if ( broadcastRewards ) {
			for ( Player ply : Bukkit.getServer().getOnlinePlayers() ) {
				if ( ply != player ) {
					if ( description != null && !description.equals( "" ) ) {
						ply.sendMessage( description.replaceAll( "<player>", player.getName() ) );
					}
				}
			}
		}

		if ( description != null && !description.equals( "" ) ) {
			player.sendMessage( description.replaceAll( "<player>", "You" ) );
		}

		String comm = command.getCommand();
		comm = comm.replaceAll( "<player>", player.getName() );

		Bukkit.dispatchCommand( Bukkit.getServer().getConsoleSender(), comm );
	}

	public void clearCooldowns() {
		Cooldown.clearAllCooldowns();
		CooldownAds.clear();
	}

	public void clearCooldown( UUID player ) {
		Cooldown.clearCooldown( player );
		if ( CooldownAds.containsKey( player ) ) {
			CooldownAds.remove( player );
		}
	}

	public boolean onCooldown( UUID player ) {
		Boolean ads = false;

		if ( CooldownAds.containsKey( player ) && CooldownAds.get( player ) >= adsPerCooldown ) {
			ads = true;
		}

		// A player counts as on cooldown only when the ad limit is reached and the timer is still
		// running.
		return ads && Cooldown.playerOnCooldown( player );
	}

	public long cooldownLeft( UUID player ) {
		if ( !onCooldown( player ) ) {
			return 0;
		}

		return Cooldown.getCooldownLeft( player );
	}

	public void loadConfigCommand() {
		if ( hubClient != null ) {
			// Dropping the client makes loadConfig build a new one.
			hubClient.Disconnect();
			hubClient = null;
		}
		reloadConfig();
		loadConfig();
	}

	public static final String COLOUR_GREEN = "\u001B[32m";
	public static final String COLOUR_YELLOW = "\u001B[33m";
	public static final String COLOUR_RED = "\u001B[31m";
	public static final String COLOUR_RESET = "\u001B[0m";

	// Currently, this will read a CommandAd mode and encode it to its class-independent enum value.
	private Mode getMode( String path ) {
		String modeName = getConfig().getString( path ).toUpperCase();
		Mode mode;

		try {
			// Mode names match case-insensitively because the value is upper-cased; an unknown
			// name falls back to ALL.
			mode = Mode.valueOf( modeName );
		} catch ( IllegalArgumentException e ) {
			System.out.println( "Error: invalid value for " + path + " in config file. Using mode " + defaultMode.toString() + " instead." );
			mode = defaultMode;
		}

		return mode;
	}

	public void rewardPlayer( Player player ) {
		VideoComplete( player.getUniqueId().toString() );
	}

	public void setMode( String mode ) {
		if ( mode == null ) {
			return;

		}

		// Unrecognised names leave the current mode unchanged.
		if ( mode.equalsIgnoreCase( "all" ) ) {
			rewardMode = Mode.ALL;
		} else if ( mode.equalsIgnoreCase( "sequential" ) ) {
			rewardMode = Mode.SEQUENTIAL;
		} else if ( mode.equalsIgnoreCase( "random" ) ) {
			rewardMode = Mode.RANDOM;
		} else if ( mode.equalsIgnoreCase( "weighted" ) ) {
			rewardMode = Mode.WEIGHTED;
		}
	}

	public int GetMemberID() {
		return memberID;
	}

	public void requestLink( final Player player, final String message ) {
		hubClient.GetLink( player, null );
		// Marks the next link received for this player as requested, so sendLink shows the
		// requested-link message.
		this.requestedLink.put( player.getUniqueId(), true );
	}

	public int getServerID() {
		return serverID;
	}

	public int getCooldownMinutes() {
		return cooldownMins;
	}

	@Override
	public void GeoIPReceived( String pid, String geo ) {
	}

	@Override
	public void LogoReceived( String url ) {
	}

	@Override
	public void LogoReceived( String url, String msg, String link ) {

	}
}
