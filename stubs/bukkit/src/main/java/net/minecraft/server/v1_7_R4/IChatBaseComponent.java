// Stand-in for the Bukkit 1.7.10 server: a chat component, as the stand-in shows it.
package net.minecraft.server.v1_7_R4;

public interface IChatBaseComponent {

	/**
	 * The component's text, followed by its click URL in angle brackets where it has one.
	 */
	String getText();
}
