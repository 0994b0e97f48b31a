package com.bravarix.commandad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.bukkit.craftbukkit.v1_7_R4.CraftServer;

/**
 * The stand-in server run in a folder of its own with target/CommandAd.jar in its plugins, as a
 * server owner runs it; it records what the server prints, errors included.
 */
class TestServer {

	private final PrintStream console = System.out;
	private final PrintStream errors = System.err;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private final CraftServer server;

	/**
	 * @param config the owner's plugins/CommandAd/config.yml, or null for a first start without one.
	 */
	TestServer( File folder, String config ) throws IOException {
		File pluginFolder = new File( folder, "plugins/CommandAd" );
		pluginFolder.getParentFile().mkdirs();
		Files.copy( Paths.get( "target", "CommandAd.jar" ), new File( folder, "plugins/CommandAd.jar" ).toPath(), StandardCopyOption.REPLACE_EXISTING );
		if ( config != null ) {
			pluginFolder.mkdirs();
			Files.write( new File( pluginFolder, "config.yml" ).toPath(), config.getBytes( StandardCharsets.UTF_8 ) );
		}
		System.setOut( new PrintStream( output, true ) );
		System.setErr( System.out );
		server = new CraftServer( folder );
		server.loadPlugins();
	}

	/**
	 * Runs console lines and one tick, and gives what the server printed meanwhile.
	 */
	String run( String... lines ) {
		output.reset();
		for ( String line : lines ) {
			server.consoleLine( line );
		}
		server.tick();
		return printed();
	}

	/**
	 * Runs that many ticks at once, and gives what the server printed meanwhile.
	 */
	String ticks( int ticks ) {
		output.reset();
		for ( int i = 0; i < ticks; i++ ) {
			server.tick();
		}
		return printed();
	}

	/**
	 * Ticks until text has been printed since the last run, for ten seconds at most.
	 */
	String waitFor( String text ) throws InterruptedException {
		for ( int i = 0; i < 200 && !printed().contains( text ); i++ ) {
			Thread.sleep( 50 );
			server.tick();
		}
		return printed();
	}

	String printed() {
		return output.toString();
	}

	void stop() {
		server.consoleLine( "stop" );
		System.setOut( console );
		System.setErr( errors );
	}
}
