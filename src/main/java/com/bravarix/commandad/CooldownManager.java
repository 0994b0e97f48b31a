/*
 * Holds ad cooldowns per instance: a map from player UUID to the epoch-millisecond end of each
 * cooldown. The duration and data folder are fixed at construction. setCooldown starts a cooldown
 * from now, and getCooldown and isOnCooldown read it against the clock. Clearing removes the
 * entry, so the player becomes untracked again. The map is saved to and read from cooldowns.dat in
 * the data folder using Java serialization.
 */
package com.bravarix.commandad;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CooldownManager {
	private long cooldownMillis = 300000;
	private String dataFolder;
	/**
	 * Values are absolute expiry times, not durations.
	 */
	private Map<UUID, Long> players = new HashMap<UUID, Long>();
	public CooldownManager(long cooldown, String dataFolder){
		cooldownMillis = cooldown;
		this.dataFolder=dataFolder;
	}
	
	public void setCooldown(UUID player){
		players.put(player, System.currentTimeMillis()+cooldownMillis);
	}
	public void clearCooldown(UUID player){
		players.remove(player);
	}
	public void clearCooldowns(){
		 // Replaces the map rather than emptying it.
		 players = new HashMap<UUID, Long>();
	}
	/**
	 * Getter for cooldown remaining.
	 * @param player
	 * @return -1 if player is not tracked, or the number of milliseconds remaining o/w.
	 */
	public long getCooldown(UUID player){
		if(!contains(player))
			return -1;
		else
			return players.get(player) - System.currentTimeMillis();
	}
	public boolean isOnCooldown(UUID player){
		// Requires strictly positive time left, so an untracked player (-1) or one exactly at
		// expiry is off cooldown.
		if(getCooldown(player)>0)
				return true;
		else
			return false;
	}
	
	public void saveCooldowns() {
		try (FileOutputStream fos= new FileOutputStream(dataFolder + File.separator + "cooldowns.dat");
				ObjectOutputStream oos= new ObjectOutputStream(fos)) {
			oos.writeObject(players);
		} catch (FileNotFoundException e) {
			try {
				
				// A FileNotFoundException leads to one more write attempt at the same path; other
				// failures are only printed.
				File cooldowns = new File(dataFolder + File.separator + "cooldowns.dat");
				FileOutputStream failOverfos= new FileOutputStream(cooldowns);
				ObjectOutputStream failOveroos= new ObjectOutputStream(failOverfos);
				failOveroos.writeObject(players);
				failOveroos.close();
				
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();

		}
	}
	@SuppressWarnings("unchecked")
	public void readCooldowns() {
		try (FileInputStream fis= new FileInputStream(dataFolder + File.separator + "cooldowns.dat");
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			players = (HashMap<UUID,Long>) ois.readObject();
		} catch (FileNotFoundException e) {
			try {
				
				// If the file is missing, it is created holding the current map, which is empty
				// unless cooldowns were set before this call.
				File cooldowns = new File(dataFolder + File.separator + "cooldowns.dat");
				FileOutputStream failOverfos= new FileOutputStream(cooldowns);
				ObjectOutputStream failOveroos= new ObjectOutputStream(failOverfos);
				failOveroos.writeObject(players);
				failOveroos.close();
				
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			// A bad cast or corrupt stream leaves the current map in place.
			e.printStackTrace();

		}
	}
	private boolean contains(UUID player){
		// A NullPointerException during the lookup is treated as an untracked player.
		try {
			if (!players.containsKey(player))
				return false;
			else
				return true;
		} catch (NullPointerException e) {
			return false;
		}
	}
	
}
