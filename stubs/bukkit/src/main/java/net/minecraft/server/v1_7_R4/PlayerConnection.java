// Stand-in for the Bukkit 1.7.10 server: a player's connection, which prints the chat it is sent.
package net.minecraft.server.v1_7_R4;

import org.bukkit.craftbukkit.v1_7_R4.CraftServer;

public class PlayerConnection {

	private final String name;

	public PlayerConnection( String name ) {
		this.name = name;
	}

	public void sendPacket( Packet packet ) {
		if ( packet instanceof PacketPlayOutChat ) {
			CraftServer.print( "[" + name + "] " + ( ( PacketPlayOutChat ) packet ).getComponent().getText() );
		}
	}
}
