// Stand-in for the Bukkit 1.7.10 server: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder;
	private File jarFile;
	private FileConfiguration config;
	private boolean enabled = false;

	/**
	 * Called by the server once it has created the plug-in from its jar.
	 */
	public final void init( Server server, PluginDescriptionFile description, File dataFolder, File jarFile ) {
		this.server = server;
		this.description = description;
		this.dataFolder = dataFolder;
		this.jarFile = jarFile;
	}

	public Server getServer() {
		return server;
	}

	@Override
	public PluginDescriptionFile getDescription() {
		return description;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public FileConfiguration getConfig() {
		if ( config == null ) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		config = new FileConfiguration( new File( dataFolder, "config.yml" ) );
	}

	/**
	 * Copies config.yml out of the plug-in's jar into the data folder, unless it is there already.
	 */
	public void saveDefaultConfig() {
		File target = new File( dataFolder, "config.yml" );
		if ( target.exists() ) {
			return;
		}
		dataFolder.mkdirs();
		try ( JarFile jar = new JarFile( jarFile ); InputStream in = jar.getInputStream( jar.getEntry( "config.yml" ) ) ) {
			Files.copy( in, target.toPath() );
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * The plug-in's logger, which prints each record with the plug-in's name to the console.
	 */
	public Logger getLogger() {
		final String name = description.getName();
		Logger logger = Logger.getLogger( name );
		if ( logger.getHandlers().length == 0 ) {
			logger.setUseParentHandlers( false );
			logger.addHandler( new Handler() {

				@Override
				public void publish( LogRecord record ) {
					System.out.println( "[" + record.getLevel() + "] [" + name + "] " + record.getMessage() );
				}

				@Override
				public void flush() {
				}

				@Override
				public void close() {
				}
			} );
		}
		return logger;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	@Override
	public boolean onCommand( CommandSender sender, Command command, String label, String[] args ) {
		return false;
	}

	@Override
	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * Calls onEnable or onDisable when the state changes.
	 */
	public final void setEnabled( boolean enabled ) {
		if ( this.enabled != enabled ) {
			this.enabled = enabled;
			if ( enabled ) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}
}
