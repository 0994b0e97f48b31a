// Stand-in for the Bukkit 1.7.10 server: an online player, whose messages are printed with its name.
package org.bukkit.craftbukkit.v1_7_R4.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.v1_7_R4.EntityPlayer;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_7_R4.CraftServer;
import org.bukkit.entity.Player;

public class CraftPlayer implements Player {

	private final String name;
	private final UUID id;
	private final World world;
	private final Set<String> permissions = new HashSet<>();
	private final EntityPlayer handle;

	/**
	 * The UUID is the one an offline-mode server makes from the name, so it stays the same
	 * across restarts.
	 */
	public CraftPlayer( String name, final String worldName ) {
		this.name = name;
		id = UUID.nameUUIDFromBytes( ( "OfflinePlayer:" + name ).getBytes( StandardCharsets.UTF_8 ) );
		world = new World() {

			@Override
			public String getName() {
				return worldName;
			}
		};
		handle = new EntityPlayer( name );
	}

	public EntityPlayer getHandle() {
		return handle;
	}

	public void grantPermission( String permission ) {
		permissions.add( permission );
	}

	@Override
	public boolean hasPermission( String permission ) {
		// Only nodes granted with the console's perm line count here, with no operators, defaults
		// or child nodes, unlike Bukkit's permission system.
		return permissions.contains( permission );
	}

	@Override
	public void sendMessage( String message ) {
		CraftServer.print( "[" + name + "] " + message );
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public UUID getUniqueId() {
		return id;
	}

	@Override
	public World getWorld() {
		return world;
	}

	@Override
	public InetSocketAddress getAddress() {
		return new InetSocketAddress( "127.0.0.1", 25566 );
	}

	@Override
	public boolean isOnline() {
		return true;
	}
}
