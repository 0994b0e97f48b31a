// Stand-in for the Bukkit 1.7.10 server: a packet sent to a player's client.
package net.minecraft.server.v1_7_R4;

public interface Packet {
}
