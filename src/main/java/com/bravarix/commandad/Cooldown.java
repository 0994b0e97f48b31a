/*
 * Tracks ad cooldowns for the whole server in static state: a map from player UUID to the
 * epoch-millisecond time each cooldown ends. Starting a cooldown stores now plus a duration, and
 * queries compare the stored time with the clock. Clearing a single player stores 0, so that
 * player stays tracked but expired. The map is saved to and loaded from cooldowns.dat with Java
 * serialization, in a folder that setDataFolder must set first.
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

public class Cooldown {

	/**
	 * Becomes true only after readCooldowns loads the file successfully; nothing here sets it
	 * back.
	 */
	private static boolean enabled = false;
	/**
	 * 300000 ms is five minutes.
	 */
	private static long defaultCooldownMillis = 300000;
	private static String dataFolder;
	/**
	 * Values are absolute expiry times, not durations.
	 */
	public static Map<UUID, Long> players = new HashMap<UUID, Long>();

	public static boolean IsEnabled() {
		return enabled;
	}

	public static void setCooldownMillis(long cooldown) {
		defaultCooldownMillis = cooldown;
	}

	public static boolean hasPlayer(UUID player) {
		try {
			if (!players.containsKey(player)) {
				return false;
			} else {
				return true;
			}
		} catch (NullPointerException e) {
			return false;
		}
	}

	public static void addPlayer(UUID player) {
		players.put(player, System.currentTimeMillis() + defaultCooldownMillis);
	}

	public static void addPlayer(UUID player, long durationMins) {
		// Minutes to milliseconds: 5 becomes 300000.
		long time = durationMins * 1000 * 60;
		players.put(player, System.currentTimeMillis() + time);
	}

	public static boolean playerOnCooldown(UUID player) {
		if (!hasPlayer(player)) {
			return false;
		}

		// An expiry equal to the current time already counts as finished.
		if (players.get(player) <= System.currentTimeMillis()) {
			return false;
		}
		return true;
	}

	public static void removePlayer(UUID player) {
		players.remove(player);
	}

	public static void clearAllCooldowns() {
		// Replaces the map rather than emptying it, so a reference read earlier from the public
		// field keeps the old entries.
		players = new HashMap<UUID, Long>();
	}

	public static void clearCooldown(UUID player) {
		players.put(player, 0L);
	}

	public static void setDataFolder(String value) {
		dataFolder = value;
	}

	public static Long getCooldownLeft(UUID player) {
		if (!hasPlayer(player)) {
			// -1 marks an untracked player; a tracked but expired one gives a negative count of
			// how long ago it ended.
			return -1L;
		}

		return players.get(player) - System.currentTimeMillis();
	}

	public static String getCooldownMessage(UUID player) {
		if (!hasPlayer(player)) {
			return "";
		}

		StringBuilder sb = new StringBuilder();

		sb.append("Your cooldown has ");

		Long timeRemaining = getCooldownLeft(player);
		// 125000 ms left gives 2 minutes and 5 seconds, written as: Your cooldown has 2 minutes
		// and 5 seconds remaining. Once the time is up, neither part is positive and neither is
		// written.
		long minutes = (timeRemaining / 1000 / 60);
		long seconds = (timeRemaining / 1000) % 60;

		if (minutes > 0) {
			sb.append(minutes);
			sb.append(" minutes ");

			if (seconds > 0) {
				sb.append("and ");
			}
		}

		if (seconds > 0) {
			sb.append(seconds);
			sb.append(" seconds ");
		}

		sb.append("remaining.");

		return sb.toString();
	}

	public static void saveCooldowns() {
		try (FileOutputStream fos = new FileOutputStream(dataFolder + File.separator + "cooldowns.dat");
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(players);
		} catch (FileNotFoundException e) {
			try {

				// On FileNotFoundException the write is tried once more at the same path; further
				// failures are only printed.
				File cooldowns = new File(dataFolder + File.separator + "cooldowns.dat");
				FileOutputStream failOverfos = new FileOutputStream(cooldowns);
				ObjectOutputStream failOveroos = new ObjectOutputStream(failOverfos);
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
	public static void readCooldowns() {
		try (FileInputStream fis = new FileInputStream(dataFolder + File.separator + "cooldowns.dat");
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			players = (HashMap<UUID, Long>) ois.readObject();
			enabled = true;
		} catch (FileNotFoundException e) {
			try {

				// A missing file is created by writing the current map, and enabled stays false.
				File cooldowns = new File(dataFolder + File.separator + "cooldowns.dat");
				FileOutputStream failOverfos = new FileOutputStream(cooldowns);
				ObjectOutputStream failOveroos = new ObjectOutputStream(failOverfos);
				failOveroos.writeObject(players);
				failOveroos.close();

			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			// Any other failure, such as a bad cast or an unreadable stream, keeps the current map
			// and is only printed.
			e.printStackTrace();
		}
	}

}
