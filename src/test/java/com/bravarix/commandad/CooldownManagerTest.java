/*
 * Saves one player's cooldown through one CooldownManager into a temporary data folder and checks
 * two things: cooldowns.dat appears there, and a second manager built on the same folder reads the
 * cooldown back as still running.
 */
package com.bravarix.commandad;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CooldownManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savedCooldownsAreReadBackFromTheDataFolder() {
		File data = new File( folder.getRoot(), "data" );
		// The folder is made before either manager gets its path, so saving has a place to write.
		data.mkdirs();
		UUID player = UUID.randomUUID();
		CooldownManager saved = new CooldownManager( 60000, data.getPath() );
		saved.setCooldown( player );
		saved.saveCooldowns();
		assertTrue( new File( data, "cooldowns.dat" ).exists() );

		CooldownManager read = new CooldownManager( 60000, data.getPath() );
		read.readCooldowns();
		assertTrue( read.isOnCooldown( player ) );
	}
}
