// Stand-in for the Bukkit 1.7.10 server: a chat packet carrying one component.
package net.minecraft.server.v1_7_R4;

public class PacketPlayOutChat implements Packet {

	private final IChatBaseComponent component;

	public PacketPlayOutChat( IChatBaseComponent component ) {
		this.component = component;
	}

	public IChatBaseComponent getComponent() {
		return component;
	}
}
