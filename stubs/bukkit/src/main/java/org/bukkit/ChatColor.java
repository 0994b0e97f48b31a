// Stand-in for the Bukkit 1.7.10 server: the chat colours the plug-in uses.
package org.bukkit;

public enum ChatColor {

	GREEN( 'a' ), RED( 'c' ), YELLOW( 'e' ), WHITE( 'f' );

	private final char code;

	ChatColor( char code ) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}
