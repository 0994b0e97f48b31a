// Stand-in for the Bukkit 1.7.10 server: a console server that loads plugins/*.jar and runs their
// commands, listeners and tasks on one main thread that ticks 20 times a second.
package org.bukkit.craftbukkit.v1_7_R4;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.v1_7_R4.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Console lines: "join name [world]", "perm name node", "as name command line", "stop", and any
 * other line is a console command.
 */
public class CraftServer implements Server, PluginManager {

	private final File folder;
	private final CraftScheduler scheduler = new CraftScheduler();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final Map<String, CraftPlayer> players = new LinkedHashMap<>();
	// Each entry is the plug-in, the listener and its @EventHandler method.
	private final List<Object[]> eventHandlers = new ArrayList<>();
	private final ConsoleCommandSender console = new ConsoleCommandSender() {

		@Override
		public void sendMessage( String message ) {
			print( message );
		}

		@Override
		public String getName() {
			return "CONSOLE";
		}

		@Override
		public boolean hasPermission( String permission ) {
			return true;
		}
	};

	public CraftServer( File folder ) {
		this.folder = folder;
		Bukkit.setServer( this );
	}

	/**
	 * Runs the server in the current folder until the console line "stop" or the end of input.
	 */
	public static void main( String[] args ) throws InterruptedException {
		CraftServer server = new CraftServer( new File( "." ) );
		server.loadPlugins();
		final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread( new Runnable() {

			@Override
			public void run() {
				try ( BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) ) ) {
					String line;
					while ( ( line = in.readLine() ) != null ) {
						lines.add( line );
					}
				} catch ( IOException e ) {
					e.printStackTrace();
				}
				lines.add( "stop" );
			}
		} );
		reader.setDaemon( true );
		reader.start();
		while ( true ) {
			long nextTick = System.currentTimeMillis() + 50;
			String line;
			while ( ( line = lines.poll() ) != null ) {
				server.consoleLine( line );
				if ( line.trim().equals( "stop" ) ) {
					System.exit( 0 );
				}
			}
			server.tick();
			Thread.sleep( Math.max( 0, nextTick - System.currentTimeMillis() ) );
		}
	}

	/**
	 * Prints one line of output, without the colour codes.
	 */
	public static void print( String line ) {
		System.out.println( line.replaceAll( "\u00A7.", "" ) );
	}

	/**
	 * Creates and enables the main class of each plugins/*.jar. Classes in a plug-in's jar are
	 * taken from the jar before the server's class path, so each run gets the plug-in afresh.
	 */
	public void loadPlugins() {
		File[] jars = new File( folder, "plugins" ).listFiles();
		// Each plug-in is enabled right after it is created, in the folder's listing order, with
		// no onLoad step and no ordering by depend, unlike Bukkit.
		for ( File jar : jars == null ? new File[0] : jars ) {
			if ( !jar.getName().endsWith( ".jar" ) ) {
				continue;
			}
			try ( JarFile jarFile = new JarFile( jar ) ) {
				PluginDescriptionFile description = new PluginDescriptionFile( jarFile.getInputStream( jarFile.getEntry( "plugin.yml" ) ) );
				ClassLoader loader = new URLClassLoader( new URL[] { jar.toURI().toURL() }, getClass().getClassLoader() ) {

					@Override
					protected Class<?> loadClass( String name, boolean resolve ) throws ClassNotFoundException {
						synchronized ( getClassLoadingLock( name ) ) {
							Class<?> loaded = findLoadedClass( name );
							if ( loaded != null ) {
								return loaded;
							}
							try {
								return findClass( name );
							} catch ( ClassNotFoundException e ) {
								return super.loadClass( name, resolve );
							}
						}
					}
				};
				JavaPlugin plugin = ( JavaPlugin ) loader.loadClass( description.getMain() ).newInstance();
				plugin.init( this, description, new File( new File( folder, "plugins" ), description.getName() ), jar );
				plugins.add( plugin );
				print( "Enabling " + description.getName() + " v" + description.getVersion() );
				plugin.setEnabled( true );
			} catch ( Throwable t ) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Runs one console line on the calling thread, which stands for the main thread.
	 */
	public void consoleLine( String line ) {
		String[] words = line.trim().split( " +", 3 );
		try {
			if ( words[0].equals( "stop" ) ) {
				for ( JavaPlugin plugin : plugins ) {
					disablePlugin( plugin );
				}
			} else if ( words[0].equals( "join" ) && words.length > 1 ) {
				CraftPlayer player = new CraftPlayer( words[1], words.length > 2 ? words[2] : "world" );
				players.put( words[1].toLowerCase(), player );
				print( words[1] + " joined the game" );
				callEvent( new PlayerJoinEvent( player ) );
			} else if ( ( words[0].equals( "perm" ) || words[0].equals( "as" ) ) && words.length > 2 ) {
				CraftPlayer player = players.get( words[1].toLowerCase() );
				if ( player == null ) {
					print( "No player named " + words[1] + " is online." );
				} else if ( words[0].equals( "perm" ) ) {
					player.grantPermission( words[2] );
				} else {
					dispatchCommand( player, words[2] );
				}
			} else if ( !words[0].isEmpty() ) {
				dispatchCommand( console, line.trim() );
			}
		} catch ( Throwable t ) {
			t.printStackTrace();
		}
	}

	public void tick() {
		scheduler.tick();
	}

	private void callEvent( Object event ) {
		for ( Object[] handler : eventHandlers ) {
			Method method = ( Method ) handler[2];
			// Handlers run in the order they were registered, and any priority is ignored, unlike
			// Bukkit, which orders handlers by their EventPriority.
			if ( ( ( Plugin ) handler[0] ).isEnabled() && method.getParameterTypes()[0].isInstance( event ) ) {
				try {
					method.invoke( handler[1], event );
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void registerEvents( Listener listener, Plugin plugin ) {
		for ( Method method : listener.getClass().getMethods() ) {
			if ( method.isAnnotationPresent( EventHandler.class ) && method.getParameterTypes().length == 1 ) {
				eventHandlers.add( new Object[] { plugin, listener, method } );
			}
		}
	}

	@Override
	public void disablePlugin( Plugin plugin ) {
		// Only the enabled flag changes here: the plug-in's listeners stay registered and its
		// tasks keep running, unlike Bukkit, which unregisters its listeners and cancels its
		// tasks.
		if ( plugin.isEnabled() ) {
			print( "Disabling " + plugin.getDescription().getName() );
			( ( JavaPlugin ) plugin ).setEnabled( false );
		}
	}

	/**
	 * A command declared in a plug-in's plugin.yml goes to that plug-in, which shows the usage when
	 * it returns false; any other command is only printed, as the stand-in has no game to run it in.
	 */
	@Override
	public boolean dispatchCommand( CommandSender sender, String commandLine ) {
		String[] words = commandLine.trim().split( " +" );
		String label = words[0].startsWith( "/" ) ? words[0].substring( 1 ) : words[0];
		for ( JavaPlugin plugin : plugins ) {
			// Only a command's own name matches, and its permission is not checked, unlike Bukkit,
			// which also accepts aliases and tests the permission.
			Map<String, Object> declared = plugin.getDescription().getCommands().get( label.toLowerCase() );
			if ( declared == null ) {
				continue;
			}
			if ( !plugin.isEnabled() ) {
				sender.sendMessage( "Cannot run " + label + ": the plug-in " + plugin.getDescription().getName() + " is disabled." );
				return false;
			}
			String usage = String.valueOf( declared.get( "usage" ) ).replace( "<command>", label );
			try {
				if ( !plugin.onCommand( sender, new Command( label.toLowerCase() ), label, Arrays.copyOfRange( words, 1, words.length ) ) ) {
					sender.sendMessage( usage );
				}
			} catch ( Throwable t ) {
				t.printStackTrace();
				sender.sendMessage( "An internal error occurred while running " + label + "." );
			}
			return true;
		}
		// Unlike Bukkit, no "Unknown command" message is sent to the sender.
		print( sender.getName() + " ran: " + commandLine );
		return false;
	}

	@Override
	public int broadcastMessage( String message ) {
		for ( CraftPlayer player : players.values() ) {
			player.sendMessage( message );
		}
		return players.size();
	}

	@Override
	public CraftScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers() {
		return new ArrayList<>( players.values() );
	}

	@Override
	public Player getPlayer( String name ) {
		// Only the exact name, in any case, matches, unlike Bukkit, which also matches a name by
		// its start.
		return players.get( name.toLowerCase() );
	}

	@Override
	public Player getPlayer( UUID id ) {
		for ( CraftPlayer player : players.values() ) {
			if ( player.getUniqueId().equals( id ) ) {
				return player;
			}
		}
		return null;
	}

	@Override
	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	@Override
	public String getIp() {
		// The address and port are fixed here; Bukkit reads them from server.properties.
		return "127.0.0.1";
	}

	@Override
	public int getPort() {
		return 25565;
	}

	@Override
	public String getVersion() {
		return "1.7.10 (stand-in)";
	}
}
