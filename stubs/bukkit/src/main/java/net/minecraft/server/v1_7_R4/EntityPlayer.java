// Stand-in for the Bukkit 1.7.10 server: the server's side of a player, holding its connection.
package net.minecraft.server.v1_7_R4;

public class EntityPlayer {

	public final PlayerConnection playerConnection;

	public EntityPlayer( String name ) {
		playerConnection = new PlayerConnection( name );
	}
}
